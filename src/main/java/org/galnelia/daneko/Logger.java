/*
 * Sends tagged messages to the Android log. Separately, it appends timestamped lines to
 * BabyDaybook.log at the external storage root, through a writer opened on the first write and
 * kept until close.
 */
package org.galnelia.daneko;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Logger {
	private static final String TAG = "BabyDaybook";

	private static File mFile = null;
	static {
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		mFile = new File(sdcard + File.separator + "BabyDaybook.log");
	}

	public static final void v(String msg) {
		Log.v(TAG, msg);
	}
	
	public static final void v(String msg, Throwable e) {
		Log.v(TAG, msg, e);
	}
	
	public static final void i(String msg) {
		Log.i(TAG, msg);
	}
	
	public static final void w(String msg) {
		Log.w(TAG, msg);
	}
	
	public static final void e(String msg) {
		Log.e(TAG, msg);
	}
	
	public static final void e(String msg, Throwable e) {
		Log.e(TAG, msg, e);
	}
	
	private static PrintWriter mOut;

	/**
	 * A FileNotFoundException drops the message silently and leaves mOut null, so the next call
	 * tries to open the file again. Each line is prefixed with the time in the default locale.
	 */
	public static void write(String msg) {
		try {
			if (mOut == null) {
				mOut = new PrintWriter(new FileOutputStream(mFile, true), true);
			}
			mOut.print(new SimpleDateFormat("MMM dd HH:mm:ss  ").format(Calendar.getInstance().getTime()));
			mOut.println(msg);
			mOut.flush();
		} catch (FileNotFoundException e) {
		}
	}

	/**
	 * Nulling the writer lets a later write reopen the file in append mode, so logging can resume
	 * after close.
	 */
	public static void close() {
		if (mOut != null) {
			mOut.close();
			mOut = null;
		}
	}
}
