/*
 * Drives MainActivity through Robolectric on a call log of four calls today, from 09:00 to 12:00
 * one hour apart, plus one call a day earlier, which the default date range leaves out so launch
 * shows four rows. The tests cover row order and text, denied permissions, refresh, type, search
 * and date filters, selection counts, recordings attached after a folder is picked in Settings,
 * play and view actions whose files have vanished, and the summary and audio share intents.
 * Background results are awaited with waitUntil, and chooser intents are unwrapped by chosen.
 */
package com.mellatix.audiotxtlog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallListTest extends AppTestBase {

    /**
     * One hour in milliseconds, used to space the test calls.
     */
    private static final long HOUR = 3600_000L;

    /** Listed newest first: rejected, missed, outgoing, incoming; plus one call of yesterday. */
    private void addTodaysCalls() {
        // 120 s at 09:00, so its recording window runs to 09:04:00.
        addCall("+911111111111", "Asha Patel", CallLog.Calls.INCOMING_TYPE, nine, 120);
        addCall("+912222222222", null, CallLog.Calls.OUTGOING_TYPE, nine + HOUR, 60);
        // Zero-second missed and rejected calls never get a recording.
        addCall("+913333333333", "Ravi", CallLog.Calls.MISSED_TYPE, nine + 2 * HOUR, 0);
        addCall("+914444444444", null, CallLog.Calls.REJECTED_TYPE, nine + 3 * HOUR, 0);
        // Twenty-four hours before 09:00 today, so only moving the From date back shows it.
        addCall("+915555555555", "Old", CallLog.Calls.INCOMING_TYPE, nine - 24 * HOUR, 30);
    }

    private static String toast() {
        // Null until any toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The intent inside the chooser that the activity started last. */
    private static Intent chosen(Activity a) {
        // The chooser is started only after background work, so the test polls for it instead of
        // reading it at once.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The intent the user would pick from, carried inside the chooser as its extra.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void pressPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
    }

    /** Taps a date label and sets that day in its picker. */
    private static void pickDate(MainActivity a, int button, Calendar day) {
        a.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picked day, then OK applies it and idle lets the list refilter.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void opensWithTodaysCallsUnderTheActionBar() {
        addTodaysCalls();
        MainActivity a = launchMain(4).get();
        // Rows are newest first: the nameless rejected call shows the number alone, while named
        // calls show the name, two spaces and the number in brackets.
        assertNotNull(a.getSupportActionBar());
        assertEquals("+914444444444", text(row(a, 0), R.id.txtNumber));
        assertEquals("Ravi  (+913333333333)", text(row(a, 1), R.id.txtNumber));
        // The 09:00 incoming call sits last, with its type and duration at the start of the meta
        // line.
        assertTrue(text(row(a, 3), R.id.txtMeta).startsWith("Incoming  •  120s  •  "));
        assertEquals("Recording: none", text(row(a, 3), R.id.txtRecStatus));
        assertEquals(View.GONE, a.findViewById(R.id.txtEmpty).getVisibility());
    }

    @Test
    public void deniedPermissionsListNothing() {
        addTodaysCalls();
        // Built without granting permissions, so the activity asks for them and the test feeds
        // back two denials.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Call log permission required", toast());
        // Denial leaves the list empty even though the call log has rows.
        assertEquals(0, list(a).getCount());
    }

    @Test
    public void refreshPicksUpANewCall() {
        addTodaysCalls();
        MainActivity a = launchMain(4).get();
        // At 13:00, newer than every other call, so it lands in row 0.
        addCall("+916666666666", "New", CallLog.Calls.INCOMING_TYPE, nine + 4 * HOUR, 10);
        // Refresh has to sync again, since the new call is not yet stored.
        a.findViewById(R.id.btnRefresh).performClick();
        waitUntil(() -> list(a).getCount() == 5);
        assertEquals("Call log synced", toast());
        assertEquals("New  (+916666666666)", text(row(a, 0), R.id.txtNumber));
    }

    @Test
    public void typeSearchAndDateFiltersNarrowTheList() {
        addTodaysCalls();
        MainActivity a = launchMain(4).get();
        ListView lv = list(a);
        View empty = a.findViewById(R.id.txtEmpty);
        Spinner type = a.findViewById(R.id.spinnerType);
        // Each count matches a spinner position; the loop runs from the last position down so it
        // ends on All before the search checks.
        int[] rows = {4, 1, 1, 2}; // All, Outgoing, Incoming, Missed / Reject
        for (int i = rows.length - 1; i >= 0; i--) {
            type.setSelection(i);
            idle();
            assertEquals(rows[i], lv.getCount());
        }
        EditText search = a.findViewById(R.id.editSearch);
        // Matches the name regardless of case.
        search.setText("ASHA");
        assertEquals(1, lv.getCount());
        // Matches part of the number.
        search.setText("2222");
        assertEquals("+912222222222", text(row(a, 0), R.id.txtNumber));
        search.setText("nobody");
        assertEquals(0, lv.getCount());
        // The empty label shows only while no row matches.
        assertEquals(View.VISIBLE, empty.getVisibility());
        search.setText("");

        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(nine - 24 * HOUR);
        // From yesterday brings in the older call, giving five rows.
        pickDate(a, R.id.btnFromDate, yesterday);
        assertEquals(5, lv.getCount());
        // To yesterday as well leaves only that call.
        pickDate(a, R.id.btnToDate, yesterday);
        assertEquals(1, lv.getCount());
        assertEquals("Old  (+915555555555)", text(row(a, 0), R.id.txtNumber));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void selectionIsCountedAndSurvivesAFilter() {
        addTodaysCalls();
        MainActivity a = launchMain(4).get();
        TextView count = a.findViewById(R.id.txtSelCount);
        row(a, 0).performClick();
        // Clicking a row toggles its selection, so a second click on row 1 takes it back off.
        row(a, 1).performClick();
        assertEquals("2 selected", count.getText().toString());
        row(a, 1).performClick();
        assertEquals("1 selected", count.getText().toString());

        EditText search = a.findViewById(R.id.editSearch);
        search.setText("asha");
        // With the search on, Select all adds only the visible row, giving the earlier rejected
        // call plus this one.
        a.findViewById(R.id.btnSelectAll).performClick();
        assertEquals("2 selected", count.getText().toString());
        search.setText("");
        // Clearing the search shows the rejected call still checked.
        assertTrue(((CheckBox) row(a, 0).findViewById(R.id.chkSelect)).isChecked());
        a.findViewById(R.id.btnSelectAll).performClick();
        assertEquals("4 selected", count.getText().toString());
        a.findViewById(R.id.btnClearSel).performClick();
        assertEquals("0 selected", count.getText().toString());
    }

    @Test
    public void folderPickedInSettingsAttachesRecordingWhenComingBack() throws Exception {
        addTodaysCalls();
        // 09:03:20 lies inside the 09:00 call's window, which ends at 09:04:00.
        addRecording("asha.m4a", new byte[]{1, 2, 3}, nine + 200_000);  // inside 09:00 + 120 s + 2 min
        // Skipped by its non-audio type even though its time matches.
        addRecording("note.txt", new byte[]{4}, nine + 100_000);         // not audio
        // The missed call has no duration, and the 10:00 outgoing call's window ends at 10:03, so
        // this file matches neither.
        addRecording("ravi.m4a", new byte[]{5}, nine + 2 * HOUR + 10_000); // missed call: none
        ActivityController<MainActivity> c = launchMain(4);
        MainActivity a = c.get();

        a.findViewById(R.id.btnSettings).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        s.findViewById(R.id.btnPickFolder).performClick();
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Sends back the tree URI as the folder the user picked; Settings stores and shows it.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(treeUri));
        assertEquals(treeUri.toString(),
                ((TextView) s.findViewById(R.id.txtRecPath)).getText().toString());

        // Going away and coming back must sync again, now with the folder set.
        c.pause().stop().start().resume();
        waitUntil(() -> "Recording: ✓".equals(text(row(a, 3), R.id.txtRecStatus)));
        // Play and Transcribe show only on a row with a recording.
        assertEquals(View.VISIBLE, row(a, 3).findViewById(R.id.btnPlayAudio).getVisibility());
        assertEquals(View.VISIBLE, row(a, 3).findViewById(R.id.btnTranscribe).getVisibility());
        assertEquals("Recording: none", text(row(a, 1), R.id.txtRecStatus));
        assertEquals("Recording: none", text(row(a, 2), R.id.txtRecStatus));
    }

    @Test
    public void playOpensTheRecordingAndClearsAMissingOne() throws Exception {
        addCall("+911111111111", "Asha Patel", CallLog.Calls.INCOMING_TYPE, nine, 120);
        File rec = addRecording("asha.m4a", new byte[]{1, 2, 3}, nine + 60_000);
        // The folder is stored before launch, so the first sync links the 09:01 file.
        new Prefs(app).setRecordingTreeUri(treeUri.toString());
        MainActivity a = launchMain(1).get();

        row(a, 0).findViewById(R.id.btnPlayAudio).performClick();
        Intent view = chosen(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent opens the stored document URI itself.
        assertEquals(new CallDao(app).getAll().get(0).recordingPath, view.getData().toString());

        assertTrue(rec.delete());
        // With the file gone, Play checks the document first, clears the path and refreshes the
        // row.
        row(a, 0).findViewById(R.id.btnPlayAudio).performClick();
        waitUntil(() -> "Recording file not found — removed".equals(toast()));
        assertEquals("Recording: none", text(row(a, 0), R.id.txtRecStatus));
    }

    @Test
    public void viewTxtShowsTheTranscriptAndClearsAMissingFile() throws Exception {
        addCall("+911111111111", "Asha Patel", CallLog.Calls.INCOMING_TYPE, nine, 120);
        MainActivity a = launchMain(1).get();
        // The file stays empty; the dialog shows the transcript stored on the call, and the file
        // is only checked for existence.
        File txt = File.createTempFile("transcript", ".txt");
        CallDao dao = new CallDao(app);
        dao.updateTranscript(dao.getAll().get(0).callKey, "hello there", txt.getPath());
        // Refresh rebinds the rows so the stored transcript shows.
        a.findViewById(R.id.btnRefresh).performClick();
        waitUntil(() -> "Transcript: ✓".equals(text(row(a, 0), R.id.txtTxtStatus)));

        row(a, 0).findViewById(R.id.btnViewTxt).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("hello there",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        assertTrue(txt.delete());
        row(a, 0).findViewById(R.id.btnViewTxt).performClick();
        waitUntil(() -> "Transcript file not found — removed".equals(toast()));
        assertEquals("Transcript: —", text(row(a, 0), R.id.txtTxtStatus));
    }

    @Test
    public void summarySharesSelectedCallsOldestFirstEvenWhenFilteredOut() {
        addTodaysCalls();
        MainActivity a = launchMain(4).get();
        a.findViewById(R.id.btnSummary).performClick();
        // Summary with nothing selected only shows a toast.
        assertEquals("No rows selected", toast());

        row(a, 0).performClick(); // rejected, 12:00
        row(a, 3).performClick(); // Asha, 09:00
        ((EditText) a.findViewById(R.id.editSearch)).setText("asha");
        a.findViewById(R.id.btnSummary).performClick();
        ListView prompts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the fourth prompt in the list.
        prompts.performItemClick(null, 3, 3); // sentiment
        pressPositive();

        String body = chosen(a).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("3) For each call, describe the customer's sentiment"));
        // Selected calls are sorted oldest first, so the 09:00 call's block must come before the
        // 12:00 rejected one.
        assertTrue(body.contains("(2 calls, oldest first)"));
        int asha = body.indexOf("Contact  : Asha Patel (+911111111111)");
        int rejected = body.indexOf("Contact  : +914444444444\nType     : Rejected");
        assertTrue(asha > 0 && rejected > asha);
    }

    @Test
    public void audioShareAttachesRecordingsOrFallsBackToText() throws Exception {
        addCall("+911111111111", "Asha Patel", CallLog.Calls.INCOMING_TYPE, nine, 120);
        addCall("+912222222222", null, CallLog.Calls.OUTGOING_TYPE, nine + HOUR, 60);
        addRecording("asha.m4a", new byte[]{1, 2, 3}, nine + 60_000);
        new Prefs(app).setRecordingTreeUri(treeUri.toString());
        MainActivity a = launchMain(2).get();

        // Selects both calls, of which only the 09:00 one has a recording.
        a.findViewById(R.id.btnSelectAll).performClick();
        a.findViewById(R.id.btnShareAudio).performClick();
        pressPositive();
        Intent send = chosen(a);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One attached stream for one recording, while the copied text lists both calls.
        assertEquals(1, streams.size());
        String clip = app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString();
        assertTrue(clip.contains("Audio    : attached") && clip.contains("Audio    : none"));

        a.findViewById(R.id.btnClearSel).performClick();
        // Row 0 is the newer outgoing call, which has no recording.
        row(a, 0).performClick(); // the outgoing call, no recording
        a.findViewById(R.id.btnShareAudio).performClick();
        pressPositive();
        send = chosen(a);
        // With no audio to attach, the share falls back to plain text.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Audio    : none"));
    }
}
