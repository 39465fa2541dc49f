package melnevex.lib.data;

/**
 * The EPUB readers' colour mode (default, sepia, night), as the CSS lines the readers put in each
 * page's style: one instance for the app.
 */
public class EpubConfiguation {

    private static final EpubConfiguation INSTANCE = new EpubConfiguation();

    private String background = "#FFFFFF";
    private String color = "#000000";

    public static EpubConfiguation getInstant() {
        return INSTANCE;
    }

    public void setToDefaultMode() {
        background = "#FFFFFF";
        color = "#000000";
    }

    public void setToSepiaMode() {
        background = "#F4ECD8";
        color = "#5B4636";
    }

    public void setToNightMode() {
        background = "#121212";
        color = "#E0E0E0";
    }

    public String getCssBackgroundColor() {
        return "background-color : " + background + " !important;";
    }

    public String getCssColor() {
        return "color : " + color + " !important;";
    }
}
