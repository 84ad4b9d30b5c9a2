/*
 * Checks NoteActivity from start to finish. It writes a note with trailing spaces and marks it as
 * an anniversary. It attaches a gallery picture and then finds the text, a drawable and the photo
 * on the main day page. It then reopens the note, opens the photo viewer, deletes the photo
 * through its long-press dialog, and empties the text to remove the row. jpeg() is package-visible
 * and writes a small solid-colour JPEG with a chosen modification time.
 */
package org.galnelia.daneko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteTest extends DaybookTest {
    /** A small JPEG picture, as a camera or a gallery holds it. */
    static File jpeg(File file, long modified) throws Exception {
        // Creates missing parent folders so the stream can open inside them.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Set after the stream is closed, so writing does not replace the chosen time.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void writeEditEmptyAndPhoto() throws Exception {
        ActivityController<MainActivity> main = launch();
        shadowOf(main.get()).clickMenuItem(R.id.main_menu_note);
        ActivityController<NoteActivity> note = open(main);
        ((EditText) note.get().findViewById(R.id.note_edit)).setText("First bath  ");
        ((CheckBox) note.get().findViewById(R.id.note_anniversary_checkbox)).setChecked(true);
        note.get().findViewById(R.id.note_button_photo).performClick();
        Intent gallery = shadowOf(note.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = jpeg(new File(app.getCacheDir(), "picked.jpg"), System.currentTimeMillis());
        // Returns the picked file's URI to the activity as the gallery result.
        shadowOf(note.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The copy is expected under DCIM/BabyDaybook, named TODAY followed by 240000.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/BabyDaybook/" + TODAY + "240000");
        assertTrue(photo.isFile());
        // The image view's tag holds the copy's path.
        assertEquals(photo.getPath(), note.get().findViewById(R.id.note_image_photo).getTag());
        note.get().findViewById(R.id.note_button).performClick();
        back(main, note);

        TextView text = (TextView) primary(main.get()).findViewById(R.id.main_day_text);
        // The saved text has lost its trailing spaces.
        assertEquals("First bath", text.getText().toString());
        // The checked anniversary shows as a left compound drawable on the day text.
        assertNotNull(text.getCompoundDrawables()[0]);
        assertEquals(photo.getPath(), primary(main.get()).findViewById(R.id.main_day_photo).getTag());
        // The note row's columns are id, date, text and the anniversary flag.
        assertEquals("0 " + TODAY + " First bath 1", EventTest.rows(this, "select * from note")[0]);

        primary(main.get()).findViewById(R.id.main_day_text).performClick();
        note = open(main);
        assertEquals("First bath", ((TextView) note.get().findViewById(R.id.note_view)).getText().toString());
        // Pressing the note button while the note is shown switches to editing; the press below
        // then saves.
        note.get().findViewById(R.id.note_button).performClick();
        note.get().findViewById(R.id.note_image_photo).performClick();
        assertEquals(PhotoActivity.class.getName(), shadowOf(note.get()).getNextStartedActivity().getComponent().getClassName());
        note.get().findViewById(R.id.note_image_photo).performLongClick();
        // Confirming the long-press dialog removes the photo.
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) note.get().findViewById(R.id.note_edit)).setText("");
        note.get().findViewById(R.id.note_button).performClick();
        back(main, note);

        // Saving empty text deletes the row, and the photo file is gone too.
        assertEquals(0, EventTest.rows(this, "select * from note").length);
        assertFalse(photo.exists());
        assertEquals("", text.getText().toString());
    }
}
