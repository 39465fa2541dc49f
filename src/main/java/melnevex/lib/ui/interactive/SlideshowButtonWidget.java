package melnevex.lib.ui.interactive;

public class SlideshowButtonWidget {
}
