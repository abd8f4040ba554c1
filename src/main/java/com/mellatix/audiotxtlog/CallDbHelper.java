/*
 * Defines the schema and column names of the single calls table that CallDao uses.
 * SQLiteOpenHelper calls onCreate on the first open and onUpgrade when the stored version is lower
 * than DB_VERSION.
 */
package com.mellatix.audiotxtlog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallDbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "calllog.db";
    /**
     * Raising this value makes existing databases go through onUpgrade, which drops the table.
     */
    public static final int DB_VERSION = 2;

    public static final String TABLE = "calls";

    public static final String COL_ID = "id";
    /**
     * The UNIQUE constraint on this column backs CallDao's insert-once behaviour.
     */
    public static final String COL_KEY = "call_key";       // unique
    public static final String COL_NUMBER = "number";
    public static final String COL_NAME = "name";
    public static final String COL_TYPE = "type";
    public static final String COL_DATE = "date";
    public static final String COL_DURATION = "duration";
    public static final String COL_REC_PATH = "rec_path";
    public static final String COL_TRANSCRIPT = "transcript";
    public static final String COL_TXT_PATH = "txt_path";
    public static final String COL_HAS_REC = "has_rec";

    public CallDbHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_KEY + " TEXT UNIQUE, "
                + COL_NUMBER + " TEXT, "
                + COL_NAME + " TEXT, "
                + COL_TYPE + " INTEGER, "
                + COL_DATE + " INTEGER, "
                + COL_DURATION + " INTEGER, "
                + COL_REC_PATH + " TEXT, "
                + COL_TRANSCRIPT + " TEXT, "
                + COL_TXT_PATH + " TEXT, "
                + COL_HAS_REC + " INTEGER DEFAULT 0)");
    }

    /**
     * Any version increase drops the table and recreates it empty, losing stored recording paths
     * and transcripts.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }
}
