package com.mellatix.audiotxtlog;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: transcription mode, language and the picked recording folder.
 */
public class Prefs {

    private static final String FILE = "settings";
    private static final String KEY_MODE = "mode";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_TREE_URI = "recording_tree_uri";

    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        this.sp = ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** "online" until set. */
    public String getMode() { return sp.getString(KEY_MODE, "online"); }

    public void setMode(String mode) { sp.edit().putString(KEY_MODE, mode).apply(); }

    /** "hi" until set, never null. */
    public String getLanguage() { return sp.getString(KEY_LANGUAGE, "hi"); }

    public void setLanguage(String lang) { sp.edit().putString(KEY_LANGUAGE, lang).apply(); }

    /** The picked folder as a tree URI string, null until set. */
    public String getRecordingTreeUri() { return sp.getString(KEY_TREE_URI, null); }

    public void setRecordingTreeUri(String uri) { sp.edit().putString(KEY_TREE_URI, uri).apply(); }
}
