package melnevex.lib.ui.interactive;

public class WidgetImageView extends android.widget.ImageView {
}
