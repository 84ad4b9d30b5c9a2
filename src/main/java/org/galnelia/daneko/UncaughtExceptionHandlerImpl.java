/*
 * Appends a crash report to a log file in external storage, then hands the exception to the
 * handler that was the default when this one was built. The report holds a timestamp, the app
 * version name, device build fields, the exception's stack trace and, one level deep, its cause's
 * trace. When no report file is set, the exception goes straight to the earlier handler.
 */
package org.galnelia.daneko;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class UncaughtExceptionHandlerImpl implements Thread.UncaughtExceptionHandler {
    /**
     * Static, so every instance shares it; a constructor that finds no storage directory leaves
     * any earlier value in place.
     */
    private static File mBugReportFile;
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
    private PackageInfo mPackageInfo;

    public UncaughtExceptionHandlerImpl(Context context) {
        File dir = Environment.getExternalStorageDirectory();
        if (dir != null) {
            mBugReportFile = new File(dir.getPath() + File.separator + "BabyDaybook.log");
        }

        try {
            mPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(
                    context,
                    e.getClass().getName() + "\n" + e.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();
        }

        // Read before this handler is installed, so it holds the previous default handler; both
        // branches of uncaughtException end by calling it.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable thrown) {
        Logger.v("", thrown);

        // With no report file, nothing is written and the exception is passed on at once.
        if (mBugReportFile == null) {
            mDefaultUncaughtExceptionHandler.uncaughtException(thread, thrown);
        } else {
            try {
                // Opened in append mode with auto-flush, so reports from repeated crashes pile up
                // and each println reaches the file.
                PrintWriter print = new PrintWriter(new FileOutputStream(mBugReportFile, true),
                        true);
                // The month abbreviation is formatted in the Japanese locale, followed by the day
                // and time of the crash.
                print.println(new SimpleDateFormat("MMM dd HH:mm:ss ", Locale.JAPAN).format(
                        Calendar.getInstance().getTime()) +
                        "VersionName: " + mPackageInfo.versionName);
                print.println("DEVICE: " + Build.DEVICE);
                print.println("MODEL: " + Build.MODEL);
                print.println("DISPLAY: " + Build.DISPLAY);
                print.println("MANUFACTURER: " + Build.MANUFACTURER);
                print.println("PRODUCT: " + Build.PRODUCT);
                print.println("VERSION.CODENAME: " + Build.VERSION.CODENAME);
                print.println("VERSION.INCREMENTAL: " +
                        Build.VERSION.INCREMENTAL);
                print.println("VERSION.RELEASE: " + Build.VERSION.RELEASE);
                print.println();
                StringBuilder buffer = new StringBuilder();
                print.println(thrown.getClass().getName() + ": " + thrown.getMessage());
                // Each frame is written as "at Class.method(File:line)" behind eight spaces, the
                // usual Java trace layout.
                for (StackTraceElement stack : thrown.getStackTrace()) {
                    buffer.setLength(0);
                    buffer.append("        at ").append(stack.getClassName()).append(".")
                            .append(stack.getMethodName());
                    buffer.append("(").append(stack.getFileName()).append(":")
                            .append(stack.getLineNumber()).append(")");
                    print.println(buffer.toString());
                }
                // Only the direct cause is written; deeper causes are not followed.
                if (thrown.getCause() != null) {
                    print.println("Cause by: " + thrown.getCause().getClass().getName() + ": "
                            + thrown.getCause().getMessage());
                    for (StackTraceElement stack : thrown.getCause().getStackTrace()) {
                        buffer.setLength(0);
                        buffer.append("        at ").append(stack.getClassName()).append(".")
                                .append(stack.getMethodName());
                        buffer.append("(").append(stack.getFileName()).append(":")
                                .append(stack.getLineNumber()).append(")");
                        print.println(buffer.toString());
                    }
                }
                // If the file cannot be opened, nothing is written, but the exception is still
                // passed on below.
                print.close();
            } catch (FileNotFoundException e) {
            }

            // pass on to the default handler
            mDefaultUncaughtExceptionHandler.uncaughtException(thread, thrown);
        }
    }
}
