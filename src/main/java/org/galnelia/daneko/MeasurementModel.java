/*
 * Holds the same date, height and weight triple as Measurement, read only through getters after
 * construction.
 */
package org.galnelia.daneko;

public class MeasurementModel {
	private long mDate;
	private float mHeight;
	private float mWeight;

	public MeasurementModel(long date, float height, float weight) {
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
