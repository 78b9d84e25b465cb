/*
 * Constructing an instance opens a LoggerDb backed by a dbLogger file in the app's external files
 * directory and stores it in the static loggerDb, so each new instance replaces the logger shared
 * by all callers.
 */
package com.elratra.emailmodule.utils;

import android.content.Context;
import android.util.Log;

import com.elratra.logger.LoggerDb;

import java.io.File;

public class CoreEmailModule {

    public static LoggerDb loggerDb;

    public CoreEmailModule(Context context) {
        loggerDb = new LoggerDb(context, new File(context.getExternalFilesDir(null), "dbLogger").getPath());
    }

    public static void writeLog(final String title, final String message, int level) {
        String composedMessage = "Emailsecure " + title;
    }

    /**
     * Defaults the log level to Log.ASSERT.
     */
    public static void writeLog(final String title, final String message) {
        writeLog(title, message, Log.ASSERT);
    }
    
    public static void writeLogError(final String title, final Exception e) {
        String composedMessage = "Emailsecure "+title;
    }
}
