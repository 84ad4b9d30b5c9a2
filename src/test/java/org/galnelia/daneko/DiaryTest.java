package org.galnelia.daneko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.format.DateUtils;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DiaryTest extends DaybookTest {
    @Test
    public void opensOnTodayWithItsHours() {
        ActivityController<MainActivity> main = launch();
        assertEquals(DateUtils.formatDateTime(app, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR),
                main.get().getSupportActionBar().getTitle().toString());
        assertEquals(5000, ((LoopViewPager) main.get().findViewById(R.id.main_viewpager)).getCurrentItem());
        assertEquals(24, hours(main.get()).getAdapter().getCount());
        assertEquals("14:00", ((TextView) row(main.get(), 14).findViewById(R.id.main_hour)).getText());
    }

    @Test
    public void deleteTakesTheEventAndItsMilkAway() {
        ActivityController<MainActivity> main = launch();
        EventTest.log(this, main, 7, 10, "80", R.id.action_milk);
        EventTest.log(this, main, 8, 20, "100", R.id.action_milk);
        TextView total = (TextView) primary(main.get()).findViewById(R.id.title_milk_volume);
        assertEquals(180f, Float.parseFloat(total.getText().toString()), 0f);

        EventTest.icon(main.get(), 7, 0).performLongClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertNull(EventTest.icon(main.get(), 7, 0));
        assertEquals(100f, Float.parseFloat(total.getText().toString()), 0f);
        String[] rows = EventTest.rows(this, "select time from daybook");
        assertEquals(1, rows.length);
        assertEquals("820", rows[0]);
    }

    @Test
    public void eachMemoAndLongPressShowsItsOwnEvent() {
        ActivityController<MainActivity> main = launch();
        EventTest.log(this, main, 9, 0, "", "Ate it all", R.id.action_baby_food);
        EventTest.log(this, main, 10, 0, "", "Splashed", R.id.action_bath);

        String[] memos = { "Ate it all", "Splashed" };
        String[] actions = { "Baby food", "Bath" };
        for (int i = 0; i < 2; i++) {
            EventTest.icon(main.get(), 9 + i, 0).performClick();
            idle();
            assertEquals(memos[i], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.action_memo_text)).getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
            EventTest.icon(main.get(), 9 + i, 0).performLongClick();
            idle();
            assertEquals(actions[i], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.main_dialog_text)).getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    /** Pauses the diary for this many minutes: the real clock can't be wound, so the pause is dated back. */
    private void pause(ActivityController<MainActivity> main, int minutes) throws Exception {
        main.pause().stop();
        java.lang.reflect.Field paused = MainActivity.class.getDeclaredField("mPauseTimeMillis");
        paused.setAccessible(true);
        paused.setLong(main.get(), paused.getLong(main.get()) - minutes * 60000L);
        main.restart().resume();
        idle();
    }

    @Test
    public void aLongPauseGoesBackToToday() throws Exception {
        ActivityController<MainActivity> main = launch();
        LoopViewPager pager = (LoopViewPager) main.get().findViewById(R.id.main_viewpager);
        pager.setCurrentItem(4998);
        idle();
        int reset = app.getResources().getInteger(R.integer.reset_time);
        pause(main, reset - 1);
        assertEquals(4998, pager.getCurrentItem());
        pause(main, reset + 1);
        assertEquals(5000, pager.getCurrentItem());
    }

    @Test
    public void aCrashIsLoggedThenHandedOn() throws Exception {
        Throwable[] handed = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed[0] = e);
        try {
            launch();
            RuntimeException crash = new RuntimeException("spilt milk");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handed[0]);
            String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "BabyDaybook.log").toPath()));
            assertTrue(log, log.contains("VersionName: 1.0") && log.contains("MODEL: ")
                    && log.contains("java.lang.RuntimeException: spilt milk") && log.contains("at org.galnelia.daneko.DiaryTest"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void olderDatabasesOpenAsVersionFour() {
        String[][] schemas = {
            { "create table note (date integer primary key, text text not null)",
              "create table daybook (date integer, time integer, i integer, icon integer not null, volume text, tweet text, primary key (date, time, i))",
              "insert into daybook values (20130101, 905, 1, 7, '100', null)" },
            { "create table note (date integer primary key, text text not null)",
              "create table daybook (date integer, time integer, i integer, icon integer not null, volume text, tweet text, memo text, primary key (date, time, i))",
              "insert into daybook values (20130101, 905, 1, 7, '100', null, 'm')" },
            { "create table note (id integer, date integer, text text not null, primary key (id, date))",
              "create table daybook (id integer, date integer, time integer, i integer, icon integer not null, volume text, tweet text, memo text, primary key (id, date, time, i))",
              "insert into daybook values (0, 20130101, 905, 1, 7, '100', null, 'm')" },
        };
        for (int version = 1; version <= 3; version++) {
            File path = app.getDatabasePath(SQLite.DATABASE_FILENAME);
            app.deleteDatabase(SQLite.DATABASE_FILENAME);
            path.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
            String[] schema = schemas[version - 1];
            old.execSQL(schema[0]);
            old.execSQL(schema[1]);
            old.execSQL("create index daybookindex on daybook(icon)");
            old.execSQL(version < 3 ? "create table measurement (date integer primary key, height real, weight real)"
                    : "create table measurement (id integer, date integer, height real, weight real, primary key (id, date))");
            old.execSQL("create table preference (name text primary key, value)");
            old.execSQL(schema[2]);
            old.execSQL(version < 3 ? "insert into note values (20130101, 'hello')" : "insert into note values (0, 20130101, 'hello')");
            old.setVersion(version);
            old.close();

            SQLiteDatabase db = new SQLite(app).getReadableDatabase();
            assertEquals(4, db.getVersion());
            db.close();
            assertEquals("0 20130101 905 7 100", EventTest.rows(this, "select id, date, time, icon, volume from daybook")[0]);
            assertEquals("0 20130101 hello 0", EventTest.rows(this, "select id, date, text, anniversary from note")[0]);
        }
    }
}
