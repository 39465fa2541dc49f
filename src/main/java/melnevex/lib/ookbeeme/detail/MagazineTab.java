/*
 * Magazine tab for the explore pager: supplies ExploreListFragment with its icon, its content type
 * and a factory that wraps one ExploreItems section in a MagazineFragment container. The two types
 * nest, since MagazineFragment.createContent builds a new MagazineTab from the same items and
 * showAll flag.
 */
package melnevex.lib.ookbeeme.detail;

import com.melnevex.buffet.R;

import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.explore.section.MagazineFragment;
import melnevex.lib.ookbeeme.service.catalogapi.ExploreItems;
import melnevex.lib.ui.custom.ReloadCallback;

public class MagazineTab extends ExploreListFragment {

    /**
     * Used by ExploreFragment when the catalog has a magazine section.
     */
    public MagazineTab() {

    }

    /**
     * Used by MagazineFragment.createContent to pass its items and showAll on.
     */
    public MagazineTab(ExploreItems items, boolean showAll) {
        super(items, showAll);
    }

    @Override
    protected int getIconRes() {
        return R.drawable.ic_explore_all_mag;
    }

    @Override
    public BaseFragment createFragment(ExploreItems items, ReloadCallback reloadCallback, boolean showAll) {
        // items must be non-null, because its name becomes the title; applySettings runs last,
        // after every setter.
        MagazineFragment fragment = MagazineFragment.newInstance();
        fragment.configure(R.color.actionbar_color, true);
        fragment.setItems(items);
        fragment.setShowAll(showAll);
        fragment.setTitleEnabled(true);
        fragment.setTitle(items.getmName());
        fragment.applySettings();
        return fragment;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.MAGAZINE;
    }
}
