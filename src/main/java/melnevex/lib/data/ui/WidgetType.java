package melnevex.lib.data.ui;

/**
 * The kinds of interactive widget a page of an issue plist can hold (the plist's "WidgetType"
 * text is the constant's name).
 */
public enum WidgetType {
    EmbeddedVideo,
    ImageView360,
    SlideshowButton,
    ImageScrollWidget,
    AudioPlayer,
    PopupVideoButton,
    EmailLink,
    PageLink,
    UrlLink,
    ImageWidget
}
