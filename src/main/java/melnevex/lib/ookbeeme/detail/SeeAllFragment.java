/*
 * Action-bar screen that shows a titled See All list. newInstance stores the title and list
 * parameters in arguments. onCreate sets the header title, sets up and shows the action bar, and
 * copies the other values into fields. createContentFragment builds a SeeAllContentFragment from
 * those fields and the listener given to setListener, so it relies on onCreate having run first.
 */
package melnevex.lib.ookbeeme.detail;

import android.os.Bundle;

import com.melnevex.buffet.R;

import java.util.Observable;

import melnevex.lib.analytic.BaseDialog;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.service.catalogapi.ListMagazine;
import melnevex.lib.ookbeeme.utils.MagazineItemListener;
import melnevex.lib.ui.chooser.ActionBarFragment;

public class SeeAllFragment extends ActionBarFragment {

    public static SeeAllFragment newInstance(String headerTitle, int pos, String linkUrl, String id, String categoryType, ContentType type, ListMagazine magazine) {

        SeeAllFragment f = new SeeAllFragment();

        Bundle args = new Bundle();
        // These key strings match SeeAllContentFragment's key constants, except title, which is
        // only used here.
        args.putString("link_url", linkUrl);
        args.putString("category_id", id);
        args.putString("category_type", categoryType);
        args.putString(TITLE_KEY, headerTitle);
        args.putInt("row_position", pos);
        args.putSerializable("content_type", type);
        args.putSerializable("list_magazine_object", magazine);
        f.setArguments(args);

        return f;
    }

    public static int DEFAULT_POSITION = 0;
    public static int MAX_POSITION = 99;

    public static final String TITLE_KEY = "title";

    /**
     * Filled from the arguments in onCreate. The initial empty strings are replaced then, by null
     * when an argument is missing.
     */
    private String linkUrl = "";
    private String categoryId = "";
    private String categoryType;
    private ContentType contentType;
    private ListMagazine magazine;
    private int rowPosition;

    /**
     * Set only through setListener and not saved in arguments, so a recreated fragment has no
     * listener unless it is set again.
     */
    private MagazineItemListener listener;

    public SeeAllFragment() {
        super(R.color.actionbar_color, true);
    }

    public void setListener(MagazineItemListener itemListener) {
        listener = itemListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int position = getArguments().getInt("row_position", 0);
        String linkUrl = getArguments().getString("link_url");
        String headerTitle = getArguments().getString(TITLE_KEY);
        String categoryId = getArguments().getString("category_id");
        String categoryType = getArguments().getString("category_type");
        ContentType type = (ContentType) getArguments().getSerializable("content_type");
        ListMagazine magazine = (ListMagazine) getArguments().getSerializable("list_magazine_object");

        setHeaderTitle(headerTitle);
        initActionBar();
        setShowActionBar(true);

        this.categoryType = categoryType;
        this.contentType = type;
        this.categoryId = categoryId;
        this.magazine = magazine;
        this.rowPosition = position;
        this.linkUrl = linkUrl;
    }

    @Override
    protected BaseDialog createContentFragment() {
        SeeAllContentFragment f = SeeAllContentFragment.newInstance(rowPosition, linkUrl, categoryId, categoryType, contentType, magazine);
        // The listener is set before the child's onCreate, which is where SeeAllContentFragment
        // passes it on to its list.
        f.setListener(listener);
        return f;
    }


    @Override
    protected void reloadContent() {

    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    public void update(Observable observable, Object data) {

    }
}
