/*
 * Checks spreadsheet export from settings, reading the result back with Apache POI. excel() stores
 * baby names for slots 0 and 2 and seeds event, note and measurement rows. It then taps the excel
 * preference, types a file name and confirms. text() flattens a sheet into pipe-separated lines so
 * whole sheets can be compared. Other tests cover the overwrite confirmation and a blank name.
 */
package org.galnelia.daneko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ExcelTest extends DaybookTest {
    private ActivityController<SettingActivity> excel(String name) {
        // Slot 1 gets no name, and the workbook has two sheets, one per named slot.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("baby_name_0", "Hana")
                .putString("baby_name_2", "Taro").commit();
        SQLiteDatabase db = new SQLite(app).getWritableDatabase();
        // Dates are yyyyMMdd numbers and times hhmm; baby 0's rows are inserted out of date order,
        // and the sheet lists them by date.
        db.execSQL("insert into daybook (id, date, time, i, icon, volume, memo) values (0, 20261201, 905, 1, 7, '120.0', 'warm')");
        db.execSQL("insert into daybook (id, date, time, i, icon, volume) values (0, 20261130, 2210, 2, 10, '0.0')");
        db.execSQL("insert into daybook (id, date, time, i, icon, volume) values (2, 20261202, 800, 3, 1, '0.0')");
        db.execSQL("insert into note (id, date, text, anniversary) values (0, 20261201, 'First smile', 1)");
        // The measurement date is a midnight millisecond value, unlike the daybook and note dates.
        db.execSQL("insert into measurement (id, date, height, weight) values (2, ?, 60.5, 6.2)",
                new Object[] { SettingTest.midnight(2025, java.util.Calendar.DECEMBER, 1) });
        db.close();

        ActivityController<MainActivity> main = launch();
        ActivityController<SettingActivity> settings = SettingTest.settings(this, main);
        tap(settings.get(), "excel");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.setting_file_name)).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
        return settings;
    }

    private static String text(Sheet sheet) {
        StringBuilder sb = new StringBuilder();
        DataFormatter format = new DataFormatter();
        for (Row row : sheet) {
            // getLastCellNum is one past the last cell index; missing cells print as empty, and
            // every cell is followed by a pipe.
            for (int i = 0; i < row.getLastCellNum(); i++)
                sb.append(row.getCell(i) == null ? "" : format.formatCellValue(row.getCell(i))).append('|');
            sb.append('\n');
        }
        return sb.toString();
    }

    @Test
    public void eachNamedBabyGetsASheetOfItsOwnRows() throws Exception {
        ActivityController<SettingActivity> settings = excel("book.xlsx");
        // The progress dialog reaches 100 when the export finishes.
        assertEquals(100, settings.get().mProgressDialog.getProgress());
        XSSFWorkbook book = new XSSFWorkbook(new File(Environment.getExternalStorageDirectory(), "book.xlsx"));
        assertEquals(2, book.getNumberOfSheets());
        assertEquals("Hana", book.getSheetName(0));
        // Each sheet holds three sections with their own headers: events, notes, then height and
        // weight.
        assertEquals("Date|Time|Action|Volume|Memo|\n"
                + "2026/11/30|22:10|Sleep|0|\n"
                + "2026/12/01|09:05|Milk|120|warm|\n"
                + "Date|Note|Anniversary|\n"
                + "2026/12/01|First smile|1|\n"
                + "Date|Height|Weight|\n", text(book.getSheetAt(0)));
        assertEquals("Taro", book.getSheetName(1));
        assertEquals("Date|Time|Action|Volume|Memo|\n"
                + "2026/12/02|08:00|Bath|0|\n"
                + "Date|Note|Anniversary|\n"
                + "Date|Height|Weight|\n"
                + "2025/12/01|60.5|6.2|\n", text(book.getSheetAt(1)));
        assertEquals("Baby Daybook 1.0", book.getProperties().getExtendedProperties().getApplication());
        book.close();
    }

    @Test
    public void anExistingFileIsOverwrittenAfterTheConfirmThatNamesIt() throws Exception {
        File old = new File(Environment.getExternalStorageDirectory(), "old.xlsx");
        File book = new File(Environment.getExternalStorageDirectory(), "book.xlsx");
        // Both files already exist and are empty, so each name triggers the overwrite
        // confirmation.
        new java.io.FileOutputStream(old).close();
        new java.io.FileOutputStream(book).close();
        excel("old.xlsx");
        // The confirmation message contains the full path of the file it would replace.
        assertTrue(confirm().contains(old.getAbsolutePath()));
        // Declining brings back the name dialog, where another name is typed.
        press(DialogInterface.BUTTON_NEGATIVE);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.setting_file_name)).setText("book.xlsx");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirm().contains(book.getAbsolutePath()));
        // The file is still empty until the overwrite is confirmed.
        assertEquals(0, book.length());
        press(DialogInterface.BUTTON_POSITIVE);
        // The declined file is left untouched.
        assertEquals(0, old.length());
        XSSFWorkbook workbook = new XSSFWorkbook(book);
        assertEquals(2, workbook.getNumberOfSheets());
        workbook.close();
    }

    private static String confirm() {
        return org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void aBlankNameWritesNothing() {
        excel("  ");
        assertFalse(new File(Environment.getExternalStorageDirectory(), "  ").exists());
        // No .xlsx file of any name is written for a blank name.
        assertEquals(0, Environment.getExternalStorageDirectory().list((dir, n) -> n.endsWith(".xlsx")).length);
    }
}
