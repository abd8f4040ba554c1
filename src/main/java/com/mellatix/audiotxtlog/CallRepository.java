/*
 * Reads the system call log into the calls table through CallDao, keyed by number and start time,
 * and links each call to an audio file from the folder stored in Prefs when the file's modified
 * time falls inside the call's window. syncAndGetAll lists that folder once, then walks the call
 * log newest first, and getAll only reads the stored rows. transcribeCall and transcribeUri both
 * read the audio through the content resolver, post it as a multipart form to the online or
 * offline URL chosen by the stored mode, and write a header plus the returned text to a TXT file
 * under Downloads/CallLogSync. Only transcribeCall also stores the text and file path on the call.
 */
package com.mellatix.audiotxtlog;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Okio;

/**
 * Syncs the system call log into the calls table, attaches recordings from the picked folder and
 * transcribes them through the speech service.
 */
public class CallRepository {

    /** A recording may be saved up to this long after its call ended. */
    private static final long RECORDING_GRACE_MS = 2 * 60 * 1000L;

    /** An audio file in the picked folder: its document URI and last-modified time. */
    private static class Recording {
        /**
         * Document URI string built from the picked tree; it becomes the call's recordingPath when
         * matched.
         */
        final String uri;
        /**
         * Milliseconds since the epoch from the provider's last-modified column, so it compares
         * directly with a call's date.
         */
        final long modified;
        Recording(String uri, long modified) { this.uri = uri; this.modified = modified; }
    }

    /** What a transcription wrote: formattedText is the TXT file's whole content. */
    public static class TranscribeResult {
        /**
         * Header, a blank line, the transcript and a trailing newline, as written to the file in
         * UTF-8.
         */
        public final String formattedText;
        public final File file;
        TranscribeResult(String formattedText, File file) {
            this.formattedText = formattedText;
            this.file = file;
        }
    }

    /**
     * The application context, so a repository kept past an activity does not hold on to that
     * activity.
     */
    private final Context ctx;
    private final CallDao dao;
    private final Prefs prefs;
    /**
     * A five-minute read timeout lets the service take a long upload before the call fails;
     * connect and write timeouts stay at OkHttp's defaults.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .readTimeout(5, TimeUnit.MINUTES)
            .build();

    public CallRepository(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.dao = new CallDao(ctx);
        this.prefs = new Prefs(ctx);
    }

    public List<CallLogEntry> getAll() {
        return dao.getAll();
    }

    /**
     * Queries the call log on the calling thread; a null cursor adds no rows and the stored rows
     * are still returned.
     */
    public List<CallLogEntry> syncAndGetAll() {
        List<Recording> recordings = listRecordings();
        String[] projection = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};
        try (Cursor c = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
                null, null, CallLog.Calls.DATE + " DESC")) {
            while (c != null && c.moveToNext()) {
                CallLogEntry e = new CallLogEntry();
                e.number = c.getString(0);
                e.name = c.getString(1);
                e.type = c.getInt(2);
                e.date = c.getLong(3);
                e.duration = c.getLong(4);
                // For example number "+912222222222" and date 1000 give key "+912222222222_1000",
                // so the same call found on a later sync maps to the same row.
                e.callKey = e.number + "_" + e.date;
                // Recordings are not removed once matched, so a file whose time falls in two
                // calls' windows can be linked to both.
                e.recordingPath = findRecording(recordings, e);
                // A stored call keeps its path; one stored without a recording gets a new match.
                if (!dao.insertIfNew(e) && e.hasRecording()) {
                    CallLogEntry stored = dao.getByKey(e.callKey);
                    if (stored != null && !stored.hasRecording()) {
                        dao.updateRecordingPath(e.callKey, e.recordingPath);
                    }
                }
            }
        }
        // Returns rows read back from the table rather than the entries built above, so stored
        // transcripts and paths are included.
        return getAll();
    }

    /** The audio file saved between the call's start and two minutes after its end. */
    private static String findRecording(List<Recording> recordings, CallLogEntry e) {
        // Calls with no duration, such as missed or rejected ones, never get a recording.
        if (e.duration <= 0) return null;
        // For a call at 09:00 lasting 120 s, end is 09:00 + 120 000 ms + 120 000 ms = 09:04:00, so
        // a file modified at 09:03:20 matches.
        long end = e.date + e.duration * 1000L + RECORDING_GRACE_MS;
        for (Recording r : recordings) {
            // Both bounds are inclusive, and the first match in the folder's listing order wins.
            if (r.modified >= e.date && r.modified <= end) return r.uri;
        }
        return null;
    }

    private List<Recording> listRecordings() {
        List<Recording> out = new ArrayList<>();
        String tree = prefs.getRecordingTreeUri();
        // No folder picked yet gives an empty list, so calls are synced without recordings.
        if (tree == null) return out;
        Uri treeUri = Uri.parse(tree);
        // Lists only the direct children of the tree's root document; subfolders have a non-audio
        // MIME type and are skipped below.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));
        String[] projection = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED};
        // The Bundle cast selects the query overload that takes query arguments.
        try (Cursor c = ctx.getContentResolver().query(children, projection, (Bundle) null, null)) {
            while (c != null && c.moveToNext()) {
                String mime = c.getString(1);
                // Entries with no MIME type are skipped along with non-audio ones.
                if (mime == null || !mime.startsWith("audio/")) continue;
                // Building the child URI through the tree keeps it covered by the permission
                // granted on the tree.
                Uri doc = DocumentsContract.buildDocumentUriUsingTree(treeUri, c.getString(0));
                out.add(new Recording(doc.toString(), c.getLong(2)));
            }
        } catch (Exception e) {
            // A folder that can no longer be read syncs calls without recordings.
        }
        return out;
    }

    /**
     * Any type not listed here, including values added to the platform later, becomes "Unknown".
     */
    public static String typeLabel(int type) {
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE: return "Incoming";
            case CallLog.Calls.OUTGOING_TYPE: return "Outgoing";
            case CallLog.Calls.MISSED_TYPE: return "Missed";
            case CallLog.Calls.VOICEMAIL_TYPE: return "Voicemail";
            case CallLog.Calls.REJECTED_TYPE: return "Rejected";
            case CallLog.Calls.BLOCKED_TYPE: return "Blocked";
            default: return "Unknown";
        }
    }

    public boolean recordingExists(CallLogEntry e) {
        if (!e.hasRecording()) return false;
        // Only asks the provider whether it still resolves the document; a cursor with no row, a
        // null cursor or any exception all count as missing.
        try (Cursor c = ctx.getContentResolver().query(Uri.parse(e.recordingPath),
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, (Bundle) null, null)) {
            return c != null && c.moveToFirst();
        } catch (Exception ex) {
            return false;
        }
    }

    public void clearRecording(String callKey) {
        // With the path cleared, the next sync may attach a new match, since stored calls without
        // a recording take one.
        dao.updateRecordingPath(callKey, null);
    }

    public boolean transcriptFileExists(CallLogEntry e) {
        // Checks only that the local file exists, not its content.
        return e.txtPath != null && new File(e.txtPath).isFile();
    }

    public void clearTranscript(String callKey) {
        dao.clearTranscript(callKey);
    }

    // ---------- Transcription ----------

    /** Transcribes the call's recording, writes its TXT file and stores both on the call. */
    public TranscribeResult transcribeCall(CallLogEntry call, String lang) throws Exception {
        // Expects a call that already has a recording path.
        Uri audio = Uri.parse(call.recordingPath);
        String text = transcribe(audio, displayName(audio), lang);
        // 12-hour clock with an English AM/PM marker, so a 14:05 call shows "02:05 PM"; both
        // formats use the default time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
        String contact = (call.name != null && !call.name.isEmpty())
                ? call.name + " (" + call.number + ")" : call.number;
        String header = "Contact  : " + contact + "\n"
                + "Type     : " + typeLabel(call.type) + "\n"
                + "Date     : " + fmt.format(call.date) + "\n"
                + "Duration : " + call.duration + " sec\n";
        // Gives names like number_yyyyMMdd_HHmmss; writeTxt then turns the leading '+' into '_'.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(call.date);
        // The name depends only on number and start time, so transcribing the same call again
        // overwrites its file.
        TranscribeResult r = writeTxt(call.number + "_" + stamp, header, text);
        // Stored only after the file is written; a failed write leaves the call without a
        // transcript.
        dao.updateTranscript(call.callKey, text, r.file.getAbsolutePath());
        return r;
    }

    /** Transcribes a picked audio file and writes its TXT file. */
    public TranscribeResult transcribeUri(Uri uri, String lang) throws Exception {
        // Unlike transcribeCall, the result is not stored on any call.
        String name = displayName(uri);
        String text = transcribe(uri, name, lang);
        String header = "File     : " + name + "\n" + "Language : " + lang + "\n";
        // dot > 0 strips the extension from "memo.wav" to give "memo", but keeps a name such as
        // ".wav" whole.
        int dot = name.lastIndexOf('.');
        return writeTxt(dot > 0 ? name.substring(0, dot) : name, header, text);
    }

    private String transcribe(Uri audio, String name, String lang) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        String mime = cr.getType(audio);
        byte[] bytes;
        // The whole file is read into memory before upload.
        try (InputStream in = cr.openInputStream(audio)) {
            if (in == null) throw new IOException("Can't read " + audio);
            bytes = Okio.buffer(Okio.source(in)).readByteArray();
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", name,
                        RequestBody.create(bytes, MediaType.parse(mime != null ? mime : "audio/*")))
                .addFormDataPart("language", lang)
                .build();
        // Offline mode uses the speech server on the phone itself, so no audio leaves the device.
        String url = ctx.getString("offline".equals(prefs.getMode())
                ? R.string.transcribe_url_offline : R.string.transcribe_url_online);
        // Only a mode equal to "offline" picks the offline URL; any other value, including the
        // default "online", picks the online one.
        Request request = new Request.Builder().url(url).post(body).build();
        // execute blocks the calling thread until the answer arrives or the read timeout fails it.
        try (Response resp = http.newCall(request).execute()) {
            // The body is read before the status check, so an error reply is consumed too.
            String answer = resp.body() != null ? resp.body().string() : "";
            if (!resp.isSuccessful()) {
                throw new IOException("speech service answered HTTP " + resp.code());
            }
            // The answer must be a JSON object; a missing "text" field counts as empty, and a
            // non-JSON body throws from JSONObject.
            String text = new JSONObject(answer).optString("text", "").trim();
            if (text.isEmpty()) throw new IOException("speech service returned no text");
            return text;
        }
    }

    private String displayName(Uri uri) {
        try (Cursor c = ctx.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, (Bundle) null, null)) {
            // The file's display name wins; then the URI's last path segment, then "audio".
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : "audio";
    }

    /** Writes header, a blank line and the transcript to Downloads/CallLogSync/NAME.txt. */
    private static TranscribeResult writeTxt(String name, String header, String text)
            throws IOException {
        // The shared Downloads folder, not app-private storage.
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "CallLogSync");
        // A failed mkdirs makes the transcription fail here, before anything is written.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Can't create " + dir);
        // Every character other than letters, digits, '.', '_' and '-' becomes '_', so "+91 22"
        // turns into "_91_22".
        File file = new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_") + ".txt");
        String formatted = header + "\n" + text + "\n";
        // FileOutputStream truncates an existing file of the same name.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(formatted.getBytes(StandardCharsets.UTF_8));
        }
        return new TranscribeResult(formatted, file);
    }
}
