/*
 * List adapter for a calendar summary: one row per Day showing day of month, weekday, total milk
 * volume, a note or anniversary marker, and counted icons up to the number of children in the
 * row's icon container. Callers fill each Day through addIcon, addMilk and setNote; getView then
 * orders its icons by the key list from Icon.getKeys, mapping each key to its drawable through
 * Icon.getDrawable.
 */
package org.galnelia.daneko;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarSummaryAdapter extends ArrayAdapter<CalendarSummaryAdapter.Day> {
	/**
	 * Captured when the adapter is built; the row whose date matches it gets the border highlight.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	private List<Day> mDays;
	/**
	 * Drawables are loaded once per resource id and the same instance is shared by every row that
	 * shows it.
	 */
	private SparseArray<Drawable> mDrawableCache = new SparseArray<Drawable>();

    public CalendarSummaryAdapter(final Context context, final int textViewResourceId, final List<Day> items) {
        super(context, textViewResourceId, items);
		Logger.v("--- BEGIN CalendarAdapter ---  items.size="+items.size());
		mDays = items;
    }
    
    private Drawable getDrawable(int id) {
    	Drawable d = mDrawableCache.get(id);
    	if (d == null) {
    		d = this.getContext().getResources().getDrawable(id);
    		// Compound drawables need bounds to be drawn; both sides use half the intrinsic width,
    		// e.g. 48 wide gives a 24x24 icon.
    		d.setBounds(0, 0, d.getIntrinsicWidth()/2, d.getIntrinsicWidth()/2);
    		mDrawableCache.put(id, d);
    	}
    	return d;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view = (LinearLayout)convertView;
		if (view == null) {
			LayoutInflater layoutinflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (LinearLayout)layoutinflater.inflate(R.layout.calendar_summary, null);
		}
		
		Day day = mDays.get(position);

		TextView text1 = (TextView)view.findViewById(R.id.calendar_list_day_of_month);
		text1.setText(Integer.toString(day.day));
		if ( (mCalendar.get(Calendar.YEAR)         == day.year) &&
			 (mCalendar.get(Calendar.MONTH)        == day.month-1) &&
			 (mCalendar.get(Calendar.DAY_OF_MONTH) == day.day) ) {
			text1.setBackgroundResource(R.drawable.calendar_border3);
		} else {
			// Resource 0 clears a border left on a recycled row.
			text1.setBackgroundResource(0);
		}
		
		Calendar cal = Calendar.getInstance();
		// Only the weekday is read from cal, so the time fields it keeps from the current moment
		// do not matter.
		cal.set(day.year, day.month-1, day.day);
		TextView text2 = (TextView)view.findViewById(R.id.calendar_list_day_of_week);
		text2.setText(String.format("%1$ta", cal));
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			text1.setTextColor(0xffff0000);
			text2.setTextColor(0xffff0000);
		} else {
			ColorStateList color = ((TextView)view.findViewById(R.id.calendar_list_icons_1)).getTextColors();
			text1.setTextColor(color);
			text2.setTextColor(color);
		}
		
		TextView milk = (TextView)view.findViewById(R.id.calendar_list_milk);
		if (day.milk > 0) {
			milk.setText(Integer.toString(day.milk)+
						 System.getProperty("line.separator")+
						 this.getContext().getString(Unit.getVolume()));
			milk.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the view's space in the layout, unlike the GONE used for unused icon
			// slots below.
			milk.setVisibility(View.INVISIBLE);
		}
		
		ImageView note = (ImageView)view.findViewById(R.id.calendar_list_note);
		if (day.note != -1) {
			// note: -1 hides the marker, 0 shows the note icon, and any other value shows the
			// anniversary icon.
			note.setImageResource(day.note == 0 ? R.drawable.status_note : R.drawable.status_anniversary);
			note.setVisibility(View.VISIBLE);
		} else {
			note.setVisibility(View.INVISIBLE);
		}

		ViewGroup group = (ViewGroup)view.findViewById(R.id.calendar_list_icons);
		ArrayList<Day.Item> icons = day.sort(Icon.getKeys());
		// Child views beyond the number of icons are hidden, and icons beyond the number of child
		// views are not shown.
		for (int i = 0; i < group.getChildCount(); i++) {
			TextView iconView = (TextView)group.getChildAt(i);
			if (i < icons.size()) {
				Drawable icon = getDrawable(icons.get(i).id);
				iconView.setCompoundDrawables(icon, null, null, null);
				iconView.setText(Integer.toString(icons.get(i).count));
				iconView.setVisibility(View.VISIBLE);
			} else {
				iconView.setVisibility(View.GONE);
			}
		}
		
		return view;
    }

    public static class Day {
    	public int year;
    	public int month;
    	public int day;
    	public int milk;
    	public int note = -1;
    	private SparseArray<Integer> mIcon = new SparseArray<Integer>();
    	
    	/**
    	 * date packs year*10000 + month*100 + day with a 1-based month, e.g. 12340506 gives year
    	 * 1234, month 5, day 6.
    	 */
    	public Day(int date) {
    		this.year  = date / 10000;
    		this.month = (date % 10000) / 100;
    		this.day   = (date % 1000000) % 100;
    	}
    	
    	/**
    	 * Counts how many times each drawable resource id was added; an id seen for the first time
    	 * gets count 1.
    	 */
    	public void addIcon(int resId) {
    		Integer count = mIcon.get(resId);
    		if (count == null) {
    			count = 0;
    		}
    		mIcon.put(resId, count+1);
    	}
    	
    	public void addMilk(int volume) {
    		milk += volume;
    	}
    	
    	public void setNote(int anniversary) {
    		note = anniversary;
    	}
    	
    	/**
    	 * The result follows the order of rank and holds only keys whose mapped drawable was added
    	 * at least once; a key repeated in rank yields repeated items.
    	 */
    	public ArrayList<Item> sort(int[] rank) {
    		ArrayList<Item> icons = new ArrayList<Item>();
    		for (int i = 0; i < rank.length; i++) {
    			int key = Icon.getDrawable(rank[i]);
    			Integer count = mIcon.get(key);
    			if (count != null) {
    				icons.add(new Item(key,count));
    			}
    		}
    		
    		return icons;
    	}
    	
    	public static class Item {
    		public int id;
    		public int count;
    		
    		public Item(int id, int count) {
    			this.id    = id;
    			this.count = count;
    		}
    	}
    }
}
