package com.ixtenix.mtl.barakallah;

/**
 * A Shoutcast server's statistics, as its "7.html" page gives them: one line of comma-separated
 * values "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * {@link #empty()} is the one shared instance meaning "no statistics"; callers compare by identity.
 */
public class ShoutcastStats {
    /**
     * The empty instance has the title "" too, so getStreamTitle gives no null even for it.
     */
    private static final ShoutcastStats EMPTY = new ShoutcastStats(0, 0, 0, 0, 0, 0, "");

    /**
     * 1 when the stream's source is connected, 0 when the server is up without one.
     */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * In kbps.
     */
    public final int bitrate;
    private final String streamTitle;

    ShoutcastStats(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * The shared "no statistics" instance.
     */
    public static ShoutcastStats empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html body: the HTML tags are stripped and the remaining text split on its first
     * six commas, so a song title that holds commas stays whole. Anything else gives
     * {@link #empty()}.
     */
    static ShoutcastStats parse(String body) {
        // Dropping every tag leaves just the values line, so "<html><body>3,1,...</body></html>"
        // reads like the bare line.
        String text = body.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 stops splitting after the sixth comma, so "3,1,10,100,2,128,Song, Part 2"
        // gives the title "Song, Part 2".
        String[] fields = text.split(",", 7);
        // Text with fewer than six commas, such as an error page, is no statistics line.
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            return new ShoutcastStats(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException ex) {
            // One field that isn't an integer voids the whole line; no partly filled result is
            // made.
            return EMPTY;
        }
    }

    /**
     * The song now playing, "" when the server gives none; never null.
     */
    public String getStreamTitle() {
        return streamTitle;
    }
}
