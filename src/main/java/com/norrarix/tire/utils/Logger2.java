/*
 * Mirrors log calls to logcat and appends some of them to CSV files in device storage. Each level
 * method prints to logcat only while enabled is true, but passes the message on to logToFile in
 * every case, and logToFile filters by tag; logException writes an exception with its cause chain
 * to a separate error file.
 */
package com.norrarix.tire.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class Logger2 {
    public static boolean enabled = true;
    /**
     * Both files are resolved when the class loads, and resolved again on use if that gave null.
     */
    public static File detailedLogFile = DeviceUtils.getStorageFile("detailedLog.csv");
    public static File errorLogFile = DeviceUtils.getStorageFile("errorLog.csv");

    public static void debug(String TAG, String msg) {
        if (enabled) Log.d(TAG, msg);
        logToFile(TAG, msg);
    }

    public static void logException(Throwable exception) {
        if (errorLogFile == null) {
            errorLogFile = DeviceUtils.getStorageFile("errorLog.csv");
        }
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(errorLogFile, true))) {
            // Each exception in the cause chain writes its message, with null written as the text
            // null, then one timestamp,class,method,line row per stack frame; a blank line ends
            // the entry.
            do {
                writer.append(exception.getMessage() + "");
                writer.newLine();
                for (StackTraceElement ste : exception.getStackTrace()) {
                    writer.append(DeviceUtils.TimeUtils.getCurrentDateTime() + "," +
                            ste.getClassName() + "," +
                            ste.getMethodName() + "," +
                            ste.getLineNumber()
                    );
                    writer.newLine();
                }
                exception = exception.getCause();
            } while (exception != null);
            writer.newLine();
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void error(String TAG, String msg) {
        if (enabled) Log.e(TAG, msg);
        logToFile(TAG, msg);
    }

    public static void info(String TAG, String msg) {
        if (enabled) Log.i(TAG, msg);
        logToFile(TAG, msg);
    }

    public static void warn(String TAG, String msg) {
        if (enabled) Log.w(TAG, msg);
        logToFile(TAG, msg);
    }

    public static void logWtf(String TAG, String msg) {
        if (enabled) Log.wtf(TAG, msg);
        logToFile(TAG, msg);
    }

    // Only GATT tags are written to the detailed log file
    public static void logToFile(String tag, String message) {
        if (detailedLogFile == null) {
            detailedLogFile = DeviceUtils.getStorageFile("detailedLog.csv");
        }
        if (tag.equals("BTLeGatt") || tag.equals("FoboBTGatt")) {
            // Each message reopens the file in append mode and closes it again, and a write
            // failure is only printed, never thrown to the caller.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(detailedLogFile, true))) {
                writer.append(DeviceUtils.TimeUtils.getCurrentDateTime() + "," + tag + "," + message);
                writer.newLine();
                writer.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
