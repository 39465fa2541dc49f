/*
 * Mutable filter settings. The constructor starts with action Defualt, an empty filter and a
 * zero-length sort array, so none of them is null at first. Only action and filter can be changed
 * from outside.
 */
package melnevex.lib.v3.filter;

public class FilterState {
    private String keyword = "";
    private FilterableView.ItemAction action;
    private String filter;
    private FilterableView.SearchMode[] sortTypes;

    public FilterState() {
        this.action = FilterableView.ItemAction.Defualt;
        this.filter = "";
        this.sortTypes = new FilterableView.SearchMode[0];
    }

    public void setAction(FilterableView.ItemAction action) {
        this.action = action;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return this.filter;
    }
}
