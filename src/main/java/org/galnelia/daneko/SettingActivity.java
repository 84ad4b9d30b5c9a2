/*
 * A preferences screen that moves the app's SQLite database in and out of the device and runs
 * several jobs from its settings. It copies the database to a backup file on storage and back,
 * uploads it to Google Drive or downloads it from there, exports records to an xlsx workbook, and
 * links a Twitter (or, in the China locale, Weibo) account over OAuth. Preference clicks call
 * showDialog; onCreateDialog builds the confirmation, and its OK button starts one of the
 * AsyncTasks. Each task shows a progress dialog before it runs and dismisses it in onPostExecute.
 * Profile settings travel with the database file: backup() writes them into its preference table
 * before an export or upload, and restore() reads them back after an import or download. Drive
 * authorization and the account picker return through onActivityResult, and the OAuth verifier
 * returns through onNewIntent.
 */
package org.galnelia.daneko;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import oauth.signpost.OAuth;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class SettingActivity extends PreferenceActivity {

    /**
     * Copies one database file over another off the main thread. Its params are the source File,
     * the destination File and the Integer string resource shown on success. The direction is
     * found by comparing the destination path with mBackup and mMaster, so the same task serves
     * both export and import.
     */
    private class AsyncCopyTask extends AsyncTask<Object, Integer, String> {

        /**
         * Holds the success string resource. doInBackground sets it from params[2] and
         * onPostExecute reads it, so it is valid only after doInBackground has run.
         */
        private int message;

        @Override
        protected void onPreExecute() {
            // The horizontal progress dialog. onPrepareDialog binds it to mProgressDialog and
            // resets it to 0 before it is shown.
            showDialog(DIALOG_IN_PROGRESS_IMPORT_EXPORT);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // progress[0] is the percentage from copy, 0 to 100. Repeated values are skipped, so
            // each chunk that does not move the percentage causes no redraw.
            if (mProgressDialog.getProgress() != progress[0]) {
                Logger.v("--- AsyncCopyTask#onProgressUpdate ---  " + progress[0]);
                mProgressDialog.setProgress(progress[0]);
            }
        }

        @Override
        protected String doInBackground(Object... params) {
            File src = (File) params[0];
            File dst = (File) params[1];
            message = (Integer) params[2];
            try {
                // Opening the source read-only and closing it at once acts as a gate. A source
                // that cannot be opened as a database ends the task with the SQLiteException
                // message as the toast text, before any file is written.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(src.getPath(), null,
                                                                SQLiteDatabase.OPEN_READONLY);
                db.close();
            }
            catch (SQLiteException e) {
                return e.getMessage();
            }

            // Only an export writes to mBackup. The profile settings are written into the live
            // database first, so the copied file carries them.
            if (dst.getPath().equals(mBackup.getPath())) {
                backup();
            }

            try {
                // Passing this task makes copy report progress. The Drive download passes null
                // instead, because its dialog has no bar.
                copy(src, dst, this);
            }
            catch (IOException e) {
                return e.getMessage();
            }

            // Only an import writes to mMaster. The preference table that has just been copied in
            // is loaded into SharedPreferences, which replaces the current profile values.
            if (dst.getPath().equals(mMaster.getPath())) {
                restore();
            }
            // null means success to onPostExecute. Any non-null string is an error message shown
            // as it is.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            dismissDialog(DIALOG_IN_PROGRESS_IMPORT_EXPORT);
            if (result == null) {
                // The success resource is formatted with the backup path for both directions. For
                // example, an export shows the path it wrote to, and an import shows the path it
                // read from.
                Toast.makeText(getBaseContext(), getString(message, mBackup.getPath()),
                               Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Downloads the database from Google Drive, verifies it and installs it. Its args are a
     * filename regex, a directory for the temporary download and the database File to replace. The
     * file is staged, its MD5 is checked, it goes through copy into place and restore() then
     * applies its settings.
     */
    private class AsyncDownloadTask extends AsyncTask<Object, Void, String> {

        /**
         * Set when Drive needs the user's consent. onPostExecute then launches this intent with
         * REQUEST_AUTHORIZATION_FOR_IMPORT, and onActivityResult restarts the download once
         * consent is given.
         */
        Intent mIntent;

        @Override
        protected void onPreExecute() {
            showDialog(DIALOG_IN_PROGRESS_GOOGLE_DRIVE);
        }

        @Override
        protected String doInBackground(Object... args) {
            String regexp = (String) args[0];
            File externalStorageDirectory = (File)args[1];
            File sqlitedb = (File)args[2];

            String result = null;

            try {
                Logger.v("--- BEGIN AsyncDownloadTask#doinBackground ---");
                Logger.v("  external storage=" + externalStorageDirectory.getAbsolutePath());
                Logger.v("  sqlite=" + sqlitedb.getAbsolutePath());

                File dest = null;

                // This returns the first untrashed octet-stream file whose original name matches
                // regexp, or null. Only an auth exception or a third I/O failure escapes it.
                com.google.api.services.drive.model.File file = getFileMetadata(regexp);

                if (file != null) {
                    // Up to three attempts, and only an IOException causes another one. A checksum
                    // mismatch breaks out at once, because downloading the same file again would
                    // not change the result.
                    for (int i = 0; i < 3; i++) {
                        try {
                            com.google.api.client.http.HttpResponse resp =
                                    mService.getRequestFactory().buildGetRequest(
                                            new GenericUrl(file.getDownloadUrl()))
                                            .execute();
                            InputStream in = resp.getContent();
                            BufferedInputStream reader = new BufferedInputStream(in);
                            byte[] buf = new byte[1024];
                            MessageDigest digest = MessageDigest.getInstance("MD5");

                            // The file is staged directly under the given directory using Drive's
                            // original filename. An existing file of that name is overwritten and
                            // later deleted.
                            dest = new File(externalStorageDirectory.getAbsolutePath() + "/" +
                                             file.getOriginalFilename());
                            BufferedOutputStream out = new BufferedOutputStream(
                                    new FileOutputStream(dest));

                            try {
                                while (true) {
                                    int length = reader.read(buf);
                                    if (length == -1) {
                                        break;
                                    }
                                    out.write(buf, 0, length);

                                    digest.update(buf, 0, length);
                                }
                            } finally {
                                // The streams are closed before a retry too.
                                out.close();
                                reader.close();
                                in.close();
                            }

                            // Compared case by case with the digest computed while the bytes were
                            // written, so the file is not read a second time.
                            String md5src = file.getMd5Checksum();
                            String md5dst = toHexString(digest.digest());

                            Logger.v("  filename=" + file.getOriginalFilename());
                            Logger.v("  md5 src=" + md5src);
                            Logger.v("  md5 dst=" + md5dst);

                            // Both checks must pass. Drive's MD5 must equal the local one, and the
                            // 8 characters embedded in the name must begin the digest. For
                            // example, the name BabyDaybook-1a2b3c4d.db reduces to 1a2b3c4d, and a
                            // digest of 1a2b3c4d9e... passes. A name that does not fit the pattern
                            // is returned whole by replaceFirst, so the check fails.
                            if (md5src.equals(md5dst) &&
                                md5dst.startsWith(
                                        file.getOriginalFilename().replaceFirst("\\w+-(\\w{8})\\..*", "$1"))) {
                                // copy writes the staged file over the live database with its
                                // header rewrite and no progress reports. The staged copy is then
                                // removed, and restore() loads the settings that came inside the
                                // file.
                                copy(dest, sqlitedb, null);
                                dest.delete();
                                restore();
                                // Returning here still runs the finally block below, but dest is
                                // already gone by then, so it does nothing.
                                return null;
                            }

                            // Mismatched content is discarded and not retried. result carries the
                            // failed-download message to the toast.
                            dest.delete();
                            result = getString(R.string.preference_error_google_drive_faild_download);
                            break;
                        }
                        catch (IOException e) {
                            Logger.v("  IOException  " + e.getMessage());
                            // On the third I/O failure the toast shows "D " followed by the
                            // exception text. Earlier failures are only logged and the loop tries
                            // again.
                            if (i == 2) {
                                result = String.format("D %s", e.getLocalizedMessage());
                            } else {
                                Logger.v("  retry=" + i);
                            }
                        } finally {
                            // The finally block removes a partial file left by an I/O error, so a
                            // failed attempt leaves nothing behind in storage.
                            if (dest != null && dest.exists()) {
                                dest.delete();
                            }
                        }
                    }
                } else {
                    // Reached when getFileMetadata found no matching file, so nothing is
                    // downloaded.
                    result = getString(R.string.preference_error_google_drive_file_not_exists);
                }
            }
            catch (UserRecoverableAuthIOException e) {
                // A UserRecoverableAuthIOException is also an IOException. Inside the download
                // loop it is caught and retried, so only the one thrown by getFileMetadata reaches
                // this block.
                mIntent = e.getIntent();
            }
            catch (NoSuchAlgorithmException e) {
                result = e.getLocalizedMessage();
            }
            catch (IOException e) {
                Logger.e("", e);
                result = e.getLocalizedMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String message) {
            dismissDialog(DIALOG_IN_PROGRESS_GOOGLE_DRIVE);
            // Authorization is checked first, because message is also null when consent is
            // pending. Without this order the toast would report a successful import.
            if (mIntent != null) {
                startActivityForResult(mIntent, REQUEST_AUTHORIZATION_FOR_IMPORT);
            }
            else if (message == null) {
                Toast.makeText(getApplicationContext(),
                               getString(R.string.preference_import_ok,
                                         "Google Drive"),
                               Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs doOAuth off the main thread. The result is true only when stored token credentials
     * verify. Otherwise the browser has been opened, and the link is completed later in
     * onNewIntent.
     */
    private class AsyncTweetTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the exception class name and message, for example "java.io.IOException: timeout".
         * A non-null value triggers the error toast.
         */
        private String mError;

        @Override
        protected void onPreExecute() {
            showDialog(DIALOG_IN_PROGRESS_OAUTH);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (doOAuth()) {
                    SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES,
                                                                  Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.commit();
                    return true;
                }
            } catch (OAuthNotAuthorizedException e) {
                mError = e.getClass().getName() + ": " + e.getLocalizedMessage();
                Logger.v("SettingActivity#AsyncTweetTask  " + e.getLocalizedMessage(), e);
            } catch (OAuthExpectationFailedException e) {
                mError = e.getClass().getName() + ": " + e.getLocalizedMessage();
                Logger.v("SettingActivity#AsyncTweetTask  " + e.getLocalizedMessage(), e);
            } catch (OAuthMessageSignerException e) {
                mError = e.getClass().getName() + ": " + e.getLocalizedMessage();
                Logger.v("SettingActivity#AsyncTweetTask  " + e.getLocalizedMessage(), e);
            } catch (OAuthCommunicationException e) {
                mError = e.getClass().getName() + ": " + e.getLocalizedMessage();
                Logger.v("SettingActivity#AsyncTweetTask  " + e.getLocalizedMessage(), e);
            } catch (IOException e) {
                mError = e.getClass().getName() + ": " + e.getLocalizedMessage();
                Logger.v("SettingActivity#AsyncTweetTask  " + e.getLocalizedMessage(), e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The box is ticked here only when the stored credentials were verified. After a new
            // authorization, onNewIntent ticks it instead.
            if (result) {
                mTwitter.setChecked(true);
            }
            dismissDialog(DIALOG_IN_PROGRESS_OAUTH);
            if (mError != null) {
                int i;
                // The China locale selects the Weibo error text. Both resources are formatted with
                // mError.
                if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry()))
                    i = R.string.preference_error_weibo_oauth;
                else
                    i = R.string.preference_error_twitter_oauth;
                Toast.makeText(
                     SettingActivity.this,
                     getString(i, mError),
                     Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uploads a database file to Google Drive. Its args are the regex that finds an existing copy
     * and the File to send. The uploaded name has the first 8 hex characters of the file's MD5
     * embedded in it, which is what the download side checks.
     */
    private class AsyncUploadTask extends AsyncTask<Object, Void, String> {

        /**
         * Works as in the download task. A consent intent here returns through
         * REQUEST_AUTHORIZATION_FOR_EXPORT, which reruns the upload.
         */
        Intent mIntent;

        @Override
        protected void onPreExecute() {
            showDialog(DIALOG_IN_PROGRESS_GOOGLE_DRIVE);
        }

        @Override
        protected String doInBackground(Object... args) {
            String result = null;

            String originalFilename = (String)args[0];
            File fileContent = (File)args[1];

            try {
                Logger.v("--- BEGIN AsyncUploadTask#doinBackground ---  file=" + fileContent.getAbsolutePath());

                // The settings are written into the database before hashing. backup() changes the
                // file's bytes, so the name tag must be computed afterwards to match what is sent.
                backup();

                FileContent mediaContent = new FileContent("application/octet-stream", fileContent);

                MessageDigest digest = MessageDigest.getInstance("MD5");
                FileInputStream in = new FileInputStream(fileContent);
                byte[] buf = new byte[8192];
                while (true) {
                    int length = in.read(buf);
                    if (length == -1)
                        break;
                    digest.update(buf, 0, length);
                }
                // Keeps the first 8 hex digits. For example, a digest starting 0x1a 0x2b 0x3c 0x4d
                // gives 1a2b3c4d.
                String md5 = toHexString(digest.digest()).substring(0, 8);

                in.close();

                // File's metadata.
                com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                // The tag goes before the last extension: daybook.db becomes daybook-1a2b3c4d.db,
                // because the greedy (.+) takes everything up to the last dot. A name without a
                // dot does not match the pattern and is left as it is.
                body.setTitle(fileContent.getName().replaceFirst("(.+)(\\..+)$", "$1-" + md5 + "$2"));
                body.setMimeType(mediaContent.getType());
                // The MIME type is set to match the filter in getFileMetadata. Without that match,
                // a later download would not find the file.
                body.setEditable(false);

                Logger.v("  upload file=" + body.getTitle());

                com.google.api.services.drive.model.File file = null;
                // An existing match is updated in place under its id. Otherwise a new file is
                // inserted, so repeated exports reuse one Drive file as long as the regex finds
                // it.
                file = getFileMetadata(originalFilename);
                // Three attempts. A successful insert breaks out at once, and a failed insert
                // leaves file null, so the retry inserts again rather than updating.
                for (int i = 0; i < 3; i++) {
                    try {
                        if (file == null) {
                            file = mService.files().insert(body, mediaContent).execute();
                        } else {
                            file =
                                    mService.files()
                                            .update(file.getId(), body, mediaContent).execute();
                        }
                        break;
                    } catch (IOException e) {
                        Logger.v("  IOException  " + e.getMessage());
                        if (i == 2) {
                            // After three failures the task returns "* " plus the message
                            // directly, which bypasses result and the outer handlers.
                            return "* " + e.getLocalizedMessage();
                        } else {
                            Logger.v("  retry=" + i);
                        }
                    }
                }
            }
            catch (UserRecoverableAuthIOException e) {
                // This can only come from getFileMetadata or the first hashing steps. Inside the
                // insert/update loop the same exception is caught as an IOException and retried.
                mIntent = e.getIntent();
            }
            catch (NoSuchAlgorithmException e) {
                result = e.getLocalizedMessage();
            }
            catch (IOException e) {
                Logger.e("", e);
                // Other I/O failures, such as reading the local file for the hash, return "# "
                // followed by the message.
                result = "# " + e.getLocalizedMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String message) {
            dismissDialog(DIALOG_IN_PROGRESS_GOOGLE_DRIVE);
            // Consent is checked before message because message is also null in this case.
            if (mIntent != null) {
                startActivityForResult(mIntent, REQUEST_AUTHORIZATION_FOR_EXPORT);
            }
            else if (message == null) {
                Toast.makeText(getApplicationContext(),
                               getString(R.string.preference_export_ok, "Google Drive"),
                               Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }    

    /**
     * Exports the records of each named profile slot to an xlsx workbook through OOXml.
     * onPreExecute counts the rows so that progress can be shown as a percentage. The target File
     * is params[0].
     */
    public class AsyncExcelTask extends AsyncTask<File, Integer, String> {

        /**
         * Total rows in daybook, note and measurement for the named slots. It is filled on the
         * main thread before doInBackground starts, and onProgressUpdate divides by it.
         */
        int mCount;

        @Override
        protected void onPreExecute() {
            Logger.v("--- BEGIN AsyncExcelTask#SettingActivity ---");
            showDialog(DIALOG_IN_PROGRESS_EXPORT_EXCEL);

            SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES,
                                                          Activity.MODE_PRIVATE);
            // Three profile slots. Slot 0 defaults to the default name resource, so it counts as
            // named when it has never been set.
            String names[] = new String[3];
            names[0] = pref.getString("baby_name_0", getString(R.string.preference_default_baby_name));
            names[1] = pref.getString("baby_name_1", "");
            names[2] = pref.getString("baby_name_2", "");

            // Empty names become null so their slots are skipped. j counts the named ones. For
            // example, Ann, empty and Bob gives [Ann, null, Bob] with j=2.
            int j = 0;
            for (int i = 0; i < names.length; i++) {
                if (names[i].length() == 0) {
                    names[i] = null;
                } else {
                    j++;
                }
            }
            // When no slot is named, slot 0 is still exported under an empty name.
            if (j == 0)
                names[0] = "";

            SQLite db = null;
            try {
                db = new SQLite(getApplicationContext());
                SQLiteDatabase rd = db.getReadableDatabase();
                String tables[] = new String[] { "daybook", "note", "measurement" };
                for (int i = 0; i < names.length; i++) {
                    if (names[i] == null)
                        continue;
                    for (String t : tables) {
                        // The table name comes only from the fixed list. The slot index is bound
                        // as the id, so slot i's rows are those with id = i. count(date) counts
                        // only rows with a non-null date.
                        Cursor c = rd.rawQuery(String.format("select count(date) from %s where id=?", t),
                                new String[] { Integer.toString(i) });
                        c.moveToFirst();
                        int count = c.getInt(0);
                        Logger.v("  " + t + " " + count);
                        mCount += count;                        
                        c.close();
                    }
                }
                rd.close();
            }
            finally {
                if (db != null)
                    db.close();
            }
            Logger.v("  count=" + mCount);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // A zero total skips updates, which avoids dividing by zero.
            if (mCount != 0) {
                // progress[0] is treated as rows done. For example, 50 of 200 gives 25.
                int p = progress[0] * 100 / mCount;
                if (p != 0 && mProgressDialog.getProgress() == p)
                    return;
                // A percentage of 0 or 1 sets the bar to 1, so it shows movement as soon as work
                // starts. A repeated non-zero value returned early on the line above.
                if (p > 1)
                    mProgressDialog.setProgress(p);
                else
                    mProgressDialog.setProgress(1);
            }
        }

        @Override
        protected String doInBackground(File... params) {
            String message = null;
            SQLite db = null;
            try {
                db = new SQLite(getApplicationContext());

                // OOXml receives the database helper, the resources and this task. The helper is
                // closed in finally whether or not the export succeeds.
                OOXml ooxml = new OOXml(db, getResources(), this);

                SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES,
                                                              Activity.MODE_PRIVATE);
                // The version name is written into the workbook. It stays empty if the package
                // lookup fails.
                String version = "";
                try {
                    version = getPackageManager().getPackageInfo(getPackageName(),
                                                                 PackageManager.GET_META_DATA).versionName;
                }
                catch (NameNotFoundException e) {
                    /* ignore */
                }

                // The same slot rule as onPreExecute, except that an unset slot 0 defaults to
                // empty here.
                String names[] = new String[3];
                names[0] = pref.getString("baby_name_0", "");
                names[1] = pref.getString("baby_name_1", "");
                names[2] = pref.getString("baby_name_2", "");
                int j = 0;
                for (int i = 0; i < names.length; i++) {
                    if (names[i].length() == 0) {
                        names[i] = null;
                    } else {
                        j++;
                    }
                }
                if (j == 0)
                    names[0] = "";

                // Writes the workbook to params[0]. An xlsx file is a zip package, and only an
                // IOException is turned into the error toast.
                ooxml.createZip(params[0], version, names);
            }
            catch (IOException e) {
                Logger.v(e.getLocalizedMessage(), e);
                message = e.getLocalizedMessage();
            }
            finally {
                if (db != null)
                    db.close();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            dismissDialog(DIALOG_IN_PROGRESS_EXPORT_EXCEL);
            // Only failures produce a toast. A successful export only closes the dialog.
            if (result != null) {
                Toast.makeText(SettingActivity.this,
                               getString(R.string.excel_error_io, result),
                               Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog. They must
     * stay distinct from each other.
     */
    static final int DIALOG_IN_PROGRESS_OAUTH = 386;

    static final int DIALOG_CONFIRMATION_EXPORT_OVERWRITE_EXCEL = 886;

    static final int DIALOG_CONFIRMATION_EXPORT_EXCEL = 786;

    static final int DIALOG_IN_PROGRESS_EXPORT_EXCEL = 986;

    static final int DIALOG_CONFIRMATION_EXPORT_OVERWRITE = 486;

    static final int DIALOG_CONFIRMATION_IMPORT = 586;

    static final int DIALOG_IN_PROGRESS_IMPORT_EXPORT = 686;

    static final int DIALOG_CONFIRMATION_IMPORT_FROM_GOOGLE_DRIVE = 587;

    static final int DIALOG_CONFIRMATION_EXPORT_GOOGLE_DRIVE = 186;

    static final int DIALOG_IN_PROGRESS_GOOGLE_DRIVE = 286;

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. They must stay
     * distinct from each other.
     */
    static final int REQUEST_ACCOUNT_PICKER_FOR_EXPORT = 1;

    static final int REQUEST_ACCOUNT_PICKER_FOR_IMPORT = 2;

    static final int REQUEST_AUTHORIZATION_FOR_EXPORT = 3;
    static final int REQUEST_AUTHORIZATION_FOR_IMPORT = 4;

    /**
     * The name of the SharedPreferences file shared by the tasks, backup/restore and the OAuth
     * code. It is the Java package name followed by "_preferences".
     */
    public static final String SHARED_PREFERENCES = SettingActivity.class.getPackage().getName() +
                                                    "_preferences";

    /**
     * The live database file. Its path is taken from the SQLite helper in onCreate, so the copy
     * and Drive code write to the same file the helper opens.
     */
    private File mMaster;

    /**
     * The backup file on storage, in the directory chosen by getStoragePath. It is both the export
     * target and the import source.
     */
    private File mBackup;

    /**
     * The chosen workbook. It is kept across dialogs so the overwrite confirmation can show it and
     * export to it.
     */
    private File mExcel;

    /**
     * Drive OAuth2 credential with the drive.file scope. Its account is set only when the account
     * picker returns.
     */
    private GoogleAccountCredential mCredential;

    /**
     * A static field, so the client outlives this activity instance. null sends the next Drive
     * action through the account picker, and getFileMetadata resets it to null after its third
     * failure.
     */
    private static Drive mService;

    /**
     * Created in doOAuth and reused in onNewIntent. The access token must be fetched with the same
     * consumer and provider that requested the request token.
     */
    private CommonsHttpOAuthConsumer mConsumer;

    /**
     * null until doOAuth runs. onNewIntent only logs and stops if it is still null.
     */
    private DefaultOAuthProvider mProvider;
    /**
     * Shared by the copy and Excel progress dialogs. It is set when either dialog is created or
     * prepared, so it refers to the one shown most recently.
     */
    ProgressDialog mProgressDialog;

    /**
     * Set by the checkbox listener, which is the only path that starts OAuth. It is therefore
     * non-null before AsyncTweetTask or onNewIntent uses it.
     */
    private CheckBoxPreference mTwitter;

    /**
     * Shows a slot's summary as "name  (date)". If the birthday is missing it defaults to 0, so
     * the date shown is the epoch. An empty name leaves the summary unchanged.
     */
    private void setName(String nameKey, String birthdayKey) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String name = pref.getString(nameKey, "");
        if (name.length() > 0) {
            String birthday = DateFormat.getDateFormat(this).format(
                    new Date(pref.getLong(birthdayKey, 0)));
            findPreference(nameKey).setSummary(String.format("%s  (%s)", name, birthday));
        }
    }

    /**
     * Moves the unnumbered keys baby_name and baby_birthday into slot 0 and deletes them. The name
     * has ASCII and ideographic spaces stripped and is written only if something remains. The
     * birthday is stored as a string and is parsed to a long.
     */
    private void migration() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref.contains("baby_name") || pref.contains("baby_birthday")) {
            Editor edit = pref.edit();
            if (pref.contains("baby_name")) {
                String name = pref.getString("baby_name", "").replaceAll("[ 　]+", "");
                if (name.length() > 0)
                    edit.putString("baby_name_0", name);
                edit.remove("baby_name");
            }
            if (pref.contains("baby_birthday")) {
                String oldBirthday = pref.getString("baby_birthday", null);
                if (oldBirthday != null)
                    edit.putLong("baby_birthday_0", Long.parseLong(oldBirthday));
                edit.remove("baby_birthday");
            }
            edit.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Installs the crash handler once. The instanceof check stops repeated onCreate calls from
        // wrapping it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandlerImpl)) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new UncaughtExceptionHandlerImpl(this));
        }

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setHomeButtonEnabled(true);
            }
        }

        // The helper is opened only to learn the database path and is closed at once.
        SQLite db = new SQLite(SettingActivity.this);
        SQLiteDatabase rd = db.getReadableDatabase();
        mMaster = new File(rd.getPath());

        rd.close();
        db.close();
        mBackup = new File(getStoragePath() + "/" + "BabyDaybook.db");

        // Must run before setName, so the summaries read the migrated slot 0 keys.
        migration();

        setName("baby_name_0", "baby_birthday_0");
        setName("baby_name_1", "baby_birthday_1");
        setName("baby_name_2", "baby_birthday_2");

        // The return value decides whether the preference stores the new value. Ticking returns
        // the stored twitter flag, which is read right after the task starts, so the box usually
        // stays unticked until AsyncTweetTask or onNewIntent ticks it. Unticking also returns
        // false but clears the box directly.
        findPreference("twitter").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        mTwitter = (CheckBoxPreference) preference;
                        boolean enable = false;
                        if ((Boolean) newValue) {
                            new AsyncTweetTask().execute();
                            enable = getSharedPreferences(SHARED_PREFERENCES,
                                                          Activity.MODE_PRIVATE).
                                                          getBoolean("twitter", false);
                        }
                        else {
                            SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES,
                                                                  Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.commit();
                            mTwitter.setChecked(false);
                        }
                        return enable;
                    }
                });

        // In the China locale the same preference is relabelled for Weibo. Its key and its flow
        // stay the same.
        if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())) {
            Preference p = findPreference("twitter");
            p.setTitle(R.string.main_menu_weibo);
            p.setSummary(R.string.preference_enable_weibo_summary);
        }

        // Export is enabled only if storage is mounted when the screen is created.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            findPreference("export").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // An existing backup file is confirmed before it is overwritten.
                            if (mBackup.isFile()) {
                                showDialog(DIALOG_CONFIRMATION_EXPORT_OVERWRITE);
                            }
                            else {
                                new AsyncCopyTask().execute(mMaster, mBackup,
                                                            R.string.preference_export_ok);
                            }
                            return true;
                        }
                    }
                    );
        }
        else {
            findPreference("export").setEnabled(false);
        }

        // Import is available only if a backup was readable when the screen was created. A backup
        // made later is not importable until the screen is created again.
        if (mBackup.canRead()) {
            findPreference("import").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            showDialog(DIALOG_CONFIRMATION_IMPORT);
                            return true;
                        }
                    }
                    );
        }
        else {
            findPreference("import").setEnabled(false);
        }

        mCredential = GoogleAccountCredential.usingOAuth2(
                this, Arrays.asList(DriveScopes.DRIVE_FILE));

        findPreference("export_google_drive").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        showDialog(DIALOG_CONFIRMATION_EXPORT_GOOGLE_DRIVE);
                        return true;
                    }
                }
                );

        findPreference("import_google_drive").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        showDialog(DIALOG_CONFIRMATION_IMPORT_FROM_GOOGLE_DRIVE);
                        return true;
                    }
                }
                );

        findPreference("excel").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        showDialog(DIALOG_CONFIRMATION_EXPORT_EXCEL);
                        return true;
                    }
                }
                );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.v("--- BEGIN SettingActivity#onActivityResult ---  request=" + requestCode + "  result=" + resultCode);

        switch (requestCode) {

            case REQUEST_AUTHORIZATION_FOR_EXPORT:
                Logger.v("  REQUEST_AUTHORIZATION_FOR_EXPORT");
                // Declining consent reopens the account picker, so the user can choose another
                // account. Granting it reruns the upload.
                if (resultCode != Activity.RESULT_OK) {
                    startActivityForResult(mCredential.newChooseAccountIntent(),
                                           REQUEST_ACCOUNT_PICKER_FOR_EXPORT);
                }
                else {
                    new AsyncUploadTask().execute("BabyDaybook-\\w{8}\\.db", mMaster);
                }
                break;

            case REQUEST_AUTHORIZATION_FOR_IMPORT:
                Logger.v("  REQUEST_AUTHORIZATION_FOR_IMPORT");
                // Handled the same way as the export case, but a granted consent reruns the
                // download into the live database.
                if (resultCode != Activity.RESULT_OK) {
                    startActivityForResult(mCredential.newChooseAccountIntent(),
                                           REQUEST_ACCOUNT_PICKER_FOR_IMPORT);
                }
                else {
                    new AsyncDownloadTask().execute("BabyDaybook-\\w{8}\\.db",
                                                    Environment.getExternalStorageDirectory(),
                                                    mMaster);
                }
                break;

            case REQUEST_ACCOUNT_PICKER_FOR_IMPORT:
            case REQUEST_ACCOUNT_PICKER_FOR_EXPORT:
                Logger.v("  REQUEST_ACCOUNT_PICKER");
                // Only a successful pick that carries an account name builds a Drive client. A
                // cancelled picker leaves mService as it was.
                if (resultCode == Activity.RESULT_OK && intent != null
                    && intent.getExtras() != null) {
                    String accountName =
                            intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        mCredential.setSelectedAccountName(accountName);
                        // The root URL can be overridden by the daybook.drive.url system property.
                        // Without it, the client uses Drive's default endpoint.
                        mService =
                                new Drive.Builder(
                                        AndroidHttp.newCompatibleTransport(),
                                        new GsonFactory(), mCredential)
                                        .setRootUrl(System.getProperty("daybook.drive.url", Drive.DEFAULT_ROOT_URL))
                                        .build();

                        if (mService != null) {
                            if (requestCode == REQUEST_ACCOUNT_PICKER_FOR_EXPORT) {
                                new AsyncUploadTask().execute("BabyDaybook-\\w{8}\\.db", mMaster);
                            }
                            else {
                                new AsyncDownloadTask().execute("BabyDaybook-\\w{8}\\.db",
                                                                Environment.getExternalStorageDirectory(),
                                                                mMaster);
                            }
                        }
                    }
                }
                break;
        }

    }

    /**
     * Copies src to dst byte for byte, except that only bytes 0 to 17 of the first 20 are copied
     * and bytes 18 and 19 are always written as 1. Export and import both rewrite those two bytes.
     * task receives a percentage of src.length(); null means no progress reports.
     */
    private void copy(File src, File dst, AsyncCopyTask task) throws IOException {
        // The percentage is based on src.length(). read starts at 20 because the header bytes are
        // counted before the loop. For example, a file of 81920 bytes after the first 8192-byte
        // chunk gives 8212 / 81920 × 100, which is 10.
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(src));
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
        byte[] buffer = new byte[8192];
        try {
            // The first 20 bytes are read into the buffer, but only the first 18 are written. The
            // two bytes that follow are written as 1 by the next statement.
            in.read(buffer, 0, 20);

            out.write(buffer, 0, 18);
            out.write(new byte[] {
                    1, 1
            });

            long size = src.length();
            long read = 20;
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
                read += len;
                if (task != null) {
                    // Calls the task's handler directly with a percentage from 0 to 100. A null
                    // task skips this.
                    task.onProgressUpdate((int) ((double) read / size * 100));
                }
            }
        } finally {
            // Both streams are closed on an error too.
            out.close();
            in.close();
        }
    }

    /**
     * Replaces the whole preference table with each of the three slots' name, birthday and sex,
     * and the twitter flag when true. The OAuth token and secret stay on the device, out of the
     * backup file. -1 marks an absent birthday or sex, so a stored -1 is not written.
     */
    private void backup() {
        SQLite db = new SQLite(getBaseContext());
        SQLiteDatabase wd = db.getWritableDatabase();
        // The table is cleared first, so keys no longer present in SharedPreferences do not
        // survive into the file.
        wd.execSQL("delete from preference");

        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES,
                                                      Activity.MODE_PRIVATE);

        // Slots 0 to 2 use the keys baby_name_N, baby_birthday_N and baby_sex_N, the same keys
        // that restore() reads.
        for (int i = 0; i < 3; i++) {
            String key = String.format("baby_name_%d", i);
            String name = pref.getString(key, null);
            if (name != null) {
                wd.execSQL("insert into preference (name, value) values (?, ?)",
                           new Object[] { key, name });
            }

            key = String.format("baby_birthday_%d", i);
            long birthday = pref.getLong(key, -1);
            if (birthday != -1) {
                wd.execSQL("insert into preference (name, value) values (?, ?)",
                           new Object[] { key, birthday });
            }

            key = String.format("baby_sex_%d", i);
            int sex = pref.getInt(key, -1);
            if (sex != -1) {
                wd.execSQL("insert into preference (name, value) values (?, ?)",
                           new Object[] { key, sex });
            }
        }

        // The flag is stored only when it is true. restore() treats the presence of the row as
        // true.
        if (pref.getBoolean("twitter", false)) {
            wd.execSQL("insert into preference (name, value) values (?, ?)",
                       new Object[] { "twitter", pref.getBoolean("twitter", false) });
        }

        wd.close();
        db.close();
    }

    /**
     * Copies each known row of the live database's preference table into SharedPreferences and
     * commits once. Unknown names are ignored. Keys with no row are left unchanged rather than
     * cleared. The token and secret rows are applied if a file contains them.
     */
    private void restore() {
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES,
                                                      Activity.MODE_PRIVATE);
        Editor edit = pref.edit();

        SQLite db = new SQLite(getBaseContext());
        SQLiteDatabase rd = db.getWritableDatabase();

        Cursor c = rd.rawQuery("select name, value from preference", null);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            String name = c.getString(0);

            if (name.equals("baby_name_0")) {
                edit.putString("baby_name_0", c.getString(1));
            }
            else if (name.equals("baby_birthday_0")) {
                edit.putLong("baby_birthday_0", c.getLong(1));
            }
            else if (name.equals("baby_sex_0")) {
                edit.putInt("baby_sex_0", c.getInt(1));
            }
            else if (name.equals("baby_name_1")) {
                edit.putString("baby_name_1", c.getString(1));
            }
            else if (name.equals("baby_birthday_1")) {
                edit.putLong("baby_birthday_1", c.getLong(1));
            }
            else if (name.equals("baby_sex_1")) {
                edit.putInt("baby_sex_1", c.getInt(1));
            }
            else if (name.equals("baby_name_2")) {
                edit.putString("baby_name_2", c.getString(1));
            }
            else if (name.equals("baby_birthday_2")) {
                edit.putLong("baby_birthday_2", c.getLong(1));
            }
            else if (name.equals("baby_sex_2")) {
                edit.putInt("baby_sex_2", c.getInt(1));
            }

            else if (name.equals("twitter")) {
                // The row's value is not read, so any twitter row turns the flag on.
                edit.putBoolean("twitter", true);
            }

            else if (name.equals("token")) {
                edit.putString("token", c.getString(1));
            }
            else if (name.equals("tokenSecret")) {
                edit.putString("tokenSecret", c.getString(1));
            }
        }
        c.close();
        edit.commit();

        rd.close();
        db.close();
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. Masking with 0x0F drops sign
     * extension, so the byte -1 gives "ff" and 0x0A gives "0a".
     */
    private static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(Integer.toHexString((b[i] >> 4) & 0x0F));
            sb.append(Integer.toHexString(b[i] & 0x0F));
        }
        return sb.toString();
    }

    /**
     * Searches the files from one list request and returns the first that is not trashed, has an
     * original filename matching regexp and is application/octet-stream. It returns null if none
     * qualifies.
     */
    private com.google.api.services.drive.model.File getFileMetadata(String regexp) throws IOException {
        Logger.v("--- BEGIN SettingActivity#getFileMetadata ---");
        // Three attempts on IOException. A successful listing, with or without a match, ends the
        // loop.
        for (int j = 0; j < 3; j++) {
            try {
                Drive.Files.List request = mService.files().list();
                FileList files = request.execute();

                List<com.google.api.services.drive.model.File> list = files.getItems();
                for (com.google.api.services.drive.model.File file : list) {
                    if (file.getLabels().getTrashed())
                        continue;
                    if (file.getOriginalFilename() == null)
                        continue;
                    if (!file.getOriginalFilename().matches(regexp))
                        continue;
                    if (!file.getMimeType().equals("application/octet-stream"))
                        continue;
                    Logger.v("  " + file.getLabels().getTrashed() + " " + file.getTitle() +
                            "(" + file.getOriginalFilename() + ")");
                    return file;
                }
                break;
            }
            catch (UserRecoverableAuthIOException e) {
                Logger.v("  UserRecoverableAuthIOException");
                throw e;
            }
            catch (IOException e) {
                // After the third failure the client is set to null, so the next Drive click
                // starts from the account picker.
                if (j == 2) {
                    mService = null;
                    throw e;
                }
                else {
                    Logger.v("", e);
                    Logger.v("  retry=" + j);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        Logger.v("--- BEGIN onPrepareDialog ---  id=" + id);
        // The copy progress dialog is cached and reused, so it is reset so that each run starts
        // from 0. The two progress dialogs share mProgressDialog, which the one shown takes.
        if (id == DIALOG_IN_PROGRESS_IMPORT_EXPORT) {
            // The copy dialog starts each run at 0. Both horizontal dialogs rebind
            // mProgressDialog, because the other may have taken it.
            mProgressDialog = (ProgressDialog)dialog;
            mProgressDialog.setProgress(0);
        }
        else if (id == DIALOG_IN_PROGRESS_EXPORT_EXCEL) {
            mProgressDialog = (ProgressDialog)dialog;
        }
        else if (id == DIALOG_CONFIRMATION_EXPORT_GOOGLE_DRIVE) {
            // Removing the dialog while it is being prepared lets it show this time but forces
            // onCreateDialog next time. That rechecks Google Play services on every click.
            removeDialog(id);
        }
        else if (id == DIALOG_CONFIRMATION_IMPORT_FROM_GOOGLE_DRIVE) {
            removeDialog(id);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.v("--- BEGIN SettingActivity#onCreateDialog ---  id=" + id);
        Dialog dialog = null;
        // The Drive and OAuth dialogs are spinners that cannot be cancelled, so the user waits for
        // the task.
        if (id == DIALOG_IN_PROGRESS_GOOGLE_DRIVE) {
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.dialog_message_import_export));
            ((ProgressDialog)dialog).setCancelable(false);
        }
        else if (id == DIALOG_IN_PROGRESS_OAUTH) {
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.dialog_message_aouth));
            ((ProgressDialog)dialog).setCancelable(false);
        }
        else if (id == DIALOG_IN_PROGRESS_IMPORT_EXPORT || id == DIALOG_IN_PROGRESS_EXPORT_EXCEL) {
            // One builder serves both horizontal dialogs. The bar runs from 0 to 100 because it
            // shows percentages.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMessage(getString(R.string.dialog_message_import_export));
            mProgressDialog.setCancelable(false);
            dialog = mProgressDialog;
        }
        else if (id == DIALOG_CONFIRMATION_EXPORT_OVERWRITE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.preference_export_overwrite,
                                         mBackup.getPath()));
            builder.setPositiveButton(android.R.string.ok,
                                      new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    new AsyncCopyTask().execute(mMaster, mBackup, R.string.preference_export_ok);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            dialog = builder.create();
        }
        else if (id == DIALOG_CONFIRMATION_IMPORT) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.preference_import_confirmation));
            builder.setPositiveButton(android.R.string.ok,
                                      new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    new AsyncCopyTask().execute(mBackup, mMaster, R.string.preference_import_ok);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            dialog = builder.create();
        }
        else if (id == DIALOG_CONFIRMATION_EXPORT_GOOGLE_DRIVE) {
            // When Google Play services is not usable, its error dialog is returned in place of
            // the confirmation.
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (result != ConnectionResult.SUCCESS) {
                return GooglePlayServicesUtil.getErrorDialog(result, this, 0);
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.preference_export_google_drive_confirmation));
                builder.setPositiveButton(android.R.string.ok,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With no client yet, the account picker is started. onActivityResult
                        // builds the client and then uploads.
                        if (mService == null) {
                            Logger.v("startActivityForResult  REQUEST_ACCOUNT_PICKER_FOR_EXPORT");
                            startActivityForResult(mCredential.newChooseAccountIntent(),
                                                   REQUEST_ACCOUNT_PICKER_FOR_EXPORT);
                        }
                        else {
                            new AsyncUploadTask().execute("BabyDaybook-\\w{8}\\.db", mMaster);
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
            }
        }
        else if (id == DIALOG_CONFIRMATION_IMPORT_FROM_GOOGLE_DRIVE) {
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (result != ConnectionResult.SUCCESS) {
                return GooglePlayServicesUtil.getErrorDialog(result, this, 0);
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.preference_import_confirmation));
                builder.setPositiveButton(android.R.string.ok,
                                          new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Same rule as the export case: without a client, the picker runs first
                        // and the download follows in onActivityResult.
                        if (mService == null) {
                            Logger.v("startActivityForResult  REQUEST_ACCOUNT_PICKER_FOR_IMPORT");
                            startActivityForResult(mCredential.newChooseAccountIntent(),
                                                   REQUEST_ACCOUNT_PICKER_FOR_IMPORT);
                        }
                        else {
                            new AsyncDownloadTask().execute("BabyDaybook-\\w{8}\\.db",
                                                            Environment.getExternalStorageDirectory(),
                                                            mMaster);
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
            }
        }
        else if (id == DIALOG_CONFIRMATION_EXPORT_EXCEL) {
            // The display metrics are passed on to FileSelectionDialog.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            FileSelectionDialog fileDialog = new FileSelectionDialog(this, new FileSelectionDialog.OnFileSelectListener() {
                @Override
                public void onFileSelect(File file, TextView text) {
                    text.setText(file.getName());
                }
            }, metrics);

            // The file picker starts in the root of external storage, shows xlsx files and
            // suggests the app name with .xlsx.
            dialog = fileDialog.create(Environment.getExternalStorageDirectory(), new String[] { "xlsx" }, getString(R.string.app_name) + ".xlsx",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AlertDialog alert = (AlertDialog)dialog;
                            String name = ((TextView)alert.findViewById(R.id.setting_file_name)).getText().toString();
                            // A name made only of ASCII or ideographic spaces is treated as empty
                            // and nothing happens. For example, "  " becomes "" and is skipped,
                            // while " a" is kept.
                            if (name.replaceAll("^[ 　]+$", "").length() != 0) {
                                String path =((TextView)alert.findViewById(R.id.setting_file_path)).getText().toString();
                                Logger.v("  " + path + System.getProperty("file.separator") + name);
                                try {
                                    mExcel = new File(path + System.getProperty("file.separator") + name);
                                    // createNewFile returns true only for a file that did not
                                    // exist, which then exports at once. An existing file leads to
                                    // the overwrite confirmation.
                                    if (mExcel.createNewFile())
                                        new AsyncExcelTask().execute(mExcel);
                                    else {
                                        // Removing the dialog first makes it rebuild, so its
                                        // message shows the current mExcel path.
                                        removeDialog(DIALOG_CONFIRMATION_EXPORT_OVERWRITE_EXCEL);
                                        showDialog(DIALOG_CONFIRMATION_EXPORT_OVERWRITE_EXCEL);
                                    }
                                }
                                catch (IOException e) {
                                    Toast.makeText(SettingActivity.this,
                                            getString(R.string.excel_error_io, e.getLocalizedMessage()),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                }
        else if (id == DIALOG_CONFIRMATION_EXPORT_OVERWRITE_EXCEL && mExcel != null) {
            // Built only when a workbook was chosen. Otherwise null is returned for this id.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.excel_warning_overwrite, mExcel.getAbsolutePath()));
            builder.setPositiveButton(android.R.string.ok,
                                      new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    new AsyncExcelTask().execute(mExcel);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Cancelling goes back to the file picker, so a different name can be chosen.
                    showDialog(DIALOG_CONFIRMATION_EXPORT_EXCEL);
                }
            });
            dialog = builder.create();
        }
        return dialog;
    }

    private boolean doOAuth() throws OAuthNotAuthorizedException,
                                     OAuthExpectationFailedException,
                                     OAuthMessageSignerException,
                                     OAuthCommunicationException,
                                     IOException {
        Logger.v("BEGIN --- SettingActivity#doOAuth ---");

        mConsumer = new CommonsHttpOAuthConsumer(
                Twitter.getConsumerKey(),
                Twitter.getConsumerSecret());
        mProvider = Twitter.getDefaultOAuthProvider();

        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES,
                                                      Activity.MODE_PRIVATE);
        String token = pref.getString("token", null);
        String tokenSecret = pref.getString("tokenSecret", null);
        // Only whether each credential is present is logged, never its value.
        Logger.v(
                String.format("  token=%s  tokenSecret=%s",
                        token != null ? "***" : null, tokenSecret != null ? "***" : null));

        // Both the token and the secret are needed to sign. If either is missing, authorization
        // starts from the beginning.
        if (token != null && tokenSecret != null) {
            mConsumer.setTokenWithSecret(token, tokenSecret);

            // ユーザ情報取得
            HttpGet get = new HttpGet(Twitter.getAccountVerifyCredentials());
            // The consumer signs the request with the stored token before it is sent.
            mConsumer.sign(get);

            DefaultHttpClient client = new DefaultHttpClient();
            // Requests are sent without an Expect: 100-continue header.
            client.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE,
                                            false);
            HttpResponse res = client.execute(get);
            // Only the status line is read, so the connection is released at once.
            client.getConnectionManager().shutdown();
            if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Logger.v("  verify credentials. " +
                         res.getStatusLine().getReasonPhrase());
                return true;
            }
            Logger.w(
                    String.format("  verify credentials failed. status=%d %s",
                            res.getStatusLine().getStatusCode(),
                            res.getStatusLine().getReasonPhrase()));

            // OAuth開始
            String url = mProvider.retrieveRequestToken(
                    mConsumer,
                    "babydaybook://settingactivity");

            // When verification fails, the user is sent to authorize again, just as when no token
            // is stored.
            Intent intent = new Intent(this, WebBrowserActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
        else {
            // OAuth開始
            String url = mProvider.retrieveRequestToken(
                    mConsumer,
                    "babydaybook://settingactivity");

            Intent intent = new Intent(this, WebBrowserActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
        return false;
    }

    /**
     * Dismisses the OAuth spinner if it is showing. It then exchanges the oauth_verifier from the
     * intent's URI for an access token, stores the token and secret, and ticks the checkbox. It
     * does nothing further when there is no URI or no provider.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.v("BEGIN --- SettingActivity#onNewIntent ---");
        Logger.v(String.format("  Action=%s  Scheme=%s  Type=%s  Package=%s",
                                intent.getAction(), intent.getScheme(), intent.getType(), intent.getPackage()));
        Logger.v(String.format("  Data=%s", intent.getDataString()));

        try {
            // dismissDialog throws IllegalArgumentException when this dialog was never shown, so
            // that case is only logged.
            dismissDialog(DIALOG_IN_PROGRESS_OAUTH);
        }
        catch (IllegalArgumentException e) {
            Logger.v("  IllegalArgumentException " + e.getLocalizedMessage());
        }

        super.onNewIntent(intent);
        Uri uri = intent.getData();
        if (uri == null) {
            Logger.v("  URI=null");
        }
        else if (mProvider == null) {
            Logger.v("  mProvider is null.");
        }
        else {
            String verifier = uri.getQueryParameter(OAuth.OAUTH_VERIFIER);
            Logger.v(String.format("  OAUTH_VERIFIER=%s", verifier));
            if (verifier != null) {
                try {
                    // Marks the flow as OAuth 1.0a, so the verifier is sent when the access token
                    // is requested.
                    mProvider.setOAuth10a(true);
                    mProvider.retrieveAccessToken(mConsumer, verifier);

                    SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES,
                                                                  Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // These keys are the ones doOAuth reads to verify and sign later requests.
                    editor.putString("token", mConsumer.getToken());
                    editor.putString("tokenSecret",
                                     mConsumer.getTokenSecret());
                    editor.commit();
                    mTwitter.setChecked(true);
                } catch (OAuthNotAuthorizedException e) {
                    dismissDialog(DIALOG_IN_PROGRESS_OAUTH);
                    Logger.e(
                            "SettingActivity#onNewIntent  " +
                            e.getLocalizedMessage(), e);
                } catch (OAuthMessageSignerException e) {
                    dismissDialog(DIALOG_IN_PROGRESS_OAUTH);
                    Logger.e(
                            "SettingActivity#onNewIntent  " +
                            e.getLocalizedMessage(), e);
                } catch (OAuthExpectationFailedException e) {
                    dismissDialog(DIALOG_IN_PROGRESS_OAUTH);
                    Logger.e(
                            "SettingActivity#onNewIntent  " +
                            e.getLocalizedMessage(), e);
                } catch (OAuthCommunicationException e) {
                    Logger.v("SettingActivity#onNewIntent  " +
                             e.getLocalizedMessage(), e);
                    // A communication error is reported to the user. The other exceptions are only
                    // logged.
                    int i = Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())
                            ? R.string.preference_error_weibo_oauth : R.string.preference_error_twitter_oauth;
                    Toast.makeText(this, getString(i, e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Picks a writable mount from /system/etc/vold.fstab as the backup directory. It returns the
     * first dev_mount or fuse_mount entry that is neither the primary external path nor a
     * usbmemory path and is a writable directory. Otherwise it uses the primary external storage.
     */
    private String getStoragePath() {
        String path = Environment.getExternalStorageDirectory().getPath();
        Scanner scanner = null;
        try {
            scanner = new Scanner(new FileInputStream("/system/etc/vold.fstab"));
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line.startsWith("dev_mount") || line.startsWith("fuse_mount")) {
                    // Takes the third space-separated field and drops everything from a colon on.
                    // For example, "dev_mount ext /mnt/ext_sd:auto ..." gives /mnt/ext_sd.
                    String p = line.split(" ")[2].replaceAll(":.*$", "");
                    if (path.equals(p) || p.endsWith("usbmemory"))
                        continue;
                    File dir = new File(p);
                    if (dir.isDirectory() && dir.canWrite())
                        return p;
                }
            }
        }
        catch (Exception e) {
            // ignore
        }
        finally {
            if (scanner != null)
                scanner.close();
        }
        // Reached when the file is missing or unreadable, when no entry qualifies, or when any
        // parsing exception was swallowed above.
        return path;
    }

    /**
     * The Up button closes the screen. Every item is reported as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        }
        return true;
    }
}
