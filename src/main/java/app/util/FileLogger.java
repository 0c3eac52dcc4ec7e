/*
 * Writes log messages to logcat when the enabled flag is set, and appends each one, time-stamped
 * and marked INFO or ERROR, to a file under external storage when a log file name is set.
 * Instances only hold a tag and forward to the static methods. The public static methods are
 * synchronized on the class, so appends from different threads do not interleave within the file.
 */
package app.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

public class FileLogger {
    private String tag = null;
    /**
     * A bare file name resolved against the external storage root; while it is null, nothing is
     * written to or deleted from a file.
     */
    private static String logFileName;
    private static boolean enabled;

    public FileLogger(String tag) {
        this.tag = tag;
    }

    public static void deleteLogFile() {
        if (logFileName != null) {
            try {
                getLogFile().delete();
            } catch (Exception ignore) {

            }
        }
    }

    private static File getLogFile() {
        return buildLogFile(false);
    }

    private static File buildLogFile(boolean withTimestamp) {
        String name = logFileName;

        if (withTimestamp) {
            String date = new SimpleDateFormat("MM-dd.HH-mm-ss").format(System.currentTimeMillis());
            // String.replace swaps every dot, so "app.log" becomes "app.MM-dd.HH-mm-ss.log" with
            // the time filled in, and a name with two dots gets the stamp twice.
            name = name.replace(".", "." + date + ".");
        }

        return new File(Environment.getExternalStorageDirectory().getAbsolutePath(), name);
    }

    public static synchronized void logDebug(String tag, String data) {

        if (enabled) {
            Log.d(tag, data);
        }

        writeToFile(false, tag, data);
    }

    public static synchronized void logError(String tag, String data) {
        logErrorWithThrowable(tag, data, null);
    }

    public static synchronized void logErrorWithThrowable(String tag, String data, Throwable error) {

        if (error != null) {
            // Only the throwable's toString (class and message) is added; no stack trace is
            // recorded.
            data = data + ", " + error.toString();
        }

        if (enabled) {
            Log.e(tag, data);
        }

        writeToFile(true, tag, data);
    }

    private static void writeToFile(boolean error, String tag, String data) {

        if (logFileName != null) {
            try {
                @SuppressLint("SimpleDateFormat")
                String msg = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(System.currentTimeMillis());
                // The file is opened in append mode and closed for each message, so every line
                // reaches the file before the call returns. Any failure is caught and reported to
                // logcat under "LogHelper" whatever the enabled flag is, and the caller never sees
                // it.
                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(getLogFile(), true)));
                if (error) {
                    msg += " " + tag + "::ERROR" + " " + data;
                } else {
                    msg += " " + tag + "::INFO" + " " + data;
                }

                out.println(msg);
                out.close();
            } catch (Exception e) {
                Log.d("LogHelper", "logToFile = " + e);
            }
        }
    }

    public void debug(String data) {
        logDebug(tag, data);
    }

    public void error(String data) {
        logError(tag, data);
    }

    public void errorWithThrowable(String data, Throwable error) {
        logErrorWithThrowable(tag, data, error);
    }
}
