/*
 * Binds a list of CallLogEntry objects to the rows of a list view, reusing inflated row views
 * through a Holder kept in each view's tag. Each bind fills in a name/number label, a type,
 * duration and time line, and recording and transcript status lines. It shows only the buttons
 * that fit the entry's state. Taps go to OnAction callbacks supplied by the caller, any of which
 * may be null. A tap on the row itself first flips the entry's selected flag in place and then
 * notifies the caller.
 */
package com.mellatix.audiotxtlog;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

/**
 * Dashboard list adapter.
 *
 * Per row:
 *   - Checkbox: toggles entry.selected. Whole-row tap also toggles it.
 *   - Phone number + name + type/duration/date meta
 *   - "Recording: ✓ / none" status line
 *   - "Transcript: ✓ / —" status line
 *   - Buttons block:
 *       ▶  Play audio     (only when recording exists)
 *       [✎ Transcribe]    (only when recording exists AND not yet transcribed)
 *       📄 View TXT       (only when transcribed)
 */
public class CallAdapter extends BaseAdapter {

    /**
     * Receives the entry a row action applies to; a null callback makes the matching tap do
     * nothing beyond its own checkbox change.
     */
    public interface OnAction {
        void run(CallLogEntry entry);
    }

    private final Context ctx;
    /**
     * Kept as passed and read on every getCount and getView, so changes to this list show up once
     * the adapter is told its data changed.
     */
    private final List<CallLogEntry> items;
    private final LayoutInflater inflater;
    private final OnAction onTranscribe;
    private final OnAction onPlayAudio;
    private final OnAction onViewTxt;
    private final OnAction onToggleSelect;

    public CallAdapter(Context ctx,
                       List<CallLogEntry> items,
                       OnAction onTranscribe,
                       OnAction onPlayAudio,
                       OnAction onViewTxt,
                       OnAction onToggleSelect) {
        this.ctx = ctx;
        this.items = items;
        this.onTranscribe = onTranscribe;
        this.onPlayAudio = onPlayAudio;
        this.onViewTxt = onViewTxt;
        this.onToggleSelect = onToggleSelect;
        this.inflater = LayoutInflater.from(ctx);
    }

    @Override public int getCount() { return items.size(); }
    @Override public Object getItem(int position) { return items.get(position); }
    /**
     * Row id is the entry's database id.
     */
    @Override public long getItemId(int position) { return items.get(position).id; }

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    static class Holder {
        CheckBox chkSelect;
        TextView number;
        TextView meta;
        TextView recStatus;
        TextView txtStatus;
        Button btnTranscribe;
        ImageButton btnPlayAudio;
        ImageButton btnViewTxt;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder h;
        // A null convertView means no recycled row is available, so one is inflated and its Holder
        // is stored as the tag that the else branch reads back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_call, parent, false);
            h = new Holder();
            h.chkSelect = convertView.findViewById(R.id.chkSelect);
            h.number = convertView.findViewById(R.id.txtNumber);
            h.meta = convertView.findViewById(R.id.txtMeta);
            h.recStatus = convertView.findViewById(R.id.txtRecStatus);
            h.txtStatus = convertView.findViewById(R.id.txtTxtStatus);
            h.btnTranscribe = convertView.findViewById(R.id.btnTranscribe);
            h.btnPlayAudio = convertView.findViewById(R.id.btnPlayAudio);
            h.btnViewTxt = convertView.findViewById(R.id.btnViewTxt);
            convertView.setTag(h);
        } else {
            h = (Holder) convertView.getTag();
        }

        final CallLogEntry e = items.get(position);

        // Set from the entry on every bind because a recycled row still carries the previous
        // entry's checked state.
        h.chkSelect.setChecked(e.selected);
        // The listener is replaced on each bind so a recycled row toggles its current entry and
        // not the one it showed before. The flag lives on the shared entry, so it survives
        // scrolling.
        convertView.setOnClickListener(v -> {
            e.selected = !e.selected;
            h.chkSelect.setChecked(e.selected);
            if (onToggleSelect != null) onToggleSelect.run(e);
        });

        // With a non-empty name "Office" and number "5551234" the label is "Office  (5551234)"; a
        // null or empty name shows the number alone.
        String label = (e.name != null && !e.name.isEmpty())
                ? e.name + "  (" + e.number + ")"
                : e.number;
        h.number.setText(label);

        // e.date is taken as epoch milliseconds and shown as day-month-year with 12-hour time and
        // AM/PM; the duration is shown as plain seconds.
        CharSequence when = DateFormat.format("dd-MM-yyyy hh:mm a", e.date);
        h.meta.setText(CallRepository.typeLabel(e.type) + "  •  "
                + e.duration + "s  •  " + when);

        // The status text is green when a recording path is set and grey otherwise; the transcript
        // line below follows the same pattern.
        if (e.hasRecording()) {
            h.recStatus.setText("Recording: ✓");
            h.recStatus.setTextColor(Color.parseColor("#2E7D32"));
        } else {
            h.recStatus.setText("Recording: none");
            h.recStatus.setTextColor(Color.parseColor("#9E9E9E"));
        }

        if (e.hasTranscript()) {
            h.txtStatus.setText("Transcript: ✓");
            h.txtStatus.setTextColor(Color.parseColor("#2E7D32"));
        } else {
            h.txtStatus.setText("Transcript: —");
            h.txtStatus.setTextColor(Color.parseColor("#9E9E9E"));
        }

        if (e.hasRecording()) {
            h.btnPlayAudio.setVisibility(View.VISIBLE);
            h.btnPlayAudio.setOnClickListener(v -> {
                if (onPlayAudio != null) onPlayAudio.run(e);
            });
        } else {
            // GONE removes the button from the layout, so it takes no space and cannot be tapped.
            h.btnPlayAudio.setVisibility(View.GONE);
        }

        if (e.hasTranscript()) {
            h.btnViewTxt.setVisibility(View.VISIBLE);
            h.btnViewTxt.setOnClickListener(v -> {
                if (onViewTxt != null) onViewTxt.run(e);
            });
        } else {
            h.btnViewTxt.setVisibility(View.GONE);
        }

        // Transcribe shows only for a recording that has no transcript yet. View TXT needs a
        // transcript, so the two buttons never show together.
        if (e.hasRecording() && !e.hasTranscript()) {
            h.btnTranscribe.setVisibility(View.VISIBLE);
            h.btnTranscribe.setOnClickListener(v -> {
                if (onTranscribe != null) onTranscribe.run(e);
            });
        } else {
            h.btnTranscribe.setVisibility(View.GONE);
        }

        return convertView;
    }
}
