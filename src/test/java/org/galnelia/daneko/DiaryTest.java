package org.galnelia.daneko;

import static org.junit.Assert.assertEquals;

import android.text.format.DateUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class DiaryTest extends DaybookTest {
    @Test
    public void opensOnTodayWithItsHours() {
        ActivityController<MainActivity> main = launch();
        assertEquals(DateUtils.formatDateTime(app, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR),
                main.get().getSupportActionBar().getTitle().toString());
        assertEquals(5000, ((LoopViewPager) main.get().findViewById(R.id.main_viewpager)).getCurrentItem());
        assertEquals(24, hours(main.get()).getAdapter().getCount());
        assertEquals("14:00", ((android.widget.TextView) row(main.get(), 14).findViewById(R.id.main_hour)).getText());
    }
}
