package com.elratra.logger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Log database kept at the given path. SQLiteOpenHelper opens it only on first use, so the
 * constructor touches no file and throws nothing; the log calls write nothing, so it stays unopened.
 */
public class LoggerDb extends SQLiteOpenHelper {

    public LoggerDb(Context context, String dbFilePath) {
        // Version 1 with no cursor factory. onCreate and onUpgrade do nothing, so no tables are
        // made.
        super(context, dbFilePath, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
