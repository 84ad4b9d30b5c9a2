/*
 * Checks GraphActivity: its height and weight charts, the growth band, the history tab that adds,
 * changes and deletes measurements, and recreating the screen. graph() seeds three measurements
 * for baby 0 and opens the chart from the main menu. pixels() draws the chart into a 600x400
 * bitmap and counts pixels of one RGB colour. Native graphics mode is used so drawing produces
 * real pixels. The default locale is saved at construction and restored after each test, because
 * one test switches it to Japan.
 */
package org.galnelia.daneko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphTest extends DaybookTest {
    private final Locale mLocale = Locale.getDefault();

    @After
    public void locale() {
        Locale.setDefault(mLocale);
    }

    private ActivityController<GraphActivity> graph() {
        SQLiteDatabase db = new SQLite(app).getWritableDatabase();
        long[] dates = { SettingTest.midnight(2026, Calendar.JANUARY, 10), SettingTest.midnight(2026, Calendar.APRIL, 10),
                SettingTest.midnight(2026, Calendar.JULY, 10) };
        // Pairs of height and weight for January, April and July, in that order.
        float[][] values = { { 50f, 3.2f }, { 58f, 5.5f }, { 64f, 7.0f } };
        for (int i = 0; i < 3; i++)
            db.execSQL("insert into measurement (id, date, height, weight) values (0, ?, ?, ?)",
                    new Object[] { dates[i], values[i][0], values[i][1] });
        db.close();
        ActivityController<MainActivity> main = launch();
        shadowOf(main.get()).clickMenuItem(R.id.main_menu_chart);
        ActivityController<GraphActivity> graph = open(main);
        graph.windowFocusChanged(true);
        return graph;
    }

    /** Pixels of this colour in what the chart on the selected tab draws. */
    private static int pixels(GraphActivity graph, int color) {
        GraphView view = (GraphView) graph.findViewById(R.id.graph_height_weight);
        // The view is given the bitmap's size before drawing, so the whole chart lands inside it.
        view.setRect(600, 400);
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < 600; x++)
            for (int y = 0; y < 400; y++)
                if ((bitmap.getPixel(x, y) & 0xFFFFFF) == (color & 0xFFFFFF))
                    count++;
        return count;
    }

    @Test
    public void chartsDrawTheMeasurementsAndTheBand() {
        ActivityController<GraphActivity> graph = graph();
        // Counts more than 100 pixels of that colour on the first tab, and again after switching
        // to tab 1.
        assertTrue(pixels(graph.get(), 0x1e6fd9) > 100);
        graph.get().getSupportActionBar().selectTab(graph.get().getSupportActionBar().getTabAt(1));
        idle();
        assertTrue(pixels(graph.get(), 0x1e6fd9) > 100);

        // Locale, birthday and sex change after the chart is open; the band lines then appear on
        // the next draw.
        Locale.setDefault(Locale.JAPAN);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("baby_birthday_0", SettingTest.midnight(2026, Calendar.JANUARY, 1)).putInt("baby_sex_0", 1).commit();
        assertTrue(pixels(graph.get(), app.getResources().getColor(R.color.physical_growth_line_high)) > 100);
        assertTrue(pixels(graph.get(), app.getResources().getColor(R.color.physical_growth_line_low)) > 100);
    }

    @Test
    public void historyListsAddsChangesAndDeletes() {
        ActivityController<GraphActivity> graph = graph();
        graph.get().getSupportActionBar().selectTab(graph.get().getSupportActionBar().getTabAt(2));
        idle();
        ListView list = (ListView) graph.get().findViewById(R.id.graph_history);
        // Three rows, newest first: item 0 is the July height of 64.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(64f, ((Measurement) list.getAdapter().getItem(0)).getHeight(), 0f);

        shadowOf(graph.get()).clickMenuItem(R.id.graph_menu_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.graph_dialog_change).performClick();
        // Saving with nothing entered only shows a toast.
        assertEquals(app.getString(R.string.dialog_measurement_error_not_entered), ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.graph_dialog_height)).setText("tall");
        dialog.findViewById(R.id.graph_dialog_change).performClick();
        // Non-numeric height text gives the height error.
        assertEquals(app.getString(R.string.dialog_measurement_error_height), ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.graph_dialog_height)).setText("70");
        ((TextView) dialog.findViewById(R.id.graph_dialog_weight)).setText("8.5");
        ((DatePicker) dialog.findViewById(R.id.graph_dialog_date)).updateDate(2026, Calendar.OCTOBER, 10);
        dialog.findViewById(R.id.graph_dialog_change).performClick();
        // The October entry is added at the top, so the count is 4 and item 0 is 70.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(70f, ((Measurement) list.getAdapter().getItem(0)).getHeight(), 0f);

        // Position 1 is now the July entry, so its dialog shows 64.0.
        list.performItemClick(null, 1, 1);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("64.0", ((TextView) dialog.findViewById(R.id.graph_dialog_height)).getText().toString());
        ((TextView) dialog.findViewById(R.id.graph_dialog_height)).setText("65");
        dialog.findViewById(R.id.graph_dialog_change).performClick();
        // The change is stored in the row with the July date.
        assertEquals(65f, Float.parseFloat(EventTest.rows(this, "select height from measurement where date="
                + SettingTest.midnight(2026, Calendar.JULY, 10))[0]), 0f);

        // Position 0 is the October entry, which the delete button removes from the list and the
        // table.
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.graph_dialog_delete).performClick();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(3, EventTest.rows(this, "select * from measurement").length);
    }

    @Test
    public void aRecreatedScreenShowsOneTabWithItsData() {
        ActivityController<GraphActivity> graph = graph();
        graph.get().getSupportActionBar().selectTab(graph.get().getSupportActionBar().getTabAt(2));
        idle();
        graph.recreate();
        idle();
        // After recreation the content view has one child, and the chart still draws the seeded
        // data.
        assertEquals(1, ((android.view.ViewGroup) graph.get().findViewById(android.R.id.content)).getChildCount());
        assertTrue(pixels(graph.get(), 0x1e6fd9) > 100);
    }
}
