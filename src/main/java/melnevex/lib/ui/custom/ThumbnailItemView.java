package melnevex.lib.ui.custom;

public class ThumbnailItemView extends android.widget.LinearLayout {
}
