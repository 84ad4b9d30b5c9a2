/*
 * Drives the settings screen under Robolectric from the main diary. settings() reaches it through
 * the main menu, baby() fills one numbered baby slot through its dialog, and midnight() gives the
 * local midnight against which stored birthdays are compared. The tests check three things. Two
 * babies give a two-entry drawer, and choosing an entry switches the subtitle, the title colour
 * and which rows the diary shows. An export leaves token preferences out of the copy, and an
 * import brings back the exported names and rows. The old single-baby name and birthday keys move
 * to slot 0, stripped of spaces.
 */
package org.galnelia.daneko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends DaybookTest {
    /**
     * The screen is reached the way a user reaches it, through the main menu's setting item, and
     * is then driven through the controller that open(main) returns.
     */
    static ActivityController<SettingActivity> settings(DaybookTest test, ActivityController<MainActivity> main) {
        shadowOf(main.get()).clickMenuItem(R.id.main_menu_setting);
        return test.open(main);
    }

    /** Fills a baby slot through its dialog. */
    static void baby(ActivityController<SettingActivity> settings, int slot, String name, int sex, int year, int month, int day) {
        tap(settings.get(), "baby_name_" + slot);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(dialog, EditText.class).setText(name);
        RadioGroup group = find(dialog, RadioGroup.class);
        // sex is an index among the radio group's children, not a view id: 0 checks the first
        // button and 1 the second.
        group.check(group.getChildAt(sex).getId());
        // month is zero-based as in Calendar, so Calendar.JUNE is passed unchanged.
        find(dialog, DatePicker.class).updateDate(year, month, day);
        // Only the positive button saves, and the callers check the stored values straight after.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * clear() wipes every field, time included, so the result is 00:00:00.000 in the default zone
     * on the given day. midnight(2025, Calendar.JUNE, 1) is therefore the start of 1 June 2025,
     * and month is zero-based.
     */
    static long midnight(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day);
        return cal.getTimeInMillis();
    }

    @Test
    public void twoBabiesGetTheDrawerAndTheirOwnRows() {
        ActivityController<MainActivity> main = launch();
        ActivityController<SettingActivity> settings = settings(this, main);
        baby(settings, 0, "Hana", 1, 2025, Calendar.JUNE, 1);
        baby(settings, 1, "Taro", 0, 2026, Calendar.JANUARY, 10);
        // The slot's summary is the name, two spaces, then the birthday in brackets in the
        // locale's short date format.
        assertEquals("Hana  (" + android.text.format.DateFormat.getDateFormat(app).format(midnight(2025, Calendar.JUNE, 1)) + ")",
                settings.get().findPreference("baby_name_0").getSummary().toString());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        // The birthday is stored as a long of milliseconds at local midnight, and the sex as the
        // radio index.
        assertEquals(midnight(2026, Calendar.JANUARY, 10), pref.getLong("baby_birthday_1", 0));
        assertEquals(0, pref.getInt("baby_sex_1", -1));
        settings.get().finish();
        back(main, settings);

        ListView drawer = (ListView) main.get().findViewById(R.id.main_left_drawer);
        // Each filled slot gives one drawer entry, so two babies give two.
        assertEquals(2, drawer.getAdapter().getCount());
        assertEquals("Hana", main.get().getSupportActionBar().getSubtitle());
        // Both ends are local midnights, so dividing by 86400000 ms per day gives the day count: 1
        // June to 11 June gives 10.
        long days = (midnight(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) - midnight(2025, Calendar.JUNE, 1)) / 86400000L;
        assertEquals(Long.toString(days), ((TextView) primary(main.get()).findViewById(R.id.status_postnatal_age)).getText().toString());

        // A sleep logged at 10:00 belongs to Hana, the baby selected at this point, so it shows an
        // icon.
        EventTest.log(this, main, 10, 0, "", R.id.action_sleep);
        assertTrue(EventTest.icon(main.get(), 10, 0) != null);

        // The ListView has no child views until it is measured and laid out, and getChildAt(1)
        // needs a row view to click.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 600, 1200);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        idle();
        assertEquals("Taro", main.get().getSupportActionBar().getSubtitle());
        // Selecting Taro changes the title background to this colour.
        assertEquals(0xFFCFEEFF, ((ColorDrawable) Title.getBackgroundDrawable(app)).getColor());
        // Hana's 10:00 icon is gone once Taro is selected, so the diary shows only the selected
        // baby's rows.
        assertNull(EventTest.icon(main.get(), 10, 0));
        EventTest.log(this, main, 11, 0, "", R.id.action_bath);
        // Both babies' rows sit in one daybook table. The 11:00 bath is row id 1, with its time
        // stored as 1100 (hours times 100 plus minutes).
        assertEquals(2, EventTest.rows(this, "select id, time from daybook order by id").length);
        assertEquals("1 1100", EventTest.rows(this, "select id, time from daybook order by id")[1]);
    }

    @Test
    public void exportThenImportBringsBackRowsAndPreferences() {
        ActivityController<MainActivity> main = launch();
        ActivityController<SettingActivity> settings = settings(this, main);
        baby(settings, 0, "Hana", 1, 2025, Calendar.JUNE, 1);
        // Credentials go into the app's own preferences file so the export can be checked to leave
        // them out.
        app.getSharedPreferences(SettingActivity.SHARED_PREFERENCES, 0).edit().putString("token", "t").putString("tokenSecret", "s").commit();
        File backup = new File(Environment.getExternalStorageDirectory(), "BabyDaybook.db");
        tap(settings.get(), "export");
        assertEquals(app.getString(R.string.preference_export_ok, backup.getPath()), ShadowToast.getTextOfLatestToast());
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The copy's preference table must hold no name starting with token, which covers both
        // token and tokenSecret.
        assertEquals(0, DatabaseUtils.queryNumEntries(copy, "preference", "name like 'token%'"));
        copy.close();
        ShadowToast.reset();
        // The second export shows a dialog and reports success only after its positive button is
        // pressed; the first export showed no dialog.
        tap(settings.get(), "export");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.preference_export_ok, backup.getPath()), ShadowToast.getTextOfLatestToast());
        settings.get().finish();
        back(main, settings);

        // A row logged after the export has to disappear on import.
        EventTest.log(this, main, 10, 0, "", R.id.action_sleep);
        settings = settings(this, main);
        // Renaming the baby to Mika after the export shows that the import overwrites preferences.
        baby(settings, 0, "Mika", 1, 2025, Calendar.JUNE, 1);
        tap(settings.get(), "import");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.preference_import_ok, backup.getPath()), ShadowToast.getTextOfLatestToast());
        assertEquals("Hana", PreferenceManager.getDefaultSharedPreferences(app).getString("baby_name_0", null));
        // The daybook was empty at export time, so zero rows means the table was replaced, not
        // merged.
        assertEquals(0, EventTest.rows(this, "select * from daybook").length);
    }

    @Test
    public void theSingleBabyKeysMoveToSlotZero() {
        // These are the old single-baby keys: a name padded with ordinary spaces and an
        // ideographic space (U+3000), and a birthday stored as a string of milliseconds.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("baby_name", " Ha\u3000na ")
                .putString("baby_birthday", "1750000000000").commit();
        ActivityController<MainActivity> main = launch();
        ActivityController<SettingActivity> settings = settings(this, main);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        // Every space is removed, including the inner ideographic one, which leaves Hana.
        assertEquals("Hana", pref.getString("baby_name_0", null));
        // The string birthday is converted to a long under the slot-0 key.
        assertEquals(1750000000000L, pref.getLong("baby_birthday_0", 0));
        assertTrue(!pref.contains("baby_name") && !pref.contains("baby_birthday"));
        assertTrue(settings.get().findPreference("baby_name_0").getSummary().toString().startsWith("Hana  ("));
    }
}
