/*
 * Shows a diary for the selected baby as a looping pager of 10000 day pages, page 5000 being the
 * pager's base day, each page holding 24 hourly rows of entry icons plus a milk total, a note and
 * a photo. Row and icon taps open an editor or a memo or event dialog; their results reach
 * onActivityResult, which updates the shown rows at once and hands database writes to background
 * tasks. Those tasks use the daybook table under one shared monitor, and a post task stores the
 * returned status id on its row so a later delete can remove the post.
 */
package org.galnelia.daneko;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity implements DialogInterface.OnDismissListener {

    // SQLiteアクセスの排他用。
    private final static Object[] mDbLock = new Object[0];

    // Request Code
    private final static int REQUEST_CALENDAR = 10;
    /**
     * Each code pairs one startActivityForResult call with one branch of onActivityResult, and a
     * branch runs only when the result is RESULT_OK.
     */
    private final static int REQUEST_CAMERA = 11;
    private final static int REQUEST_EVENT = 12;
    private final static int REQUEST_THUMBNAIL = 14;
    private final static int REQUEST_NOTE = 15;
    private final static int REQUEST_GALLERY = 16;

    // Dialog ID
    private final static int DIALOG_EVENT = 586;
    /**
     * Both dialog ids are shown through removeDialog followed by showDialog, so onCreateDialog
     * builds a fresh dialog for every show and onPrepareDialog then fills it.
     */
    private final static int DIALOG_MEMO = 686;

    /**
     * Day key used wherever a date is a string: page dates, intent extras, the date column of the
     * daybook and note tables, and photo folder and file names. With eight digits and no
     * separators, string equality compares days.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Holds 10000 day pages; getBaseTime gives the day of page 5000, and every jump to a date goes
     * to page 5000 minus getPrimaryOffset of that date.
     */
    private LoopViewPager mViewPager;

    /**
     * Page index recorded in onStart and restored in onResume; a result sets -1 to keep its page.
     */
    private int mCurrentItem;

    /**
     * Time of the last onPause, or 0. onResume treats 0 as no reset, and onActivityResult sets 0
     * so coming back from a started screen keeps the page the user chose.
     */
    private long mPauseTimeMillis;

    /**
     * The i value that the last edit kept for its row, set by AsyncDeleteInsertSQLiteTask. The
     * edit's tweet task runs after that task and writes the tweet id to this row.
     */
    private volatile long mEditIndex;

    // Action Bar Triangle Navgation.
    private DrawerLayout mDrawerLayout;
    /**
     * Drawer list of baby names; getActionBarDrawerToggle sets or clears its adapter depending on
     * how many babies exist.
     */
    private ListView mDrawerList;

    // onCreateDialog, onPrepareDialog
    private ActivityIcon mSelectionIcon;
    /**
     * Content views of the event and memo dialogs, inflated in onCreateDialog and refilled in
     * onPrepareDialog from mSelectionIcon, which the click handlers set just before showing a
     * dialog and the dialog buttons clear.
     */
    private ViewGroup mIconDialogView;
    private ViewGroup   mMemoDialogView;

    // Twitter OAuth header.
    private CommonsHttpOAuthConsumer mConsumer;

    /**
     * Modification time of the database file taken when the settings screen is opened; together
     * with mSharedPreferencesHashCode it lets onRestart skip reloading when the settings screen
     * changed nothing.
     */
    private long mSQLiteLastModified;

    // onOptionsItemSelected
    private int mSharedPreferencesHashCode;
    /**
     * Id of the last options item chosen; onRestart rechecks settings only when this is the
     * settings item, and then resets it to 0.
     */
    private int mMenuItemId;

    /**
     * Snapshot of one tapped icon: mId is the icon view's tag, used as a drawable resource in the
     * dialogs; mIndex its position among the hour row's icon slots; mDate the page's yyyyMMdd key;
     * mTime hour*100+minute, for example 1405 for 14:05; and mMemo the memo tag or null.
     */
    private static class ActivityIcon {
        private int mId;
        private int mIndex;
        private String mDate;
        private int mTime;
        private String mMemo;

        public ActivityIcon(int id, int index, String date, int time, String memo) {
            mId = id;
            mIndex = index;
            mDate = date;
            mTime = time;
            mMemo = memo;
        }
    }

    /**
     * Logs a table at verbose level: one line of column names, then one line per row with every
     * value read as a string and followed by a space.
     */
    public void dumpTable(String tableName) {
        // デバッグ用 SQLiteダンプ
        SQLite db = new SQLite(this);
        SQLiteDatabase rd = db.getReadableDatabase();
        Cursor c = rd.rawQuery("select * from " + tableName, null);

        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 0; i < c.getColumnCount(); i++) {
            sb.append(c.getColumnName(i) + " ");
        }
        Logger.v(sb.toString());

        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            sb.setLength(0);
            for (i = 0; i < c.getColumnCount(); i++) {
                sb.append(c.getString(i) + " ");
            }
            Logger.v(sb.toString());
        }
        c.close();
        rd.close();
        db.close();
    }

    /**
     * Reads the selected baby slot from the SettingActivity preference file, 0 when never stored;
     * this value fills the id column that every daybook and note query filters on.
     */
    private int getBabySelectedIndex() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences(SettingActivity.SHARED_PREFERENCES, MODE_PRIVATE);
        return pref.getInt("baby_selected_index", 0);
    }

    /**
     * Builds a new toggle on every call, so callers use it at once instead of keeping it. If the
     * slot stored in the default preferences has no name, the first of slots 0 to 2 with a name is
     * stored instead, or 0 when none has one. With more than one baby the drawer is unlocked,
     * lists the names and a toggle is returned; otherwise the drawer is locked closed, the home
     * button is off, the subtitle empty and null is returned.
     */
    private ActionBarDrawerToggle getActionBarDrawerToggle() {
        Babies babies = new Babies(getApplicationContext());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int selected = pref.getInt("baby_selected_index", 0);

        if (babies.getName(selected) == null) {
            selected = 0;
            for (int i = 0; i < 3; ++i) {
                if (babies.getName(i) != null) {
                    selected = i;
                    break;
                }
            }
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("baby_selected_index", selected);
            editor.commit();
        }

        ActionBarDrawerToggle toggle = null;
        if (babies.size() > 1) {
            ((DrawerLayout)findViewById(R.id.main_drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerList.setAdapter(new ArrayAdapter(getApplicationContext(), R.layout.main_action_bar_list, babies.toArray()));

            // drawer base
            ActionBar bar = getSupportActionBar();
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
            bar.setSubtitle(babies.getName(getBabySelectedIndex()));
            bar.setBackgroundDrawable(Title.getBackgroundDrawable(getApplicationContext()));

            // triangle
            toggle = new ActionBarDrawerToggle(
                    this,                       /* host Activity */
                    mDrawerLayout,              /* DrawerLayout object */
                    R.drawable.ic_drawer,       /* nav drawer image to replace 'Up' caret */
                    R.string.drawer_open,       /* "open drawer" description for accessibility */
                    R.string.drawer_close) {    /* "close drawer" description for accessibility */

                @Override
                public void onDrawerClosed(View drawerView) {
                    supportInvalidateOptionsMenu(); // Call onPrepareOptionsMenu()
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    supportInvalidateOptionsMenu(); // Call onPrepareOptionsMenu()
                }
            };
        } else {
            ((DrawerLayout)findViewById(R.id.main_drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerList.setAdapter(null);

            // no drawer
            ActionBar bar = getSupportActionBar();
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setHomeButtonEnabled(false);
            bar.setSubtitle("");
        }
        return toggle;
    }

    /**
     * Shows a scaled thumbnail of the file and keeps its path in the view's tag; the other code
     * paths set the tag to null when a day has no photo.
     */
    private void setPhoto(ImageView photo, String path) {
        Logger.v("  set photo=" + path);

        photo.setImageBitmap(Image.getThumbnailBitmap(this, path, new Dpi(this).get(86)));

        photo.setTag(path);
        photo.invalidate();
    }

    /**
     * True when the list shows its last row, index 23 of the 24 hourly rows, or has laid out no
     * rows yet (-1); the note result hides the note block in either case.
     */
    private boolean isLastDisplayedChild() {
        ListView list = ((ListView)findPrimaryViewById(R.id.time1table));
        return list.getLastVisiblePosition() == 23 || list.getLastVisiblePosition() == -1;
    }

    /**
     * Every branch acts on the primary page, and apart from entry results nothing is done while no
     * page is primary. Entry results change the rows and milk total on screen first and then write
     * through a background task, so the screen does not wait on the database.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.v(String.format(Locale.JAPAN, "--- BEGIN MainActivity#onActivityResult ---  request=%d result=%d",
                requestCode, resultCode));

        // Zeroing the pause time keeps onResume from jumping back to today after any returned
        // result.
        mPauseTimeMillis = 0;
        // The result comes after onStart, and the page it moves to is kept: -1 stops onResume
        // from going back to the page recorded there.
        mCurrentItem = -1;

        // pdate is null only before the pager has reported a primary page.
        String pdate = getPrimaryDate();
        if (requestCode != REQUEST_EVENT && pdate == null)
            return;

        View pview = getPrimaryView();
        if (requestCode == REQUEST_EVENT && resultCode == Activity.RESULT_OK) {
            // An entry result may arrive with no primary page yet; the date extra then names the
            // day the entry belongs to.
            if (pdate == null)
                pdate = data.getStringExtra("date");

            // リスト画面に戻った際に異なる日付を表示している場合syncする。
            String oldDate = data.getStringExtra("oldDate");
            int oldTime = data.getIntExtra("oldTime", -1);
            // oldDate and oldTime are set only by the change button of the event dialog; for a new
            // entry oldDate is null and no sync happens.
            if (oldDate != null)
                resetIfNotCurrentDate(oldDate, oldTime);

            // 最初の3回まで操作案内のToastメッセージを表示。
            SharedPreferences pref = getSharedPreferences(SettingActivity.SHARED_PREFERENCES, MODE_PRIVATE);
            if (data.getStringExtra("memo") != null) {
                int count = pref.getInt("notice_read_memo", 0);
                if (count < 3) {
                    Toast.makeText(this, getString(R.string.notice_read_memo), Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("notice_read_memo", ++count);
                    editor.commit();
                }
            } else {
                int count = pref.getInt("notice_delete_icon", 0);
                if (count < 3) {
                    Toast.makeText(this, getString(R.string.notice_delete_icon), Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("notice_delete_icon", ++count);
                    editor.commit();
                }
            }

            // id is the chosen icon's view id, compared with R.id.action_milk below and turned
            // into the stored icon key by Icon.getKeyFromId. A missing index extra (-1) means a
            // new entry; otherwise it is the icon's slot position in its old hour row.
            int id = data.getIntExtra("id", -1);
            int hour = data.getIntExtra("hour", -1);
            int min = data.getIntExtra("minute", 0);
            float volume = data.getFloatExtra("volume", 0f);
            int oldIndex = data.getIntExtra("index", -1);
            int oldId = data.getIntExtra("oldId", -1);
            float oldVolume = data.getFloatExtra("oldVolume", 0f);

            Logger.v(String.format(Locale.JAPAN, "  hour=%d  minute=%d  id=%x  volume=%f    oldIndex=%d",
                    hour, min, id, volume, oldIndex));

            // Current epoch millis become the row's i column (order within a minute). The same
            // value goes to the tweet task, so the tweet id can be written back to this exact row.
            // An edit keeps its row's old i, and gives the tweet task -1 for it.
            long index = new Date().getTime();
            if (oldIndex != -1) {
                // 過去のリストがある場合はSQLite更新(delete & insert)。
                if (pview != null) {
                    TimeAdapter.Time time = getTimes().get(oldTime / 100);
                    // When the time is unchanged the icon is replaced in its slot; otherwise it
                    // leaves the old hour's row and is appended to the new hour's row. Times are
                    // hour*100+minute, so oldTime 1405 reads row 14, and a move to 16:30 compares
                    // 1405 with 1630 and takes the else branch into row 16.
                    if (oldTime == hour * 100 + min) {
                        time.replaceIcon(oldIndex, Icon.getKeyFromId(id), min, volume, data.getStringExtra("memo"), true);
                    } else {
                        time.removeIcon(oldIndex);
                        time = getTimes().get(hour);
                        time.addIcon(Icon.getKeyFromId(id), min, volume, data.getStringExtra("memo"), true);
                    }

                    // The old volume leaves the milk total here and the new one is added further
                    // down when the chosen icon is milk, so an edited milk entry changes the total
                    // by the difference.
                    subtractMilkVolume(Icon.getKeyFromId(oldId), oldVolume);
                }

                // The task deletes the row found by old date, old time and slot position, then
                // inserts the new values under the deleted row's i, so the entry keeps its place
                // among entries of the same time; the insert is dated by getPrimaryDate.
                new AsyncDeleteInsertSQLiteTask().execute(oldDate, oldTime, oldIndex,
                        hour * 100 + min, Icon.getKeyFromId(id), volume, data.getStringExtra("memo"),
                        getBabySelectedIndex(), getPrimaryDate());
                index = -1;
            } else {
                // 現在のリストを更新。
                if (getPrimaryDate() != null) {
                    // A new entry joins its hour's row on screen only when a page is primary; the
                    // insert task still gets pdate, which may have come from the date extra.
                    TimeAdapter.Time time = getTimes().get(hour);
                    time.addIcon(Icon.getKeyFromId(id), min, volume, data.getStringExtra("memo"), true);
                }
                new AsyncInsertSQLiteTask().execute(pdate, hour * 100 + min, index, Icon.getKeyFromId(id), volume, data.getStringExtra("memo"), getBabySelectedIndex());
            }

            // データの変化をリストビューへ通知する
            ListView list = ((ListView)findPrimaryViewById(R.id.time1table));
            if (list != null) {
                list.invalidateViews();

                // Scrolls only when the entry's hour row is off screen, putting it three rows
                // below the top: hour 14 selects row 11, hour 2 selects row 0.
                if (hour < list.getFirstVisiblePosition() || hour > list.getLastVisiblePosition()) {
                    list.setSelection(hour - 3 >= 0 ? hour - 3 : 0);
                }
            }
            // Adds the new volume to the shown total, which is parsed from the text: in the US
            // locale the float is shown, elsewhere it is cut to a whole number, so 120 plus 30.5
            // shows 150.5 in the US and 150 elsewhere.
            if (id == R.id.action_milk && pview != null) {
                Logger.v("  reflesh milk volume " + volume);
                TextView m = (TextView)findPrimaryViewById(R.id.title_milk_volume);
                float c = volume + Float.parseFloat(m.getText().toString());
                if (Locale.getDefault().equals(Locale.US))
                    m.setText(Float.toString(c));
                else
                    m.setText(Integer.toString((int)c));
                m.setVisibility(View.VISIBLE);
                findPrimaryViewById(R.id.title_milk_text).setVisibility(View.VISIBLE);

                TextView v = (TextView)findPrimaryViewById(R.id.title_milk_ml);
                v.setText(Unit.getVolume());
                v.setVisibility(View.VISIBLE);
            }

            Logger.v(String.format("  SharedPreferences  twitter=%s", pref.getBoolean("twitter", false)));
            // Posting uses the stored token pair, and the consumer is rebuilt from it before each
            // post; the baby name falls back to the default name resource when the slot has none.
            if (pref.getBoolean("twitter", false)) {
                int selected = getBabySelectedIndex();
                setHttpOAuthConsumer(pref.getString("token", null),
                                     pref.getString("tokenSecret", null));

                String bname = pref.getString(String.format("baby_name_%d", selected),
                        getString(R.string.preference_default_baby_name));

                new AsyncTweetUpdateTask().execute(pdate, id, bname, volume,
                        hour * 100 + min, index, selected);
            }

        } else if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            // camera.
            long[] array = data.getLongArrayExtra("picture");
            // Each returned time in millis names one picture, and only pictures of the shown day
            // are placed. The row is the picture's hour and a row with a photo keeps it, so of two
            // pictures in one hour the earlier one in the array wins. The path is rebuilt from the
            // time as a yyyyMMddHHmmss name in the photo folder under DCIM.
            for (long millsec : array) {
                Date date = new Date(millsec);
                if (mDateFormat.format(date).equals(pdate)) {
                    int position = Integer.parseInt(new SimpleDateFormat("H").format(date));
                    TimeAdapter.Time time = getTimes().get(position);
                    if (time != null && time.getPhoto() == null) {
                        String path = Environment.getExternalStorageDirectory().getPath()
                                + "/DCIM/BabyDaybook/"
                                + new SimpleDateFormat("yyyyMMddHHmmss").format(date)
                                + ".jpg";
                        time.setPhoto(path);
                        Logger.v("  path=" + path);
                    }
                    Logger.v("  millsec=" + millsec + " position=" + position);
                }
            }

            // データの変化をリストビューへ通知する
            ListView list = ((ListView)findPrimaryViewById(R.id.time1table));
            list.invalidateViews();

        } else if (requestCode == REQUEST_CALENDAR && resultCode == Activity.RESULT_OK) {
            // calendar.
            String date = data.getStringExtra("date");
            // Jumps to the picked day's page, 5000 minus the day offset from the pager's base day,
            // so a day two days before the base day lands on page 4998.
            Logger.v("  change date  " + date + "  offset=" + getPrimaryOffset(date));
            mViewPager.setCurrentItem(5000 - getPrimaryOffset(date));

        } else if (requestCode == REQUEST_THUMBNAIL && resultCode == Activity.RESULT_OK) {
            // thumbnail.
            String date = data.getStringExtra("date");
            int hour = data.getIntExtra("hour", -1);
            Logger.v("  reload  date=" + date + "  hour=" + hour);

            mViewPager.setCurrentItem(5000 - getPrimaryOffset(date));

            new AsyncSetTimesTask((ListView)findPrimaryViewById(R.id.time1table)).execute(date);

            // hourは一覧画面を出す時間。
            if (hour != -1 && pview != null)
                ((ListView)findPrimaryViewById(R.id.time1table)).setSelection(hour - 3 >= 0 ? hour - 3 : 0);

        } else if (requestCode == REQUEST_NOTE && resultCode == Activity.RESULT_OK) {
            // memo from note
            String date = data.getStringExtra("date");
            // When the note screen returns a different day, that day's rows and header are
            // reloaded before the returned text and photo are applied.
            if (pdate.equals(date) == false) {
                Logger.v("  ajast date.");
                new AsyncSetTimesTask((ListView)findPrimaryViewById(R.id.time1table)).execute(date);
                new AsyncUpdateTitleTask(date, getPrimaryView()).execute(getBabySelectedIndex());
            }

            // note表示。
            TextView t = ((TextView)findPrimaryViewById(R.id.main_day_text));
            String text = data.getStringExtra("text");
            t.setText(text);
            // The leading icon changes only for non-empty text: anniversary notes get the
            // anniversary icon, others the note icon.
            if (text.length() > 0) {
                t.setCompoundDrawablesWithIntrinsicBounds(
                        data.getBooleanExtra("anniversary", false) ? R.drawable.status_anniversary : R.drawable.status_note,
                        0, 0, 0);
            }

            // photo表示。さらにPadding空ける。
            ImageView p = ((ImageView)findPrimaryViewById(R.id.main_day_photo));
            String path = Image.getPhotoPath(this, pdate);
            if (path != null) {
                setPhoto(p, path);
            } else {
                p.setImageDrawable(null);
                p.setTag(null);
            }

            // The note block is hidden when it would be empty or while the list's last row is on
            // screen. Otherwise the text's right padding equals its left padding without a photo,
            // or the text_box drawable's right padding with one.
            if ((text.length() == 0 && path == null) || isLastDisplayedChild()) {
                // memo, photoを非表示。
                ((ViewGroup)findPrimaryViewById(R.id.main_day_note)).setVisibility(View.INVISIBLE);
            } else {
                if (path == null) {
                    t.setPadding(t.getPaddingLeft(), t.getPaddingTop(), t.getPaddingLeft(), t.getPaddingBottom());
                } else {
                    // TextPadding
                    Rect padding = new Rect();
                    getResources().getDrawable(R.drawable.text_box).getPadding(padding);
                    t.setPadding(t.getPaddingLeft(), t.getPaddingTop(), padding.right, t.getPaddingBottom());
                }

                t.setVisibility(View.VISIBLE);
                p.setVisibility(View.VISIBLE);
                ((ViewGroup)findPrimaryViewById(R.id.main_day_note)).setVisibility(View.VISIBLE);
            }
        } else if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            // The picture's time decides its day: a photo-app content URI uses the current time,
            // other content URIs read the date_added column, which is in seconds and so is
            // multiplied by 1000, and file URIs use the file's modification time. An empty cursor
            // ends the handling.
            String image = data.getDataString();
            Logger.v("  uri=" + image);

            Uri uri = data.getData();
            long milliseconds;
            if (image.startsWith("content://com.google.android.apps.photos.content/")) {
                Logger.v("  path=" + uri.getPath());
                milliseconds = System.currentTimeMillis();
            } else if (uri.getScheme().equals("content")) {
                Cursor c = getContentResolver().query(uri, null, null, null, null);
                c.moveToFirst();
                if (c.getCount() == 0) {
                    Logger.v("  return  count=0");
                    c.close();
                    return;
                }
                try {
                    milliseconds = c.getLong(c.getColumnIndex("date_added")) * 1000;
                    Logger.v("  date_added=" + milliseconds);
                } catch (IllegalStateException e) {
                    Logger.v("  IllegalStateException  " + e.getLocalizedMessage());
                    return;
                } finally {
                    c.close();
                }
            } else {
                milliseconds = new File(uri.getPath()).lastModified();
            }

            // A picture already in the DCIM photo folder, in a day subfolder whose file name
            // starts with eight date digits and two hour digits, only moves the view to that day
            // and hour; nothing is copied and the selection is left as it was.
            Pattern pattern = Pattern.compile(Environment.getExternalStorageDirectory().getPath() + "\\/DCIM\\/BabyDaybook\\/\\d{8}\\/(\\d{8})(\\d{2}).+$");
            Matcher m = pattern.matcher(uri.getPath());
            if (m.matches()) {
                // BabyDaybookの画像なら、その日時へ移動する。
                String date = m.group(1);    // 例）20130923
                int hour = Integer.parseInt(m.group(2));
                Logger.v("  file original.  " + image);
                Logger.v("  change date=" + date + "  hour=" + hour);

                mViewPager.setCurrentItem(5000 - getPrimaryOffset(date));
                ((ListView)findPrimaryViewById(R.id.time1table)).setSelection(hour - 3 >= 0 ? hour - 3 : 0);
                return;
            } else {
                // Other pictures are copied as JPEG at quality 90 into the Image.mkdir folder
                // under a yyyyMMddHHmmss name without extension, taken from the picture's time. If
                // that file already exists, the view just moves to its day and hour.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(milliseconds);
                String date = mDateFormat.format(cal.getTime());

                try {
                    File file = Image.mkdir(getApplicationContext());
                    String path = file.getPath() + "/" + new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
                    file = new File(path);
                    if (file.isFile()) {
                        Logger.v("  file always exists.  " + path);
                        Logger.v("  change date=" + date + "  hour=" + cal.get(Calendar.HOUR_OF_DAY));

                        mViewPager.setCurrentItem(5000 - getPrimaryOffset(date));
                        ((ListView)findPrimaryViewById(R.id.time1table)).setSelection(cal.get(Calendar.HOUR_OF_DAY) - 3 >= 0 ? cal.get(Calendar.HOUR_OF_DAY) - 3 : 0);
                        return;
                    } else {
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(path));
                        try {
                            Bitmap bitmap;
                            // For photo-app URIs the bitmap is decoded from the full data string,
                            // for others from the URI as returned.
                            if (image.startsWith("content://com.google.android.apps.photos.content")) {
                                bitmap = Image.getBitmapFromStream(this, Uri.parse(image));
                            } else {
                                bitmap = Image.getBitmapFromStream(this, uri);
                            }
                            // An image that can't be decoded leaves no empty file behind.
                            if (bitmap == null) {
                                file.delete();
                                return;
                            }
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        } finally {
                            out.close();
                        }

                        Logger.v("  write to " + path);
                        Logger.v("  change date=" + date + "  hour=" + cal.get(Calendar.HOUR_OF_DAY));

                        // After writing, the page moves only when the day differs, the hour row is
                        // scrolled three rows from the top, and the rows are reloaded so
                        // AsyncSetTimesTask picks up the new file by its name.
                        if (getPrimaryDate().equals(date) == false)
                            mViewPager.setCurrentItem(5000 - getPrimaryOffset(date));

                        ListView list = (ListView)findPrimaryViewById(R.id.time1table);
                        list.setSelection(cal.get(Calendar.HOUR_OF_DAY) - 3 >= 0 ? cal.get(Calendar.HOUR_OF_DAY) - 3 : 0);
                        new AsyncSetTimesTask(list).execute(date);
                    }
                } catch (IOException e) {
                    Logger.e(e.getLocalizedMessage(), e);
                }
            }
        }
        // The selection is cleared after any result that reaches this point; branches that return
        // early leave it as it was.
        mSelectionIcon = null;
    }

    /**
     * Called by the row views with the tapped icon view. The icon's parent keeps the memo as the
     * tag of its second child; with a memo the memo dialog opens, without one the tap is passed on
     * as a click on the whole hour row, which opens the entry editor.
     */
    public void onClickIcon(View v, int position) {
        Logger.v("--- BEGIN MainActivity#onClickIcon ---  view=" + v.getClass().getName() + "  position=" + position);

        String memo = (String)((ViewGroup)v.getParent()).getChildAt(1).getTag();
        if (memo != null) {

            ViewGroup r = (ViewGroup)v.getParent();
            ViewGroup l = (ViewGroup)r.getParent();
            int i;
            // The slot index is found by comparing each slot's first child id with the tapped
            // view's id; it ends at the child count when nothing matches.
            for (i = 0; i < l.getChildCount(); ++i) {
                if (((ViewGroup)l.getChildAt(i)).getChildAt(0).getId() == v.getId())
                    break;
            }
            int min = 0;
            // The minute is the fourth child's text after its last colon, so 14:05 gives 5, or 0
            // when that text is empty; the hour is the row's first child with :00 removed, so
            // 14:00 gives 14.
            if (((TextView)r.getChildAt(3)).getText().length() > 0)
                min = Integer.parseInt(((TextView)r.getChildAt(3)).getText().toString().replaceFirst(".*:",""));
            int hour = Integer.parseInt(((TextView)((ViewGroup)l.getParent()).getChildAt(0)).getText().toString().replace(":00", ""));
            mSelectionIcon = new ActivityIcon((Integer)v.getTag(), i, getPrimaryDate(), hour * 100 + min, memo);

            // removeDialog drops any kept dialog so onCreateDialog runs again and rechecks the
            // selection's day.
            removeDialog(DIALOG_MEMO);
            showDialog(DIALOG_MEMO);
        } else {
            ListView list = (ListView)findPrimaryViewById(R.id.time1table);
            // Three parents up from the icon is the hour row view that the ListView click listener
            // receives.
            list.performItemClick((View)v.getParent().getParent().getParent(), position, position);
        }
    }

    /**
     * Builds the same selection as onClickIcon, taking the memo tag even when it is null, and
     * opens the event dialog for changing or deleting the entry.
     */
    public void onLongClickIcon(View v) {
        Logger.v("---- BEGIN MainActivity#onLongClickIcon ---  ");

        RelativeLayout r = (RelativeLayout)v.getParent();
        ViewGroup l = (ViewGroup)r.getParent();
        int i;
        for (i = 0; i < l.getChildCount(); ++i) {
            if (((RelativeLayout)l.getChildAt(i)).getChildAt(0).getId() == v.getId())
                break;
        }
        int min = 0;
        if (((TextView)r.getChildAt(3)).getText().length() > 0)
            min = Integer.parseInt(((TextView)r.getChildAt(3)).getText().toString().replaceFirst(".*:",""));

        int hour = Integer.parseInt(((TextView)((ViewGroup)l.getParent()).getChildAt(0)).getText().toString().replace(":00", ""));
        mSelectionIcon = new ActivityIcon((Integer)v.getTag(), i, getPrimaryDate(), hour * 100 + min, (String)r.getChildAt(1).getTag());

        removeDialog(DIALOG_EVENT);
        showDialog(DIALOG_EVENT);
    }

    /**
     * The row's first child holds a time such as 14:00; the regex keeps only the hour digits, so
     * the thumbnail screen gets the string 14 together with the page's day.
     */
    public void onClickPhoto(View v) {
        CharSequence hour = ((TextView)((ViewGroup)v.getParent()).getChildAt(0)).getText();

        Logger.v("--- BEGIN MainActivity#onClickPhoto ---  hour=" + hour);
        Intent intent = new Intent(this, ThumbnailActivity.class);
        intent.putExtra("hour", hour.toString().replaceAll("(\\d\\d):\\d\\d", "$1"));
        intent.putExtra("date", getPrimaryDate());
        startActivityForResult(intent, REQUEST_THUMBNAIL);
    }

    /**
     * Scrolls a new page so the current hour sits three rows from the top, and sets the row click
     * that opens the entry editor.
     */
    private void setListView(View view) {
        // set ListView onClickEvent.
        ListView list = (ListView)view.findViewById(R.id.time1table);

        int pos = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - 3;
        list.setSelection(pos >= 0 ? pos : 0);

        // リストクリックイベント。
        list.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.v("--- BEGIN ListView#OnItemClickListener#onItemClick ---  position=" + position);

                // 全ての行が満席か取得。
                ViewGroup l = (ViewGroup)view.findViewById(R.id.main_icons);
                // Counts icon slots from the left up to the first hidden one; if that equals the
                // slot count of a freshly inflated row layout, every slot is in use and the click
                // is ignored. With six slots all shown the count is six and nothing opens.
                int i;
                for (i = 0; i < l.getChildCount(); ++i) {
                    if (((RelativeLayout)l.getChildAt(i)).getVisibility() != View.VISIBLE)
                        break;
                }

                // アイコン枠の総数と比べる。
                ViewGroup v = (ViewGroup)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_list, null);
                if (i == ((ViewGroup)v.findViewById(R.id.main_icons)).getChildCount())
                    return;

                // The editor gets the day, the row's time text, its hour number taken as the text
                // before the colon, and the hours that still have room.
                Intent intent = new Intent(MainActivity.this, EventActivity.class);
                String time = ((TextView)view.findViewById(R.id.main_hour)).getText().toString();
                intent.putExtra("date", getPrimaryDate());
                intent.putExtra("time", time);
                intent.putExtra("hour", Integer.parseInt(time.replaceAll(":.+", "")));
                intent.putExtra("vhours", getActivityEntryList());
                startActivityForResult(intent, REQUEST_EVENT);
            }
        });
    }

	/**
	 * An instance started with the brought-to-front flag finishes at once without building its UI.
	 * Otherwise it installs the crash handler unless one of that type is already set, sets the
	 * layout, starts the pager on page 5000 and wires the drawer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    Logger.v("--- BEGIN MainActivity#onCreate ---");

		super.onCreate(savedInstanceState);

		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            Logger.i("  Platform Version " + Build.VERSION.RELEASE + " (API Level " + Build.VERSION.SDK_INT + ")");

            // KnowStackTrace
            if ((Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandlerImpl) == false)
                Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerImpl(this));
      
            setContentView(R.layout.main);

            ActionBar bar = getSupportActionBar();
            bar.setSubtitle("");
            bar.setBackgroundDrawable(Title.getBackgroundDrawable(getApplicationContext()));

            mViewPager = (LoopViewPager)findViewById(R.id.main_viewpager);

            // One page is kept on each side, so the pager holds at most three day pages, which the
            // loops over its children update together.
            mViewPager.setOffscreenPageLimit(1);

            mViewPager.setAdapter(new MainViewPagerAdapter(this));
            mViewPager.setCurrentItem(5000);

            mDrawerLayout = ((DrawerLayout)findViewById(R.id.main_drawer_layout));
            mDrawerList = (ListView)findViewById(R.id.main_left_drawer);
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT | Gravity.START);

            // The clicked name is mapped to a baby slot by searching slots from the clicked
            // position up to 2 for the same stored name, as a list with fewer names than slots
            // shifts positions down: with slot 0 unnamed, slot 1's name at position 0 maps to 1.
            // The slot is saved, then every page the pager holds recomputes age, rows and header
            // for it.
            mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mDrawerList.setItemChecked(position, true);

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    String name = ((TextView)mDrawerList.getChildAt(position)).getText().toString();
                    int i;
                    for (i = position; i < 3; ++i) {
                        if (name.equals(pref.getString(String.format("baby_name_%d", i), null))) {
                            Logger.v("  ajust position " + position + " -> " + i);
                            position = i;
                            break;
                        }

                    }
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("baby_selected_index", position);
                    editor.commit();

                    ActionBar bar = getSupportActionBar();
                    bar.setSubtitle(pref.getString(String.format("baby_name_%d", position), ""));
                    bar.setBackgroundDrawable(Title.getBackgroundDrawable(getApplicationContext()));

                    for (i = 0; i < mViewPager.getChildCount(); ++i) {
                        Calendar cal = (Calendar)mViewPager.getChildAt(i).getTag();
                        Logger.v(String.format("  update ViewPager  date=%1$tY/%1$tm/%1$td%n", cal));

                        String date = mDateFormat.format(cal.getTime());
                        updatePostnatalAge(date, mViewPager.getChildAt(i));
                        new AsyncSetTimesTask((ListView)mViewPager.getChildAt(i).findViewById(R.id.time1table)).execute(date);
                        new AsyncUpdateTitleTask(mDateFormat.format(cal.getTime()), mViewPager.getChildAt(i)).execute(position);
                    }

                    // The header tasks above each set the title to their own day when started, so
                    // it is set again here for the primary page.
                    try {
                        getSupportActionBar().setTitle(DateUtils.formatDateTime(getApplicationContext(), mDateFormat.parse(getPrimaryDate()).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
                    } catch (ParseException e) {
                        getSupportActionBar().setTitle(DateFormat.getDateFormat(getApplicationContext()).format(new Date()));
                    }

                    mDrawerLayout.closeDrawer(mDrawerList);
                }
            });
            Logger.v("--- END onCreate ---");
        }
    }

	/**
	 * The page captured here is compared in onResume with the page shown then.
	 */
	@Override
	protected void onStart() {
	    Logger.v("--- BEGIN MainActivity#onStart ---");

        Logger.v("  current item.  index=" + mViewPager.getCurrentItem());
	    mCurrentItem = mViewPager.getCurrentItem();

	    super.onStart();
	}

	/**
	 * After a pause of at least the reset_time resource in minutes, the view returns to today's
	 * page and scrolls the current hour three rows from the top. With a value of 30 and a pause at
	 * time P, the reset applies from P plus 1800000 ms on; a pause time of 0 never resets.
	 */
	@Override
	protected void onResume() {
	    Logger.v("--- BEGIN MainActivity#onResume ---" + "  currentTimeMillis=" + System.currentTimeMillis() + " pauseTimeMillis=" + mPauseTimeMillis);
	    super.onResume();

	    // The pager moved between onStart and onResume, not by a result: go back to the recorded
	    // page.
	    if (mCurrentItem != -1 && mCurrentItem != mViewPager.getCurrentItem()) {
	        Logger.v("  ajust current item.  " + mViewPager.getCurrentItem() + " -> " + mCurrentItem);
	        mViewPager.setCurrentItem(mCurrentItem);
	    }

	    // 一定時間(分)以上停止していた場合は今日の日付・時間に戻す。
	    final int reset = getResources().getInteger(R.integer.reset_time);
	    Logger.v("  reset=" + reset + "min");
	    long deadline = 60000L * reset + mPauseTimeMillis;
        if (mPauseTimeMillis != 0 && System.currentTimeMillis() >= deadline) {
            final Calendar cal = Calendar.getInstance();
            String now = mDateFormat.format(cal.getTime());

            if (getPrimaryDate() != null && getPrimaryDate().equals(now) == false) {
                Logger.v("  ajust date=" + now);
                mViewPager.setCurrentItem(5000 - getPrimaryOffset(now));
            }

            int pos = cal.get(Calendar.HOUR_OF_DAY) - 3;
            ListView list = ((ListView)findPrimaryViewById(R.id.time1table));
            if (list != null) {
                Logger.v("  ajast selection.  position " + list.getSelectedItemPosition() + " -> " + pos);
                list.setSelection(pos >= 0 ? pos : 0);
            }
        } else {
            Logger.v("  no ajast date." + "  pause=" + mPauseTimeMillis + "  current=" + System.currentTimeMillis() + "  remaine=" + (deadline - mPauseTimeMillis));
        }
	}

	@Override
	protected void onPause() {
        Logger.v("--- BEGIN MainActivity#onPause ---");
	    super.onPause();
	    mPauseTimeMillis = System.currentTimeMillis();
	}

	@Override
	protected void onStop() {
        Logger.v("--- BEGIN MainActivity#onStop ---");
	    super.onStop();
	}

	/**
	 * The age line is always refreshed; the rest runs only when the screen was left through the
	 * settings item. When a snapshot was taken and both the preference map hash and the database
	 * file time are unchanged, nothing more is done.
	 */
	@Override
	protected void onRestart() {
        Logger.v("--- BEGIN MainActivity#onRestart ---");
	    super.onRestart();

        String pdate = getPrimaryDate();

        updatePostnatalAge(pdate);

	    if (mMenuItemId != R.id.main_menu_setting)
	        return;
	    mMenuItemId = 0;

	    SharedPreferences pref = getSharedPreferences(SettingActivity.SHARED_PREFERENCES, MODE_PRIVATE);
        long lastModified = 0;
	    if (mSharedPreferencesHashCode != 0 || mSQLiteLastModified != 0) {
	        SQLite db = new SQLite(this);
            SQLiteDatabase rd = db.getReadableDatabase();
            String path = rd.getPath();
            rd.close();
            db.close();

            lastModified = new File(path).lastModified();
            if (mSharedPreferencesHashCode == pref.getAll().hashCode() && mSQLiteLastModified == lastModified)
                return;
	    }

	    // A stored slot is corrected when it no longer fits: with no babies and a slot above 0 it
	    // becomes 0, and when the slot has no name the first of slots 0 to 2 with a non-empty name
	    // is taken. Otherwise focus stays -1 and nothing is saved.
	    int selected = pref.getInt("baby_selected_index", 0);
        int focus = -1;
	    Babies babies = new Babies(this);

	    if (babies.size() == 0 && selected > 0) {
	        focus = 0;
	    } else if (babies.getName(selected) == null) {
            for (int i = 0; i < 3; ++i) {
                if (pref.getString(String.format("baby_name_%d", i), "").length() > 0) {
                    focus = i;
                    break;
                }
            }
        }

        if (focus != -1) {
            Logger.v("  save preferences.  selected=" + focus);
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt("baby_selected_index", focus);
            edit.commit();
        }
        // The header always refreshes; the held pages reload their rows only when the slot changed
        // or the database file time differs from the snapshot.
        new AsyncUpdateTitleTask(pdate, ((MainViewPagerAdapter)mViewPager.getAdapter()).getPrimaryView()).execute(getBabySelectedIndex());

        if (focus != -1 && selected != focus || mSQLiteLastModified != lastModified) {
            for (int i = 0; i < mViewPager.getChildCount(); ++i) {
                View v = mViewPager.getChildAt(i);
                Calendar cal = (Calendar)v.getTag();
                new AsyncSetTimesTask((ListView)v.findViewById(R.id.time1table)).execute(mDateFormat.format(cal.getTime()));
            }
        }
	}

	@Override
	protected void onDestroy() {
        Logger.v("--- BEGIN MainActivity#onDestroy ---");
		super.onDestroy();
	}

	/**
	 * Only milk entries with a positive volume change the total. The shown text is parsed, the
	 * volume subtracted and the result shown in the same locale format as when adding; a total of
	 * exactly 0 hides the number and its two labels.
	 */
	private void subtractMilkVolume(int id, float volume) {
	    if (id == Icon.MILK && volume > 0) {
            TextView t = (TextView)findPrimaryViewById(R.id.title_milk_volume);

            float c = Float.parseFloat(t.getText().toString()) - volume;

            if (Locale.getDefault().equals(Locale.US))
                t.setText(Float.toString(c));
            else
                t.setText(Integer.toString((int)c));

            if (c == 0f) {
                findPrimaryViewById(R.id.title_milk_text).setVisibility(View.INVISIBLE);
                findPrimaryViewById(R.id.title_milk_ml).setVisibility(View.INVISIBLE);
                t.setVisibility(View.INVISIBLE);
            }
        }
    }

	/**
	 * When another day is shown, jumps to the entry's day, scrolls to its hour row (time 1405
	 * gives row 14, a negative time row 0) and reloads that page's rows and header.
	 */
	private void resetIfNotCurrentDate(String date, int time) {
	    // リスト画面に戻った際に異なる日付を表示している場合syncする。
        if (date.equals(getPrimaryDate()) == false) {
            Logger.v("  reset  date=" + date + "  time=" + time);
            mViewPager.setCurrentItem(5000 - getPrimaryOffset(date));

            ListView list = (ListView)findPrimaryViewById(R.id.time1table);
            if (list != null) {
                list.setSelection(time < 0 ? 0 : time / 100);

                new AsyncSetTimesTask(list).execute(date);

                new AsyncUpdateTitleTask(date, getPrimaryView()).execute(getBabySelectedIndex());
            }
        }
	}

	/**
	 * Lists the hours an entry may go to: each hour whose row has fewer icons than the row layout
	 * has slots, plus the selected icon's own hour so an edit in a full hour can stay there. The
	 * slot count is read from the first icon group found in the list.
	 */
	private ArrayList<Integer> getActivityEntryList() {
	    List<TimeAdapter.Time> times = getTimes();
	    ArrayList<Integer> hours = new ArrayList<Integer>();

        ListView list = (ListView)findPrimaryViewById(R.id.time1table);
	    ViewGroup v = ((ViewGroup)list.findViewById(R.id.main_icons));
	    int iconCount = v.getChildCount();

	    for (int i = 0; i < times.size(); ++i) {
	        if (times.get(i).getIconCount() < iconCount || (mSelectionIcon != null && i == mSelectionIcon.mTime / 100))
                hours.add(i);
	    }
	    return hours;
	}

    /**
     * Builds a dialog only while the selection belongs to the shown day; otherwise the selection
     * is dropped and null is returned, so no dialog appears.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Logger.v("--- BEGIN MainActivity#onCreateDialog ---  id=" + id);

        String pdate = getPrimaryDate();

        if (pdate == null)
            return null;

        if (mSelectionIcon != null && mSelectionIcon.mDate.equals(pdate)) {
            if (id == DIALOG_EVENT) {
                // ダイアログ画像表示用。
                mIconDialogView = (LinearLayout)getLayoutInflater().inflate(R.layout.main_dialog, null);

                TextView text = (TextView)mIconDialogView.findViewById(R.id.main_dialog_text);
                text.setCompoundDrawablesWithIntrinsicBounds(0, mSelectionIcon.mId, 0, 0);
                text.setText(Icon.getStringFromDrawable(mSelectionIcon.mId));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.dialog_title_event);
                builder.setView(mIconDialogView);
                builder.setNeutralButton(R.string.dialog_event_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // These checks repeat those of onCreateDialog at click time; a cleared
                        // selection or one from another day makes the button do nothing.
                        if (mSelectionIcon == null) {
                            return;
                        }

                        String pdate = getPrimaryDate();
                        if (!mSelectionIcon.mDate.equals(pdate)) {
                            return;
                        }

                        String date = mSelectionIcon.mDate;
                        int time = mSelectionIcon.mTime;
                        int index = mSelectionIcon.mIndex;
                        int id = 0;
                        float volume = 0f;
                        // The icon leaves its hour row on screen first, and its key and volume are
                        // kept to lower the milk total. The delete task then picks the database
                        // row at the same slot position among that hour's rows ordered by time and
                        // i.
                        for (TimeAdapter.Time t : getTimes()) {
                            if (t.getHour() != time / 100)
                                continue;

                            Icon icon = t.removeIcon(index);
                            Logger.v("  remove icon.  index=" + index);
                            id = icon.id;
                            volume = icon.volume;
                            break;
                        }

                        // データの変化をリストビューへ通知する
                        ListView list = ((ListView)findPrimaryViewById(R.id.time1table));
                        list.invalidateViews();

                        subtractMilkVolume(id, volume);

                        mSelectionIcon = null;

                        new AsyncDeleteSQLiteTask().execute(date, time, index,
                                getBabySelectedIndex(), pdate); // mSelectionIcon.mDate also ok.
                        return;
                    }
                });
                // Opens the editor as an edit: hour carries the full hour*100+minute time, index
                // the slot, the old icon id and volume let the result take the old milk amount
                // off, and oldDate and oldTime let the result sync the page and find the old row.
                builder.setPositiveButton(R.string.dialog_event_change, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (mSelectionIcon == null) {
                            return;
                        }

                        resetIfNotCurrentDate(mSelectionIcon.mDate, mSelectionIcon.mTime);

                        Intent intent = new Intent(MainActivity.this, EventActivity.class);
                        intent.putExtra("hour", mSelectionIcon.mTime);
                        intent.putExtra("index", mSelectionIcon.mIndex);
                        intent.putExtra("memo", mSelectionIcon.mMemo);

                        // The volume is read from the shown row before the editor opens, since the
                        // result subtracts it from the total.
                        float volume = getTimes().get(mSelectionIcon.mTime / 100).getIcon(mSelectionIcon.mIndex).volume;
                        intent.putExtra("oldVolume", volume);

                        // The drawable id in the selection is turned back into an icon key and
                        // then an icon id; id and oldId start equal and the editor may change id.
                        int id = Icon.getId(Icon.getKeyFromDrawable(mSelectionIcon.mId));
                        intent.putExtra("id", id);
                        intent.putExtra("oldId", id);

                        // リスト画面に戻った際に異なる日付を表示している場合更新する。
                        intent.putExtra("oldDate", getPrimaryDate());
                        intent.putExtra("oldTime", mSelectionIcon.mTime);

                        intent.putExtra("vhours", getActivityEntryList());
                        startActivityForResult(intent, REQUEST_EVENT);
                    }
                });
                // Cancel clears the selection, so a later dialog needs a new tap.
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        mSelectionIcon = null;
                    }
                });
                dialog = builder.create();
            } else if (id == DIALOG_MEMO) {
                // The memo dialog only shows text; its OK button has no action beyond closing it.
                mMemoDialogView = (ScrollView)getLayoutInflater().inflate(R.layout.action_memo_text, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.action_memo)
                    .setView(mMemoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                    .create();
            }
        } else {
            // 表示中の日付と異なる選択は破棄する。
            mSelectionIcon = null;
            return null;
        }
      return dialog;
    }

    /**
     * Runs before each show and copies the icon, its label and the memo from the current selection
     * into the views kept by onCreateDialog.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        Logger.v("--- BEGIN MainActivity#onPrepareDialog ---  id=" + id);
        if (id == DIALOG_EVENT) {
            TextView text = (TextView)mIconDialogView.findViewById(R.id.main_dialog_text);
            text.setCompoundDrawablesWithIntrinsicBounds(0, mSelectionIcon.mId, 0, 0);
            text.setText(Icon.getStringFromDrawable(mSelectionIcon.mId));
        } else if (id == DIALOG_MEMO) {
            TextView memo = (TextView)mMemoDialogView.findViewById(R.id.action_memo_text);
            memo.setText(mSelectionIcon.mMemo);
        }
    }

    /**
     * Replaces the shared consumer with one built from the app's consumer key and the stored token
     * pair; both the post task and the delete task call this before signing.
     */
    private void setHttpOAuthConsumer(String token, String tokenSecret) {
        Logger.v("--- BEGIN MainActivity#setHttpOAuthConsumer ---");

        mConsumer = new CommonsHttpOAuthConsumer(Twitter.getConsumerKey(), Twitter.getConsumerSecret());
        mConsumer.setTokenWithSecret(token, tokenSecret);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The camera item stays visible but disabled on devices without the camera feature.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) == false)
            menu.findItem(R.id.main_menu_camera).setEnabled(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Remembers the chosen item for onRestart. The home item goes to a freshly built drawer toggle
     * and falls back to the default handling when there is no toggle or it does not handle the
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mMenuItemId = item.getItemId();
        String pdate = getPrimaryDate();

        switch (item.getItemId()) {
            case android.R.id.home:
                ActionBarDrawerToggle toggle = getActionBarDrawerToggle();
                if (!(toggle != null && toggle.onOptionsItemSelected(item)))
                    return super.onOptionsItemSelected(item);
                break;
            case R.id.main_menu_camera:
                startActivityForResult(new Intent(this, CameraActivity.class), REQUEST_CAMERA);
                break;
            case R.id.main_menu_note: {
                Intent edit = new Intent(this, NoteActivity.class);
                edit.putExtra("date", pdate);
                startActivityForResult(edit, REQUEST_NOTE);
                break;
            }
            case R.id.main_menu_photo: {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_GALLERY);
                break;
            }
            case R.id.main_menu_calendar: {
                Intent calendar = new Intent(this, CalendarActivity.class);
                calendar.putExtra("date", pdate);
                startActivityForResult(calendar, REQUEST_CALENDAR);
                break;
            }
            case R.id.main_menu_chart:
                startActivity(new Intent(this, GraphActivity.class));
                break;
            // Snapshots the preference map hash and the database file's modification time before
            // settings open, for onRestart to compare; the database is opened only to learn its
            // file path.
            case R.id.main_menu_setting: {
                SharedPreferences pref = getSharedPreferences(SettingActivity.SHARED_PREFERENCES, MODE_PRIVATE);
                mSharedPreferencesHashCode = pref.getAll().hashCode();
                SQLite db = new SQLite(this);
                SQLiteDatabase rd = db.getReadableDatabase();
                String path = rd.getPath();
                rd.close();
                db.close();
                mSQLiteLastModified = new File(path).lastModified();
                startActivity(new Intent(this, SettingActivity.class));
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Opens the note editor for the shown day, the same way as the note menu item.
     */
    public void onClickNote(View v) {
        String pdate = getPrimaryDate();
        Logger.v("--- BEGIN MainActivity#onClickNote ---");

        Intent edit = new Intent(this, NoteActivity.class);
        edit.putExtra("date", pdate);
        startActivityForResult(edit, REQUEST_NOTE);

        Logger.v("--- END MainActivity#onClickNote ---");
    }

    /**
     * Age as whole years, months and days, as returned by getDaysAfterBirth.
     */
    private static class Birth {
        private int mYear;
        private int mMonth;
        private int mDay;

        public Birth(int y, int m, int d) {
            mYear = y;
            mMonth = m;
            mDay = d;
        }
        public int getYear() {
            return mYear;
        }
        public int getMonth() {
            return mMonth;
        }
        public int getDay() {
            return mDay;
        }
    }

    /**
     * Computes calendar age by subtracting days, then months, then years, borrowing the previous
     * month's length when days go negative and a year when months do. Born on day 20 of month 1
     * and measured on day 5 of month 3 with a 28-day month 2: days 5 minus 20 plus 28 give 13,
     * months 3 minus 1 minus 1 give 1, years 0. A birthday after current gives 0, 0, 0.
     */
    public Birth getDaysAfterBirth(long birthday, long current) {
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(birthday);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(current);

        int day = c.get(Calendar.DAY_OF_MONTH) - b.get(Calendar.DAY_OF_MONTH);
        int month = (c.get(Calendar.MONTH) + 1);
        int year = c.get(Calendar.YEAR);
        if (day < 0) {
            // 前月の日数で繰り下げる。
            Calendar max =  Calendar.getInstance();
            // The day before the first of the current month is the last day of the previous month,
            // whose day number is that month's length.
            max.setTime(c.getTime());
            max.set(Calendar.DATE, 1);
            max.add(Calendar.DATE, -1);
            day += max.get(Calendar.DAY_OF_MONTH);
            --month;
        }
        month -= (b.get(Calendar.MONTH) + 1);
        if (month < 0) {
            month += 12;
            --year;
        }
        year -= b.get(Calendar.YEAR);
        if (year < 0)
            return new Birth(0, 0, 0);

        return new Birth(year, month, day);
    }

    /**
     * Updates the age lines of the primary page.
     */
    private void updatePostnatalAge(String date) {
        View view = ((MainViewPagerAdapter)mViewPager.getAdapter()).getPrimaryView();
        updatePostnatalAge(date, view);
    }

    /**
     * The birthday for the stored slot is rounded to its local midnight by formatting and parsing
     * it, and the shown day is parsed the same way, so the count is in whole days: born at 18:00,
     * the next day shows 1. A missing birthday (0) becomes a midnight at or before zero, so ? is
     * shown and the years line is empty. An unparsable day counts to now.
     */
    private void updatePostnatalAge(String date, View view) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int selected = pref.getInt("baby_selected_index", 0);

        long birthday = pref.getLong(String.format("baby_birthday_%d", selected), 0);
        long current;
        try {
            birthday = mDateFormat.parse(mDateFormat.format(new Date(birthday))).getTime();
            current = mDateFormat.parse(date).getTime();
        } catch (ParseException e) {
            current = new Date().getTime();
        }
        ((TextView)view.findViewById(R.id.status_postnatal_age)).setText(birthday > 0 ? Long.toString((current - birthday) / (1000 * 60 * 60 * 24)) : "?");
        if (birthday > 0) {
            Birth b = getDaysAfterBirth(birthday, current);
            ((TextView)view.findViewById(R.id.status_postnatal)).setText(getResources().getString(R.string.status_postnatal, b.getYear(), b.getMonth(), b.getDay()));
        } else {
            ((TextView)view.findViewById(R.id.status_postnatal)).setText("");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * The hourly rows of the primary page's list, the same list its adapter draws, so changes made
     * here show after invalidateViews.
     */
    private List<TimeAdapter.Time> getTimes() {
        ListView list = (ListView)findPrimaryViewById(R.id.time1table);
        return ((TimeAdapter)list.getAdapter()).getItems();
    }

    /**
     * Creates day pages on demand: page p shows the base day plus p minus 5000 days and is tagged
     * with its Calendar, from which other code reads the page's day. The page last made primary is
     * kept for getPrimaryView.
     */
    private class MainViewPagerAdapter extends PagerAdapter {
        private LayoutInflater mInflater;
        private LinearLayout mPrimaryView;

        public MainViewPagerAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public Object instantiateItem(ViewGroup vg, int position) {
            LoopViewPager pager = (LoopViewPager)vg;

            final int initial = 5000;

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(pager.getBaseTime());
            cal.add(Calendar.DATE, position - initial);

            Logger.v("--- BEGIN MainViewPagerAdapter#instantiateItem ---  position=" + position + String.format("  date=%1$tY/%1$tm/%1$td%n", cal));

            View view = mInflater.inflate(R.layout.main_day, null);
            view.setTag(cal);

            // ListViewを用意する
            ArrayList<TimeAdapter.Time> times = new ArrayList<TimeAdapter.Time>();

            // Starts with 24 empty hourly rows so the list can draw at once; the tasks below fill
            // the rows and the header in the background.
            for (int i = 0; i < 24; ++i) {
                times.add(new TimeAdapter.Time(i));
            }
            ListView list = (ListView)view.findViewById(R.id.time1table);
            list.setAdapter(new TimeAdapter(MainActivity.this, R.layout.main_list, times));
            new AsyncSetTimesTask(list).execute(mDateFormat.format(cal.getTime()));
            new AsyncUpdateTitleTask(mDateFormat.format(cal.getTime()), view).execute(getBabySelectedIndex());

            // ActionBarのタイトルに現在ページの日付を設定。
            cal = Calendar.getInstance();
            // The title follows the pager's current item rather than this position, because
            // neighbouring pages are built as well.
            cal.setTimeInMillis(pager.getBaseTime());
            cal.add(Calendar.DATE, pager.getCurrentItem() - initial);
            String date = DateUtils.formatDateTime(getApplicationContext(),
                    cal.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);

            ActionBar bar = getSupportActionBar();
            if (bar.getTitle().equals(date) == false)
                bar.setTitle(date);

            MainActivity.this.setListView(view);

            ((ViewPager)vg).addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
        }

        @Override
        public int getCount() {
            // A fixed count with the start in the middle leaves about 5000 days of paging on
            // either side.
            return 10000;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0.equals(arg1);
        }

        /**
         * Called by the pager whenever the primary page changes; until the first call
         * getPrimaryView returns null.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mPrimaryView = (LinearLayout)object;
            super.setPrimaryItem(container, position, object);
        }

        public LinearLayout getPrimaryView() {
            return mPrimaryView;
        }
    };

    /**
     * Keeps a pending selection across recreation so the dialogs still have their icon afterwards;
     * nothing is written when there is none.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mSelectionIcon == null)
            return;
        outState.putInt("SelectionIcon.Id", mSelectionIcon.mId);
        outState.putInt("SelectionIcon.Index", mSelectionIcon.mIndex);
        outState.putString("SelectionIcon.Date", mSelectionIcon.mDate);
        outState.putInt("SelectionIcon.Time", mSelectionIcon.mTime);
        outState.putString("SelectionIcon.Memo", mSelectionIcon.mMemo);
    }

    /**
     * The id key marks a saved selection, since all five fields are written together.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
       super.onRestoreInstanceState(savedInstanceState);
       if (savedInstanceState.containsKey("SelectionIcon.Id")) {
           mSelectionIcon = new ActivityIcon(
                   savedInstanceState.getInt("SelectionIcon.Id"),
                   savedInstanceState.getInt("SelectionIcon.Index"),
                   savedInstanceState.getString("SelectionIcon.Date"),
                   savedInstanceState.getInt("SelectionIcon.Time"),
                   savedInstanceState.getString("SelectionIcon.Memo")
                  );
       }
   }

    /**
     * Syncs the toggle's indicator with the drawer once state is restored, when more than one baby
     * makes a toggle.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ActionBarDrawerToggle toggle = getActionBarDrawerToggle();
        if (toggle != null)
            toggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggls
        ActionBarDrawerToggle toggle = getActionBarDrawerToggle();
        if (toggle != null)
            toggle.onConfigurationChanged(newConfig);
    }

    private View getPrimaryView() {
        MainViewPagerAdapter adapter = (MainViewPagerAdapter)mViewPager.getAdapter();
        return adapter.getPrimaryView();
    }

    /**
     * Looks a view up in the primary page only, returning null while no page is primary.
     */
    private View findPrimaryViewById(int rId) {
        View v = getPrimaryView();
        return v == null ? null : v.findViewById(rId);
    }

    /**
     * The shown day as a yyyyMMdd key read from the primary page's Calendar tag, or null before
     * any page is primary.
     */
    private String getPrimaryDate() {
        View v = getPrimaryView();
        if (v == null)
            return null;

        Calendar cal = (Calendar)v.getTag();
        return mDateFormat.format(cal.getTime());
    }

    /**
     * Whole days from the given day back to the pager's base time, truncated; callers turn it into
     * a page as 5000 minus the offset. With a midnight base time and a day two days earlier the
     * offset is 2 and the page 4998. An unparsable day gives 0, the base day's page.
     */
    private int getPrimaryOffset(String date) {
        int offset = 0;
        try {
            Calendar current = Calendar.getInstance();
            current.setTime(mDateFormat.parse(date));
            offset = (int)((mViewPager.getBaseTime() - current.getTimeInMillis()) / (1000 * 60 * 60 * 24));
        } catch (ParseException e) {
        }
        return offset;
    }

    /**
     * Posts a status for a new or edited entry and on success stores the returned status id in the
     * row's tweet column. The result is that id, an empty string when nothing is posted or the
     * server answers 403, or null with mError set on failure, and only null shows a toast.
     */
    private class AsyncTweetUpdateTask extends AsyncTask<Object, Void, String> {
        private String mError;

        @Override
        protected String doInBackground(Object... args) {
            Logger.v("--- BEGIN AsyncTweetUpdateTask#doInBackground ---");

            String pdate = (String)args[0];
            int id = (Integer)args[1];
            String bname = (String)args[2];
            float volume = (Float)args[3];
            int time = (Integer)args[4];
            // -1 is an edit: its row kept the i value left in mEditIndex.
            long index = (Long)args[5] == -1 ? mEditIndex : (Long)args[5];
            int selected = (Integer)args[6];

            DecimalFormat df = new DecimalFormat("#.#");

            // One message per action view id, filled with the baby name and, for milk, the volume
            // formatted by #.# so 120.0 gives 120 and 120.5 gives 120.5; an action without a
            // message posts nothing.
            SparseArray<String> message = new SparseArray<String>();
            message.put(R.id.action_nurse, MainActivity.this.getString(R.string.twitter_nurse, bname));
            message.put(R.id.action_milk, MainActivity.this.getString(R.string.twitter_milk, bname, df.format(volume), MainActivity.this.getString(Unit.getVolume())));
            message.put(R.id.action_baby_food, MainActivity.this.getString(R.string.twitter_baby_food, bname));
            message.put(R.id.action_snack, MainActivity.this.getString(R.string.twitter_snack, bname));
            message.put(R.id.action_sleep, MainActivity.this.getString(R.string.twitter_sleep, bname));
            message.put(R.id.action_wake, MainActivity.this.getString(R.string.twitter_wake_up, bname));
            message.put(R.id.action_walk, MainActivity.this.getString(R.string.twitter_walk, bname));
            message.put(R.id.action_bath, MainActivity.this.getString(R.string.twitter_bath, bname));
            message.put(R.id.action_diaper, MainActivity.this.getString(R.string.twitter_diaper, bname));
            message.put(R.id.action_normal, MainActivity.this.getString(R.string.twitter_poopy, bname));
            message.put(R.id.action_loose, MainActivity.this.getString(R.string.twitter_loose_poopy, bname));
            message.put(R.id.action_toilet_training, MainActivity.this.getString(R.string.twitter_toilet_training, bname));
            message.put(R.id.action_medicine, MainActivity.this.getString(R.string.twitter_medicine, bname));
            message.put(R.id.action_fever, MainActivity.this.getString(R.string.twitter_fever, bname, volume, MainActivity.this.getString(Unit.getVolume())));
            message.put(R.id.action_clinic, MainActivity.this.getString(R.string.twitter_clinic, bname));
            message.put(R.id.action_vaccination, MainActivity.this.getString(R.string.twitter_vaccination, bname));
            message.put(R.id.action_face_washing, MainActivity.this.getString(R.string.twitter_face_washing, bname));
            message.put(R.id.action_dental_brushing, MainActivity.this.getString(R.string.twitter_dental_brushing, bname));
            message.put(R.id.action_change_of_clothes, MainActivity.this.getString(R.string.twitter_change_of_clothes, bname));
            message.put(R.id.action_fretful, MainActivity.this.getString(R.string.twitter_fretful, bname));
            message.put(R.id.action_playing_outside, MainActivity.this.getString(R.string.twitter_playing_outside, bname));
            message.put(R.id.action_outing, MainActivity.this.getString(R.string.twitter_outing, bname));
            message.put(R.id.action_playing_inside, MainActivity.this.getString(R.string.twitter_playing_inside, bname));
            message.put(R.id.action_go_home, MainActivity.this.getString(R.string.twitter_go_home, bname));
            message.put(R.id.action_playing_with_water, MainActivity.this.getString(R.string.twitter_playing_with_water, bname));

            if (message.get(id) == null) {
                return "";
            }

            // The status ends with the entry time, so 905 gives (09:05).
            String status = String.format("%s (%02d:%02d)", message.get(id), time / 100, time % 100);
            Logger.v(String.format(Locale.JAPAN, "  Tweet %s", status));

            HttpPost post = new HttpPost(Twitter.getStatusesUpdate());
            // Asks for gzip. The reply is decoded as gzip below when the server says it is gzip.
            post.setHeader("Accept-Encoding", "gzip, deflate");

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("status", status));

            DefaultHttpClient client = null;
            String tid = null;
            try {
                // HTTP POST
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                post.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

                // OAuth処理
                mConsumer.sign(post);

                client = new DefaultHttpClient();
                client.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

                HttpResponse res = client.execute(post);
                // The body is read through GZIP when its encoding says gzip, as the request above
                // asks.
                InputStreamReader in = new InputStreamReader(Twitter.getContent(res));

                StringBuilder sb = new StringBuilder();
                while (true) {
                    int contents = in.read();
                    if (contents == -1)
                        break;
                    sb.append((char)contents);
                }

                // The id is read before the error key because getString throws for a missing key;
                // on a reply without an error key the exception only fills error, and tid keeps
                // its value.
                String error = null;
                try {
                    JSONObject root = new JSONObject(sb.toString());
                    tid = root.getString("id");
                    error = root.getString("error");
                } catch (JSONException e) {
                    error = e.getLocalizedMessage();
                }
                in.close();

                int code = res.getStatusLine().getStatusCode();
                // The row is matched by baby slot, day, full time and i, the values its insert
                // used.
                if (code == HttpStatus.SC_OK && tid != null) {
                    Logger.v(String.format("  Tweet sccuess  id=%s  status=%s", tid, status));

                    SQLite db = new SQLite(MainActivity.this);
                    synchronized (mDbLock) {
                        SQLiteDatabase wd = db.getWritableDatabase();
                        wd.execSQL("update daybook set tweet=? where id=? and date=? and time=? and i=?",
                                new Object[] { tid, selected, pdate, time, index });
                        wd.close();
                    }
                    db.close();
                } else if (code == HttpStatus.SC_FORBIDDEN) {
                    // 403 ends quietly with an empty result, so no toast shows.
                    Logger.v(String.format(Locale.JAPAN, "  %d %s %s", code, res.getStatusLine().getReasonPhrase(), error));
                    return "";
                } else {
                    mError = String.format("%d %s%n %s", code, res.getStatusLine().getReasonPhrase(), error);
                    Logger.e(String.format("  %d %s %s", code, res.getStatusLine().getReasonPhrase(), error));
                    return null;
                }
            } catch (OAuthExpectationFailedException e) {
                mError = e.getClass().getName() + ": " + e.getLocalizedMessage();
                Logger.v(mError, e);
                return null;
            } catch (OAuthMessageSignerException e) {
                mError = e.getClass().getName() + ": " + e.getLocalizedMessage();
                Logger.v(mError, e);
                return null;
            } catch (OAuthCommunicationException e) {
                mError = e.getClass().getName() + ": " + e.getLocalizedMessage();
                Logger.v(mError, e);
                return null;
            } catch (UnsupportedEncodingException e) {
                mError = e.getClass().getName() + ": " + e.getLocalizedMessage();
                Logger.v(mError, e);
                return null;
            } catch (IOException e) {
                mError = e.getClass().getName() + ": " + e.getLocalizedMessage();
                Logger.v(mError, e);
                return null;
            } finally {
                // Once a client exists, its connections are shut down on every path out.
                if (client != null)
                    client.getConnectionManager().shutdown();
            }
            return tid;
        }

        @Override
        protected void onPostExecute(String id) {
            if (id == null) {
                // The error text resource is chosen by the default locale's country.
                int i = Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry()) ? R.string.main_error_weibo_update : R.string.main_error_twitter_update;
                Toast.makeText(MainActivity.this, MainActivity.this.getString(i, mError), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Deletes one entry chosen by slot position within its hour and, when that row holds a status
     * id and posting is on, asks the server to remove the status. Returns the deleted row's i,
     * which AsyncDeleteInsertSQLiteTask reuses; mError is set only when the removal fails.
     */
    private class AsyncDeleteSQLiteTask extends AsyncTask<Object, Void, Long> {
        public String mError;

        @Override
        protected Long doInBackground(Object... args) {
            String date = (String)args[0];
            int time = (Integer)args[1];
            int index = (Integer)args[2];
            int selected = (Integer)args[3];
            Logger.v("---" + "BEGIN AsyncDeleteSQLiteTask#doInBackground ---" + "  time=" + time + " index=" + index);

            String tid;
            long rowId;
            synchronized (mDbLock) {
                SQLite db = new SQLite(getApplicationContext());
                SQLiteDatabase rd = db.getReadableDatabase();

                // Hour bounds in hour*100+minute form: time 1405 gives 1400 up to 1500, covering
                // every minute of hour 14, and the cursor then moves to the slot index among those
                // rows ordered by time then i.
                int min = time / 100 * 100;
                int max = min + 100;

                Cursor c = rd.rawQuery("select i, tweet from daybook where id=? and date=? and time >= ? and time < ? order by time, i",
                        new String[]{ Integer.toString(selected), date, Integer.toString(min), Integer.toString(max) });

                c.moveToFirst();
                c.moveToPosition(index);
                rowId = c.getLong(0);
                tid = c.getString(1);
                c.close();
                rd.close();

                SQLiteDatabase wd = db.getWritableDatabase();
                wd.execSQL("delete from daybook where id=? and date=? and time=? and i=?", new Object[]{ selected, date, time, rowId });
                wd.close();
                db.close();
            }

            Logger.v("  tid=" + tid);
            // Rows without a status id, or with posting turned off, need no server call.
            if (tid == null || tid.length() == 0) {
                return rowId;
            }

            SharedPreferences pref = getApplicationContext().getSharedPreferences(SettingActivity.SHARED_PREFERENCES, MODE_PRIVATE);
            if (pref.getBoolean("twitter", false) == false)
                return rowId;

            setHttpOAuthConsumer(pref.getString("token", null),
                                 pref.getString("tokenSecret", null));

            HttpPost post = new HttpPost(Twitter.getStatusesDestroy(tid));
            post.setHeader("Accept-Encoding", "gzip, deflate");

            DefaultHttpClient client = null;
            try {
                // OAuth処理
                mConsumer.sign(post);

                client = new DefaultHttpClient();
                client.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

                HttpResponse res = client.execute(post);
                int code = res.getStatusLine().getStatusCode();
                // Success returns at once; any other code reads the body for an error text.
                if (code == HttpStatus.SC_OK)
                    return rowId;

                InputStreamReader in = new InputStreamReader(Twitter.getContent(res));

                StringBuilder sb = new StringBuilder();
                while (true) {
                    int contents = in.read();
                    if (contents == -1)
                        break;
                    sb.append((char)contents);
                }

                String error = null;
                try {
                    JSONObject root = new JSONObject(sb.toString());
                    error = root.getString("error");
                } catch (JSONException e) {
                    error = e.getLocalizedMessage();
                }
                in.close();

                Logger.e(String.format(Locale.JAPAN, "  %d %s  error=%s", code, res.getStatusLine().getReasonPhrase(), error));
                mError = String.format("%d %s%n %s", code, res.getStatusLine().getReasonPhrase(), error);
            } catch (OAuthExpectationFailedException e) {
                mError = e.getClass().getName() + ": " + e.getLocalizedMessage();
            } catch (OAuthMessageSignerException e) {
                mError = e.getClass().getName() + ": " + e.getLocalizedMessage();
            } catch (OAuthCommunicationException e) {
                mError = e.getClass().getName() + ": " + e.getLocalizedMessage();
            } catch (UnsupportedEncodingException e) {
                mError = e.getClass().getName() + ": " + e.getLocalizedMessage();
            } catch (IOException e) {
                mError = e.getClass().getName() + ": " + e.getLocalizedMessage();
            } finally {
                if (client != null)
                    client.getConnectionManager().shutdown();
            }
            return rowId;
        }

        @Override
        protected void onPostExecute(Long i) {
            if (mError != null) {
                int id = Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry()) ? R.string.main_error_weibo_delete : R.string.main_error_twitter_delete;
                Toast.makeText(MainActivity.this, MainActivity.this.getString(id, mError), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Inserts one entry row from args in this order: day, time as hour*100+minute, i, icon key,
     * volume, memo, baby slot.
     */
    private class AsyncInsertSQLiteTask extends AsyncTask<Object, Void, Integer> {
        @Override
        protected Integer doInBackground(Object... args) {
            String date = (String)args[0];
            int hour = (Integer)args[1];
            long index = (Long)args[2];
            int id = (Integer)args[3];
            Float volume = (Float)args[4];
            String memo = (String)args[5];
            int selected = (Integer)args[6];

            SQLite db = new SQLite(getApplicationContext());
            synchronized (mDbLock) {
                SQLiteDatabase wd = db.getWritableDatabase();
                wd.execSQL("insert into daybook (id, date, time, i, icon, volume, memo) values (?, ?, ?, ?, ?, ?, ?)",
                        new Object[] { selected, date, hour, index, id, volume, memo });
                wd.close();
            }
            db.close();

            return -1;
        }
    }

    /**
     * Edits an entry as a delete followed by an insert on one background thread, calling the other
     * tasks' doInBackground directly so the two run in order. The deleted row's i is reused for
     * the new row and left in mEditIndex; a removal error from the inner delete task is shown as a
     * toast afterwards.
     */
    private class AsyncDeleteInsertSQLiteTask extends AsyncTask<Object, Void, Void> {
        private AsyncDeleteSQLiteTask mTask;

        @Override
        protected Void doInBackground(Object... args) {
            String date = (String)args[0];
            int oldTime = (Integer)args[1];
            int position = (Integer)args[2];
            int time = (Integer)args[3];
            int icon = (Integer)args[4];
            Float volume = (Float)args[5];
            String memo = (String)args[6];
            int selected = (Integer)args[7];
            String pdate = (String)args[8];

            mTask = new AsyncDeleteSQLiteTask();
            long i = mTask.doInBackground(date, oldTime, position, selected, pdate);
            mEditIndex = i;

            new AsyncInsertSQLiteTask().doInBackground(pdate, time, i, icon, volume, memo, selected);
            return null;
        }

        @Override
        protected void onPostExecute(Void a) {
            if (mTask.mError != null) {
                int i = Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry()) ? R.string.main_error_weibo_delete : R.string.main_error_twitter_delete;
                Toast.makeText(MainActivity.this, MainActivity.this.getString(i, mTask.mError), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Rebuilds the 24 hourly rows of one day for the selected baby from the database and the photo
     * files, then swaps them into the given list.
     */
    private class AsyncSetTimesTask extends AsyncTask<Object, Void, Void> {
        private ListView mList;
        private List<TimeAdapter.Time> mTimes = new ArrayList<TimeAdapter.Time>();

        public AsyncSetTimesTask(ListView list) {
            mList = list;
        }

        @Override
        protected Void doInBackground(Object... args) {
            String date = (String)args[0];

            Logger.v("--- BEGIN MainActivity#AsyncSetTimesTask#doInBackground ---  date=" + date);

            // Every row is rebuilt empty here, apart from the shown list, so removed entries
            // disappear. Rows with no stored entries stay empty. onPostExecute puts the rows in.
            for (int i = 0; i < 24; ++i)
                mTimes.add(new TimeAdapter.Time(i));

            synchronized (mDbLock) {
                SQLite db = new SQLite(MainActivity.this);
                SQLiteDatabase rd = db.getReadableDatabase();
                Cursor c = rd.rawQuery("select time, icon, volume, memo from daybook where id=? and date=? order by time, i",
                        new String[] { Integer.toString(getBabySelectedIndex()), date });
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    // Stored times split into row and minute, so 1405 goes to row 14 with minute
                    // 5; a null volume counts as 0.
                    TimeAdapter.Time t = mTimes.get(c.getInt(0) / 100);
                    t.addIcon(c.getInt(1), c.getInt(0) % 100, c.getString(2) == null ? 0f : Float.parseFloat(c.getString(2)), c.getString(3));
                }
                c.close();
                rd.close();
                db.close();
            }

            // Photos are looked for both in the day's subfolder and in the folder itself; only
            // when both listings fail does the task end early, keeping the rows already read.
            File[] files1 = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/BabyDaybook/" + date).listFiles();
            File[] files2 = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/BabyDaybook").listFiles();

            if (files1 == null && files2 == null) {
                Logger.v("  " + Environment.getExternalStorageDirectory().getPath() + "/DCIM/BabyDaybook/" + date + " is empty.");
                return null;
            }

            ArrayList<File> files = new ArrayList<File>();
            if (files1 != null)
                files.addAll(Arrays.asList(files1));
            if (files2 != null)
                files.addAll(Arrays.asList(files2));

            // A photo name is the day key followed by two hour, two minute and two second digits
            // and an optional .jpg, so the day key then 143015.jpg goes to row 14. Names matching
            // the second pattern are left out.
            Pattern pattern = Pattern.compile(String.format("%s([0-2][0-9])[0-5][0-9][0-5][0-9](\\.jpg|)$", date));
            for (File file : files) {
                String name = file.getName();
                Matcher m = pattern.matcher(name);
                if (m.matches() && (name.matches("\\d+24000\\d$")) == false) {
                    mTimes.get(Integer.parseInt(m.group(1))).setPhoto(file.getAbsolutePath());
                    Logger.v(String.format("  %02d %s", Integer.parseInt(m.group(1)), file.getAbsolutePath()));
                }
            }
            Logger.v("--- END MainActivity#AsyncSetTimesTask ---  date=" + date);
            return null;
        }

        @Override
        protected void onPostExecute(Void i) {
            // The rebuilt rows replace the shown ones on the UI thread, which draws them.
            List<TimeAdapter.Time> items = ((TimeAdapter)mList.getAdapter()).getItems();
            for (int hour = 0; hour < items.size(); ++hour)
                items.set(hour, mTimes.get(hour));
            // データの変化をリストビューへ通知する
            mList.invalidateViews();
            mViewPager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Refreshes one page's header: onPreExecute clears the note area and sets the title and age on
     * the UI thread, doInBackground reads the day's milk sum and note for the given baby slot, and
     * onPostExecute shows the total, the photo and the note.
     */
    private class AsyncUpdateTitleTask extends AsyncTask<Integer, Void, String> {
        private String  mCurrentDate;
        private String  mNoteText;
        private boolean mAnniversary;
        private View    mView;

        public AsyncUpdateTitleTask(String date, View view) {
            mView = view;
            mCurrentDate = date;
        }

        @Override
        protected void onPreExecute() {
            // The note area stays empty until this day's data arrives, and the action bar title is
            // set to this task's day, so the task started last decides the title.
            Logger.v("[0] AsyncUpdateTitleTask#onPreExecute" + "  date=" + mCurrentDate);
            ((ViewGroup)mView.findViewById(R.id.main_day_note)).setVisibility(View.INVISIBLE);
            ((TextView)mView.findViewById(R.id.main_day_text)).setText("");
            ((ImageView)mView.findViewById(R.id.main_day_photo)).setImageBitmap(null);

            ActionBarDrawerToggle toggle = getActionBarDrawerToggle();
            if (toggle == null) {
                ((DrawerLayout)findViewById(R.id.main_drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                ((DrawerLayout)findViewById(R.id.main_drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            try {
                getSupportActionBar().setTitle(DateUtils.formatDateTime(getApplicationContext(), mDateFormat.parse(mCurrentDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
            } catch (ParseException e) {
                getSupportActionBar().setTitle(DateFormat.getDateFormat(getApplicationContext()).format(new Date()));
            }

            updatePostnatalAge(mCurrentDate, mView);
        }

        @Override
        protected String doInBackground(Integer... args) {
            Logger.v("[1] AsyncUpdateTitleTask#doInBackground" + "  date=" + mCurrentDate);

            String selected = Integer.toString(args[0]);
            synchronized (mDbLock) {
                SQLite db = new SQLite(getApplicationContext());
                SQLiteDatabase rd = db.getReadableDatabase();
                // sum gives null when the day has no milk rows, which onPostExecute treats as no
                // total.
                Cursor c = rd.rawQuery("select sum(volume) from daybook where id=? and date=? and icon=?", new String[] { selected, mCurrentDate, Integer.toString(Icon.MILK)});
                c.moveToFirst();
                String sum = c.getString(0);
                c.close();

                c = rd.rawQuery("select text, anniversary from note where id=? and date=?", new String[] { selected, mCurrentDate });
                // A day without a note leaves mNoteText null and mAnniversary false.
                if (c.moveToFirst()) {
                    mNoteText = c.getString(0);
                    mAnniversary = c.getInt(1) == 1;
                }
                c.close();

                rd.close();
                db.close();
                return sum;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.v("[2] AsyncUpdateTitleTask#onPostExecute" + "  date=" + mCurrentDate);

            if (result == null) {
                mView.findViewById(R.id.title_milk_text).setVisibility(View.INVISIBLE);
                TextView m = (TextView)mView.findViewById(R.id.title_milk_volume);
                m.setText("0");
                m.setVisibility(View.INVISIBLE);

                mView.findViewById(R.id.title_milk_ml).setVisibility(View.INVISIBLE);
            } else {
                mView.findViewById(R.id.title_milk_text).setVisibility(View.VISIBLE);

                TextView m = (TextView)mView.findViewById(R.id.title_milk_volume);

                // In the US locale the sum goes through Float, so 150 shows as 150.0; elsewhere
                // the database text is shown as it is.
                if (Locale.getDefault().equals(Locale.US))
                    m.setText(Float.valueOf(result).toString());
                else
                    m.setText(result);

                m.setVisibility(View.VISIBLE);

                TextView v = (TextView)mView.findViewById(R.id.title_milk_ml);
                v.setText(Unit.getVolume());
                v.setVisibility(View.VISIBLE);
            }

            String path = Image.getPhotoPath(MainActivity.this, mCurrentDate);
            ImageView photo = (ImageView)mView.findViewById(R.id.main_day_photo);
            if (path != null) {
                setPhoto(photo, path);
            } else {
                photo.setImageDrawable(null);
                photo.setTag(null);
            }

            TextView t = (TextView)mView.findViewById(R.id.main_day_text);

            // The note area shows when there is a note or a photo, with the same padding rule as
            // the note result in onActivityResult.
            if (mNoteText == null && path == null) {
                mView.findViewById(R.id.main_day_note).setVisibility(View.INVISIBLE);
            } else {
                if (path == null) {
                    t.setPadding(t.getPaddingLeft(), t.getPaddingTop(), t.getPaddingLeft(), t.getPaddingBottom());
                } else {
                    // TextPadding
                    Rect padding = new Rect();

                    getResources().getDrawable(R.drawable.text_box).getPadding(padding);
                    t.setPadding(t.getPaddingLeft(), t.getPaddingTop(), padding.right, t.getPaddingBottom());
                }

                t.setText(mNoteText);
                t.setCompoundDrawablesWithIntrinsicBounds(
                        mAnniversary ? R.drawable.status_anniversary : R.drawable.status_note,
                        0, 0, 0);

                mView.findViewById(R.id.main_day_note).setVisibility(View.VISIBLE);
            }
        }
    };

}
