/*
 * Opens the app's log_cache.db SQLite file and, when the file is first created, adds an app_log
 * table that holds an auto-numbered id and one text item per row.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "log_cache.db";
    private static final int DATABASE_VERSION = 1;


    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this statement run without error even when the table is already
        // there.
        db.execSQL("CREATE TABLE IF NOT EXISTS app_log(id INTEGER PRIMARY KEY AUTOINCREMENT, item TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
