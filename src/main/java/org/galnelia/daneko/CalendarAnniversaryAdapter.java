/*
 * List adapter that renders one row per anniversary Day: the full date, a weekday name shown in
 * red on Sundays, and the note text. Each Day holds its own Calendar set to midnight of the given
 * date, and each row is tagged with that date as a yyyyMMdd string.
 */
package org.galnelia.daneko;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

public class CalendarAnniversaryAdapter extends ArrayAdapter<CalendarAnniversaryAdapter.Day> {
	private List<Day> mNotes;
	
	public CalendarAnniversaryAdapter(Context context, int textViewResourceId, List<Day> items) {
		super(context, textViewResourceId, items);
		Logger.v("--- BEGIN CalendarAniversaryAdapter ---  items.size="+items.size());
		mNotes = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup view = (ViewGroup)convertView;
		
		if (view == null) {
			LayoutInflater layoutinflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (ViewGroup)layoutinflater.inflate(R.layout.calendar_anniversary, null);
		}
		
		Day day = mNotes.get(position);
		
		// 年月日
		TextView text1 = (TextView)view.findViewById(R.id.calendar_anniversary_date);
		String date = DateUtils.formatDateTime(this.getContext(), day.calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
		text1.setText(date);
		
		// 曜日
		TextView text2 = (TextView)view.findViewById(R.id.calendar_anniversary_day_of_week);
		text2.setText(String.format("%1$ta", day.calendar));
		if (day.calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			text2.setTextColor(0xffff0000);
		} else {
			// Recycled rows may still be red, so non-Sunday rows copy the date field's colors
			// back.
			ColorStateList color = text1.getTextColors();
			text2.setTextColor(color);
		}
		
		// 記念日名
		TextView note = (TextView)view.findViewById(R.id.calendar_anniversary_note);
		note.setText(day.note);
		
		// The tag is zero-padded year, month and day, e.g. year 1234, month 5, day 6 gives
		// "12340506".
		view.setTag(String.format("%1$tY%1$tm%1$td", day.calendar));
		
		return view;
	}

	public static class Day {
		public Calendar calendar = Calendar.getInstance();
		public String note;

		public Day(int year, int month, int day, String note) {
			// month is 1-based here and Calendar months are 0-based, hence month - 1; MILLISECOND
			// is not reset by this set call and keeps the value from getInstance.
			this.calendar.set(year, month - 1, day, 0, 0, 0);
			this.note = note;
		}
	}
}
