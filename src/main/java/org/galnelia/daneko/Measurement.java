/*
 * Holds one height and weight taken at a date, read only through getters after construction.
 */
package org.galnelia.daneko;

public class Measurement {
	private long mDate;
	private float mHeight;
	private float mWeight;

	public Measurement(long date, float height, float weight) {
		mDate = date;
		mHeight = height;
		mWeight = weight;
	}
	
	public long getDate() {
		return mDate;
	}
	
	public float getHeight() {
		return mHeight;
	}
	
	public float getWeight() {
		return mWeight;
	}

}
