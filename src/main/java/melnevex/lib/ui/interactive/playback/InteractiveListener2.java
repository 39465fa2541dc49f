package melnevex.lib.ui.interactive.playback;

import melnevex.lib.ui.interactive.WidgetButtonLayout;

/** Life of a widget button on a page: attached, opened, closed, clicked. */
public interface InteractiveListener2 {
	default void onAttached(WidgetButtonLayout host) {}
	default void onDetached(WidgetButtonLayout host) {}
	default void onWidgetActivated(WidgetButtonLayout widget) {}
	default void onWidgetDeactivated(WidgetButtonLayout widget) {}
	default void onWidgetOpened(WidgetButtonLayout widget) {}
	default void onWidgetClosed(WidgetButtonLayout widget) {}
	default void onWidgetClick(WidgetButtonLayout widget) {}
}
