/*
 * Lists the download formats, each with a display label and a numeric code; fromCode maps a code
 * back to its constant.
 */
package melnevex.lib.format;

public enum FileFormat {
    PDF("PDF", 0),
    Epub("ePub",1),
    Audio("Audio",3),
    IXVAVEL("Mobile Friendly", 2),
    NONE("NONE", -404);

    private String label;
    private int code;

    private FileFormat(String label, int code) {
        this.label = label;
        this.code = code;
    }

    public String toString() {
        return this.label;
    }

    public int getCode() {
        return this.code;
    }

    public String getDisplayName() {
        return this == IXVAVEL ? "Mobile Friendly" : (this == Epub ? "ePub" : this.toString());
    }

    /**
     * Codes do not follow declaration order: 0 gives PDF, 1 Epub, 2 IXVAVEL and 3 Audio, and any
     * other code falls through to NONE.
     */
    public static FileFormat fromCode(int code) {
        return code == PDF.code ? PDF
                : (code == Epub.code ? Epub
                : (code == Audio.code ? Audio
                : (code == IXVAVEL.code ? IXVAVEL
                : NONE)));
    }
}
