/*
 * Sends transcriptions to a MockWebServer started on the host and port of the online URL; the
 * offline test expects the offline URL to reach that same server on another path. It checks the
 * multipart upload, the stored transcript and its TXT file under Downloads/CallLogSync, the
 * offline path, the audio picked in Settings, and how a failed or empty answer is reported.
 */
package com.mellatix.audiotxtlog;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import stubs.DocumentsStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TranscriptionTest extends AppTestBase {

    /**
     * ASCII bytes, so the recorded request body can be read back as text.
     */
    private static final String AUDIO = "RIFF-recorded-call-audio";

    private MockWebServer server;
    private HttpUrl online, offline;

    @Before
    public void startSpeechService() throws Exception {
        online = HttpUrl.get(app.getString(R.string.transcribe_url_online));
        offline = HttpUrl.get(app.getString(R.string.transcribe_url_offline));
        server = new MockWebServer();
        // Listens where the app's URL resources point, so the app reaches it unchanged.
        server.start(InetAddress.getByName(online.host()), online.port());
    }

    @After
    public void stopSpeechService() throws Exception {
        // Stops the server after each test.
        server.shutdown();
    }

    private static File downloads() {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "CallLogSync");
    }

    /** Presses Transcribe on a call whose recording is in the picked folder. */
    private MainActivity transcribeRow(MockResponse answer) throws Exception {
        // The answer is queued before Transcribe is pressed, since the upload starts right after
        // the click.
        server.enqueue(answer);
        addCall("+911111111111", "Asha Patel", CallLog.Calls.INCOMING_TYPE, nine, 120);
        addRecording("asha.m4a", AUDIO.getBytes(StandardCharsets.US_ASCII), nine + 60_000);
        new Prefs(app).setRecordingTreeUri(treeUri.toString());
        MainActivity a = launchMain(1).get();
        row(a, 0).findViewById(R.id.btnTranscribe).performClick();
        return a;
    }

    /** Picks an audio file in Settings' test transcription and waits for the result. */
    private TextView transcribePicked(MockResponse answer, String expectedEnd) throws Exception {
        server.enqueue(answer);
        addRecording("memo.wav", AUDIO.getBytes(StandardCharsets.US_ASCII), nine);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.btnPickAudio).performClick();
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // A document URI under the test authority naming memo.wav in its root.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri(DocumentsStub.AUTHORITY, DocumentsStub.ROOT_ID + "/memo.wav")));
        TextView out = s.findViewById(R.id.txtTranscript);
        // Waits for the text the Settings screen shows once the result or the failure arrives.
        waitUntil(() -> out.getText().toString().endsWith(expectedEnd));
        return out;
    }

    @Test
    public void transcribeSendsTheRecordingOnlineAndStoresTheTranscript() throws Exception {
        // The stored language travels as the "language" form field.
        new Prefs(app).setLanguage("gu");
        MainActivity a = transcribeRow(new MockResponse().setBody("{\"text\": \"namaste\"}"));
        waitUntil(() -> "Transcript: ✓".equals(text(row(a, 0), R.id.txtTxtStatus)));

        RecordedRequest req = server.takeRequest();
        assertEquals(online.encodedPath(), req.getPath());
        String body = req.getBody().readString(StandardCharsets.US_ASCII);
        // The part's file name is the document's display name.
        assertTrue(body.contains("name=\"file\"; filename=\"asha.m4a\""));
        // The part's type is whatever the resolver reports for the .m4a file.
        assertTrue(body.contains("Content-Type: audio/mp4\r\n"));
        assertTrue(body.contains("\r\n\r\n" + AUDIO + "\r\n"));
        // Two bytes for "gu".
        assertTrue(body.contains("name=\"language\"\r\nContent-Length: 2\r\n\r\ngu\r\n"));

        CallLogEntry call = new CallDao(app).getAll().get(0);
        assertEquals("namaste", call.transcript);
        File txt = new File(call.txtPath);
        assertEquals(downloads(), txt.getParentFile());
        String saved = new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8);
        // The file starts with the call header and ends with the duration line, a blank line and
        // the returned text.
        assertTrue(saved.startsWith("Contact  : Asha Patel (+911111111111)\nType     : Incoming\n"));
        assertTrue(saved.endsWith("Duration : 120 sec\n\nnamaste\n"));
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.btnViewTxt).getVisibility());
        // Once transcribed, View TXT replaces Transcribe.
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.btnTranscribe).getVisibility());
    }

    @Test
    public void offlineModeSendsToTheOfflineService() throws Exception {
        new Prefs(app).setMode("offline");
        MainActivity a = transcribeRow(new MockResponse().setBody("{\"text\": \"hello\"}"));
        waitUntil(() -> "Transcript: ✓".equals(text(row(a, 0), R.id.txtTxtStatus)));
        // Offline mode posts to the offline URL's path.
        assertEquals(offline.encodedPath(), server.takeRequest().getPath());
    }

    @Test
    public void pickedAudioInSettingsShowsAndSavesTheFormattedText() throws Exception {
        TextView out = transcribePicked(new MockResponse().setBody("{\"text\": \"hello world\"}"),
                "hello world\n");
        // The Language line shows the default "hi", and the file name drops the .wav extension.
        assertEquals("File     : memo.wav\nLanguage : hi\n\nhello world\n", out.getText().toString());
        assertEquals("Saved to Downloads/CallLogSync", ShadowToast.getTextOfLatestToast());
        assertEquals(out.getText().toString(), new String(Files.readAllBytes(
                new File(downloads(), "memo.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void serviceErrorsAreShownAndStoreNoTranscript() throws Exception {
        transcribeRow(new MockResponse().setResponseCode(500));
        // String.valueOf turns a missing toast into "null" so the comparison cannot throw while
        // waiting.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .equals("Transcribe failed: speech service answered HTTP 500"));
        // A failed call stores no transcript.
        assertNull(new CallDao(app).getAll().get(0).transcript);

        // An empty "text" field counts as a failure in Settings too.
        transcribePicked(new MockResponse().setBody("{\"text\": \"\"}"),
                "Failed: speech service returned no text");
    }
}
