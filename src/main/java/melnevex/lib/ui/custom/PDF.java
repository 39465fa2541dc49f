package melnevex.lib.ui.custom;

public class PDF {
}
