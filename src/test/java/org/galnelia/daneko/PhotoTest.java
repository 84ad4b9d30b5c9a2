/*
 * Checks saving pictures from CameraActivity and from the gallery, then the thumbnail screen:
 * viewing, changing a picture's time, and deleting it. Saved pictures go under DCIM/BabyDaybook
 * with names starting with yyyyMMdd then HHmmss, and the hour in the name picks the main list row.
 * camera() fires the preview surface callbacks and reads the activity's private mCamera field by
 * reflection, so the test can complete focus itself.
 */
package org.galnelia.daneko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TimePicker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends DaybookTest {
    private final File mFolder = new File(Environment.getExternalStorageDirectory(), "DCIM/BabyDaybook");

    private static String photo(MainActivity main, int hour) {
        // Path held by that hour's TimeAdapter item, or null when it has no photo.
        return ((TimeAdapter) hours(main).getAdapter()).getItems().get(hour).getPhoto();
    }

    /** The host's camera: the surface comes up, then focus completes for each shutter press. */
    private static Camera camera(CameraActivity activity) throws Exception {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
        // Every registered callback gets created then changed at 640x480, as if the preview
        // surface had appeared.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGB_565, 640, 480);
        }
        // mCamera is private, so it is made accessible before reading.
        java.lang.reflect.Field field = CameraActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(activity);
    }

    @Test
    public void cameraSavesAPictureAndMarksItsHour() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ActivityController<MainActivity> main = launch();
        shadowOf(main.get()).clickMenuItem(R.id.main_menu_camera);
        ActivityController<CameraActivity> camera = open(main);
        Camera device = camera(camera.get());
        View shutter = camera.get().findViewById(R.id.camera_button_shutter);

        shutter.performClick();
        // Focus completes for the first press; cancel then discards it, leaving the folder missing
        // or empty.
        shadowOf(device).invokeAutoFocusCallback(true, device);
        camera.get().findViewById(R.id.camera_button_cancel).performClick();
        assertFalse(mFolder.exists() && mFolder.list().length > 0);

        shutter.performClick();
        shadowOf(device).invokeAutoFocusCallback(true, device);
        // A second press after focus saves one picture.
        shutter.performClick();
        String[] saved = mFolder.list();
        assertEquals(1, saved.length);
        assertTrue(saved[0], saved[0].matches(TODAY + "\\d{6}\\.jpg"));
        // The media store insert may come later, so this polls up to 50 times at 100 ms, about
        // five seconds.
        for (int i = 0; i < 50 && shadowOf(app.getContentResolver()).getInsertStatements().isEmpty(); i++)
            Thread.sleep(100);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());

        camera.get().onBackPressed();
        back(main, camera);
        // Characters 8 and 9 follow the eight-digit date and give the hour, such as 09 for a
        // 0930xx name.
        int hour = Integer.parseInt(saved[0].substring(8, 10));
        assertEquals(new File(mFolder, saved[0]).getPath(), photo(main.get(), hour));
    }

    @Test
    public void galleryThumbnailsRenameDeleteAndView() throws Exception {
        Calendar taken = Calendar.getInstance();
        taken.add(Calendar.DATE, -3);
        // Taken three days ago at 12:20:00; the file's modification time carries this time.
        taken.set(Calendar.HOUR_OF_DAY, 12);
        taken.set(Calendar.MINUTE, 20);
        taken.set(Calendar.SECOND, 0);
        String day = new SimpleDateFormat("yyyyMMdd").format(taken.getTime());
        File picked = NoteTest.jpeg(new File(app.getCacheDir(), "gallery.jpg"), taken.getTimeInMillis());

        ActivityController<MainActivity> main = launch();
        shadowOf(main.get()).clickMenuItem(R.id.main_menu_photo);
        ShadowActivity.IntentForResult gallery = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(main.get()).callOnActivityResult(gallery.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        // The copy is named with the picture's date followed by 122000, taken from 12:20:00.
        File copy = new File(mFolder, day + "122000");
        assertTrue(copy.isFile());
        LoopViewPager pager = (LoopViewPager) main.get().findViewById(R.id.main_viewpager);
        // Today's page is 5000 (asserted below), so three days earlier is 5000 - 3 = 4997.
        assertEquals(4997, pager.getCurrentItem());
        assertEquals(copy.getPath(), photo(main.get(), 12));

        // A picture already in the folder with today's name; picking it moves to page 5000 but
        // adds no copy, so the folder still lists two entries.
        File own = NoteTest.jpeg(new File(mFolder, TODAY + "/" + TODAY + "093000.jpg"), System.currentTimeMillis());
        shadowOf(main.get()).clickMenuItem(R.id.main_menu_photo);
        gallery = shadowOf(main.get()).getNextStartedActivityForResult();
        shadowOf(main.get()).callOnActivityResult(gallery.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(own)));
        idle();
        assertEquals(5000, pager.getCurrentItem());
        assertEquals(2, mFolder.list().length);
        // Back to the page three days ago, so row 12 is that day's hour.
        pager.setCurrentItem(4997);
        idle();

        row(main.get(), 12).findViewById(R.id.main_icons_photo).performClick();
        ActivityController<ThumbnailActivity> thumbnails = open(main);
        GridView grid = (GridView) thumbnails.get().findViewById(R.id.thumbnail);
        assertEquals(1, grid.getAdapter().getCount());
        // Measured and laid out so the grid creates the child view that is clicked next.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1200);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ActivityController<PhotoActivity> view = open(thumbnails);
        // The viewer's title is the picture's date and time formatted with year.
        assertEquals(DateUtils.formatDateTime(app, taken.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME),
                view.get().getSupportActionBar().getTitle().toString());
        view.get().onBackPressed();
        back(thumbnails, view);

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((DatePicker) dialog.findViewById(R.id.thumbnail_dialog_date)).updateDate(
                taken.get(Calendar.YEAR), taken.get(Calendar.MONTH), taken.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) dialog.findViewById(R.id.thumbnail_dialog_time)).setCurrentHour(17);
        ((TimePicker) dialog.findViewById(R.id.thumbnail_dialog_time)).setCurrentMinute(45);
        press(DialogInterface.BUTTON_POSITIVE);
        // Setting 17:45 renames the file to the date followed by 174500, and the old name is gone.
        File moved = new File(mFolder, day + "174500");
        assertTrue(moved.isFile());
        assertFalse(copy.exists());

        // Laid out again so getChildAt(0) is a current child after the rename.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1200);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        // Neutral asks to delete and positive confirms it.
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(moved.exists());
        thumbnails.get().onBackPressed();
        back(main, thumbnails);
        // After the delete, hour 17 has no photo on the main list.
        assertEquals(null, photo(main.get(), 17));
    }
}
