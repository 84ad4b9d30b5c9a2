/*
 * Loads up to three babies from the default shared preferences, reading slots 0 to 2 by the keys
 * baby_name_N and baby_birthday_N; slots with a missing or empty name are left out.
 */
package org.galnelia.daneko;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

public class Babies {
	private SparseArray<String> mName = new SparseArray<String>();
	private SparseArray<Long> mBirthday = new SparseArray<Long>();
	
	public Babies(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		for (int i = 0; i < 3; i++) {
			String name = pref.getString(String.format("baby_name_%d", i), null);
			if (name != null && name.length() > 0) {
				mName.put(i, name);
				mBirthday.put(i, pref.getLong(String.format("baby_birthday_%d", i), 0));
			}
		}
	}
	
	public int size() {
		return mName.size();
	}
	
	public String getName(int key) {
		return mName.get(key);
	}
	
	/**
	 * Names come out in ascending slot order with no gaps, so an index here is not the slot key
	 * getName expects: with slots 0 and 2 set, index 1 holds slot 2.
	 */
	public String[] toArray() {
		String[] names = new String[size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = mName.valueAt(i);
		}
		return names;
	}
}
