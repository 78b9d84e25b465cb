/*
 * Creates a LoggerDb stored in a file named dbLogger under the app's external files directory, and
 * offers static log-writing entry points used across the file chooser.
 */
package com.elratra.filechooser;

import android.content.Context;
import android.util.Log;

import com.elratra.logger.LoggerDb;

import java.io.File;

public class CoreFileChooser {
    /**
     * Static, so each new CoreFileChooser replaces the database seen by every caller.
     */
    public static LoggerDb loggerDb;

    public CoreFileChooser(Context mContext) {
        File dbFile = new File(mContext.getExternalFilesDir(null), "dbLogger");
        loggerDb = new LoggerDb(mContext, dbFile.getPath());
    }

    public static void writeLog(String tag, String message, int level) {
    }

    /**
     * Forwards to the three-argument overload.
     */
    public static void writeLog(String tag, String message) {
        // Uses Log.ASSERT as the default level.
        writeLog(tag, message, Log.ASSERT);
    }

    public static void writeLogError(String tag, Exception exception) {
    }
}
