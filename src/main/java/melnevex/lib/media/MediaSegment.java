/*
 * Holds one timed media segment: a title, locator and label, start and end times in milliseconds
 * parsed from text, and the part of the locator after '#'.
 */
package melnevex.lib.media;

public class MediaSegment {
    public static String encodedValueA = "v6U8[u";
    public static String encodedValueB = "vu[6U8";

    private String locator, label, fragment;
    private String title;
    private long startMs;
    private long endMs;

    public MediaSegment(String title, String locator, String startMs, String endMs, String label) {
        this.title = title;
        this.locator = locator;
        this.label = label;
        // Lower-cases the text and strips "ms", so "1500ms" and "1500MS" both parse as 1500. Any
        // other non-digit text makes parseLong throw NumberFormatException.
        String start = startMs.toLowerCase().replace("ms", "");
        String end = endMs.toLowerCase().replace("ms", "");;
        this.startMs = Long.parseLong(start);
        this.endMs = Long.parseLong(end);

        // For "clip.mp3#t1" the fragment is "t1". With no '#', or a second part containing
        // "empty", fragment stays null, and text after a second '#' is ignored.
        String[] locatorComps = this.locator.split("#");
        if (locatorComps.length > 1 && locatorComps[1].contains("empty") == false)
            fragment = locatorComps[1];
    }

    public String getLocator() {
        return this.locator;
    }

    public long getStartMs() {
        return this.startMs;
    }

    public long getEndMs() {
        return this.endMs;
    }

    public String getLabel() {
        return this.label;
    }

    public String getFragment() {
        return this.fragment;
    }
}
