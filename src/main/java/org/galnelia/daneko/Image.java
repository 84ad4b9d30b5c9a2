/*
 * Loads and sizes photos for display. File thumbnails are decoded at a power-of-two sample size,
 * cropped to a 4:3 band when portrait, then scaled to the requested width. Content URIs are
 * sampled down toward the screen's pixel count, with a lower-memory retry. Photos live in
 * DCIM/BabyDaybook on external storage, which mkdir creates on demand and getPhotoPath uses to
 * find a saved photo for a date and the selected baby.
 */
package org.galnelia.daneko;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Image {
	/**
	 * Creates the parent DCIM folder before the app folder, since File.mkdir makes only one level.
	 * Either failure throws with a localized message and the path.
	 */
	public static File mkdir(final Context context) throws IOException {
		final String sdcard = Environment.getExternalStorageDirectory().getPath();
		File dir = new File(sdcard + "/DCIM");
		if (!dir.isDirectory()) {
			if (!dir.mkdir()) {
				throw new IOException(String.format("%s%n%s", context.getResources().getString(R.string.camera_error_mkdir_1), dir.getPath()));
			}
		}
		dir = new File(sdcard + "/DCIM/BabyDaybook");
		if (!dir.isDirectory()) {
			if (!dir.mkdir()) {
				throw new IOException(String.format("%s%n%s", context.getResources().getString(R.string.camera_error_mkdir_2), dir.getPath()));
			}
		}
		return dir;
	}

	public static Bitmap getThumbnailBitmap(Context context, String imagePath, int width) {
		Bitmap bitmap = getSampleSizeBitmap(context, imagePath, width);
		if (bitmap == null) {
			// A failed decode yields a 1x1 bitmap, so callers of this method never receive null.
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
		}
		// Scales to width by width*0.75 without filtering, so any non-4:3 source is stretched:
		// width 200 gives 200x150.
		return Bitmap.createScaledBitmap(bitmap, width, (int) (width * 0.75), false);
	}

	public static Bitmap getSampleSizeBitmap(Context context, String imagePath, int width) {
		// get image size
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, opt);
		
		opt.inSampleSize = 1;
		// Unreadable or missing files leave the bounds below 1, so the app's default picture is
		// returned instead of null.
		if (opt.outWidth < 1 || opt.outHeight < 1) {
			// return default icon
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_picture);
		}

		// inSampleSize becomes the largest power of two not above outWidth/width: outWidth 1000
		// and width 200 give sc 5 and sample 4. A target wider than the image leaves it at 1.
		int sc = opt.outWidth / width;
		while (opt.inSampleSize * 2 <= sc) {
			opt.inSampleSize *= 2;
		}

		opt.inJustDecodeBounds = false;
		// get bitmap
		Bitmap bmp = BitmapFactory.decodeFile(imagePath, opt);
		if (bmp == null) {
			Logger.e("  failed decode image.  path=" + imagePath);
			return null;
		}
		// Portrait results are cut to a band width wide and 0.75*width tall, starting (h-w)/2 from
		// the top: 300x400 keeps rows 50 to 275.
		if (bmp.getWidth() < bmp.getHeight()) {
			bmp = Bitmap.createBitmap(bmp, 0, (bmp.getHeight() - bmp.getWidth()) / 2, bmp.getWidth(), (int) (bmp.getWidth() * 0.75), null, false);
		}
		return bmp;
	}

	public static Bitmap getBitmapFromStream(Activity activity, Uri uri) throws IOException {
		ContentResolver resolver = activity.getContentResolver();
		InputStream stream = resolver.openInputStream(uri);
		
		Bitmap bmpSrc = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		bmpSrc = BitmapFactory.decodeStream(stream, null, opt);
		stream.close();
		
		// get display view size
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int displaySize = dm.widthPixels * dm.heightPixels;
		Logger.v("  image=" + opt.outWidth + "x" + opt.outHeight + "  display=" + dm.widthPixels + "x" + dm.heightPixels);
		
		// require input sample size
		int imageSize = opt.outWidth * opt.outHeight;
		// Uses the square root of the area ratio because the sample size divides each side. For
		// example, 4000x3000 on a 1080x1920 screen gives rate 5, sqrt 2 and sample 2. Images no
		// larger than the screen keep the default sample.
		if (imageSize > displaySize) {
			int rate = imageSize / displaySize;
			int sqrt = (int)Math.sqrt(rate);
			opt.inSampleSize = 1;
			while (opt.inSampleSize * 2 <= sqrt) {
				opt.inSampleSize *= 2;
			}

			Logger.v("  rate=" + rate + "  sqrt=" + sqrt + " options.inSampleSize=" + opt.inSampleSize);
		}
		
		opt.inJustDecodeBounds = false;
		// A first OutOfMemoryError retries once with RGB_565, which needs half the bytes per pixel
		// of the default ARGB_8888. A second failure returns null, as does a stream the decoder
		// rejects.
		for (int retry = 0; retry < 2; retry++) {
			try {
				stream = resolver.openInputStream(uri);
				bmpSrc = BitmapFactory.decodeStream(stream, null, opt);
				if (bmpSrc == null) {
					Logger.v("  decode stream is null.");
				}
				// success
				break;
			} catch (OutOfMemoryError e) {
				Logger.v("# Out of memory error.");
				bmpSrc = null;
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
		}
		return bmpSrc;
	}
	
	public static String getPhotoPath(Context context, String date) {
		String path = null;
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(SettingActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// The baby index defaults to 0 when the preference was never set. mkdir may create the
		// folders as a side effect of this lookup.
		final int baby = pref.getInt("baby_selected_index", 0);
		try {
			// The name is date, then "24000", then the baby index. Returns null if the file is
			// absent or the folder fails.
			String fullPath = mkdir(context) + System.getProperty("file.separator") + date + "24000" + baby;
			if (new File(fullPath).isFile()) {
				path = fullPath;
			}
		} catch (IOException ignored) {
		}
		return path;
	}
}
