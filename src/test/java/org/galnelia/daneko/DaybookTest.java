package org.galnelia.daneko;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the host's part: starts the app from its launcher intent, opens what an activity starts
 * and hands results back in Android's order. Background tasks run inline, so a run is repeatable.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DaybookTest {
    protected static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
    protected Context app;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> build(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The diary, started as the launcher starts it. */
    protected ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return build(launch);
    }

    private final java.util.Map<Activity, ShadowActivity.IntentForResult> mStarted = new java.util.HashMap<>();

    /** Opens the activity that parent has just started; parent pauses and stops behind it. */
    protected <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> parent) {
        ShadowActivity.IntentForResult started = shadowOf(parent.get()).getNextStartedActivityForResult();
        parent.pause().stop();
        ActivityController<T> child = build(started.intent);
        mStarted.put(child.get(), started);
        return child;
    }

    /** After child finished: parent restarts, gets its result before it resumes, and child stops. */
    protected void back(ActivityController<? extends Activity> parent, ActivityController<? extends Activity> child) {
        ShadowActivity.IntentForResult started = mStarted.remove(child.get());
        child.pause();
        parent.restart();
        if (started.requestCode >= 0) {
            shadowOf(parent.get()).callOnActivityResult(started.requestCode, shadowOf(child.get()).getResultCode(),
                    shadowOf(child.get()).getResultIntent());
        }
        parent.resume();
        child.stop().destroy();
        idle();
    }

    protected static ListView hours(MainActivity main) {
        return (ListView) primary(main).findViewById(R.id.time1table);
    }

    /** The page the diary shows. */
    protected static View primary(MainActivity main) {
        LoopViewPager pager = (LoopViewPager) main.findViewById(R.id.main_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (new SimpleDateFormat("yyyyMMdd").format(((java.util.Calendar) page.getTag()).getTime())
                    .equals(date(pager)))
                return page;
        }
        throw new AssertionError("no page for the current item");
    }

    private static String date(LoopViewPager pager) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(pager.getBaseTime());
        cal.add(java.util.Calendar.DATE, pager.getCurrentItem() - 5000);
        return new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
    }

    /** The row of an hour, laid out. */
    protected static ViewGroup row(MainActivity main, int hour) {
        ListView list = hours(main);
        list.setSelection(hour);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            if ((Integer) list.getChildAt(i).getTag() == hour)
                return (ViewGroup) list.getChildAt(i);
        }
        throw new AssertionError("row " + hour + " is not laid out");
    }

    /** Taps the preference with this key, as a finger on the settings list does. */
    protected static void tap(android.preference.PreferenceActivity settings, String key) {
        android.widget.ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                settings.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** The first view of this type inside root. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Clicks a button of the dialog shown last. */
    protected static void press(int button) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }
}
