/*
 * Each ...Selected method forwards to its plain font method, and all of them default to doing
 * nothing, so overriding the plain method handles both calls.
 */
package melnevex.lib.ui.touch;

/** Font chosen in the reader font popup. */
public interface FontChangeListener {
	default void onSerif() {}
	default void onSansSerif() {}
	default void onMonospace() {}
	default void onAngsima() {}
	default void onBromlila() {}
	default void onCorada() {}
	default void onSerifSelected() { onSerif(); }
	default void onSansSerifSelected() { onSansSerif(); }
	default void onMonospaceSelected() { onMonospace(); }
	default void onAngsimaSelected() { onAngsima(); }
	default void onBromlilaSelected() { onBromlila(); }
	default void onCoradaSelected() { onCorada(); }
}
