package melnevex.lib.ui.touch;

public interface BookController {
}
