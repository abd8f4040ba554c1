/*
 * Stand-in for Android's own call-log provider (authority "call_log"), which Robolectric lacks.
 * It keeps CallLog.Calls rows in an in-memory SQLite table, serves them to queries and accepts
 * inserts, as the phone's call log would.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import org.robolectric.Robolectric;

public class CallLogStub extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers the provider for CallLog.AUTHORITY. */
    public static CallLogStub install() {
        return Robolectric.setupContentProvider(CallLogStub.class, CallLog.AUTHORITY);
    }

    /** Adds one call to the log, as the phone does when a call ends. */
    public static void addCall(android.content.Context ctx, String number, String name, int type,
                               long date, long durationSec) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.CACHED_NAME, name);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, durationSec);
        ctx.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CallLog.Calls.NUMBER + " TEXT, " + CallLog.Calls.CACHED_NAME + " TEXT, "
                + CallLog.Calls.TYPE + " INTEGER, " + CallLog.Calls.DATE + " INTEGER, "
                + CallLog.Calls.DURATION + " INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("calls", null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("calls", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("calls", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return CallLog.Calls.CONTENT_TYPE;
    }
}
