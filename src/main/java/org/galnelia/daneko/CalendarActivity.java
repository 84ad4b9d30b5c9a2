/*
 * Shows a swipeable calendar for picking a date and returns the picked date to the caller as a
 * yyyyMMdd "date" extra with RESULT_OK. Each pager page is built by
 * CalendarViewPagerAdapter.instantiateItem and holds three views: a six-week month grid, a
 * day-by-day summary list and a yearly anniversary list. The shared preference
 * "calendar_selected_index" (0, 1 or 2) decides which of them is visible. Page data comes from the
 * SQLite daybook and note tables, filtered by "baby_selected_index"; setSummary reads them on the
 * calling thread, while the two AsyncTasks query in the background and then decorate the grid or
 * fill the list. Grid photos are scaled on a worker thread and passed to the static mHandler,
 * which onCreate must create before any page loads them.
 */
package org.galnelia.daneko;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.galnelia.daneko.CalendarSummaryAdapter.Day;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarActivity extends ActionBarActivity {

	/**
	 * Text colour for days inside the shown month and for the weekday header. It is not final, and
	 * instantiateItem reassigns it from each day TextView's default colour.
	 */
	private static int COLOR_TEXT_RANGE_IN = Color.rgb(0x33, 0x33, 0x33);
	private static int COLOR_TEXT_RANGE_OUT = Color.rgb(0x66, 0x66, 0x66);

	private LayoutInflater mInflater;
	private LoopViewPager mViewPager;
	/**
	 * Set in onCreate to the negative of pixel.get(14), so the note and vaccination icons drawn
	 * beside a day number are pulled in over it.
	 */
	private static int COMPOUND_DRAWABLE_PADDING;
	/**
	 * Margin removed from a grid cell's size before a photo is scaled to fit that cell.
	 */
	private static int PHOTO_MARGIN;

	/**
	 * Returns how many months the given date lies from the current month, negative when the date
	 * is earlier. Both calendars are moved to day 1 and compared by the key year*100+month, and
	 * cal1 is stepped one month at a time toward cal2. Example: a date in January 2015 with the
	 * current month March 2015 gives keys 201500 and 201502, so the loop runs twice and returns
	 * -2.
	 */
	private int getMonthOffset(Date date) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date);
		cal1.set(Calendar.DAY_OF_MONTH, 1);
		cal1.set(Calendar.HOUR, 0);
		cal1.set(Calendar.MINUTE, 0);
		cal1.set(Calendar.SECOND, 0);
		cal1.set(Calendar.MILLISECOND, 0);

		Calendar cal2 = Calendar.getInstance();
		cal2.set(Calendar.DAY_OF_MONTH, 1);
		cal2.set(Calendar.HOUR, 0);
		cal2.set(Calendar.MINUTE, 0);
		cal2.set(Calendar.SECOND, 0);
		cal2.set(Calendar.MILLISECOND, 0);

		Logger.v(String.format("  %1$tY/%1$tm/%1$td - %2$tY/%2$tm/%2$td", cal1, cal2));

		int offset = 0;
		// Calendar.MONTH runs 0..11, so year*100+month never spills into the year part and orders
		// months correctly across year boundaries.
		if (cal1.get(Calendar.YEAR) * 100 + cal1.get(Calendar.MONTH) == cal2.get(Calendar.YEAR) * 100 + cal2.get(Calendar.MONTH)) {
			offset = 0;
		} else {
			if (cal1.get(Calendar.YEAR) * 100 + cal1.get(Calendar.MONTH) < cal2.get(Calendar.YEAR) * 100 + cal2.get(Calendar.MONTH)) {
				while (cal1.get(Calendar.YEAR) * 100 + cal1.get(Calendar.MONTH) < cal2.get(Calendar.YEAR) * 100 + cal2.get(Calendar.MONTH)) {
					cal1.add(Calendar.MONTH, 1);
					Logger.v(String.format("b %1$tY/%1$tm/%1$td", cal1));
					offset--;
				}
			} else {
				while (cal1.get(Calendar.YEAR) * 100 + cal1.get(Calendar.MONTH) > cal2.get(Calendar.YEAR) * 100 + cal2.get(Calendar.MONTH)) {
					cal1.add(Calendar.MONTH, -1);
					Logger.v(String.format("a %1$tY/%1$tm/%1$td", cal1));
					offset++;
				}
			}
		}

		return offset;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.v("--- BEGIN CalendarActivity#onCreate ---");
		// The default handler is process-wide, so it is installed only when another activity has
		// not already set one of this type.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandlerImpl)) {
			Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerImpl(this));
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		mInflater = getLayoutInflater();

		Dpi pixel = new Dpi(CalendarActivity.this);
		COMPOUND_DRAWABLE_PADDING = -pixel.get(14);
		PHOTO_MARGIN = pixel.get(2);

		Calendar cal = Calendar.getInstance();
		Date date;
		// An unparseable date extra falls back to the current time held in cal.
		try {
			date = new SimpleDateFormat("yyyyMMdd").parse(getIntent().getStringExtra("date"));
		} catch (ParseException e) {
			date = cal.getTime();
		}
		cal.setTime(date);
		// The pages read the date from the intent again, so it is put back in its yyyyMMdd form.
		getIntent().putExtra("date", new SimpleDateFormat("yyyyMMdd").format(date));
		Logger.v(String.format("  %1$tY/%1$tm/%1$td", cal));

		ActionBar actionBar = getSupportActionBar();
		actionBar.setSubtitle("");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(Title.getBackgroundDrawable(getApplicationContext()));

		mViewPager = (LoopViewPager)findViewById(R.id.calendar_viewpager);
		// Keeps one page alive on each side of the current page; onOptionsItemSelected updates
		// only these live children.
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setAdapter(new CalendarViewPagerAdapter(CalendarActivity.this, cal));

		SharedPreferences pref = getSharedPreferences(SettingActivity.SHARED_PREFERENCES, MODE_PRIVATE);
		// 0 shows the month grid, 1 the summary list and 2 the anniversary list, matching the
		// branches in instantiateItem.
		int index = pref.getInt("calendar_selected_index", 0);
		int offset = 0;
		// the anniversary view always starts at the base page
		if (index != 2) {
			offset = getMonthOffset(cal.getTime());
			Logger.v("* month offset=" + offset);
		}

		// Page 5000 is the base page, and page p shows the base time shifted by (p - 5000) months.
		// A negative month offset from getMonthOffset therefore opens a page to the left of the base
		// page. With 10000 pages, offsets must stay within about ±5000.
		mViewPager.setCurrentItem(offset + 5000);

		// Shared by every photo ImageView: a weight of 1, centred horizontally below the day
		// number.
		final LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		imageParams.gravity = Gravity.CENTER_HORIZONTAL;
		// Created on the main thread, so it runs there. It receives PhotoColumn messages from the
		// photo thread started by AsyncVaccinationTask and shows each bitmap inside its day cell.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				PhotoColumn photoColumn = (PhotoColumn)msg.obj;
				LinearLayout linearLayout = photoColumn.layout;
                linearLayout.removeViews(1, linearLayout.getChildCount() - 1); // icon以外のviewを除去する
				ImageView image = new ImageView(CalendarActivity.this.getApplicationContext());
				image.setImageBitmap(photoColumn.bitmap);
                // Pins the cell to its current measured height before the image is added, so a
                // photo does not stretch the row.
                linearLayout.getLayoutParams().height = linearLayout.getHeight();
				linearLayout.addView(image, imageParams);
				image.invalidate();
				return true;
			}
		});
    }

	/**
	 * Serves 10000 pages around base page 5000. Each page's root view is tagged with the Calendar
	 * for its month, which finishUpdate, the summary click and the menu handlers read back through
	 * getPrimaryView.
	 */
	private class CalendarViewPagerAdapter extends PagerAdapter {

		/**
		 * Assigned in setPrimaryItem and read through getPrimaryView; it stays null until the
		 * pager first reports a primary page.
		 */
		private LinearLayout mPrimaryView;

		public CalendarViewPagerAdapter(Context context, Calendar calendar) {
			// Replaces the activity's mInflater with one built from the given context;
			// instantiateItem inflates through it.
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// Runs after every pager update and titles the action bar from the primary page: the
			// year alone in anniversary mode, otherwise month and year.
			Logger.v("--- BEGIN CalendarViewPagerAdapter#finishUpdate ---");
			ActionBar actionBar = getSupportActionBar();
			actionBar.setSubtitle(Title.get(getApplicationContext()));
			String title;
			SharedPreferences pref = getSharedPreferences(SettingActivity.SHARED_PREFERENCES, MODE_PRIVATE);
			int index = pref.getInt("calendar_selected_index", 0);

			if (index == 2) {
				View anniversary = findPrimaryViewById(R.id.calendar_anniversary);
				Calendar cal = (Calendar)anniversary.getTag();
				title = DateUtils.formatDateTime(CalendarActivity.this, cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR);
				String withoutYear = DateUtils.formatDateTime(CalendarActivity.this, cal.getTimeInMillis(), DateUtils.FORMAT_NO_YEAR);
				// Removing the no-year text from the full date leaves only the part that the year
				// adds, so the title carries just the year.
				title = title.replaceFirst(withoutYear, "");
			} else {
				Calendar cal = (Calendar)getPrimaryView().getTag();
				title = DateUtils.formatDateTime(getApplicationContext(), cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
			}

			// The title is written only when it changes, so pager updates that keep the same month
			// leave the bar alone.
			if (!title.equals(actionBar.getTitle())) {
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setTitle(title);
				Logger.v("  set title=" + title);
			}
			super.finishUpdate(container);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Builds the page for a position: its month is the pager's base time shifted by
			// (position - 5000) months. The header row and 42 day cells are built, then the
			// anniversary task starts, the summary list is filled synchronously, and the
			// vaccination task decorates the grid.
			Logger.v("--- BEGIN CalendarViewPagerAdapter#instantiateItem ---  position=" + position + "  current=" + ((LoopViewPager)container).getCurrentItem());
			Calendar bcal = Calendar.getInstance();
			bcal.setTimeInMillis(((LoopViewPager)container).getBaseTime());
			bcal.add(Calendar.MONTH, position - 5000);
	        View view = mInflater.inflate(R.layout.calendar_month, null);
			view.setTag(bcal);
			Logger.v(String.format("*  set tag  month/summary[" + view.getClass().getName() + "]=%1$tY/%1$tm/%1$td%n", bcal));
			// A separate copy that is walked through the grid, so the bcal tag on the root view is
			// not moved by the loop.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(((LoopViewPager)container).getBaseTime());
			cal.add(Calendar.MONTH, position - 5000);

			SharedPreferences pref = getSharedPreferences(SettingActivity.SHARED_PREFERENCES, MODE_PRIVATE);
			int index = pref.getInt("calendar_selected_index", 0);

			View month = view.findViewById(R.id.calendar);
			View summary = view.findViewById(R.id.calendar_list);
			ListView anniversary = (ListView)view.findViewById(R.id.calendar_anniversary);

			if (index == 0) {
				month.setVisibility(View.VISIBLE);
				summary.setVisibility(View.GONE);
				anniversary.setVisibility(View.GONE);
			} else if (index == 1) {
				month.setVisibility(View.GONE);
				summary.setVisibility(View.VISIBLE);
				anniversary.setVisibility(View.GONE);
			} else {
				month.setVisibility(View.GONE);
				summary.setVisibility(View.GONE);
				anniversary.setVisibility(View.VISIBLE);
			}

			// All three views are filled whatever the mode, so a menu mode switch needs only
			// visibility changes.
			TableLayout table = (TableLayout)month;

			// The weekday header becomes table child 0, which is why AsyncVaccinationTask starts
			// its walks at child 1.
			TableRow row = new TableRow(getApplicationContext());
			Calendar calWeek = Calendar.getInstance();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE");
			for (int i = 1; i < 8; i++) {
				// DAY_OF_WEEK 1..7 runs Sunday to Saturday; only the weekday name of calWeek is
				// used, formatted by "EEE" in the default locale.
				calWeek.set(Calendar.DAY_OF_WEEK, i);
				TextView textView = new TextView(getApplicationContext());
				textView.setText(simpleDateFormat.format(calWeek.getTime()));
				textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				textView.setTextColor(COLOR_TEXT_RANGE_IN);
				row.addView(textView);
			}
			table.addView(row);

			TableRow.LayoutParams dayParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);

			// Remembered so that days of the neighbouring months can be told apart and muted.
			int month0 = cal.get(Calendar.MONTH);

			cal.set(Calendar.DAY_OF_MONTH, 1);
			// Moves back to the Sunday on or before the 1st. Example: if the 1st is a Wednesday
			// (DAY_OF_WEEK 4), the calendar goes back 3 days.
			cal.add(Calendar.DAY_OF_MONTH, (cal.get(Calendar.DAY_OF_WEEK) - 1) * -1);
			// Holds the current moment, used to highlight today's cell.
			Calendar cal2 = Calendar.getInstance();

			LinearLayout viewDay = null;
			row = null;
			TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			// 42 cells are six rows of seven, enough for any month: a 31-day month starting on a
			// Saturday takes 6 leading cells plus 31 days, 37 cells, more than five rows.
			for (int i = 0; i < 42; i++) {
				if (row == null) {
					row = new TableRow(getApplicationContext());
					row.setBackgroundColor(Color.rgb(0xb3, 0xb3, 0xb3));
					// The 1-pixel padding lets the grey row background show between cells as
					// lines; only the sixth row, cells 35 to 41, also pads its bottom edge.
					if (i < 35) {
						row.setPadding(1, 1, 1, 0);
					} else {
						row.setPadding(1, 1, 1, 1);
					}
				}

				row.setLayoutParams(rowParams);

				TextView day = new TextView(getApplicationContext());
				day.setText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
				day.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				day.setTextColor(COLOR_TEXT_RANGE_IN);
				COLOR_TEXT_RANGE_IN = day.getTextColors().getDefaultColor();

				viewDay = new LinearLayout(getApplicationContext());
				viewDay.setOrientation(LinearLayout.VERTICAL);
				// A tap returns the cell's yyyyMMdd tag as the result and closes the activity.
				viewDay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.v("--- BEGIN CaledarActivity#onClick ---");
					    Intent intent = new Intent();
					    intent.putExtra("date", (String)v.getTag());
					    Logger.v("# " + intent.getStringExtra("date"));
						setResult(RESULT_OK, intent);
						CalendarActivity.this.finish();
					}
				});
				// Days from the previous or next month get the muted colour and a different
				// border.
				if (cal.get(Calendar.MONTH) != month0) {
					day.setTextColor(COLOR_TEXT_RANGE_OUT);
					viewDay.setBackgroundResource(R.drawable.calendar_border2);
				} else {
					if ((cal.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH))) {
						day.setBackgroundResource(R.drawable.calendar_border3);
						viewDay.setBackgroundResource(R.drawable.calendar_border1);
					} else {
						viewDay.setBackgroundResource(R.drawable.calendar_border1);
					}
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				// This yyyyMMdd tag is also read by AsyncVaccinationTask for its date range and
				// lookups, and by the photo thread to find a path.
				viewDay.setTag(dateFormat.format(cal.getTime()));

				viewDay.addView(day);
				row.addView(viewDay, dayParams);
				cal.add(Calendar.DAY_OF_MONTH, 1);

				// A full row is added and reset to null so the next cell starts a new one; 42 is a
				// multiple of 7, so the last row is always added.
				if (row.getChildCount() == 7) {
					table.addView(row);
					row = null;
				}
			}

			Calendar acal = Calendar.getInstance();
			acal.setTimeInMillis(((LoopViewPager)container).getBaseTime());
			// The anniversary list moves by years, not months: page 5001 shows the year after the
			// base year.
			acal.add(Calendar.YEAR, position - 5000);
			anniversary.setTag(acal);
			Logger.v(String.format("*  set tag  anniversary[" + view.getClass().getName() + "]=%1$tY/%1$tm/%1$td%n", acal));

			new AsyncChangeAnniversaryTask(anniversary).execute();

			// setSummary leaves bcal, the root tag, on day 1 of its month.
			setSummary(view, bcal);

			// Started after the grid is complete, because the task reads its first and last cell
			// tags for the date range.
			new AsyncVaccinationTask(table).execute();

			container.addView(view);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public int getCount() {
			// Positions run 0..9999 with 5000 as the base, so the pager can move about 5000 months
			// or years either way.
			return 10000;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// The cast requires the calendar_month layout root to be a LinearLayout.
			mPrimaryView = (LinearLayout)object;
			super.setPrimaryItem(container, position, object);
		}

		public LinearLayout getPrimaryView() {
			return mPrimaryView;
		}
	}

	private void setSummary(View view, Calendar cal) {
		// Fills the summary list for the month of cal. Daybook and note rows for the selected baby
		// are grouped by their yyyyMMdd integer in a SparseArray, and one Day is then made for
		// every real day of the month. The queries run on the calling thread.
		Logger.v(String.format(Locale.JAPAN, "--- BEGIN changeList ---  %1$tY-%1$tm-%1$td", cal));

		ListView listView = (ListView)view.findViewById(R.id.calendar_list);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Logger.v("--- BEGIN CaledarActivity#onItemClick ---  date=" + intent.getStringExtra("date"));
                // Uses the primary page's month with the list position as the day, since the list
                // has one row per day starting at the 1st. Example: a March 2015 page at position
                // 16 gives "20150317".
                Calendar cal = (Calendar)getPrimaryView().getTag();
                intent.putExtra("date", String.format("%1$tY%1$tm", cal) + String.format("%02d", position + 1));
                setResult(RESULT_OK, intent);
				CalendarActivity.this.finish();
            }
        });
		SharedPreferences pref = getApplicationContext().getSharedPreferences(SettingActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		int selectedIndex = pref.getInt("baby_selected_index", 0);

		SQLite sqlite = new SQLite(getApplicationContext());
		SQLiteDatabase sqliteDatabase = sqlite.getReadableDatabase();

		String begin = String.format("%04d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, 1);
		// Day 31 works as the upper bound for any month, because yyyyMMdd values of that month
		// never go past day 31.
		String end   = String.format("%04d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, 31);
		Logger.v("  between " + begin + " and " + end);

		SparseArray<Day> sparseArray = new SparseArray<Day>();
		Cursor cursor = sqliteDatabase.rawQuery("select date, icon, volume from daybook where id=? and date between ? and ? order by date, icon", new String[] {Integer.toString(selectedIndex), begin, end});
		Day day;
		int value;
		// Rows sharing a date collect into one Day: each row adds its icon, and milk rows also add
		// their volume.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			value = cursor.getInt(0);
			day = sparseArray.get(value);
			if (day == null) {
				day = new Day(value);
			}
			day.addIcon(Icon.getDrawable(cursor.getInt(1)));
			sparseArray.put(value, day);
			// value is reused here to hold the icon code of the current row.
			value = cursor.getInt(1);
			if (value == Icon.MILK) {
				day.addMilk(cursor.getInt(2));
			}
		}
		cursor.close();

		cursor = sqliteDatabase.rawQuery("select date, anniversary from note where id=? and date between ? and ? order by date", new String[] {Integer.toString(selectedIndex), begin, end});
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			value = cursor.getInt(0);
			day = sparseArray.get(value);
			if (day == null) {
				day = new Day(value);
			}
			// Note rows attach the anniversary column to the same per-date Day, creating one if
			// that day had no daybook rows.
			day.setNote(cursor.getInt(1));
			sparseArray.put(value, day);
		}
		cursor.close();

		sqliteDatabase.close();
		sqlite.close();

		ArrayList<Day> days = new ArrayList<Day>();
		cal.set(Calendar.DAY_OF_MONTH, 1);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
		while (cal.get(Calendar.MONTH) == month) {
            // Builds the same yyyyMMdd integer the tables store. Example: 17 March 2015 gives
            // 2015*10000 + 3*100 + 17 = 20150317.
            value = year * 10000 + (month + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
			day = sparseArray.get(value);
			if (day == null) {
				day = new Day(value);
			} else {
				Logger.v("  hit! " + day.year + "-" + day.month + "-" + day.day);
			}
			days.add(day);
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		// The loop leaves cal on the 1st of the following month; for December 2015 it reaches 1
		// January 2016, and these two sets bring it back to 1 December 2015.
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);

		listView = (ListView)view.findViewById(R.id.calendar_list);
		CalendarSummaryAdapter adapter = new CalendarSummaryAdapter(CalendarActivity.this, R.layout.calendar_summary, days);
		listView.setAdapter(adapter);

		// The intent date is yyyyMMdd, and selectedDate / 100 gives yyyyMM. For example, with 20150317
		// on a March 2015 page, selection is 17 - 5 = 12. This puts that day a few rows below the
		// top. Values below 0 are clamped to the first row.
		int selectedDate = Integer.parseInt(getIntent().getStringExtra("date"));
		// Only the page whose month matches the intent date scrolls; other pages keep the list at
		// its first row.
		if (cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH) + 1 == selectedDate / 100) {
			int selection = (selectedDate % 100) - 5;
			Logger.v("  selection=" + selection);
			if (selection < 0) {
				selection = 0;
			}
			listView.setSelection(selection);
		}
	}

	/**
	 * Returns a bitmap exactly maxWidth by maxHeight cut from the image at path, or null for
	 * non-positive sizes, an unreadable image or a failed decode. A bounds-only pass reads the
	 * size and picks a power-of-two sample size, the centred square of the short side is scaled to
	 * the larger target side, and a maxWidth-wide strip is cut from its horizontal middle.
	 */
	private Bitmap getScalingBitmap(String path, int maxWidth, int maxHeight) {
	    Bitmap scaledBitmap = null;
	    if (maxWidth < 1 || maxHeight < 1) { return scaledBitmap; }

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, opt);
		if (opt.outWidth < 1 || opt.outHeight < 1) {
			Logger.v("  invalid image.  path=" + path);
			return scaledBitmap;
		}

		opt.inSampleSize = 1;
		int shortSide = opt.outHeight < opt.outWidth ? opt.outHeight : opt.outWidth;
		// Example: short side 1000 and maxWidth 216 give size 4; the sample size goes 1, 2, 4 and
		// stops because 8 > 4, so the decoded short side is 250, still at least 216.
		int size = shortSide / maxWidth;
		while (opt.inSampleSize * 2 <= size) {
		    opt.inSampleSize *= 2;
		}

		opt.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opt);
		if (bitmap == null) {
		    Logger.e("  failed decode image.  path=" + path);
		    return scaledBitmap;
		}

		int cropX = 0;
		int cropY = 0;
		// After the full decode, outWidth and outHeight hold the sampled size, so the crop uses
		// decoded pixels. Example: 400 by 300 gives cropX 50 and a 300-pixel square.
		if (opt.outWidth > opt.outHeight) {
		    cropX = (opt.outWidth - opt.outHeight) >> 1;
		} else {
		    cropY = (opt.outHeight - opt.outWidth) >> 1;
		}

		int cropSize = opt.outHeight < opt.outWidth ? opt.outHeight : opt.outWidth;
        int referenceSize = maxHeight > maxWidth ? maxHeight : maxWidth;
		// Example: a 250-pixel square with a 216 by 480 target scales by 480/250 = 1.92 to a 480
		// by 480 square.
		float scale = (float)referenceSize / (float)cropSize;

		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);

		Bitmap bitmapSquare = Bitmap.createBitmap(bitmap, cropX, cropY, cropSize, cropSize, matrix, true);

		int x = (maxHeight - maxWidth) / 2; // width: 216 height: 480 => 132
		// When the target is at least as wide as it is tall, the square's side equals maxWidth and
		// the cut starts at the left edge.
		if (x < 0) {
		    x = 0;
		}
		scaledBitmap = Bitmap.createBitmap(bitmapSquare, x, 0, maxWidth, maxHeight);

		return scaledBitmap;
	}

	/**
	 * Set in onCreate and used by the photo thread to reach the main thread.
	 */
	static private Handler mHandler;
	/**
	 * Carries one day cell together with its scaled photo from the worker thread to mHandler.
	 */
	private static class PhotoColumn {
		public LinearLayout layout;
		public Bitmap bitmap;
		public PhotoColumn(LinearLayout layout, Bitmap bitmap) {
			this.layout = layout;
			this.bitmap = bitmap;
		}
	}

	/**
	 * 予防接種情報をセットするクラス
	 */
	private class AsyncVaccinationTask extends AsyncTask<Void, Void, SparseArray<DayInfo>> {
		/**
		 * Child 0 is the weekday header and children 1 to 6 are the week rows whose cells carry
		 * yyyyMMdd tags.
		 */
		TableLayout mTable;
		/**
		 * Created in doInBackground and started in onPostExecute, so photos load only after the
		 * icons are set.
		 */
		Thread mThread;
		public AsyncVaccinationTask(TableLayout table) {
			Logger.v("[B0] AsyncVaccinationTask");
			mTable = table;
		}
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected SparseArray<DayInfo> doInBackground(Void... args) {
			// The date range runs from the first cell of the first week row to the last cell of
			// the last row, covering all 42 grid dates, including days of the neighbouring months.
			Logger.v("[B1] AsyncVaccinationTask#doInBackground");
			TableRow row = (TableRow)mTable.getChildAt(1);
			LinearLayout layout = (LinearLayout)row.getChildAt(0);
			String begin = (String)layout.getTag();
			row = (TableRow)mTable.getChildAt(mTable.getChildCount() - 1);
			layout = (LinearLayout)row.getChildAt(row.getChildCount() - 1);
			String end = (String)layout.getTag();

			SharedPreferences pref = getApplicationContext().getSharedPreferences(SettingActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);
			int selectedIndex = pref.getInt("baby_selected_index", 0);

			SparseArray<DayInfo> dayInfos = new SparseArray<DayInfo>();
			SQLite sqlite = new SQLite(getApplicationContext());
			SQLiteDatabase sqliteDatabase = sqlite.getReadableDatabase();
			Cursor cursor = sqliteDatabase.rawQuery("select date from daybook where id=? and date between ? and ? and icon=? group by date order by date", new String[] {Integer.toString(selectedIndex), begin, end, Integer.toString(Icon.VACCINATION)});
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// The query is grouped and ordered by date, so each vaccination date appears once
				// with increasing keys.
				dayInfos.append(cursor.getInt(0), new DayInfo(false, true, false));
			}
			cursor.close();

			cursor = sqliteDatabase.rawQuery("select date, anniversary from note where id=? and date between ? and ? order by date", new String[] {Integer.toString(selectedIndex), begin, end});
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// A note on a vaccination date updates that entry; otherwise a new entry is
				// appended, and append still places a key correctly when it is lower than the last
				// one.
				DayInfo dayInfo = dayInfos.get(cursor.getInt(0));
				if (dayInfo == null) {
					dayInfos.append(cursor.getInt(0), new DayInfo(true, false, cursor.getInt(1) == 1));
				} else {
					dayInfo.note = true;
					dayInfo.anniversary = cursor.getInt(1) == 1;
				}
			}
			cursor.close();

			sqliteDatabase.close();
			sqlite.close();

			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Logger.v("--- BEGIN AsyncVaccinationTask#Thread#run ---");
					TableRow tableRow2 = (TableRow)mTable.getChildAt(1);
					LinearLayout linearLayout = (LinearLayout)tableRow2.getChildAt(0);
					// Cell sizes are read when the thread runs, after the grid has been laid out:
					// the width minus one margin, and the height minus the day number and two
					// margins.
					int photoWidth = linearLayout.getWidth() - PHOTO_MARGIN;
					int photoHeight = linearLayout.getHeight() - linearLayout.getChildAt(0).getHeight() - PHOTO_MARGIN * 2;
					// Every cell with a photo path gets a scaled bitmap posted to mHandler; cells
					// whose image cannot be decoded are skipped.
					for (int i = 1; i < mTable.getChildCount(); i++) {
						TableRow tableRow = (TableRow)mTable.getChildAt(i);
						for (int j = 0; j < tableRow.getChildCount(); j++) {
							linearLayout = (LinearLayout)tableRow.getChildAt(j);
							String path = Image.getPhotoPath(getApplicationContext(), (String)linearLayout.getTag());
							if (path != null) {
								Message message = Message.obtain();
								Bitmap bitmap = getScalingBitmap(path, photoWidth, photoHeight);
								if (bitmap != null) {
									message.obj = new PhotoColumn(linearLayout, bitmap);
									mHandler.sendMessage(message);
								}
							}
						}
					}
				}
			});

			return dayInfos;
		}

		@Override
		protected void onPostExecute(SparseArray<DayInfo> dayInfos) {
	        // Vaccination puts an icon on the left of the day number; a note puts the anniversary
	        // or note icon on the right. An anniversary is shown only when the note flag is set.
	        Logger.v("[B2] AsyncVaccinationTask#onPostExecute");

	        for (int i = 1; i < mTable.getChildCount(); i++) {
				TableRow tableRow = (TableRow)mTable.getChildAt(i);
				for (int j = 0; j < tableRow.getChildCount(); j++) {
					LinearLayout linearLayout = (LinearLayout)tableRow.getChildAt(j);
					DayInfo dayInfo = dayInfos.get(Integer.parseInt((String)linearLayout.getTag()));
					if (dayInfo != null) {
						int right = 0;
						int left = 0;
						if (dayInfo.note) {
							if (dayInfo.anniversary) {
								right = R.drawable.ic_anniversary;
							} else {
								right = R.drawable.ic_note;
							}
						}
						if (dayInfo.vaccination) {
							left = R.drawable.ic_vaccination;
						}
						TextView textView = (TextView)linearLayout.getChildAt(0);
						textView.setCompoundDrawablesWithIntrinsicBounds(left, 0, right, 0);
						textView.setCompoundDrawablePadding(COMPOUND_DRAWABLE_PADDING);
					}
				}
	        }
			mThread.start();
		}
	}

	/**
	 * Anniversaryの画面Viewをセットするクラス
	 */
	private class AsyncChangeAnniversaryTask extends AsyncTask<Void, Void, List<CalendarAnniversaryAdapter.Day>> {
		/**
		 * Its tag is the Calendar for the page's year, set in instantiateItem before this task
		 * runs.
		 */
		private ListView mListView;
		public AsyncChangeAnniversaryTask(ListView listView) {
			Logger.v("[A0] AsyncChangeAnniversaryTask");
			mListView = listView;
		}
		@Override
		protected List<CalendarAnniversaryAdapter.Day> doInBackground(Void... args) {
		    // A row tap returns the tapped row view's tag as the date and closes the activity.
		    Logger.v("[A1] AsyncChangeAnniversaryTask#doInBackground");
			mListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        		Intent intent = new Intent();
	        		intent.putExtra("date", (String)view.getTag());
		            setResult(RESULT_OK, intent);
	        		CalendarActivity.this.finish();
				}
			});
			List<CalendarAnniversaryAdapter.Day> days = new ArrayList<CalendarAnniversaryAdapter.Day>();
			Calendar cal = (Calendar)mListView.getTag();
			String begin = Integer.toString(cal.get(Calendar.YEAR) * 10000);
			// Example: year 2015 gives "20150000" to "20151231", which covers every day of that
			// year.
			String end = Integer.toString(cal.get(Calendar.YEAR) * 10000 + 1231);
			SQLite sqlite = new SQLite(getApplicationContext());
			SQLiteDatabase sqliteDatabase = sqlite.getReadableDatabase();
	        int selectedIndex = getApplicationContext().getSharedPreferences(SettingActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt("baby_selected_index", 0);
			Cursor cursor = sqliteDatabase.rawQuery("select date, text from note where id=? and date between ? and ? and anniversary=1 order by date", new String[] {Integer.toString(selectedIndex), begin, end});
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				long date = cursor.getLong(0);
				// Splits a yyyyMMdd value: 20150317 becomes 2015, 3 and 17.
				days.add(new CalendarAnniversaryAdapter.Day((int)(date / 10000), (int)((date % 10000) / 100), (int)(date % 100),
							cursor.getString(1)));
			}
			cursor.close();
			sqliteDatabase.close();
			sqlite.close();
			return days;
		}

		@Override
		protected void onPostExecute(List<CalendarAnniversaryAdapter.Day> days) {
	        Logger.v("[A2] AsyncChangeAnniversaryTask#onPostExecute");
			// Runs on the main thread, so the list adapter is set there once the query is done.
			CalendarAnniversaryAdapter adapter = new CalendarAnniversaryAdapter(CalendarActivity.this, R.layout.calendar_anniversary, days);
			mListView.setAdapter(adapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.calendar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The today item is disabled in anniversary mode. The loop disables the item at position
		// index + 1, the one for the current mode; for example, summary mode (1) disables item 2.
		SharedPreferences pref = getSharedPreferences(SettingActivity.SHARED_PREFERENCES, MODE_PRIVATE);
		int index = pref.getInt("calendar_selected_index", 0);

		menu.findItem(R.id.calendar_menu_today).setEnabled(!(index == 2));
		for (int i = 1; i < menu.size(); i++) {
			menu.getItem(i).setEnabled(!(index + 1 == i));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items other than today switch the mode: they set the title, change the visibility on
		// every live page, store the new index and disable the chosen item. The today item returns
		// to page 5000 without animation.
		Logger.v("--- BEGIN onOptionsItemSelected ---  id=" + item.getItemId());
		if (item.getItemId() != R.id.calendar_menu_today) {
			SharedPreferences pref = getSharedPreferences(SettingActivity.SHARED_PREFERENCES, MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			// The current primary page's month gives the title used by the month and summary
			// modes.
			Calendar cal = (Calendar)getPrimaryView().getTag();
			String date = DateUtils.formatDateTime(getApplicationContext(), cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
			int calendar = View.GONE;
			int summary = View.GONE;
			int anniversary = View.GONE;
			if (item.getItemId() == R.id.calendar_menu_month) {
				Logger.v("  calendar month");
				ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setTitle(date);
				Logger.v("@ set title=" + date);
				calendar = View.VISIBLE;
				editor.putInt("calendar_selected_index", 0);
			} else if (item.getItemId() == R.id.calendar_menu_summary) {
				Logger.v("  calendar summary");
				ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setTitle(date);
				Logger.v("@ set title=" + date);
				summary = View.VISIBLE;
				editor.putInt("calendar_selected_index", 1);
			} else if (item.getItemId() == R.id.calendar_menu_anniversary) {
				Logger.v("  calendar anniversary");
				// Anniversary pages step by years, so page 5000 is the base year.
				mViewPager.setCurrentItem(5000, false);
				anniversary = View.VISIBLE;
				editor.putInt("calendar_selected_index", 2);
			} else if (item.getItemId() == android.R.id.home) {
				finish();
			}

			// Only live pages are updated here; pages built later read the stored index in
			// instantiateItem.
			for (int i = 0; i < mViewPager.getChildCount(); i++) {
				mViewPager.getChildAt(i).findViewById(R.id.calendar).setVisibility(calendar);
				mViewPager.getChildAt(i).findViewById(R.id.calendar_list).setVisibility(summary);
				mViewPager.getChildAt(i).findViewById(R.id.calendar_anniversary).setVisibility(anniversary);
			}
			// commit writes at once, so the next instantiateItem and finishUpdate see the new
			// index.
			editor.commit();
			item.setEnabled(false);
			return true;
		}
		mViewPager.setCurrentItem(5000, false);
		return true;
	}

	/**
	 * Looks up a view inside the page the pager last reported as primary; finishUpdate uses it to
	 * find the anniversary list's year tag.
	 */
	public View findPrimaryViewById(int id) {
		return ((CalendarViewPagerAdapter)mViewPager.getAdapter()).getPrimaryView().findViewById(id);
	}

	private View getPrimaryView() {
		return ((CalendarViewPagerAdapter)mViewPager.getAdapter()).getPrimaryView();
	}

	/**
	 * Flags for one grid date, built by AsyncVaccinationTask from the daybook and note queries and
	 * used to pick the icons of a day cell.
	 */
	private static class DayInfo {
		public boolean note;
		public boolean vaccination;
		public boolean anniversary;
		public DayInfo(boolean note, boolean vaccination, boolean anniversary) {
			this.note = note;
			this.vaccination = vaccination;
			this.anniversary = anniversary;
		}
	}

}
