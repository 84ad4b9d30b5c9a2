package org.galnelia.daneko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class CalendarTest extends DaybookTest {
    private static View page(CalendarActivity calendar) {
        LoopViewPager pager = (LoopViewPager) calendar.findViewById(R.id.calendar_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            Calendar month = (Calendar) pager.getChildAt(i).getTag();
            if (month.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)
                    && month.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
                return pager.getChildAt(i);
        }
        throw new AssertionError("no page for this month");
    }

    private static LinearLayout day(View page, String date) {
        TableLayout table = (TableLayout) page.findViewById(R.id.calendar);
        for (int r = 1; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++)
                if (date.equals(row.getChildAt(c).getTag()))
                    return (LinearLayout) row.getChildAt(c);
        }
        throw new AssertionError("no cell " + date);
    }

    @Test
    public void monthSummaryAnniversariesAndATappedDay() {
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        String firstDay = new SimpleDateFormat("yyyyMMdd").format(first.getTime());
        SQLiteDatabase db = new SQLite(app).getWritableDatabase();
        db.execSQL("insert into daybook (id, date, time, i, icon, volume) values (0, ?, 900, 1, 13, '2')", new Object[] { TODAY });
        db.execSQL("insert into daybook (id, date, time, i, icon, volume) values (0, ?, 1000, 2, 7, '120')", new Object[] { TODAY });
        db.execSQL("insert into daybook (id, date, time, i, icon, volume) values (0, ?, 1100, 3, 7, '80')", new Object[] { TODAY });
        db.execSQL("insert into note (id, date, text, anniversary) values (0, ?, 'First tooth', 1)", new Object[] { firstDay });
        db.close();

        ActivityController<MainActivity> main = launch();
        shadowOf(main.get()).clickMenuItem(R.id.main_menu_calendar);
        ActivityController<CalendarActivity> calendar = open(main);
        View page = page(calendar.get());
        TextView today = (TextView) day(page, TODAY).getChildAt(0);
        assertNotNull(today.getCompoundDrawables()[0]);
        assertNotNull(((TextView) day(page, firstDay).getChildAt(0)).getCompoundDrawables()[2]);

        shadowOf(calendar.get()).clickMenuItem(R.id.calendar_menu_summary);
        assertEquals(1, app.getSharedPreferences(SettingActivity.SHARED_PREFERENCES, 0).getInt("calendar_selected_index", 0));
        ListView summary = (ListView) page.findViewById(R.id.calendar_list);
        assertEquals(View.VISIBLE, summary.getVisibility());
        int position = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
        View row = summary.getAdapter().getView(position, null, summary);
        assertEquals("200", ((TextView) row.findViewById(R.id.calendar_list_milk)).getText().toString().split("\n")[0]);
        ViewGroup icons = (ViewGroup) row.findViewById(R.id.calendar_list_icons);
        assertEquals("2", ((TextView) icons.getChildAt(0)).getText().toString());
        assertEquals("1", ((TextView) icons.getChildAt(1)).getText().toString());

        shadowOf(calendar.get()).clickMenuItem(R.id.calendar_menu_anniversary);
        ListView anniversaries = (ListView) page(calendar.get()).findViewById(R.id.calendar_anniversary);
        assertEquals(View.VISIBLE, anniversaries.getVisibility());
        assertEquals(1, anniversaries.getAdapter().getCount());
        View anniversary = anniversaries.getAdapter().getView(0, null, anniversaries);
        assertEquals("First tooth", ((TextView) anniversary.findViewById(R.id.calendar_anniversary_note)).getText().toString());

        shadowOf(calendar.get()).clickMenuItem(R.id.calendar_menu_month);
        day(page(calendar.get()), firstDay).performClick();
        back(main, calendar);
        assertEquals(firstDay, new SimpleDateFormat("yyyyMMdd").format(((Calendar) primary(main.get()).getTag()).getTime()));
        assertEquals("First tooth", ((TextView) primary(main.get()).findViewById(R.id.main_day_text)).getText().toString());
    }

    @Test
    public void aDateThatIsNotAllDigitsOpensThisMonth() {
        ActivityController<CalendarActivity> calendar = build(new android.content.Intent(app, CalendarActivity.class).putExtra("date", "today"));
        assertNotNull(page(calendar.get()).findViewById(R.id.calendar_list));
    }
}
