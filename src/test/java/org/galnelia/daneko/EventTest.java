/*
 * Checks logging events from the main hour list. A tapped hour opens EventActivity; tests save an
 * entry, move it to another hour, leave without saving, and see that a full hour opens nothing.
 * The static helpers log, rows and icon are package-visible and are also used by other test
 * classes. rows reads any SQL result as one space-joined string per row.
 */
package org.galnelia.daneko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class EventTest extends DaybookTest {
    /** Taps an hour row and logs an action there; returns the event screen as it closed. */
    static void log(DaybookTest test, ActivityController<MainActivity> main, int hour, int minute, String volume, int action) {
        // Passes a null memo through to the full overload.
        log(test, main, hour, minute, volume, null, action);
    }

    /** The same with a memo; a null memo leaves the field empty. */
    static void log(DaybookTest test, ActivityController<MainActivity> main, int hour, int minute, String volume, String memo, int action) {
        ListView list = hours(main.get());
        ViewGroup row = row(main.get(), hour);
        // Position and id are both the hour, so row index n stands for hour n of the day.
        list.performItemClick(row, hour, hour);
        ActivityController<EventActivity> event = test.open(main);
        ((Spinner) event.get().findViewById(R.id.event_minute)).setSelection(minute);
        ((EditText) event.get().findViewById(R.id.event_volume)).setText(volume);
        ((EditText) event.get().findViewById(R.id.event_memo)).setText(memo);
        event.get().findViewById(action).performClick();
        // Closes the event screen and returns its result to main.
        test.back(main, event);
    }

    static String[] rows(DaybookTest test, String sql) {
        // Opens a new helper for each call and closes the database before returning.
        SQLiteDatabase db = new SQLite(test.app).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        String[] rows = new String[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < c.getColumnCount(); j++)
                sb.append(j == 0 ? "" : " ").append(c.getString(j));
            rows[i] = sb.toString();
        }
        c.close();
        db.close();
        return rows;
    }

    static View icon(MainActivity main, int hour, int index) {
        ViewGroup cell = (ViewGroup) ((ViewGroup) row(main, hour).findViewById(R.id.main_icons)).getChildAt(index);
        // An icon counts only if the hour's item holds more icons than index and the cell is
        // visible; otherwise null is returned, which tests use to mean no icon.
        boolean shown = ((TimeAdapter) hours(main).getAdapter()).getItems().get(hour).getIconCount() > index;
        return shown && cell.getVisibility() == View.VISIBLE ? cell.getChildAt(0) : null;
    }

    @Test
    public void logsMilkThenMovesIt() {
        ActivityController<MainActivity> main = launch();
        log(this, main, 14, 5, "120", R.id.action_milk);

        // Child 3 of the icon's parent cell holds the time label of that entry.
        assertEquals("14:05", ((TextView) ((ViewGroup) icon(main.get(), 14, 0).getParent()).getChildAt(3)).getText().toString());
        assertEquals(120f, Float.parseFloat(((TextView) primary(main.get()).findViewById(R.id.title_milk_volume)).getText().toString()), 0f);
        String[] rows = rows(this, "select id, date, time, icon, volume from daybook");
        assertEquals(1, rows.length);
        // The first row gets id 0, time is stored as an hhmm number (14:05 as 1405) and volume as
        // float text.
        assertEquals("0 " + TODAY + " 1405 " + Icon.MILK + " 120.0", rows[0]);

        icon(main.get(), 14, 0).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming the long-press dialog opens the existing entry for editing; the preset volume
        // of 120 shows this.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ActivityController<EventActivity> event = open(main);
        assertEquals("120", ((EditText) event.get().findViewById(R.id.event_volume)).getText().toString());
        Spinner hour = (Spinner) event.get().findViewById(R.id.event_hour);
        assertEquals("14:00", hour.getSelectedItem());
        // The hour spinner holds "HH:00" labels, so 16:00 is found by its text, not by position.
        for (int i = 0; i < hour.getCount(); i++) {
            if (hour.getItemAtPosition(i).equals("16:00"))
                hour.setSelection(i);
        }
        ((Spinner) event.get().findViewById(R.id.event_minute)).setSelection(30);
        event.get().findViewById(R.id.action_milk).performClick();
        back(main, event);

        assertNull(icon(main.get(), 14, 0));
        assertEquals("16:30", ((TextView) ((ViewGroup) icon(main.get(), 16, 0).getParent()).getChildAt(3)).getText().toString());
        assertEquals(120f, Float.parseFloat(((TextView) primary(main.get()).findViewById(R.id.title_milk_volume)).getText().toString()), 0f);
        rows = rows(this, "select time, volume from daybook");
        assertEquals(1, rows.length);
        // Still one row, now at 1630: the entry was moved, not copied.
        assertEquals("1630 120.0", rows[0]);
    }

    @Test
    public void backLogsNothing() {
        ActivityController<MainActivity> main = launch();
        hours(main.get()).performItemClick(row(main.get(), 9), 9, 9);
        ActivityController<EventActivity> event = open(main);
        event.get().onBackPressed();
        back(main, event);
        // Leaving with back writes no row and shows no icon.
        assertEquals(0, rows(this, "select * from daybook").length);
        assertNull(icon(main.get(), 9, 0));
    }

    @Test
    public void aFullHourStartsNothing() {
        android.database.sqlite.SQLiteDatabase db = new SQLite(app).getWritableDatabase();
        // Eight entries at 10:00 through 10:07 fill hour 10; i runs 0 to 7 and sets both the order
        // and the icon.
        for (int i = 0; i < 8; i++)
            db.execSQL("insert into daybook (id, date, time, i, icon) values (0, ?, ?, ?, ?)", new Object[] { TODAY, 1000 + i, i, i });
        db.close();
        ActivityController<MainActivity> main = launch();
        ViewGroup row = row(main.get(), 10);
        ViewGroup icons = (ViewGroup) row.findViewById(R.id.main_icons);
        for (int i = 0; i < 8; i++)
            assertEquals(View.VISIBLE, icons.getChildAt(i).getVisibility());
        int screen = app.getResources().getDisplayMetrics().widthPixels;
        // Measured at the exact screen width with free height, then laid out, so the icon cells
        // get real sizes.
        row.measure(View.MeasureSpec.makeMeasureSpec(screen, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, screen, row.getMeasuredHeight());
        assertTrue(icons.getChildAt(7).getWidth() > 0);
        // The eighth icon still fits inside the icons container.
        assertTrue(icons.getChildAt(7).getRight() <= icons.getWidth());
        hours(main.get()).performItemClick(row(main.get(), 10), 10, 10);
        // With eight entries, tapping the hour starts no activity.
        assertNull(org.robolectric.Shadows.shadowOf(main.get()).getNextStartedActivity());
    }
}
