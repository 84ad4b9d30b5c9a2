/*
 * A ViewPager that records midnight of the day it was built and tracks the selected page. It
 * reduces each position to one of PAGES slots to tell forward moves from backward ones.
 */
package org.galnelia.daneko;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;

import java.util.Calendar;

public class LoopViewPager extends ViewPager {
	private long    mBaseTime;
	private int mSelectedPage;
	private int mCurrentPage;
	
	public final static int PAGES = 3;
	private static final String TAG = "LoopedViewPager";
	
	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// calculate base time
		Calendar baseTime = Calendar.getInstance();
		baseTime.set(Calendar.HOUR_OF_DAY, 0);
		baseTime.set(Calendar.MINUTE, 0);
		baseTime.set(Calendar.SECOND, 0);
		baseTime.set(Calendar.MILLISECOND, 0);
		mBaseTime = baseTime.getTimeInMillis();
		
		setOnPageChangeListener(new PageChangeListener());
	}
	
	private class PageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the raw adapter position, not the reduced slot.
			mSelectedPage = position;
			
			Log.v(TAG, "--- PageChangeListener#onPageSelected ---  position=" + position);
			// A move counts as next when the slot is one past the previous slot, wrapping from 2
			// to 0: previous slot 2 and position 3 give slot 0, next. Anything else, including the
			// same slot again, is logged as prev. The outcome is only logged.
			int showPosition = position % PAGES;
			if (mCurrentPage == 0 && showPosition == 1
				|| mCurrentPage == 1 && showPosition == 2
				|| mCurrentPage == 2 && showPosition == 0) {
				Log.v(TAG, "  -> next");
			} else {
				Log.v(TAG, "  <- prev");
			}
			mCurrentPage = showPosition;
		}
	}

	public int getSelectedPage() {
		return mSelectedPage;
	}

	public long getBaseTime() {
		return mBaseTime;
	}
}
