/*
 * Reads one page's Dict from an issue plist into fields once, in the constructor, and then serves
 * them through getters. Numbers come through number(), which gives a fallback for a missing key,
 * and text comes through text(), which gives null. Each entry of the Widgets array becomes a
 * WidgetInfo subclass through createWidget(), which picks the class from the entry's WidgetType
 * text via fromString(). Entries with an unknown type are dropped. Only filePath changes after
 * construction, through setFilePath().
 */
package melnevex.lib.data;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.EmailLink;
import melnevex.lib.data.ui.EmbeddedVideo;
import melnevex.lib.data.ui.ImageScrollWidget;
import melnevex.lib.data.ui.ImageView360;
import melnevex.lib.data.ui.ImageWidget;
import melnevex.lib.data.ui.PageLink;
import melnevex.lib.data.ui.PopupVideoButton;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.data.ui.UrlLink;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.data.ui.WidgetType;

/**
 * One page of an issue plist: its name and number in the source PDF, the part of the PDF page
 * that is shown (inset, media box, crop box) and the interactive widgets on it.
 */
public class PageFullInfo {

    private final String pageName;
    private final int sourcePageIndex;
    /**
     * Four values in the order left, top, right, bottom; a missing key counts as 0.
     */
    private final int[] inset;
    private final float mediaBoxWidth;
    private final float mediaBoxHeight;
    private final boolean supportMediaBox;
    private final int cropboxX;
    private final int cropboxY;
    private final List<WidgetInfo> listWidget = new ArrayList<WidgetInfo>();
    private String filePath;

    public PageFullInfo(Dict page) {
        pageName = text(page, "PageName");
        sourcePageIndex = number(page, "SourcePageIndex", 0);
        inset = new int[]{number(page, "InsetLeft", 0), number(page, "InsetTop", 0),
                number(page, "InsetRight", 0), number(page, "InsetBottom", 0)};
        // True only when the plist gives MediaBoxWidth as an integer; MediaBoxHeight is not
        // checked here.
        supportMediaBox = page.getConfigurationInteger("MediaBoxWidth") != null;
        // Without a media box the page's plain Width is used: MediaBoxWidth absent and Width 612
        // gives 612, and both absent gives 0.
        mediaBoxWidth = number(page, "MediaBoxWidth", number(page, "Width", 0));
        mediaBoxHeight = number(page, "MediaBoxHeight", number(page, "Height", 0));
        cropboxX = number(page, "CropBoxX", 0);
        cropboxY = number(page, "CropBoxY", 0);
        Array widgets = page.getConfigurationArray("Widgets");
        if (widgets != null) {
            // Each element is cast to Dict, so an element of another plist type throws
            // ClassCastException. A null from createWidget is skipped, so the list keeps plist
            // order without the unknown types.
            for (PListObject element : widgets) {
                WidgetInfo widget = createWidget((Dict) element);
                if (widget != null) {
                    listWidget.add(widget);
                }
            }
        }
    }

    /** The widget type a plist names; null for a name the app does not know. */
    public static WidgetType fromString(String name) {
        if (name == null) {
            return null;
        }
        try {
            // valueOf matches the exact constant name, case included: "PageLink" gives PageLink,
            // while "pagelink" lands in the catch and gives null.
            return WidgetType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static WidgetInfo createWidget(Dict dict) {
        WidgetType type = fromString(text(dict, "WidgetType"));
        if (type == null) {
            return null;
        }
        switch (type) {
            case EmbeddedVideo:
                return new EmbeddedVideo(dict);
            case ImageView360:
                return new ImageView360(dict);
            case SlideshowButton:
                return new SlideshowButton(dict);
            case ImageScrollWidget:
                return new ImageScrollWidget(dict);
            case AudioPlayer:
                return new AudioPlayer(dict);
            case PopupVideoButton:
                return new PopupVideoButton(dict);
            case EmailLink:
                return new EmailLink(dict);
            case PageLink:
                return new PageLink(dict);
            case UrlLink:
                return new UrlLink(dict);
            case ImageWidget:
                return new ImageWidget(dict);
            default:
                return null;
        }
    }

    /**
     * Null when the key is absent, so a page without PageName keeps a null name.
     */
    static String text(Dict dict, String key) {
        com.longevitysoft.android.xml.plist.domain.String value = dict.getConfiguration(key);
        return value == null ? null : value.getValue();
    }

    /**
     * The integer under key, or fallback when the key is absent.
     */
    static int number(Dict dict, String key, int fallback) {
        com.longevitysoft.android.xml.plist.domain.Integer value = dict.getConfigurationInteger(key);
        return value == null ? fallback : value.getValue();
    }

    public String getPageName() {
        return pageName;
    }

    public int getSourcePageIndex() {
        return sourcePageIndex;
    }

    /** Left, top, right, bottom, in PDF points. */
    public int[] getInset() {
        return inset;
    }

    public float getMediaBoxWidth() {
        return mediaBoxWidth;
    }

    public float getMediaBoxHeight() {
        return mediaBoxHeight;
    }

    public boolean isSupportMediaBox() {
        return supportMediaBox;
    }

    public int getCropboxX() {
        return cropboxX;
    }

    public int getCropboxY() {
        return cropboxY;
    }

    /**
     * Returns the field itself, not a copy, so changes a caller makes show up in this page.
     */
    public List<WidgetInfo> getListWidget() {
        return listWidget;
    }

    /**
     * Null until setFilePath is called; the constructor never sets it.
     */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
