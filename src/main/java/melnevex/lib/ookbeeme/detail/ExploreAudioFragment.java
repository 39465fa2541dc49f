/*
 * Audio variant of ExploreListFragment. It provides the audio content type used for explore
 * requests, the drawable for the top-level "All" row, and the AudioFragment opened for a row with
 * subcategories. That fragment gets the action-bar color, the tapped item, the parent's loaded
 * flag as setShowAll, and the item's name as its title, then starts loading content.
 */
package melnevex.lib.ookbeeme.detail;

import com.melnevex.buffet.R;

import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.explore.section.AudioFragment;
import melnevex.lib.ookbeeme.service.catalogapi.ExploreItems;
import melnevex.lib.ui.custom.ReloadCallback;

public class ExploreAudioFragment extends ExploreListFragment
{
    public ExploreAudioFragment(){}

    /**
     * Builds a subcategory level whose list is that item's children.
     */
    public ExploreAudioFragment(ExploreItems items, boolean loaded){
        super(items, loaded);
    }

    @Override
    protected int getIconRes()
    {
        return R.drawable.ic_explore_all_audio;
    }

    @Override
    public BaseFragment createFragment(ExploreItems items, ReloadCallback reloadCallback, boolean loaded)
    {
        AudioFragment fragment = AudioFragment.newInstance();
        fragment.configure(R.color.actionbar_color, true);
        fragment.setItems(items);
        fragment.setShowAll(loaded);
        fragment.setHeaderEnabled(true);
        fragment.setTitle(items.getmName());
        fragment.loadContent();
        return fragment;
    }

    @Override
    public ContentType getContentType()
    {
        return ContentType.AUDIO;
    }
}
