/*
 * Shows one photo whose file path arrives in the launching intent's "path" extra. It titles the
 * action bar with a date read from the last run of 14 digits in that path, and shows a downsampled
 * bitmap, turned upright, in the image view. The menu hands the path to TwitterImageActivity. When
 * that returns RESULT_OK with a "status" extra, a background task posts the text and the image
 * file as a multipart request signed with the stored OAuth token and secret. The task sits in a
 * static field, which onPrepareOptionsMenu reads to disable the post item and onPostExecute
 * clears.
 */
package org.galnelia.daneko;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class PhotoActivity extends ActionBarActivity {
	private final static int REQUEST_TWITTER = 10;
	/**
	 * Static, so one task is shared by every instance of this activity, and a recreated activity
	 * still sees a post in flight; it is null before any post and after onPostExecute has run.
	 */
	private static AsyncTweetUpdateTask mAsyncTweetUpdateTask = null;

// ----- public method -----------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A handler is installed only when the current default is not already one, so reopening
		// this screen does not replace it each time.
		if ( !(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandlerImpl) )
			Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerImpl(this));								// 未定義エラーハンドラ

		Logger.v("--- BEGIN PhotoActivity#onCreate ---");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);

		// アクションバー設定
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setSubtitle("");

		// タイトルバー表示
		actionBar.setBackgroundDrawable(Title.getBackgroundDrawable(getApplicationContext()));

		// 写真の日付
		Intent it = getIntent();
		final String path = it.getStringExtra("path");	// 写真のパス
		Logger.v("  " + path);
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			// The greedy .+ makes the group catch the last 14 consecutive digits, read as
			// yyyyMMddHHmmss. When no such run exists, replaceAll leaves the path unchanged, parse
			// then fails, and the path itself becomes the title.
			Date date = sdf.parse(path.replaceAll(".+(\\d{14}).*$", "$1"));
			actionBar.setTitle(DateUtils.formatDateTime(
				getApplicationContext(),
				date.getTime(),
				DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));		// 日付・時刻
		} catch (ParseException e) {
			actionBar.setTitle(path);
		}

		// ImageView オブジェクト
		final ImageView photo = (ImageView)findViewById(R.id.photo);

		// 画面のサイズ
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// 保存されている画像サイズ
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call reads only the image header and fills outWidth
		// and outHeight without allocating pixels.
		BitmapFactory.decodeFile(path, opt);

		// opt.inSampleSize の設定
		opt.inSampleSize = 1;									// 2の乗数
		// This is the integer ratio of image width to screen width, and inSampleSize becomes the
		// largest power of two not above it. For example, 3264 wide on a 720-pixel screen gives
		// ratio 4 and sample size 4, so the decoded width is 816. An image less than twice the
		// screen width gives ratio 0 or 1 and sample size 1.
		int ratioX = opt.outWidth / (new Dpi(this)).metrics.widthPixels;
		while (opt.inSampleSize * 2 <= ratioX)
			opt.inSampleSize *= 2;

		// 図形変換の設定(回転させる)
		Matrix m = new Matrix();
		// Landscape images get a quarter turn so the longer side runs vertically; a square image
		// is left as is.
		if (opt.outWidth > opt.outHeight)
			m.postRotate(90);

		// 画像取り込み
		opt.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opt);

		// リサイズ + 図形変換 した画像を IMageView にセット
		photo.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
		Logger.v("  sample size = " + opt.inSampleSize + "  " + bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_TWITTER		:		// twitter
			if (resultCode == RESULT_OK) {
				mAsyncTweetUpdateTask = new AsyncTweetUpdateTask();
				// The status text comes from the result intent and the path from this activity's
				// own launching intent, matching args[0] and args[1] in doInBackground.
				mAsyncTweetUpdateTask.execute(data.getStringExtra("status"), getIntent().getStringExtra("path"));
			}
			break;
		}
	}

	// メニュー選択
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo, menu);

		// 中国の場合
		if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())) {
			menu.findItem(R.id.photo_menu_twitter)
				.setIcon(R.drawable.ic_menu_weibo)
				.setTitle(R.string.main_menu_weibo);
		}
		return super.onCreateOptionsMenu(menu);
	}

	// 選択メニューの準備
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SharedPreferences pref = getSharedPreferences(SettingActivity.SHARED_PREFERENCES, MODE_PRIVATE);

		// While a post is running, the item is disabled but keeps its visibility. Otherwise it
		// shows only when the "twitter" preference is on and the file is under 3,000,000 bytes;
		// File.length() gives 0 for a missing file, which passes this test.
		if (mAsyncTweetUpdateTask != null && mAsyncTweetUpdateTask.getStatus() != AsyncTask.Status.FINISHED)
			menu.findItem(R.id.photo_menu_twitter).setEnabled(false);
		else if (pref.getBoolean("twitter", false) && (new File(getIntent().getStringExtra("path"))).length() < 3000000L) {
			menu.findItem(R.id.photo_menu_twitter).setEnabled(true).setVisible(true);
		} else {
			menu.findItem(R.id.photo_menu_twitter).setEnabled(false).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// 選択時動作
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:							// アイコン/戻る
			finish();
			break;

		case R.id.photo_menu_twitter:					// twitter
			Intent it = new Intent(this, TwitterImageActivity.class);
			it.putExtra("path", getIntent().getStringExtra("path"));
			startActivityForResult(it, REQUEST_TWITTER);
			break;
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}



	// クリック時イベントハンドラ
	public void onClickPhoto(View v) {
		// Tapping the photo shows the full file path, which the title hides when a date was parsed
		// from it.
		Toast.makeText(getApplicationContext(), getIntent().getStringExtra("path"), Toast.LENGTH_LONG).show();
	}

// ----- private class -----------------------------------------------------------------------------

	private class AsyncTweetUpdateTask extends AsyncTask<Object, Void, String> {
		@Override
		protected String doInBackground(Object... args) {
			// Null means success; any failure leaves a message here for onPostExecute to show.
			String result = null;
			String text = (String)args[0];
			String path = (String)args[1];

			// 設定の読み込み
			SharedPreferences pref = getSharedPreferences(SettingActivity.SHARED_PREFERENCES, MODE_PRIVATE);

			// Twitter(UTF-8)
			CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(Twitter.getConsumerKey(), Twitter.getConsumerSecret());
			// A missing token or secret falls back to an empty string, and the request is still
			// signed and sent.
			consumer.setTokenWithSecret(pref.getString("token", ""), pref.getString("tokenSecret", ""));

			// MultipartEntity
			MultipartEntity entity = new MultipartEntity();
			try {
				entity.addPart("status", new StringBody(text, Charset.forName("UTF-8")));
			} catch (UnsupportedEncodingException e) {
			}
			// 中国の場合
			String part = (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry()))? "pic": "media[]";
			// The image part is named pic under the China locale and media[] otherwise, using the
			// same locale test as the menu label.
			entity.addPart(part, new FileBody(new File(path)));

			// Twitter
			HttpPost post = new HttpPost(Twitter.getUpdateWithMedia());
			post.setHeader("Accept-Encoding", "gzip, deflate");
			post.removeHeaders("Except");
			post.setEntity(entity);

			DefaultHttpClient httpClient = null;

			try {
				// Signing adds the OAuth authorization to the prepared post, so it must happen
				// before execute.
				consumer.sign(post);								// 署名
				httpClient = new DefaultHttpClient();
				// With Expect: 100-continue turned off, the client sends the multipart body
				// straight away instead of first waiting for a 100 reply.
				httpClient.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

					// ポスト実行
				HttpResponse response = httpClient.execute(post);
				// Only status 200 counts as success. Any other code is logged, the response body
				// is logged line by line, and the code and reason phrase are returned.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					Logger.e(String.format("AsyncTweetUpdateTask  %d %s", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));

					// レスポンスのボディ (decoded as gzip only when the server says it is gzip)
					BufferedReader br = new BufferedReader(new InputStreamReader(Twitter.getContent(response)));
					while (true) {
						String s = br.readLine();
						if (s == null)
							break;
						Logger.v(s);
					}
					br.close();

					// エラーメッセージ
					result = String.format("%d %s", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
				}

			} catch (OAuthExpectationFailedException e) {
				// Each catch logs the exception and returns its class name and message, so the
				// toast shows which kind of failure happened.
				Logger.e("AsyncTweetUpdateTask#doInBackground  " + e.getLocalizedMessage(), e);
				result = e.getClass().getName() + ": " + e.getLocalizedMessage();
			} catch (OAuthMessageSignerException e) {
				Logger.e("AsyncTweetUpdateTask#doInBackground  " + e.getLocalizedMessage(), e);
				result = e.getClass().getName() + ": " + e.getLocalizedMessage();
			} catch (OAuthCommunicationException e) {
				Logger.e("AsyncTweetUpdateTask#doInBackground  " + e.getLocalizedMessage(), e);
				result = e.getClass().getName() + ": " + e.getLocalizedMessage();
			} catch (UnsupportedEncodingException e) {
				Logger.e("AsyncTweetUpdateTask#doInBackground  " + e.getLocalizedMessage(), e);
				result = e.getClass().getName() + ": " + e.getLocalizedMessage();
			} catch (IOException e) {
				Logger.e("AsyncTweetUpdateTask#doInBackground  " + e.getLocalizedMessage(), e);
				result = e.getClass().getName() + ": " + e.getLocalizedMessage();
			} finally {
				// This runs on success and failure alike; httpClient is still null if signing
				// threw, so then there is nothing to shut down.
				if (httpClient != null)
					// コネクションマネージャシャットダウン(接続を解放)
					httpClient.getConnectionManager().shutdown();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// This runs on the UI thread. A non-null result is shown inside the locale's error
			// string, and null shows the sending notice.
			if (result != null) {
				int message = (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry()))?
					R.string.main_error_weibo_update: R.string.main_error_twitter_update;
				Toast.makeText(getBaseContext(), getString(message, result), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getBaseContext(), getString(R.string.twitter_sending), Toast.LENGTH_LONG).show();
			}
			// The finished task is let go, so that it no longer holds this activity.
			mAsyncTweetUpdateTask = null;
		}
	}
}
