package melnevex.lib.ui.interactive;

public class SlideView extends android.view.View {
}
