package melnevex.lib.ui.custom;

public class ThumbnailGridListener extends android.widget.FrameLayout {
}
