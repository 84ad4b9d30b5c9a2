/*
 * Lets the user write a status to post with an image. It shows a thumbnail of the image named by
 * the path extra and limits the text to TEXT_MAX characters with a live count of characters left.
 * The tweet button returns the text as the status extra with RESULT_OK. Title and button text
 * switch to the Weibo strings when the default locale's country is China.
 */
package org.galnelia.daneko;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class TwitterImageActivity extends Activity implements TextWatcher {
    /**
     * Character limit for the status; the counter shows TEXT_MAX minus the current length.
     */
    protected int TEXT_MAX = 119;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.v("--- BEGIN TwitterImageActivity#onCreate ---");

        super.onCreate(savedInstanceState);
        // Installs the crash logger only once per process, because a second instance would capture
        // the first as its default and chain to it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandlerImpl)) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new UncaughtExceptionHandlerImpl(this));
        }

        setContentView(R.layout.twitter);
        if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())) {
            setTitle(getString(R.string.weibo_title));
            Button button = (Button) findViewById(R.id.twitter_button);
            button.setText(R.string.weibo_button);
        }
        else {
            setTitle(getString(R.string.twitter_title));
        }

        TextView counter = (TextView) findViewById(R.id.twitter_counter);
        counter.setText(getString(R.string.twitter_counter, TEXT_MAX));

        EditText editText = (EditText) findViewById(R.id.twitter_edit);
        editText.addTextChangedListener(this);
        findViewById(R.id.twitter_button).setEnabled(true);

        LinearLayout layout = (LinearLayout) findViewById(R.id.twitter_counter)
                .getParent();
        layout.setOrientation(LinearLayout.VERTICAL);

        String path = getIntent().getStringExtra("path");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The thumbnail is a third of the screen width, e.g. 360 px on a 1080 px wide display.
        int width = metrics.widthPixels / 3;
        ImageView view = (ImageView) findViewById(R.id.twitter_image);
        Bitmap bitmap = Image.getThumbnailBitmap(getApplicationContext(), path, width);
        view.setImageBitmap(bitmap);
    }

    public void onClickTweetButton(View v) {
        Intent intent = new Intent();
        intent.putExtra("status", ((EditText) findViewById(R.id.twitter_edit)).getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void afterTextChanged(Editable edit) {
        // Trims anything past TEXT_MAX, e.g. pasting 130 characters keeps the first 119. The
        // delete fires the watcher again, which then finds the length within range.
        if (edit.length() > TEXT_MAX) {
            edit.delete(TEXT_MAX, edit.length());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        TextView counter = (TextView) findViewById(R.id.twitter_counter);
        // Can briefly show a negative count, e.g. -11 for 130 characters. afterTextChanged then
        // trims the text, and this runs again and shows 0.
        counter.setText(getString(R.string.twitter_counter, TEXT_MAX - s.length()));
    }
}
