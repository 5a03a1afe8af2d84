/*
 * Handles uncaught exceptions for the process. It shows a Toast, and outside developer trace mode
 * it reports the error, offers the stack trace by e-mail and may save it to external storage. It
 * then passes the exception on to the default handler captured at construction, and exits.
 * uncaughtException runs the reporting work and the earlier handler on two new Looper threads,
 * sleeping three seconds and then one second after starting them. It ends with System.exit(0) in a
 * finally block.
 */
package com.beldetec.budget;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private final HandyApplication application;
    /**
     * This is whatever default handler was set when the object was built; the crash is forwarded
     * to it after the report.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReportHandler(HandyApplication application) {
        this.application = application;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        try {
            // A Toast needs a Looper thread, so a new thread prepares one. loop then keeps that
            // thread running while the Toast shows, until the process exits.
            new Thread() {
                @Override
                public void run() {
                    // Looper is needed to show Toast message
                    Looper.prepare();
                    handleCrash(thread, ex);
                    Looper.loop();
                }
            }.start();

            try {
                Thread.sleep(3000); // Let the Toast display before we continue with the default crash handler
            } catch (InterruptedException ignored) {
            }

            // The earlier handler also runs on a new Looper thread. Anything it throws is
            // swallowed, and loop keeps the thread alive until exit.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    try {
                        defaultHandler.uncaughtException(thread, ex);
                    } catch (Throwable ignored) {
                    } finally {
                        Looper.loop();
                    }
                }
            }.start();

            try {
                Thread.sleep(1000); // Let the default crash handler start
            } catch (InterruptedException ignored) {
            }

        } finally {
            // exit runs whether or not the code above throws, so the process ends after every
            // crash that reaches this handler.
            System.exit(0);
        }
    }

    /**
     * Builds an ACTION_SENDTO mailto intent and wraps it in a chooser. The subject holds the SDK
     * level, app version and current time; the body holds device info and the stack trace.
     * NEW_TASK is required because the chooser is started from the application context rather than
     * an activity.
     */
    protected void sendCrashEmail(String stackTrace) {
        Intent crashEmail = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "crash.reports@mailbox.example", null));
        crashEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, "Crash Report, API: " + android.os.Build.VERSION.SDK_INT + ", Version: " + HandyApplication.getAppVersion() + ", " + new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date()));
        crashEmail.putExtra(android.content.Intent.EXTRA_TEXT, "Dear Handy Budget, \n\n "
                + application.getDeviceInfo() + "\n\n" + stackTrace);
        Intent chooserCrashEmail = Intent.createChooser(crashEmail, "Crash Report. Please.");
        chooserCrashEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(chooserCrashEmail);
    }

    private void handleCrash(Thread thread, Throwable e) {

        Toast.makeText(application.getApplicationContext(),
                application.getString(R.string.crash_toast_text)
                        + " - " + e.getMessage(), Toast.LENGTH_LONG).show();

        // In debug mode only printing the stack trace.
        if (BaseActivity.isDeveloperTrace()) {
            e.printStackTrace();
        } else {
            try {
                // The error is reported, the stack trace is rendered to a string for the e-mail,
                // and then the file is written. An exception from any of these steps shows a
                // second Toast instead of propagating.
                application.reportError(e, true);

                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
                String stackTrace = stringWriter.toString();

                sendCrashEmail(stackTrace);

                // The copy on external storage is written unless the "SAVE_CRASH_REPORT_TO_SD"
                // preference is set to false.
                boolean saveFile = PreferenceManager
                        .getDefaultSharedPreferences(application)
                        .getBoolean("SAVE_CRASH_REPORT_TO_SD", true);

                if (saveFile) {
                    String root = Environment.getExternalStorageDirectory().getPath();
                    File saveFile1 = new File(root + "/handy_budget_crash_log.txt");
                    if (!saveFile1.exists()) {
                        saveFile1.createNewFile();
                    }
                    // PrintWriter on a File truncates the existing file, so each crash replaces
                    // the previous log rather than appending to it.
                    PrintWriter printStream = new PrintWriter(saveFile1);
                    e.printStackTrace(printStream);
                    printStream.flush();
                    printStream.close();
                }

            } catch (Exception e1) {
                Toast.makeText(application.getApplicationContext(), "ERROR 2: " + e1.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
