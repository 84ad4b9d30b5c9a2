/*
 * Shows the pictures of one day as a grid of thumbnails and lets the user open, re-date or delete
 * each one. onCreate reads the date and hour extras, titles the action bar with that date and
 * starts AsyncReadFileTask. That task calls getData on a worker thread to collect matching file
 * paths, then on the main thread builds a ThumbnailAdapter and wires the click and long-click
 * handlers. A tap opens PhotoActivity with the path. A long press opens a dialog whose buttons
 * rename the file to a new timestamp or delete it, and either change refreshes the grid and sets
 * RESULT_OK for the caller.
 */
package org.galnelia.daneko;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * サムネイル一覧画面
 * 
 */
public class ThumbnailActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle saveInstanceState) {
		Logger.v("--- BEGIN ThumbnailActivity#onCreate ---");
		// Installs the app's crash handler only when the default one is not already of that type,
		// so reopening this screen does not install another.
		if (!(Thread
				.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandlerImpl))
			Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerImpl(
					this));
		super.onCreate(saveInstanceState);
		setContentView(R.layout.thumbnail);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setSubtitle("");
		actionBar.setBackgroundDrawable(Title.getBackgroundDrawable(getApplicationContext()));
		
		Intent intent = getIntent();

		// Both extras are strings: date as yyyyMMdd, and hour as the two characters matched
		// against the HH part of file names.
		String date = intent.getStringExtra("date");
		String hour = intent.getStringExtra("hour");

		GridView gridView = (GridView) findViewById(R.id.thumbnail);
		// The file scan runs off the main thread, and the title below is set without waiting for
		// it.
		new AsyncReadFileTask(gridView).execute(date, hour);
		try {
			// If date does not parse as yyyyMMdd, the title falls back to today's date in the
			// device's short date format.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			getSupportActionBar().setTitle(DateUtils.formatDateTime(
					getApplicationContext(), 
					format.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
		} catch (ParseException e) {
			getSupportActionBar().setTitle(DateFormat.getDateFormat(getApplicationContext()).format(new Date()));
		}
		Logger.v("--- END ThumbnailActivity#onCreate ---  date="
				+ date);
	}

	/**
	 * 日付フォルダ内ファイル取得処理
	 * 
	 * @param date
	 *            日付
	 * @return サムネイルデータ
	 */
	private List<String> getData(String date) {
		Logger.v("--- BEGIN ThumbnailActivity#getData ---");
		List<String> list = new ArrayList<String>();

		// Candidates come from two folders, the day's own subfolder and the root picture folder;
		// listFiles gives null for a missing or unreadable folder, so each array is checked
		// separately.
		File[] dateFiles = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/DCIM/BabyDaybook/" + date).listFiles();
		File[] rootFiles = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/DCIM/BabyDaybook/").listFiles();

		// With neither folder readable the result is an empty list, which gives an empty grid.
		if (dateFiles == null && rootFiles == null) {
			return list;
		}

		List<File> files = new ArrayList<File>();
		if (dateFiles != null)
			files.addAll(Arrays.asList(dateFiles));
		if (rootFiles != null)
			files.addAll(Arrays.asList(rootFiles));

		// Accepts names made of the date, a six-digit HHmmss time whose hour starts with 0 to 2,
		// and an optional .jpg suffix; a name from another day or with another extension fails.
		Pattern pattern = Pattern.compile(String.format(
				"%s[0-2][0-9][0-5][0-9][0-5][0-9](\\.jpg|)$", date));
		for (File f : files) {
			String name = f.getName();
			if (pattern.matcher(name).matches()) {
				// Names that are all digits ending in 24000 plus one more digit are skipped; names
				// with a .jpg suffix can never match this test.
				if (!name.matches("\\d+24000\\d$")) {
					list.add(f.getPath());
				}
			}
		}
		// Sorted as full path strings; since '/' sorts before any digit, every file of the day's
		// subfolder comes before every file of the root folder, and each group is in time order.
		Collections.sort(list);

		Logger.v("--- END ThumbnailActivity#getData ---");

		return list;
	}

	/**
	 * サムネイル読込非同期処理
	 * 
	 */
	private class AsyncReadFileTask extends AsyncTask<String, Void, List<String>> {
		private GridView mGrid;
		/**
		 * Index to scroll to; it stays 0 when no file has the requested hour.
		 */
		private int mSelection;
		/**
		 * Column width in pixels, computed in doInBackground and applied in onPostExecute.
		 */
		private int mWidth;

		/**
		 * コンストラクタ.
		 * 
		 * @param grid
		 *            サムネイル一覧のGridView
		 */
		public AsyncReadFileTask(GridView grid) {
			mGrid = grid;
		}

		@Override
		protected List<String> doInBackground(String... args) {
			// Arguments arrive in the order given to execute: date first, then hour.
			String date = args[0];
			String hour = args[1];

			List<String> list = getData(date);
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			Dpi dpi = new Dpi(ThumbnailActivity.this);
			// A third of the screen width minus dpi.get(8); for example, a 1080-pixel-wide screen
			// gives 360 minus that margin, so three columns fit.
			mWidth = metrics.widthPixels / 3 - dpi.get(8);
			
			// Matches names of the requested date and hour with any minute and second and an
			// optional .jpg.
			Pattern pattern = Pattern.compile(String.format(
					"%s%s[0-5][0-9][0-5][0-9](\\.jpg|)$", date, hour));

			// The first match wins, so with the sorted list this is the earliest such file of the
			// first folder group.
			for (int i = 0; i < list.size(); i++) {
				Matcher matcher = pattern.matcher(new File(list.get(i)).getName());
				if (matcher.matches()) {
					mSelection = i;
					break;
				}
			}

			return list;
		}

		@Override
		protected void onPostExecute(final List<String> files) {
			// The width is also stored as the grid's tag because the ThumbnailAdapter constructor
			// reads it from there, so the tag must be set before setAdapter.
			mGrid.setColumnWidth(mWidth);
			mGrid.setTag(mWidth);
			mGrid.setAdapter(new ThumbnailAdapter(
					ThumbnailActivity.this, files));
			mGrid.setSelection(mSelection);
			mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Each cell's content description holds its file path, set by
					// ThumbnailAdapter.getView.
					CharSequence path = view.getContentDescription();
					Logger.v("--- BEGIN ThumbnailActivity#onItemClick ---  path="
							+ path);

					// 画像サイズチェック
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Only the image bounds are read, without allocating pixels; a width under 1
					// means the file could not be decoded, and then the tap does nothing.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path.toString(), options);
					if (options.outWidth >= 1) {
						Intent intent = new Intent(ThumbnailActivity.this, PhotoActivity.class);
						intent.putExtra("path", path);
						startActivity(intent);
					}
				}
			});
			mGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						final View v, int position, long id) {
					Logger.v("--- BEGIN ThumbnailActivity#onItemLongClick ---");
					final String path = ((LinearLayout) v)
							.getContentDescription().toString();
					Logger.v("  image = " + path);
					// Returning false leaves the long press unconsumed when the path is not an
					// existing file.
					if (!(new File(path)).isFile()) {
						return false;
					}

					// ダイアログの表示
					final View view = LayoutInflater.from(ThumbnailActivity.this)
							.inflate(R.layout.thumbnail_dialog, null);

					// Both pickers start at the current date and time, not at the picture's own
					// timestamp.
					Calendar calendar = Calendar.getInstance();
					// 日付の設定
					DatePicker date = (DatePicker) view.findViewById(R.id.thumbnail_dialog_date);
					date.init(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH),
							new DatePicker.OnDateChangedListener() {
								@Override
								public void onDateChanged(DatePicker view,
										int year, int monthOfYear,
										int dayOfMonth) {
								}
							});
					// 時刻の設定
					TimePicker time = (TimePicker) view.findViewById(R.id.thumbnail_dialog_time);
					time.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
					time.setCurrentMinute(calendar.get(Calendar.MINUTE));

					// 画像の設定
					ImageView img = (ImageView) view
							.findViewById(R.id.thumbnail_dialog_photo);
					// The dialog preview is scaled to the width of the pressed cell.
					img.setImageBitmap(Image.getThumbnailBitmap(ThumbnailActivity.this, path, v.getWidth()));

					AlertDialog.Builder dialog = new AlertDialog.Builder(
							ThumbnailActivity.this);

					// タイトルの設定
					Pattern pattern = Pattern
							.compile(".+/(\\d{14})(\\.jpg|)$");
					Matcher matcher = pattern.matcher(path);
					matcher.matches();
					try {
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyyMMddHHmmss");
						Date d = format.parse(matcher.group(1));
						dialog.setTitle(DateUtils.formatDateTime(ThumbnailActivity.this, 
								d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
					} catch (ParseException e) {
						// 何もしない
					}

					// 変更ボタンの定義
					dialog.setPositiveButton(R.string.thumbnail_dialog_change,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									DatePicker date = (DatePicker) view
											.findViewById(R.id.thumbnail_dialog_date);
									TimePicker time = (TimePicker) view
											.findViewById(R.id.thumbnail_dialog_time);

									// getMonth is zero-based, hence the +1; month index 0 and day
									// 5 give 0105 after the four-digit year.
									String dateStr = String.format(
											"%04d%02d%02d", date.getYear(),
											date.getMonth()+1,
											date.getDayOfMonth());
									// For example, 9:05 gives 0905, and the new name appends 00,
									// so the seconds are always reset.
									String timeStr = String.format("%02d%02d",
											time.getCurrentHour(),
											time.getCurrentMinute());
									File src = new File(path);
									File dest;
									// For a file in a date subfolder, group 2 (that subfolder) is
									// left out of the replacement, so the renamed file lands in
									// the root picture folder; a file already in the root stays
									// there, and any .jpg suffix is kept.
									if (path.matches("(.+/)(\\d{8}/)\\d{14}(.jpg|)$")) {
										dest = new File(path.replaceFirst("(.+/)(\\d{8}/)\\d{14}(.jpg|)$", "$1" + dateStr + timeStr + "00$3"));
									} else {
										dest = new File(path.replaceFirst("(.+/)\\d{14}(.jpg|)$", "$1" + dateStr + timeStr + "00$2"));
									}
									// An existing file is never overwritten; on that refusal or a
									// failed rename, the grid, title and result stay unchanged.
									if (dest.isFile() || !src.renameTo(dest)) {
										Logger.v("  failed rename to "
												+ dest.getAbsolutePath());
										return;
									}
									Logger.v("  rename to "
											+ dest.getAbsolutePath());
									// v is a cell of the grid, so its parent is the GridView to
									// reload.
									GridView grid = (GridView) v.getParent();

									try {
										SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
										getSupportActionBar().setTitle(DateUtils.formatDateTime(ThumbnailActivity.this, 
												format.parse(dateStr).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
									} catch (ParseException e1) {
										getSupportActionBar().setTitle(DateFormat
												.getDateFormat(ThumbnailActivity.this).format(new Date()));
									}
									// Reloads the grid for the new date and scrolls to the renamed
									// picture's hour, the first two digits of timeStr.
									new AsyncReadFileTask(grid).execute(dateStr, timeStr.substring(0, 2));
									Intent intent = new Intent();
									// The result carries the hour as an Integer and the date as a
									// yyyyMMdd string.
									intent.putExtra("hour", time.getCurrentHour());
									intent.putExtra("date", dateStr);
									setResult(RESULT_OK, intent);
								}
							});

					// 削除ボタンの定義
					dialog.setNeutralButton(R.string.thumbnail_dialog_delete,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialogInterface,
										int which) {
									// Deletion asks for a second confirmation in its own dialog.
									AlertDialog.Builder dialog = new AlertDialog.Builder(ThumbnailActivity.this);
									dialog.setTitle(R.string.thumbnail_dialog_delete_title);
									dialog.setMessage(R.string.thumbnail_dialog_delete_confirm);
									dialog.setPositiveButton(android.R.string.ok, 
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// If delete fails, a toast is shown and the grid and
											// result stay unchanged.
											if (!new File(path).delete()) {
												Toast.makeText(ThumbnailActivity.this, R.string.thumbnail_dialog_error, Toast.LENGTH_LONG).show();
											} else {
												Logger.v("  remove photo.  path="+ path);
												// files is the same list object the adapter was
												// built with, so removing the path here shrinks the
												// adapter's data too.
												files.remove(path);

												GridView grid = (GridView) v.getParent();

												ThumbnailAdapter adapter = (ThumbnailAdapter) grid.getAdapter();
												// clear only evicts the cached bitmaps;
												// invalidateViews then redraws the visible cells
												// from the shortened list.
												adapter.clear();
												grid.invalidateViews();
												// The OK result is the intent that opened this
												// screen, with its original extras.
												setResult(RESULT_OK, getIntent());
											}								
										}
									});
									dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Logger.v("  cancel to remove photo.");
										}
									});
									dialog.show();
								}
							});

					// キャンセルボタンの定義
					dialog.setNegativeButton(android.R.string.cancel, null);

					dialog.setView(view);
					dialog.show();
					return true;
				}
			});
		}		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home button finishes the screen, yet every item is reported as handled.
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}
	
}
