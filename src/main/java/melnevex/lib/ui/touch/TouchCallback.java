package melnevex.lib.ui.touch;

/**
 * Told when a reader's control popup (colour, font, brightness) closes, so the reader can take
 * touches again.
 */
public interface TouchCallback {

    void onPopupDismissed();
}
