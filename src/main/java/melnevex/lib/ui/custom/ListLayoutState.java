package melnevex.lib.ui.custom;

public class ListLayoutState {
}
