package com.mivorio.dev516441.app491265;

/**
 * What a live stream's Shoutcast status page (7.html) tells: its listeners, whether its source is
 * on the air (status nonzero), its bitrate and the song it plays. {@link #empty()} is the one
 * shared instance that stands for nothing resolved.
 */
public class ResolvedTrack {
    /**
     * All counts are zero and the title empty, so its status reads as offline. showTrackInfoDialog
     * tells it apart by identity, not by value.
     */
    private static final ResolvedTrack EMPTY = new ResolvedTrack(new String[]{"0", "0", "0", "0", "0", "0", ""});

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private ResolvedTrack(String[] values) {
        currentListeners = Integer.parseInt(values[0].trim());
        status = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        uniqueListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        songTitle = values[6];
    }

    public static ResolvedTrack empty() {
        return EMPTY;
    }

    /**
     * Reads a status page: in its body, "currentListeners,streamStatus,peakListeners,
     * maxListeners,uniqueListeners,bitrate,songTitle" (the title may hold commas). Null when the
     * page holds no such line.
     */
    static ResolvedTrack parse(String page) {
        // Tags are stripped and the whole text trimmed, then split into at most 7 fields; e.g.
        // "<body>5,1,9,50,7,128,A, B</body>" gives the title "A, B". Only the six numbers are
        // trimmed.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new ResolvedTrack(values);
        } catch (NumberFormatException e) {
            // Any of the first six fields that is not an integer after trimming gives null instead
            // of an exception.
            return null;
        }
    }

    public String getSongTitle() {
        return songTitle;
    }
}
