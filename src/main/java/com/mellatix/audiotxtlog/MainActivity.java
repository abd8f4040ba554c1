/*
 * Shows the device call log as a filterable, multi-select list and turns the chosen calls into
 * text or audio shares meant for an AI app. Data comes from CallRepository on one background
 * executor, and results are posted back to the main thread. There show() replaces fullList, and
 * applyFilters() rebuilds the visible data list from it by date range, call type and search text.
 * Selection lives in selectedKeys, keyed by callKey, so it survives refiltering and reloads, and
 * each entry's selected flag is re-derived from it. Loading starts only once call log and phone
 * state permissions are granted, and later resumes sync again in the background.
 */
package com.mellatix.audiotxtlog;

import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so only
     * this activity's own permission prompt triggers loading.
     */
    private static final int REQ_PERMS = 100;

    /**
     * Dialog labels for the text summary share. Index i pairs with PROMPT_TEXTS[i], so both arrays
     * must keep the same length and order for the Send handler to pick the right instruction.
     */
    private static final String[] PROMPT_LABELS = {
            "Summary report (per call + overall)",
            "Keep original language (no translate)",
            "List action items / follow-ups",
            "Sentiment & tone of each call",
            "Extract complaints / issues only",
            "Extract names, numbers, dates",
            "Translate everything to English"
    };
    /**
     * Instructions copied into the shared text for each ticked label, numbered in the order they
     * are ticked.
     */
    private static final String[] PROMPT_TEXTS = {
            "For each call, note the caller, purpose, key points discussed, "
                    + "any complaints or requests, and outcomes. Then give an overall summary across all calls.",
            "LANGUAGE RULE: The transcripts may be in Gujarati, Hindi, or English. Write each call's summary in the "
                    + "SAME language as that call's transcript (do not translate). Write the overall summary in the "
                    + "language used by most of the calls.",
            "List clear action items and follow-up tasks for each call, with who is responsible if mentioned.",
            "For each call, describe the customer's sentiment and tone (e.g. angry, satisfied, confused, urgent).",
            "Extract only the complaints, problems, or issues raised in these calls, grouped by topic.",
            "Extract structured data from each call: person names, phone numbers,  dates.",
            "Translate the full content and summary of every call into English."
    };

    // Audio+details share — same shape, transcription is the model's job here
    private static final String[] AUDIO_PROMPT_LABELS = {
            "Transcribe + summary report",
            "Keep original language (no translate)",
            "List action items / follow-ups",
            "Sentiment & tone of each call",
            "Extract complaints / issues only",
            "Extract names, numbers, dates",
            "Translate everything to English"
    };
    /**
     * Parallel to AUDIO_PROMPT_LABELS by index and used by shareAudioWithDetails; unlike
     * PROMPT_TEXTS, these ask the receiving model to transcribe the attached audio itself.
     */
    private static final String[] AUDIO_PROMPT_TEXTS = {
            "Transcribe each attached audio, then for each call note the caller, purpose, key points, complaints or requests, "
                    + "and outcome. Then give an overall summary across all calls.",
            "LANGUAGE RULE: Each call may be in Gujarati, Hindi, or English. Detect the spoken language of each audio and "
                    + "write that call's transcript AND summary in the SAME language as the audio (do not translate). "
                    + "If a call mixes languages, keep the dominant one. Write the overall summary in the language most calls use.",
            "List clear action items and follow-up tasks for each call, with who is responsible if mentioned.",
            "For each call, describe the customer's sentiment and tone (e.g. angry, satisfied, confused, urgent).",
            "Extract only the complaints, problems, or issues raised in these calls, grouped by topic.",
            "Extract structured data from each call: person names, phone numbers, dates.",
            "Translate the full transcript and summary of every call into English."
    };

    private ListView listView;
    private ImageButton btnRefresh, btnSettings;
    private ProgressBar progress;
    private TextView txtEmpty;

    private Spinner spinnerType;
    private EditText editSearch;
    private TextView btnFromDate, btnToDate;

    private LinearLayout bottomBar;
    private TextView txtSelCount;
    private Button btnSummary, btnClearSel, btnSelectAll, btnShareAudio;

    /**
     * Adapter over data, the filtered list, with callbacks for transcribe, play, open transcript
     * and selection toggling wired in onCreate.
     */
    private CallAdapter adapter;

    private CallRepository repo;
    private Prefs prefs;

    // fullList = everything; data = currently shown (filtered); selectedKeys persists across filters
    private final List<CallLogEntry> fullList = new ArrayList<>();
    /**
     * Filtered subset of fullList handed to the adapter. applyFilters clears and refills this same
     * instance, so the adapter always sees the current rows without being rebuilt.
     */
    private final List<CallLogEntry> data = new ArrayList<>();
    /**
     * One worker thread, so repository calls run strictly one after another in submission order;
     * loadThenSync relies on this to show the cache before the synced list.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Posts results back to the main thread, where the views and the lists read by the adapter are
     * changed.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * These values equal the spinner positions set in setupFilters, so the selected position is
     * stored directly as typeFilter.
     */
    private static final int FILTER_ALL = 0, FILTER_OUTGOING = 1, FILTER_INCOMING = 2, FILTER_MISSED = 3;

    private int typeFilter = FILTER_ALL;
    /**
     * Trimmed, lowercased copy of the search box; an empty value means no name or number
     * filtering.
     */
    private String searchText = "";
    /**
     * Inclusive bounds for the date filter. fromMillis is always a start of day and toMillis an
     * end of day, and pickDate keeps fromMillis from passing toMillis.
     */
    private long fromMillis, toMillis;
    /**
     * Day-only format for the two date buttons; full timestamps in shares use a separate format.
     */
    private final SimpleDateFormat dateFmt = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

    // unique keys of selected calls — survives filtering
    private final Set<String> selectedKeys = new HashSet<>();

    /**
     * Lets onResume skip its sync on the first resume after onCreate, because ensurePermissions
     * already starts loading then.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        listView = findViewById(R.id.listView);
        btnRefresh = findViewById(R.id.btnRefresh);
        btnSettings = findViewById(R.id.btnSettings);
        progress = findViewById(R.id.progress);
        txtEmpty = findViewById(R.id.txtEmpty);

        spinnerType = findViewById(R.id.spinnerType);
        editSearch = findViewById(R.id.editSearch);
        btnFromDate = findViewById(R.id.btnFromDate);
        btnToDate = findViewById(R.id.btnToDate);

        bottomBar = findViewById(R.id.bottomBar);
        txtSelCount = findViewById(R.id.txtSelCount);
        btnSummary = findViewById(R.id.btnSummary);
        btnClearSel = findViewById(R.id.btnClearSel);
        btnSelectAll = findViewById(R.id.btnSelectAll);
        btnShareAudio = findViewById(R.id.btnShareAudio);

        repo = new CallRepository(this);
        prefs = new Prefs(this);

        // The adapter gets data, not fullList, so only rows that pass the filters are listed; the
        // method references are invoked from the row controls.
        adapter = new CallAdapter(this, data,
                this::transcribeCall,
                this::playAudio,
                this::openTxt,
                this::onToggleSelect);
        listView.setAdapter(adapter);

        // The dates must be set before setupFilters, because it writes the button labels from
        // fromMillis and toMillis.
        initDatesToToday();
        setupFilters();

        btnRefresh.setOnClickListener(v -> refresh());
        btnSettings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        btnClearSel.setOnClickListener(v -> clearSelection());
        btnSelectAll.setOnClickListener(v -> selectAllVisible());
        btnSummary.setOnClickListener(v -> buildAndShareSummary());
        btnShareAudio.setOnClickListener(v -> shareAudioWithDetails());

        // Runs last so the listeners and the adapter are in place before any load result is posted
        // back.
        ensurePermissions();
    }

    /**
     * Called by the adapter after it flips e.selected. It mirrors the flag into selectedKeys, the
     * copy that survives filtering and reloads.
     */
    private void onToggleSelect(CallLogEntry e) {
        if (e.selected) selectedKeys.add(e.callKey);
        else selectedKeys.remove(e.callKey);
        updateBottomBar();
    }

    private int selectedCount() { return selectedKeys.size(); }

    /**
     * The bar is made visible even at zero selected; only the count text changes, for example "3
     * selected".
     */
    private void updateBottomBar() {
        int n = selectedCount();
        bottomBar.setVisibility(View.VISIBLE);
        txtSelCount.setText(n + " selected");
    }

    /**
     * Clears the flag on fullList rather than data, so rows hidden by the current filter are
     * unselected too and display correctly when they reappear.
     */
    private void clearSelection() {
        selectedKeys.clear();
        for (CallLogEntry e : fullList) e.selected = false;
        adapter.notifyDataSetChanged();
        updateBottomBar();
    }

    /**
     * Adds only rows that pass the current filters. Keys already held for hidden rows stay,
     * because nothing is removed from selectedKeys.
     */
    private void selectAllVisible() {
        for (CallLogEntry e : data) {
            e.selected = true;
            selectedKeys.add(e.callKey);
        }
        adapter.notifyDataSetChanged();
        updateBottomBar();
    }

    // ---------- Date range ----------
    private void initDatesToToday() {
        // The default range is the current local day, from midnight to 23:59:59.999.
        long now = System.currentTimeMillis();
        fromMillis = startOfDay(now);
        toMillis = endOfDay(now);
    }

    /**
     * Sets up the type spinner, the search box and the two date buttons. Each change updates its
     * filter field and reruns applyFilters at once.
     */
    private void setupFilters() {
        ArrayAdapter<String> sp = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"All", "Outgoing", "Incoming", "Missed / Reject"});
        spinnerType.setAdapter(sp);
        spinnerType.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 3 map to FILTER_ALL through FILTER_MISSED.
                typeFilter = position;
                applyFilters();
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every keystroke, so the list narrows as the user types. Matching
                // is case-insensitive because both sides are lowercased.
                searchText = s.toString().trim().toLowerCase();
                applyFilters();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        updateDateButtonLabels();
        btnFromDate.setOnClickListener(v -> pickDate(true));
        btnToDate.setOnClickListener(v -> pickDate(false));
    }

    /**
     * Opens a date picker seeded with the bound being edited. The picker's month is zero-based
     * like Calendar's, so y, m and d pass straight into picked.set.
     */
    private void pickDate(boolean from) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(from ? fromMillis : toMillis);
        DatePickerDialog dp = new DatePickerDialog(this, (view, y, m, d) -> {
            Calendar picked = Calendar.getInstance();
            picked.set(y, m, d, 0, 0, 0);
            picked.set(Calendar.MILLISECOND, 0);
            // Keeps the range valid. A from day later than the current to day moves toMillis to
            // the end of that same day, and a to day earlier than fromMillis moves fromMillis to
            // its start, giving a one-day range instead of an empty one.
            if (from) {
                fromMillis = startOfDay(picked.getTimeInMillis());
                if (fromMillis > toMillis) toMillis = endOfDay(fromMillis);
            } else {
                toMillis = endOfDay(picked.getTimeInMillis());
                if (toMillis < fromMillis) fromMillis = startOfDay(toMillis);
            }
            updateDateButtonLabels();
            applyFilters();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dp.show();
    }

    private void updateDateButtonLabels() {
        btnFromDate.setText(dateFmt.format(fromMillis));
        btnToDate.setText(dateFmt.format(toMillis));
    }

    /**
     * Works in the default time zone: a local time of 14:30:15.250 returns that day's
     * 00:00:00.000.
     */
    private long startOfDay(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Counterpart of startOfDay: the same 14:30:15.250 gives 23:59:59.999 of that day, which
     * matchesDate treats as inclusive.
     */
    private long endOfDay(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }

    // ---------- Filters ----------
    private void applyFilters() {
        // Rebuilds data from fullList in its existing order, keeping only entries that pass all
        // three tests. The empty text shows whenever nothing passes, including before the first
        // load.
        data.clear();
        for (CallLogEntry e : fullList) {
            if (!matchesDate(e)) continue;
            if (!matchesType(e)) continue;
            if (!matchesSearch(e)) continue;
            data.add(e);
        }
        adapter.notifyDataSetChanged();
        txtEmpty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private boolean matchesDate(CallLogEntry e) {
        // Both ends are inclusive, so a call at exactly midnight or at 23:59:59.999 of a bound day
        // is kept.
        return e.date >= fromMillis && e.date <= toMillis;
    }

    private boolean matchesType(CallLogEntry e) {
        switch (typeFilter) {
            case FILTER_OUTGOING: return e.type == CallLog.Calls.OUTGOING_TYPE;
            case FILTER_INCOMING: return e.type == CallLog.Calls.INCOMING_TYPE;
            // The missed filter also admits rejected calls, matching its "Missed / Reject" spinner
            // label.
            case FILTER_MISSED:   return e.type == CallLog.Calls.MISSED_TYPE
                    || e.type == CallLog.Calls.REJECTED_TYPE;
            default: return true;
        }
    }

    /**
     * Substring match on name or number, so typing a few digits finds any number containing them.
     * A null name or number counts as empty text.
     */
    private boolean matchesSearch(CallLogEntry e) {
        if (searchText.isEmpty()) return true;
        String name = e.name == null ? "" : e.name.toLowerCase();
        String num = e.number == null ? "" : e.number.toLowerCase();
        return name.contains(searchText) || num.contains(searchText);
    }

    // ---------- Permissions ----------
    private void ensurePermissions() {
        // Collects only the permissions not yet granted. If both are already granted, loading
        // starts at once; otherwise the system prompt is shown and loading waits for
        // onRequestPermissionsResult.
        List<String> need = new ArrayList<>();
        String[] perms = {
                android.Manifest.permission.READ_CALL_LOG,
                android.Manifest.permission.READ_PHONE_STATE
        };
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) need.add(p);
        }
        if (need.isEmpty()) {
            loadThenSync();
        } else {
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), REQ_PERMS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERMS) {
            // An empty grantResults array, as when the request is interrupted, counts as refused,
            // and one denied permission also blocks loading.
            boolean ok = grantResults.length > 0;
            for (int g : grantResults) if (g != PackageManager.PERMISSION_GRANTED) ok = false;
            if (ok) loadThenSync();
            else Toast.makeText(this, "Call log permission required", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Two posts from one task: the cached rows from repo.getAll appear first, then the result of
     * syncAndGetAll replaces them once the sync finishes.
     */
    private void loadThenSync() {
        io.execute(() -> {
            // show the cache instantly
            List<CallLogEntry> cached = repo.getAll();
            ui.post(() -> show(cached));
            // then sync with the system log and show the result
            List<CallLogEntry> fresh = repo.syncAndGetAll();
            ui.post(() -> show(fresh));
        });
    }

    private void refresh() {
        // The busy state disables the refresh button while the sync runs, and the same posted
        // block that shows the result clears it.
        setBusy(true);
        io.execute(() -> {
            List<CallLogEntry> fresh = repo.syncAndGetAll();
            ui.post(() -> {
                show(fresh);
                setBusy(false);
                Toast.makeText(this, "Call log synced", Toast.LENGTH_SHORT).show();
            });
        });
    }

    // ---------- Actions ----------
    private void transcribeCall(CallLogEntry call) {
        // Checked on the main thread before any work; the transcription itself runs on io, using
        // the language read from prefs here.
        if (!call.hasRecording()) {
            Toast.makeText(this, "No recording for this call", Toast.LENGTH_SHORT).show();
            return;
        }
        setBusy(true);
        String lang = prefs.getLanguage();
        io.execute(() -> {
            try {
                repo.transcribeCall(call, lang);
            } catch (Exception e) {
                ui.post(() -> Toast.makeText(this, "Transcribe failed: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
            List<CallLogEntry> fresh = repo.getAll();
            ui.post(() -> {
                show(fresh);
                setBusy(false);
            });
        });
    }

    private void playAudio(CallLogEntry call) {
        if (!call.hasRecording()) {
            Toast.makeText(this, "No recording", Toast.LENGTH_SHORT).show();
            return;
        }
        io.execute(() -> {
            // The existence check runs on io. If the recording is gone, its reference is cleared
            // in the repository and the list reloaded, so the row stops offering playback.
            if (!repo.recordingExists(call)) {
                repo.clearRecording(call.callKey);
                List<CallLogEntry> fresh = repo.getAll();
                ui.post(() -> {
                    show(fresh);
                    Toast.makeText(this, "Recording file not found — removed", Toast.LENGTH_SHORT).show();
                });
                return;
            }
            // The intent is started on the main thread; recordingPath is parsed as a URI, and read
            // access is granted to whichever player is chosen.
            ui.post(() -> {
                try {
                    Uri uri = Uri.parse(call.recordingPath);
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setDataAndType(uri, "audio/*");
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(it, "Play recording"));
                } catch (Exception e) {
                    Toast.makeText(this, "Can't open audio: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void openTxt(CallLogEntry call) {
        if (!call.hasTranscript()) {
            Toast.makeText(this, "No transcript", Toast.LENGTH_SHORT).show();
            return;
        }
        io.execute(() -> {
            // Same cleanup as playAudio: a missing transcript file clears the stored transcript
            // and refreshes the list.
            if (!repo.transcriptFileExists(call)) {
                repo.clearTranscript(call.callKey);
                List<CallLogEntry> fresh = repo.getAll();
                ui.post(() -> {
                    show(fresh);
                    Toast.makeText(this, "Transcript file not found — removed", Toast.LENGTH_SHORT).show();
                });
                return;
            }
            ui.post(() -> {
                // The dialog shows call.transcript from the entry itself, with "(empty)" when it
                // is null.
                new AlertDialog.Builder(this)
                        .setTitle("Transcript")
                        .setMessage(call.transcript == null ? "(empty)" : call.transcript)
                        .setPositiveButton("Close", null)
                        .show();
            });
        });
    }

    // ---------- Summary share ----------
    private void buildAndShareSummary() {
        // pick from the union across ALL loaded calls
        List<CallLogEntry> picked = new ArrayList<>();
        // Stops at the first selected call found, since this only checks that at least one
        // selected key belongs to a loaded call; shareSummaryWithPrompt gathers the full set
        // again.
        for (CallLogEntry e : fullList) if (selectedKeys.contains(e.callKey)) { picked.add(e); break; }
        if (picked.isEmpty()) {
            Toast.makeText(this, "No rows selected", Toast.LENGTH_SHORT).show();
            return;
        }

        // Summary and language rule start ticked. The listener writes each toggle into this array,
        // which the Send handler then reads.
        boolean[] checked = new boolean[PROMPT_LABELS.length];
        checked[0] = true;
        checked[1] = true; // language rule on by default

        new AlertDialog.Builder(this)
                .setTitle("Choose prompts")
                .setMultiChoiceItems(PROMPT_LABELS, checked,
                        (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("Send", (dialog, which) -> {
                    // Numbers only the ticked prompts: ticking items 0 and 3 gives "1) " with the
                    // summary text and "2) " with the sentiment text. If everything is unticked
                    // the prompt stays empty and nothing is shared.
                    StringBuilder prompt = new StringBuilder();
                    int n = 1;
                    for (int i = 0; i < PROMPT_LABELS.length; i++) {
                        if (checked[i]) {
                            prompt.append(n++).append(") ").append(PROMPT_TEXTS[i]).append("\n");
                        }
                    }
                    if (prompt.length() == 0) {
                        Toast.makeText(this, "Pick at least one prompt", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    shareSummaryWithPrompt(prompt.toString());
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Builds one plain-text message: a fixed request line, the numbered prompts, a header with the
     * call count, then one block per call.
     */
    private void shareSummaryWithPrompt(String prompt) {
        List<CallLogEntry> calls = new ArrayList<>();
        for (CallLogEntry e : fullList) if (selectedKeys.contains(e.callKey)) calls.add(e);
        if (calls.isEmpty()) {
            Toast.makeText(this, "No rows selected", Toast.LENGTH_SHORT).show();
            return;
        }
        // Sorted oldest first to match the header text, so Call 1 is the earliest selected call.
        java.util.Collections.sort(calls, (a, b) -> Long.compare(a.date, b.date));

        // Twelve-hour time with AM/PM in the US locale, so a call at 14:05 prints as 02:05 PM.
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
        StringBuilder sb = new StringBuilder();
        sb.append("Please analyze the following phone call records. Do the following:\n");
        sb.append(prompt);
        sb.append("\n========== CALL RECORDS (").append(calls.size()).append(" calls, oldest first)")
                .append(" ==========\n\n");

        int idx = 1;
        for (CallLogEntry c : calls) {
            sb.append("----- Call ").append(idx++).append(" -----\n");
            // Shows "name (number)" when a non-empty name exists, otherwise the number alone.
            String contact = (c.name != null && !c.name.isEmpty())
                    ? c.name + " (" + c.number + ")" : c.number;
            sb.append("Contact  : ").append(contact).append("\n");
            sb.append("Type     : ").append(CallRepository.typeLabel(c.type)).append("\n");
            sb.append("Date     : ").append(fmt.format(c.date)).append("\n");
            sb.append("Duration : ").append(c.duration).append(" sec\n");
            // Calls without a transcript still get a block with their details, so the number of
            // blocks matches the count in the header.
            if (c.hasTranscript()) {
                sb.append("Transcript:\n").append(c.transcript).append("\n");
            } else {
                sb.append("Transcript: (not available)\n");
            }
            sb.append("\n");
        }

        String body = sb.toString();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, body);
        share.putExtra(Intent.EXTRA_SUBJECT, "Call Summary Report");
        // startActivity throws when no app can handle the chooser; that case is reported as a
        // toast.
        try {
            startActivity(Intent.createChooser(share, "Send to AI app"));
        } catch (Exception e) {
            Toast.makeText(this, "No app to share with: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // ---------- Audio + details share ----------
    private void shareAudioWithDetails() {
        // validate selection across all loaded calls
        List<CallLogEntry> preview = new ArrayList<>();
        // Same existence check as buildAndShareSummary; the audio list is built afterwards in
        // shareAudioWithPrompt.
        for (CallLogEntry e : fullList) if (selectedKeys.contains(e.callKey)) { preview.add(e); break; }
        if (preview.isEmpty()) {
            Toast.makeText(this, "No rows selected", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean[] checked = new boolean[AUDIO_PROMPT_LABELS.length];
        checked[0] = true;
        checked[1] = true; // language rule on by default

        new AlertDialog.Builder(this)
                .setTitle("Choose prompts")
                .setMultiChoiceItems(AUDIO_PROMPT_LABELS, checked,
                        (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("Share", (dialog, which) -> {
                    // Same numbering as the text share, drawing from AUDIO_PROMPT_TEXTS.
                    StringBuilder prompt = new StringBuilder();
                    int n = 1;
                    for (int i = 0; i < AUDIO_PROMPT_LABELS.length; i++) {
                        if (checked[i]) {
                            prompt.append(n++).append(") ").append(AUDIO_PROMPT_TEXTS[i]).append("\n");
                        }
                    }
                    if (prompt.length() == 0) {
                        Toast.makeText(this, "Pick at least one prompt", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    shareAudioWithPrompt(prompt.toString());
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Builds the same per-call blocks as shareSummaryWithPrompt, but with an Audio line in place
     * of the transcript, and collects one URI per call that has a recording.
     */
    private void shareAudioWithPrompt(String prompt) {
        List<CallLogEntry> calls = new ArrayList<>();
        for (CallLogEntry e : fullList) if (selectedKeys.contains(e.callKey)) calls.add(e);
        if (calls.isEmpty()) {
            Toast.makeText(this, "No rows selected", Toast.LENGTH_SHORT).show();
            return;
        }
        java.util.Collections.sort(calls, (a, b) -> Long.compare(a.date, b.date));

        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
        StringBuilder sb = new StringBuilder();
        sb.append("Please analyze the following phone calls. Audio files are attached for calls that have a recording (in the same order listed below). Do the following:\n");

        ArrayList<Uri> uris = new ArrayList<>();
        sb.append(prompt);
        sb.append("\n========== CALL RECORDS (").append(calls.size()).append(" calls, oldest first)")
                .append(" ==========\n\n");

        int n = 1;
        // uris is filled in this same loop and order, so attachment order follows the listed calls
        // as the opening line states. Calls without a recording add no URI: if only calls 1 and 3
        // of 3 are recorded, there are two attachments.
        for (CallLogEntry c : calls) {
            sb.append("----- Call ").append(n++).append(" -----\n");
            String contact = (c.name != null && !c.name.isEmpty())
                    ? c.name + " (" + c.number + ")" : c.number;
            sb.append("Contact  : ").append(contact).append("\n");
            sb.append("Type     : ").append(CallRepository.typeLabel(c.type)).append("\n");
            sb.append("Date     : ").append(fmt.format(c.date)).append("\n");
            sb.append("Duration : ").append(c.duration).append(" sec\n");
            if (c.hasRecording()) {
                try {
                    uris.add(Uri.parse(c.recordingPath));
                    sb.append("Audio    : attached\n");
                } catch (Exception e) {
                    sb.append("Audio    : (could not attach)\n");
                }
            } else {
                sb.append("Audio    : none\n");
            }
            sb.append("\n");
        }

        String details = sb.toString();
        Intent share;
        // With no recordings the share is plain text only; otherwise it becomes a multiple-stream
        // share that accepts any MIME type.
        if (uris.isEmpty()) {
            share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, details);
        } else {
            share = new Intent(Intent.ACTION_SEND_MULTIPLE);
            share.setType("*/*");
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            share.putExtra(Intent.EXTRA_TEXT, details);
            // The URIs are also put into ClipData, so the read grant flag added below applies to
            // each attachment through the clip data.
            ClipData clip = null;
            for (Uri u : uris) {
                if (clip == null) clip = ClipData.newUri(getContentResolver(), "audio", u);
                else clip.addItem(new ClipData.Item(u));
            }
            if (clip != null) share.setClipData(clip);
            // also copy the details to the clipboard so the user can paste them
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("Call details", details));
                Toast.makeText(this, "Prompt copied — paste it in the AI app after audio attaches", Toast.LENGTH_LONG).show();
            }
        }
        share.putExtra(Intent.EXTRA_SUBJECT, "Call Audio + Details");
        // Added in both branches; a text-only share has no URIs for it to cover.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(share, "Share audio + details"));
        } catch (Exception e) {
            Toast.makeText(this, "No app to share with: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // ---------- Helpers ----------
    private void show(List<CallLogEntry> data) {
        // Replaces fullList wholesale. The parameter shadows the data field, so here data means
        // the newly loaded rows, not the filtered list.
        fullList.clear();
        fullList.addAll(data);
        // re-mark rows that were selected before this refresh
        for (CallLogEntry e : fullList) e.selected = selectedKeys.contains(e.callKey);
        // The filter must run after fullList is replaced and re-marked, because it rebuilds the
        // visible rows from it.
        applyFilters();
        updateBottomBar();
    }

    private void setBusy(boolean busy) {
        // Shows the progress bar and disables refresh while work runs, so a second refresh cannot
        // be queued from the button.
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnRefresh.setEnabled(!busy);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // skip on first display - onCreate already started loading via ensurePermissions
        if (firstLoad) {
            firstLoad = false;
            return;
        }
        // only sync if we already have permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED) {
            io.execute(() -> {
                List<CallLogEntry> fresh = repo.syncAndGetAll();
                ui.post(() -> show(fresh));
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued repository tasks and interrupts the running one; the executor cannot accept
        // work after this.
        io.shutdownNow();
    }
}
