/*
 * Supplies the cells of the thumbnail grid from a list of file paths. Each cell is a vertical
 * LinearLayout holding an image and a time label, with the file path as its content description
 * for ThumbnailActivity's click handlers. getView shows a placeholder at once and starts
 * AsyncUpdatePhotoTask, which loads a bitmap on a worker thread through an LRU cache shared by all
 * tasks of this adapter. The task sets the bitmap only if the ImageView still shows the same path.
 */
package org.galnelia.daneko;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * サムネイル用アダプタークラス
 * 
 */
public class ThumbnailAdapter extends BaseAdapter {

	private ThumbnailActivity mActivity;
	private List<String> mFiles;
	private Dpi mDpi;
	private int mColumnWidth;

	/**
	 * Keeps the most recently used thumbnails, up to an eighth of the heap.
	 */
	private LruCache<String, Bitmap> mBitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Sizes are counted in bytes, so they agree with the cache limit, which is also in
			// bytes.
			return bitmap.getByteCount();
		}
	};

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            サムネイル一覧画面
	 * @param files
	 *            ファイル一覧
	 */
	public ThumbnailAdapter(ThumbnailActivity context, List<String> files) {
		Logger.v("--- BEGIN ThumbnailAdapter ---");
		mActivity = context;
		mFiles = files;
		mDpi = new Dpi(context);

		// The grid's tag must already hold an Integer column width, set by ThumbnailActivity
		// before this constructor runs.
		GridView grid = (GridView) context.findViewById(R.id.thumbnail);
		mColumnWidth = (Integer) grid.getTag();
		Logger.v("  column width=" + mColumnWidth);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String path = mFiles.get(position);

		// アイテムのレイアウトを作成
		LinearLayout linear;
		ImageView image;
		TextView text;

		// Without a recycled view a new cell is built; otherwise its two children are reused by
		// index, image first and label second, in the order they are added below.
		if (convertView == null) {
			linear = new LinearLayout(mActivity);
			linear.setOrientation(LinearLayout.VERTICAL);
			linear.setGravity(Gravity.CENTER);
			linear.setContentDescription(path);

			image = new ImageView(mActivity);
			image.setPadding(0, 0, 0, 0);

			text = new TextView(mActivity);
			text.setGravity(Gravity.CENTER);
			text.setPadding(0, 0, 0, 0);
		} else {
			linear = (LinearLayout) convertView;
			// A recycled cell still carries its old path, so the content description is reset
			// here.
			linear.setContentDescription(mFiles.get(position));

			image = (ImageView) linear.getChildAt(0);
			text = (TextView) linear.getChildAt(1);
		}

		// 時刻を設定
		text.setText(mFiles.get(position).replaceAll(
				".+(\\d{2})(\\d{2})(\\d{2})(\\.jpg|)$", "$1:$2:$3"));

		// The label above turns the last six digits before an optional .jpg into H:M:S, so a name
		// ending 123456.jpg shows 12:34:56; children are added only to new cells, because recycled
		// ones already have them.
		if (convertView == null) {
			linear.addView(image);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, 0, mDpi.get(4));

			linear.addView(text, lp);
		}

		// The tag records which path this ImageView should show, and AsyncUpdatePhotoTask compares
		// it when it finishes.
		image.setTag(path);
		// The placeholder stays until the real thumbnail arrives.
		image.setImageBitmap(BitmapFactory.decodeResource(
                mActivity.getResources(), R.drawable.ic_contact_picture));
		new AsyncUpdatePhotoTask(image).execute(position, path);
		return linear;
	}

	/**
	 * 写真表示処理
	 * 
	 */
	private class AsyncUpdatePhotoTask extends AsyncTask<Object, Void, Bitmap> {
		private int mPosition;
		private ImageView mImage;
		private Object mTag;

		/**
		 * コンストラクタ.
		 * 
		 * @param image
		 *            イメージ
		 */
		public AsyncUpdatePhotoTask(ImageView image) {
			super();
			mImage = image;
			// The tag is captured at creation so that onPostExecute can detect a recycled cell.
			mTag = image.getTag();
		}

		@Override
		protected Bitmap doInBackground(Object... arg) {
			this.mPosition = (Integer) arg[0];
			String filename = (String) arg[1];

			// The cache is keyed by path. The least recently used entries are evicted when it is
			// full, and clear() empties it.
			Bitmap bitmap = mBitmaps.get(filename);
			if (bitmap != null) {
				Logger.v("  cache hit  [" + mPosition + "] " + filename);
			} else {
				Logger.v("  loading... [" + mPosition + "] " + filename);
				// Thumbnails are scaled to the column width, so every cached bitmap has that size.
				bitmap = Image.getThumbnailBitmap(mActivity, filename, mColumnWidth);
				mBitmaps.put(filename, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// If the cell was recycled for another path in the meantime, the tags differ and the
			// result is only logged, though it stays cached under its own path.
			if (mImage.getTag().equals(mTag)) {
				mImage.setImageBitmap(result);
			} else {
				Logger.v("* [" + mPosition + "] " + "mTag=" + mTag
						+ " image=" + mImage.getTag());
			}
		}
	}

	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as item ids.
		return position;
	}

	public void clear() {
		// Evicts every cached bitmap; the file list is not touched.
		mBitmaps.evictAll();
	}
}
