package com.elratra.logger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Log database kept at the given path. SQLiteOpenHelper opens it only on first use, so the
 * constructor touches no file and throws nothing.
 */
public class LoggerDb extends SQLiteOpenHelper {

    public LoggerDb(Context context, String dbFilePath) {
        super(context, dbFilePath, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists _log (_id integer primary key autoincrement, _date integer, _title text, _message text, _level integer);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
