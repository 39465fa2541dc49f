package melnevex.lib.ui.catalog.adapter;

/**
 * What a catalog list shows of one item: its code and its title.
 */
public interface MagazineSummary {
	String getMagazineCode();
	String getTitle();
}
