/*
 * Holds one call in memory. Its fields mirror the calls table, plus a selected flag that is only
 * kept in memory.
 */
package com.mellatix.audiotxtlog;

public class CallLogEntry {
    public long id;
    public String callKey;
    public String number;
    public String name;
    public int type;
    public long date;
    public long duration;
    public String recordingPath;
    public String transcript;
    public String txtPath;
    public boolean selected;

    /**
     * A null or empty path both count as no recording.
     */
    public boolean hasRecording() {
        return recordingPath != null && !recordingPath.isEmpty();
    }

    public boolean hasTranscript() {
        return transcript != null && !transcript.isEmpty();
    }
}
