/*
 * Reads and writes call entries in the SQLite table defined by CallDbHelper, with each row
 * identified by its unique call key. Entries are added once through insertIfNew. Their recording
 * and transcript columns are then set or cleared by key. getAll and getByKey rebuild CallLogEntry
 * objects through fromCursor. The selected flag is not stored, so every entry read back starts
 * unselected.
 */
package com.mellatix.audiotxtlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class CallDao {

    private final CallDbHelper helper;

    public CallDao(Context ctx) {
        // The application context keeps the helper from holding on to an Activity passed in.
        this.helper = new CallDbHelper(ctx.getApplicationContext());
    }

    /** Insert only if not already present. Returns true if newly added. */
    public boolean insertIfNew(CallLogEntry e) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The existence check by key comes first: a second call with the same callKey returns
        // false and writes nothing.
        Cursor c = db.query(CallDbHelper.TABLE, new String[]{CallDbHelper.COL_KEY},
                CallDbHelper.COL_KEY + "=?",
                new String[]{ e.callKey }, null, null, null);
        try {
            if (c.moveToFirst()) return false;
        } finally {
            if (c != null) c.close();
        }
        ContentValues v = new ContentValues();
        v.put(CallDbHelper.COL_KEY, e.callKey);
        v.put(CallDbHelper.COL_NUMBER, e.number);
        v.put(CallDbHelper.COL_NAME, e.name);
        v.put(CallDbHelper.COL_TYPE, e.type);
        v.put(CallDbHelper.COL_DATE, e.date);
        v.put(CallDbHelper.COL_DURATION, e.duration);
        v.put(CallDbHelper.COL_REC_PATH, e.recordingPath);
        v.put(CallDbHelper.COL_TRANSCRIPT, e.transcript);
        v.put(CallDbHelper.COL_TXT_PATH, e.txtPath);
        // has_rec is stored as 1 or 0 from hasRecording at insert time.
        v.put(CallDbHelper.COL_HAS_REC, e.hasRecording() ? 1 : 0);
        // CONFLICT_IGNORE makes the UNIQUE key skip a clashing insert instead of raising an error.
        db.insertWithOnConflict(CallDbHelper.TABLE, null, v,
                SQLiteDatabase.CONFLICT_IGNORE);
        return true;
    }

    /**
     * has_rec is kept in step with the path: 1 for a non-empty path, 0 for null or empty.
     */
    public void updateRecordingPath(String callKey, String path) {
        ContentValues v = new ContentValues();
        v.put(CallDbHelper.COL_REC_PATH, path);
        v.put(CallDbHelper.COL_HAS_REC, (path != null && !path.isEmpty()) ? 1 : 0);
        helper.getWritableDatabase().update(CallDbHelper.TABLE, v,
                CallDbHelper.COL_KEY + "=?", new String[]{ callKey });
    }

    /**
     * Overwrites both transcript columns; a key that matches no row updates nothing and reports
     * nothing.
     */
    public void updateTranscript(String callKey, String text, String txtPath) {
        ContentValues v = new ContentValues();
        v.put(CallDbHelper.COL_TRANSCRIPT, text);
        v.put(CallDbHelper.COL_TXT_PATH, txtPath);
        helper.getWritableDatabase().update(CallDbHelper.TABLE, v,
                CallDbHelper.COL_KEY + "=?", new String[]{ callKey });
    }

    /**
     * Both columns become SQL NULL, so a reloaded entry fails hasTranscript and, if it has a
     * recording, shows Transcribe again.
     */
    public void clearTranscript(String callKey) {
        ContentValues v = new ContentValues();
        v.putNull(CallDbHelper.COL_TRANSCRIPT);
        v.putNull(CallDbHelper.COL_TXT_PATH);
        helper.getWritableDatabase().update(CallDbHelper.TABLE, v,
                CallDbHelper.COL_KEY + "=?", new String[]{ callKey });
    }

    /**
     * Newest calls come first by date; an empty table gives an empty list.
     */
    public List<CallLogEntry> getAll() {
        List<CallLogEntry> out = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor c = db.query(CallDbHelper.TABLE, null, null, null, null, null,
                CallDbHelper.COL_DATE + " DESC")) {
            while (c.moveToNext()) out.add(fromCursor(c));
        }
        return out;
    }

    /**
     * Returns null when no row has the key; the UNIQUE column allows at most one match.
     */
    public CallLogEntry getByKey(String callKey) {
        try (Cursor c = helper.getReadableDatabase().query(CallDbHelper.TABLE,
                null, CallDbHelper.COL_KEY + "=?",
                new String[]{ callKey }, null, null, null)) {
            if (c.moveToFirst()) return fromCursor(c);
        }
        return null;
    }

    /**
     * Columns are found by name from the full-row projection; a missing column makes
     * getColumnIndexOrThrow throw.
     */
    private CallLogEntry fromCursor(Cursor c) {
        CallLogEntry e = new CallLogEntry();
        e.id = c.getLong(c.getColumnIndexOrThrow(CallDbHelper.COL_ID));
        e.callKey = c.getString(c.getColumnIndexOrThrow(CallDbHelper.COL_KEY));
        e.number = c.getString(c.getColumnIndexOrThrow(CallDbHelper.COL_NUMBER));
        e.name = c.getString(c.getColumnIndexOrThrow(CallDbHelper.COL_NAME));
        e.type = c.getInt(c.getColumnIndexOrThrow(CallDbHelper.COL_TYPE));
        e.date = c.getLong(c.getColumnIndexOrThrow(CallDbHelper.COL_DATE));
        e.duration = c.getLong(c.getColumnIndexOrThrow(CallDbHelper.COL_DURATION));
        e.recordingPath = c.getString(c.getColumnIndexOrThrow(CallDbHelper.COL_REC_PATH));
        e.transcript = c.getString(c.getColumnIndexOrThrow(CallDbHelper.COL_TRANSCRIPT));
        e.txtPath = c.getString(c.getColumnIndexOrThrow(CallDbHelper.COL_TXT_PATH));
        return e;
    }
}
