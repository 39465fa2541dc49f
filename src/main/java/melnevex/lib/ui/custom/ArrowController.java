package melnevex.lib.ui.custom;

public class ArrowController extends android.view.View {
}
