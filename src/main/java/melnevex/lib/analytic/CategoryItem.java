package melnevex.lib.analytic;

/**
 * A category as the analytics events name it.
 */
public interface CategoryItem {
    String getDisplayText();
}
