/*
 * Checks export to and import from Google Drive against a local DriveServer. Its URL reaches the
 * app through the daybook.drive.url system property, and each test gets a new server plus a shadow
 * account holding a drive.file token. The single test depends on order: each step relies on the
 * server files left by the step before. It runs export, a second export after renaming the baby,
 * an import after another rename, then an import of a corrupted file and one with no file at all.
 */
package org.galnelia.daneko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.DriveServer;

public class DriveTest extends DaybookTest {
    /**
     * Created in drive() and stopped in stop(); its files map holds what the app uploaded, each
     * entry with JSON meta and raw bytes.
     */
    private DriveServer mDrive;

    @Before
    public void drive() throws Exception {
        mDrive = new DriveServer();
        System.setProperty("daybook.drive.url", mDrive.url());
        Account account = new Account("parent@example.com", "com.google");
        AccountManager accounts = AccountManager.get(app);
        // The account is added to the shadow first, because the token below is stored against that
        // account.
        shadowOf(accounts).addAccount(account);
        // The token type string is the OAuth2 scope for drive.file, so a request for that scope
        // gets token-1 without a login screen.
        accounts.setAuthToken(account, "oauth2: https://www.googleapis.com/auth/drive.file", "token-1");
    }

    @After
    public void stop() {
        // Cleared before the server stops, so a later test does not reach a stopped URL.
        System.clearProperty("daybook.drive.url");
        mDrive.stop();
    }

    /** Taps a Drive preference and confirms; the first time the host's account chooser answers. */
    private void run(ActivityController<SettingActivity> settings, String key) {
        tap(settings.get(), key);
        press(DialogInterface.BUTTON_POSITIVE);
        // An account chooser is only started the first time; later runs return null here and skip
        // the reply.
        ShadowActivity.IntentForResult chooser = shadowOf(settings.get()).getNextStartedActivityForResult();
        if (chooser != null) {
            shadowOf(settings.get()).callOnActivityResult(chooser.requestCode, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "parent@example.com"));
            idle();
        }
    }

    private String uploadedName() throws Exception {
        File copy = new File(app.getCacheDir(), "uploaded.db");
        FileOutputStream out = new FileOutputStream(copy);
        // Takes the bytes of the first stored file and writes them to disk, because
        // SQLiteDatabase.openDatabase needs a file path.
        out.write(mDrive.files.values().iterator().next().bytes);
        out.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Reads the baby_name_0 row from the preference table inside the uploaded database, which
        // shows which name was exported.
        android.database.Cursor c = db.rawQuery("select value from preference where name='baby_name_0'", null);
        c.moveToFirst();
        String name = c.getString(0);
        c.close();
        db.close();
        return name;
    }

    @Test
    public void exportUpdateImportAndTheFailures() throws Exception {
        ActivityController<MainActivity> main = launch();
        ActivityController<SettingActivity> settings = SettingTest.settings(this, main);
        SettingTest.baby(settings, 0, "Hana", 1, 2025, Calendar.JUNE, 1);

        run(settings, "export_google_drive");
        assertEquals(app.getString(R.string.preference_export_ok, "Google Drive"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, mDrive.files.size());
        DriveServer.StoredFile file = mDrive.files.values().iterator().next();
        String md5 = file.meta.get("md5Checksum").getAsString();
        // The title is built from the first 8 characters of the Drive md5Checksum, so the name is
        // BabyDaybook-XXXXXXXX.db.
        assertEquals("BabyDaybook-" + md5.substring(0, 8) + ".db", file.meta.get("title").getAsString());
        assertEquals("Hana", uploadedName());

        SettingTest.baby(settings, 0, "Mika", 1, 2025, Calendar.JUNE, 1);
        run(settings, "export_google_drive");
        // A second export still leaves one file, so it updates the upload instead of adding a new
        // one.
        assertEquals(1, mDrive.files.size());
        assertEquals("Mika", uploadedName());

        SettingTest.baby(settings, 0, "Nao", 1, 2025, Calendar.JUNE, 1);
        run(settings, "import_google_drive");
        assertEquals(app.getString(R.string.preference_import_ok, "Google Drive"), ShadowToast.getTextOfLatestToast());
        // The import replaced the local name Nao with Mika, the name that was uploaded last.
        assertEquals("Mika", PreferenceManager.getDefaultSharedPreferences(app).getString("baby_name_0", null));

        // Replaces the stored bytes with three bytes that are not a database, so the download
        // check fails.
        DriveServer.store(file, new byte[] { 1, 2, 3 });
        run(settings, "import_google_drive");
        assertEquals(app.getString(R.string.preference_error_google_drive_faild_download), ShadowToast.getTextOfLatestToast());

        mDrive.files.clear();
        run(settings, "import_google_drive");
        assertEquals(app.getString(R.string.preference_error_google_drive_file_not_exists), ShadowToast.getTextOfLatestToast());
        // After both failed imports, the local database file is still there and not empty.
        assertTrue(new File(app.getDatabasePath(SQLite.DATABASE_FILENAME).getPath()).length() > 0);
    }
}
