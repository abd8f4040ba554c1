/*
 * Lets the user choose a transcription mode and a language, pick a recording folder, and
 * transcribe one chosen audio file. Radio selections are read from Prefs on creation and written
 * back on each change. The folder and audio pickers return through onActivityResult, which either
 * stores the folder URI or hands the audio URI to a single background thread. That thread calls
 * CallRepository.transcribeUri and posts the text or the error back to the main thread, while
 * setBusy disables both pickers until it finishes.
 */
package com.mellatix.audiotxtlog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Request codes that onActivityResult uses to tell the two picker results apart; they only
     * need to differ from each other.
     */
    private static final int REQ_PICK_FOLDER = 201;
    private static final int REQ_PICK_AUDIO = 202;

    private Prefs prefs;
    private CallRepository repo;

    private TextView txtRecPath, txtTranscript;
    private RadioGroup groupMode, groupLang;
    private Button btnPickFolder, btnPickAudio;
    private ProgressBar progress;

    /**
     * A single worker thread, so transcriptions run one at a time in submission order; it is shut
     * down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private Uri pickedAudioUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = new Prefs(this);
        repo = new CallRepository(this);

        txtRecPath = findViewById(R.id.txtRecPath);
        txtTranscript = findViewById(R.id.txtTranscript);
        groupMode = findViewById(R.id.groupMode);
        groupLang = findViewById(R.id.groupLang);
        btnPickFolder = findViewById(R.id.btnPickFolder);
        btnPickAudio = findViewById(R.id.btnPickAudio);
        progress = findViewById(R.id.progress);

        // Checks are restored before the listeners are attached, so restoring them does not call
        // saveMode or saveLanguage and write the same values back.
        loadSelections();
        showCurrentPath();

        groupMode.setOnCheckedChangeListener((g, checked) -> saveMode());
        groupLang.setOnCheckedChangeListener((g, checked) -> saveLanguage());

        btnPickFolder.setOnClickListener(v -> pickFolder());
        btnPickAudio.setOnClickListener(v -> pickAudio());
    }

    private void loadSelections() {
        String mode = prefs.getMode();
        // Any stored mode other than "offline" shows as online.
        if ("offline".equals(mode)) ((RadioButton) findViewById(R.id.modeOffline)).setChecked(true);
        else ((RadioButton) findViewById(R.id.modeOnline)).setChecked(true);

        String lang = prefs.getLanguage();
        // Unrecognised language codes fall through to the default branch and show as Hindi, the
        // same fallback currentLanguage uses.
        switch (lang) {
            case "gu": ((RadioButton) findViewById(R.id.langGu)).setChecked(true); break;
            case "en": ((RadioButton) findViewById(R.id.langEn)).setChecked(true); break;
            case "all": ((RadioButton) findViewById(R.id.langAll)).setChecked(true); break;
            case "hi":
            default: ((RadioButton) findViewById(R.id.langHi)).setChecked(true); break;
        }
    }

    private void saveMode() {
        int id = groupMode.getCheckedRadioButtonId();
        // Anything but the offline button, including no selection (id -1), is saved as "online".
        String mode = (id == R.id.modeOffline) ? "offline" : "online";
        prefs.setMode(mode);
    }

    private void saveLanguage() {
        prefs.setLanguage(currentLanguage());
    }

    private String currentLanguage() {
        int id = groupLang.getCheckedRadioButtonId();
        if (id == R.id.langGu) return "gu";
        if (id == R.id.langEn) return "en";
        if (id == R.id.langAll) return "all";
        // Also covers the case where no button is checked.
        return "hi";
    }

    private void showCurrentPath() {
        String p = prefs.getRecordingTreeUri();
        txtRecPath.setText(p == null ? "Not set" : p);
    }

    private void pickFolder() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(i, REQ_PICK_FOLDER);
    }

    private void pickAudio() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("audio/*");
        startActivityForResult(i, REQ_PICK_AUDIO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or missing result data leaves all state unchanged.
        if (resultCode != RESULT_OK || data == null) return;

        if (requestCode == REQ_PICK_FOLDER) {
            Uri treeUri = data.getData();
            if (treeUri != null) {
                try {
                    // Persisting read access keeps the folder readable after the app restarts; if
                    // this fails, the exception is swallowed and the URI is still saved.
                    getContentResolver().takePersistableUriPermission(treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) {}
                prefs.setRecordingTreeUri(treeUri.toString());
                showCurrentPath();
                Toast.makeText(this, "Recording folder set", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQ_PICK_AUDIO) {
            pickedAudioUri = data.getData();
            transcribePicked();
        }
    }

    private void transcribePicked() {
        if (pickedAudioUri == null) return;
        setBusy(true);
        txtTranscript.setText("Transcribing...");
        // The language is read on the main thread before the hand-off, so the worker never touches
        // the radio group.
        String lang = currentLanguage();
        io.execute(() -> {
            try {
                CallRepository.TranscribeResult r = repo.transcribeUri(pickedAudioUri, lang);
                // Views may only be updated on the main looper, so both the success and failure
                // outcomes go through ui.post and clear the busy state there.
                ui.post(() -> {
                    txtTranscript.setText(r.formattedText);
                    setBusy(false);
                    Toast.makeText(this, "Saved to Downloads/CallLogSync", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                ui.post(() -> {
                    txtTranscript.setText("Failed: " + e.getMessage());
                    setBusy(false);
                });
            }
        });
    }

    private void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnPickFolder.setEnabled(!busy);
        btnPickAudio.setEnabled(!busy);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a transcription that is in progress and drops any that are
        // queued.
        io.shutdownNow();
    }
}
