/*
 * Runs the Twitter posting paths against a local TwitterServer. Its url reaches the app through
 * the daybook.twitter.url system property, which is set before each test and cleared after it.
 * signIn() plays the OAuth round trip: it reads the authorize response without following
 * redirects, feeds the Location callback to the browser's WebViewClient, and delivers the
 * resulting intent back to the settings screen. The tests then check four things. Logging, editing
 * and deleting an event posts, replaces and removes the status whose id the daybook row keeps. A
 * photo goes out with its text and bytes. A refused post shows its status code and stores no id.
 */
package org.galnelia.daneko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.TwitterServer;

public class TwitterTest extends DaybookTest {
    /**
     * The statuses, media and accessTokens maps of this server are what the assertions read.
     */
    private TwitterServer mTwitter;

    @Before
    public void twitter() throws Exception {
        mTwitter = new TwitterServer();
        // This must be set before any activity launches, so that the app's requests go to this
        // server.
        System.setProperty("daybook.twitter.url", mTwitter.url());
    }

    @After
    public void stop() {
        // Clearing the property keeps later tests from pointing at a server that has been stopped.
        System.clearProperty("daybook.twitter.url");
        mTwitter.stop();
    }

    /**
     * The app's own preferences file, separate from the default preferences, holds the twitter
     * flag, token and tokenSecret.
     */
    private SharedPreferences pref() {
        return app.getSharedPreferences(SettingActivity.SHARED_PREFERENCES, 0);
    }

    /** Turns posting on through the settings screen, playing the browser when it is opened. */
    private void signIn(ActivityController<MainActivity> main) throws Exception {
        ActivityController<SettingActivity> settings = SettingTest.settings(this, main);
        tap(settings.get(), "twitter");
        ActivityController<WebBrowserActivity> browser = open(settings);
        HttpURLConnection authorize = (HttpURLConnection) new URL(browser.get().getIntent().getStringExtra("url")).openConnection();
        // Redirects are not followed so the callback url can be read from the Location header,
        // then handed to the WebView client as a browser would.
        authorize.setInstanceFollowRedirects(false);
        String callback = authorize.getHeaderField("Location");
        WebView web = find(browser.get().getWindow().getDecorView(), WebView.class);
        // Passing the callback through shouldOverrideUrlLoading makes the browser start the next
        // activity and finish itself.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        Intent view = shadowOf(browser.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        assertTrue(browser.get().isFinishing());
        browser.pause().stop().destroy();
        // The callback intent is delivered as a new intent to the existing settings activity,
        // which then completes the sign-in.
        settings.newIntent(view).restart().resume();
        idle();
        assertTrue(((CheckBoxPreference) settings.get().findPreference("twitter")).isChecked());
        // The stored token must be one that the server issued.
        assertTrue(mTwitter.accessTokens.containsKey(pref().getString("token", null)));

        // The first tap turns posting off. The second tap turns it back on and, unlike sign-in,
        // starts no activity.
        tap(settings.get(), "twitter");
        assertEquals(false, pref().getBoolean("twitter", true));
        shadowOf(settings.get()).clearNextStartedActivities();
        tap(settings.get(), "twitter");
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
        assertTrue(pref().getBoolean("twitter", false));
        settings.get().finish();
        back(main, settings);
    }

    @Test
    public void signInPostDeleteAndAPhoto() throws Exception {
        ActivityController<MainActivity> main = launch();
        signIn(main);

        // Logging 120 of milk at 14:05 posts exactly one status, and the row's tweet column keeps
        // that status's id.
        EventTest.log(this, main, 14, 5, "120", R.id.action_milk);
        assertEquals(1, mTwitter.statuses.size());
        String id = mTwitter.statuses.keySet().iterator().next();
        assertEquals("Baby drank 120 oz of milk. (14:05)", mTwitter.statuses.get(id));
        assertEquals(id, EventTest.rows(this, "select tweet from daybook")[0]);

        EventTest.icon(main.get(), 14, 0).performLongClick();
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        ActivityController<EventActivity> edit = open(main);
        ((EditText) edit.get().findViewById(R.id.event_volume)).setText("150");
        edit.get().findViewById(R.id.action_milk).performClick();
        back(main, edit);
        // After the edit the server still holds a single status, carrying the new volume, and the
        // row keeps its id.
        assertEquals(1, mTwitter.statuses.size());
        id = mTwitter.statuses.keySet().iterator().next();
        assertEquals("Baby drank 150 oz of milk. (14:05)", mTwitter.statuses.get(id));
        assertEquals(id, EventTest.rows(this, "select tweet from daybook")[0]);

        EventTest.icon(main.get(), 14, 0).performLongClick();
        // The long-press dialog's neutral button removes the status from the server.
        press(android.content.DialogInterface.BUTTON_NEUTRAL);
        assertTrue(mTwitter.statuses.isEmpty());

        // The picture is named as a timestamp under DCIM/BabyDaybook, and its file length is later
        // compared with the uploaded media.
        File picture = NoteTest.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/BabyDaybook/20261201093000.jpg"),
                System.currentTimeMillis());
        ActivityController<PhotoActivity> photo = build(new Intent(app, PhotoActivity.class).putExtra("path", picture.getPath()));
        // The photo menu's twitter item is visible now that posting is signed in.
        assertTrue(shadowOf(photo.get()).getOptionsMenu().findItem(R.id.photo_menu_twitter).isVisible());
        shadowOf(photo.get()).clickMenuItem(R.id.photo_menu_twitter);
        ActivityController<TwitterImageActivity> compose = open(photo);
        ((EditText) compose.get().findViewById(R.id.twitter_edit)).setText("Sunny morning");
        compose.get().findViewById(R.id.twitter_button).performClick();
        back(photo, compose);
        assertEquals(app.getString(R.string.twitter_sending), ShadowToast.getTextOfLatestToast());
        id = mTwitter.statuses.keySet().iterator().next();
        assertEquals("Sunny morning", mTwitter.statuses.get(id));
        // The media stored under the status id has the full length of the file.
        assertEquals(picture.length(), mTwitter.media.get(id).length);
    }

    @Test
    public void aRefusedPostIsShown() throws Exception {
        // Credentials are written straight into preferences with a token the server refuses; the
        // toast below shows a 401.
        pref().edit().putBoolean("twitter", true).putString("token", "revoked").putString("tokenSecret", "s").commit();
        ActivityController<MainActivity> main = launch();
        EventTest.log(this, main, 8, 0, "", R.id.action_bath);
        // The assertion's message is the toast itself, so a failure prints what was actually
        // shown.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .startsWith(app.getString(R.string.main_error_twitter_update, "401")));
        // The row is still saved, but with no tweet id; rows() renders the missing value as the
        // text null.
        assertEquals("null", EventTest.rows(this, "select tweet from daybook")[0]);
    }
}
