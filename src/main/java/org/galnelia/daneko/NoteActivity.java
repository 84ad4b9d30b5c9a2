/*
 * Shows, creates and edits the note for one date and the currently selected index, kept in the
 * note table of the local SQLite database and keyed by that index and a yyyyMMdd date string.
 * onCreate reads any existing row. With no row, the screen starts ready for input and
 * onClickSaveButton inserts. With a row, the button's first tap switches to edit mode and a second
 * tap updates or deletes the row. A photo can be picked from a content picker, stored as a JPEG
 * and shown as a thumbnail, and a long press marks it for deletion, which only happens when the
 * note is saved. Both save paths return the trimmed text and the anniversary flag to the caller in
 * the result intent.
 */
package org.galnelia.daneko;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class NoteActivity extends ActionBarActivity {
	/**
	 * Date key in yyyyMMdd form, taken from the "date" extra and kept across state restore; it
	 * selects the database row and builds the photo file name.
	 */
	private String mDate;

	/**
	 * Handles long presses on the photo view, which expects its content description to hold the
	 * photo's file path.
	 */
	private View.OnLongClickListener mPhotoLongClickListener = new ImageView.OnLongClickListener() {
		public boolean onLongClick(View v) {
			CharSequence desc = v.getContentDescription();
			String path = desc.toString();
            File file = new File(path);
            // A description that is not an existing file leaves the press unconsumed and opens no
            // dialog.
            if (! file.isFile()) return false;

			final ImageView photo = (ImageView) v;

			LayoutInflater factory = LayoutInflater.from(NoteActivity.this);
			View thumbnail = factory.inflate(R.layout.thumbnail_dialog, null);

			// ダイアログの日付は削除
			thumbnail.findViewById(R.id.thumbnail_dialog_date).setVisibility(View.GONE);
			thumbnail.findViewById(R.id.thumbnail_dialog_time).setVisibility(View.GONE);

			ImageView image = (ImageView) thumbnail.findViewById(R.id.thumbnail_dialog_photo);

			// 写真の内容をセットする
			image.setImageDrawable(photo.getDrawable());
			image.setContentDescription(photo.getContentDescription());

			AlertDialog.Builder dialog = new AlertDialog.Builder(NoteActivity.this);
			dialog.setPositiveButton(R.string.thumbnail_dialog_delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Only the on-screen image is cleared here; the file itself is deleted when a
					// save handler sees a null drawable with a recorded path.
					photo.setImageDrawable(null);
				}
			});
			dialog.setNegativeButton(android.R.string.cancel, null);
			dialog.setTitle(R.string.thumbnail_dialog_delete_title);
			dialog.setView(thumbnail);
			dialog.show();

			return true;
	    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.note);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setSubtitle(Title.get(this.getApplicationContext()));
		actionBar.setBackgroundDrawable(Title.getBackgroundDrawable(this.getApplicationContext()));

		SharedPreferences settings = getApplicationContext().getSharedPreferences(SettingActivity.SHARED_PREFERENCES, MODE_PRIVATE);
		// The selected index defaults to 0 when no preference is stored, and it becomes the id
		// column for every query.
		int selectedIndex = settings.getInt("baby_selected_index", 0);
		final String index = Integer.toString(selectedIndex);

		Intent it = getIntent();
		mDate = it.getStringExtra("date");

		// If the date extra does not parse as yyyyMMdd, the action bar keeps its default title.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			actionBar.setTitle(DateUtils.formatDateTime(getApplicationContext(), sdf.parse(mDate).getTime(), DateUtils.FORMAT_SHOW_YEAR));
		} catch (ParseException e) {
		}

		SQLite sqlite = new SQLite(this);
		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor c = db.rawQuery("select text, anniversary from note where id=? and date=?", new String[] {index, mDate});
		// No row means a new note: the anniversary checkbox is shown and the photo can be
		// long-pressed for deletion right away.
		if (c.getCount() == 0) {
			findViewById(R.id.note_anniversary_checkbox).setVisibility(View.VISIBLE);
			findViewById(R.id.note_image_photo).setOnLongClickListener(mPhotoLongClickListener);
		}
		else {
			Button b = (Button) findViewById(R.id.note_button);
			b.setText(R.string.note_button_edit);
			// First tap on an existing note: reveals the editor, checkbox and photo button, and
			// hides the read-only text and the anniversary marker.
			View.OnClickListener editListener = new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Button b = (Button) v;
    				b.setText(R.string.note_button_save);

 					// 編集テキストを表示する
    				EditText edit = (EditText) findViewById(R.id.note_edit);
    				edit.setVisibility(View.VISIBLE);
   					edit.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(edit, 0);

    				findViewById(R.id.note_anniversary_checkbox).setVisibility(View.VISIBLE);
    				findViewById(R.id.note_anniversary_image).setVisibility(View.GONE);
    				findViewById(R.id.note_anniversary_text).setVisibility(View.GONE);
    				findViewById(R.id.note_button_photo).setVisibility(View.VISIBLE);

					// 通常テキストを非表示にする
					TextView view = (TextView) findViewById(R.id.note_view);
    				view.setVisibility(View.GONE);

    				// 失礼してオンクリックの編集を上書き
    				b.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				EditText edit = (EditText) findViewById(R.id.note_edit);

        				// キーボードを非表示
        				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

    					SQLite sqlite = new SQLite(v.getContext());
    					SQLiteDatabase db = sqlite.getWritableDatabase();
    					String buf = edit.getText().toString().replaceAll("[ \u3000]+$", "");
    					if (0 < buf.length()) {
        					CheckBox anniversary = (CheckBox) findViewById(R.id.note_anniversary_checkbox);
        					String anniversary_status = anniversary.isChecked() ? "1" : "0";
        					db.execSQL("update note set text=?, anniversary=? where id=? and date=?", new String[] {buf, anniversary_status, index, mDate});
    					} else
        					db.execSQL("delete from note where id=? and date=?", new String[] {index, mDate});
    					db.close();
        				sqlite.close();

        		        ImageView photo = (ImageView) findViewById(R.id.note_image_photo);
        		        CharSequence desc = photo.getContentDescription();
        		        // The file is removed only when the photo was cleared through the
        		        // long-press dialog and a path was recorded by setPhoto.
        		        if ((photo.getDrawable() == null) && (desc != null)) {
        		            File file = new File(desc.toString());
        		            file.delete();
        		        }

        		        // The launching intent is reused as the result, carrying the saved text
        		        // and the checkbox state.
        		        Intent it = getIntent();
        		        it.putExtra("text", buf);
        		        CheckBox anniversary = (CheckBox) findViewById(R.id.note_anniversary_checkbox);
        		        boolean anniversary_status = anniversary.isChecked();
        		        it.putExtra("anniversary", anniversary_status);
    					setResult(RESULT_OK, it);

        				finish();
        			    }
        			});

    				// In edit mode the photo becomes deletable by long press, as it is on a new
    				// note.
    				findViewById(R.id.note_image_photo).setOnLongClickListener(mPhotoLongClickListener);
    			}
			};

			b.setOnClickListener(editListener);

			EditText edit = (EditText) findViewById(R.id.note_edit);
			edit.setVisibility(View.GONE);
			TextView view = (TextView) findViewById(R.id.note_view);
			view.setVisibility(View.VISIBLE);

			c.moveToFirst();
			// Column 1 is the anniversary flag; a stored 1 ticks the checkbox and shows the
			// anniversary image and text.
			if (c.getInt(1) == 1) {
				CheckBox anniversary = (CheckBox) findViewById(R.id.note_anniversary_checkbox);
				anniversary.setChecked(true);
				findViewById(R.id.note_anniversary_image).setVisibility(View.VISIBLE);
				findViewById(R.id.note_anniversary_text).setVisibility(View.VISIBLE);
			}
			
			view.setText(c.getString(0));
			edit.setText(c.getString(0));
		}
		c.close();
		db.close();
		sqlite.close();

		// The photo picker button follows the editor's visibility, so it shows only when text can
		// be entered.
		findViewById(R.id.note_button_photo).setVisibility(findViewById(R.id.note_edit).getVisibility());

		ImageView photo = (ImageView) findViewById(R.id.note_image_photo);
	    setPhoto(photo);
    }

	/**
	 * Shows a thumbnail of the date's stored photo, if any, and records its path in both the tag
	 * and the content description for the click and long-click handlers.
	 */
	private void setPhoto(ImageView photo) {
		String path = Image.getPhotoPath(getApplicationContext(), mDate);
		if (path == null) return;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Bounds-only decoding reads the image size without loading pixels; a width below 1 means
		// the file could not be decoded.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		if (opt.outWidth < 1) return;
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Thumbnail width is a third of the screen width, for example 1080 pixels gives 360.
		int thumbnailWidth = dm.widthPixels / 3;
		photo.setImageBitmap(Image.getThumbnailBitmap(getApplicationContext(), path, thumbnailWidth));
		photo.setTag(path);
		photo.setContentDescription(path);
	}

	/**
	 * Saves a new note: it inserts a row only when the trimmed text is non-empty, then applies any
	 * pending photo deletion and returns the result.
	 */
	public void onClickSaveButton(View v) {
		EditText edit = (EditText) findViewById(R.id.note_edit);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

		SharedPreferences settings = getApplicationContext().getSharedPreferences(SettingActivity.SHARED_PREFERENCES, MODE_PRIVATE);
		int selectedIndex = settings.getInt("baby_selected_index", 0);
		String index = Integer.toString(selectedIndex);

		String buf = edit.getText().toString().replaceAll("[ \u3000]+$", "");
		if (0 < buf.length()) {
			SQLite sqlite = new SQLite(this);
			SQLiteDatabase db = sqlite.getWritableDatabase();
			CheckBox anniversary = (CheckBox) findViewById(R.id.note_anniversary_checkbox);
			String anniversary_status = anniversary.isChecked() ? "1" : "0";
			db.execSQL("insert into note (id, date, text, anniversary) values (?, ?, ?, ?)", new String[] {index, mDate, buf, anniversary_status});
			db.close();
			sqlite.close();
		}

        ImageView photo = (ImageView) findViewById(R.id.note_image_photo);
        CharSequence desc = photo.getContentDescription();
        if ((photo.getDrawable() == null) && (desc != null)) {
            File file = new File(desc.toString());
            file.delete();
        }

		Intent it = getIntent();
		it.putExtra("text", buf);
        CheckBox anniversary = (CheckBox) findViewById(R.id.note_anniversary_checkbox);
        boolean anniversary_status = anniversary.isChecked();
        it.putExtra("anniversary", anniversary_status);
		setResult(RESULT_OK, it);

		finish();
    }

	/**
	 * Request code that ties the picker result in onActivityResult to onClickSelectPhotoButton.
	 */
	public static final int REQUEST_GALLERY = 10;

	public void onClickSelectPhotoButton(View v) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_GALLERY);
    }

	/**
	 * Opens the photo full screen using the path that setPhoto stored in the view's tag.
	 */
	public void onClickPhoto(View v) {
		Intent intent = new Intent(this, PhotoActivity.class);
		String path = (String) v.getTag();
		intent.putExtra("path", path);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		if ((requestCode == REQUEST_GALLERY) && (resultCode == RESULT_OK)) {
			BufferedOutputStream out = null;
			try {
				String photoDataString = it.getDataString();
		        Uri photoUri = it.getData();

				// Google フォト以外の content URI は中身があるか確認する
				if (photoDataString.startsWith("content://com.google.android.apps.photos.content/") == false) {
					if (photoUri.getScheme().equals("content")) {
						ContentResolver cr = this.getContentResolver();
				        if (cr == null)
				        	return;

				        Cursor c = cr.query(photoUri, null, null, null, null);
				        c.moveToFirst();
				        int count = c.getCount();
				        c.close();
				        if (count == 0)
				        	return;
			        }
			    }

				Bitmap bitmap = null;
				// URIs with that provider prefix are decoded straight from the resolver's stream;
				// all others go through Image.getBitmapFromStream.
				if (photoDataString.startsWith("content://com.google.android.apps.photos.content")) {
					InputStream photoIS = this.getContentResolver().openInputStream(Uri.parse(photoDataString));
					bitmap = BitmapFactory.decodeStream(photoIS);
					photoIS.close();
				} else {
					bitmap = Image.getBitmapFromStream(this, photoUri);
				}
				// An image that cannot be decoded leaves the current photo unchanged.
				if (bitmap == null) return;

				SharedPreferences settings = getApplicationContext().getSharedPreferences(SettingActivity.SHARED_PREFERENCES, MODE_PRIVATE);
				int selectedIndex = settings.getInt("baby_selected_index", 0);
				// The file name is the date, then "24000", then the index; date 20140305 with
				// index 0 gives .../20140305240000.
				String path = Image.mkdir(getApplicationContext()).getPath() + "/" + mDate + "24000" + selectedIndex;
				out = new BufferedOutputStream(new FileOutputStream(path));
				// Re-encodes as JPEG at quality 90, whatever the source format was.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				Logger.v("  write to " + path);
		        ImageView photo = (ImageView) findViewById(R.id.note_image_photo);
		        // Runs setPhoto again so the thumbnail, tag and description follow the newly
		        // written file.
		        setPhoto(photo);
			} catch (IOException ioe) {
				Logger.e(ioe.getLocalizedMessage(), ioe);
			} finally {
				// The stream is closed whether or not writing failed; a failed close is only
				// logged.
				if (out != null) {
					try {
						out.close();
					} catch (IOException ioe) {
						Logger.e(ioe.getLocalizedMessage(), ioe);
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// mDate is saved because recreation must still know the date, which keys both the row and
		// the photo file.
		savedInstanceState.putString("mDate", mDate);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mDate = savedInstanceState.getString("mDate");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button just finishes without saving or setting a result, and every item is
		// reported as handled.
		switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            break;
		}
		return true;
	}
}
