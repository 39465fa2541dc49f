/*
 * Kinds of widget; the widget classes set one of these as their type.
 */
package melnevex.lib.v3.reader.widget.element;

public enum WidgetKind
{
	SlideshowButton,
	PopupVideoButton,
	PageLink,
	UrlLink,
	EmailLink,
	EmbeddedVideo,
	ImageView360,
	AudioPlayer,
	ImageWidget,
	ImageScrollWidget
}
