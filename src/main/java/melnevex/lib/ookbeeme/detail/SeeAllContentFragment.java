/*
 * Hosts one content list inside a dialog-based fragment, choosing the list by content type.
 * newInstance packs the position, link URL, category id and type, content type and magazine list
 * into arguments. onCreate reads them back, builds a magazine, book, audio or Disney book list
 * fragment, and hands it the item listener, category id, magazine list and filter keyword. onStart
 * then places that fragment into the frame that onCreateView returns. setListener has to be called
 * before onCreate, since the listener is passed on there and is not kept in the arguments.
 */
package melnevex.lib.ookbeeme.detail;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melnevex.buffet.R;

import java.util.Observable;

import melnevex.lib.analytic.BaseDialog;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.service.catalogapi.ListMagazine;
import melnevex.lib.ookbeeme.utils.MagazineItemListener;

public class SeeAllContentFragment extends BaseDialog {

    /**
     * The row position and link URL go to the chosen list's newInstance; the other values are set
     * on it in onCreate.
     */
    public static SeeAllContentFragment newInstance(int position, String linkUrl, String id, String categoryType, ContentType type, ListMagazine magazine) {

        SeeAllContentFragment f = new SeeAllContentFragment();

        Bundle args = new Bundle();
        args.putString(LINK_URL_KEY, linkUrl);
        args.putString(CATEGORY_ID_KEY, id);
        args.putString(CATEGORY_TYPE_KEY, categoryType);
        args.putInt(ROW_POSITION_KEY, position);
        args.putSerializable(CONTENT_TYPE_KEY, type);
        args.putSerializable(LIST_MAGAZINE_KEY, magazine);
        f.setArguments(args);

        return f;
    }

    private FrameLayout contentFrame;
    private BaseSeeAllFragment contentFragment;

    /**
     * Keys for the arguments written by newInstance and read back in onCreate.
     */
    public static final String ROW_POSITION_KEY = "row_position";
    public static final String LINK_URL_KEY = "link_url";
    public static final String CATEGORY_ID_KEY = "category_id";
    public static final String CATEGORY_TYPE_KEY = "category_type";
    public static final String CONTENT_TYPE_KEY = "content_type";
    public static final String LIST_MAGAZINE_KEY = "list_magazine_object";

    private MagazineItemListener listener;

    public void setListener(MagazineItemListener itemListener) {
        listener = itemListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing position falls back to 0.
        int position = getArguments().getInt(ROW_POSITION_KEY, 0);
        String linkUrl = getArguments().getString(LINK_URL_KEY);
        String categoryId = getArguments().getString(CATEGORY_ID_KEY);
        String categoryType = getArguments().getString(CATEGORY_TYPE_KEY);
        ContentType type = (ContentType) getArguments().getSerializable(CONTENT_TYPE_KEY);
        ListMagazine magazine = (ListMagazine) getArguments().getSerializable(LIST_MAGAZINE_KEY);
        // Types not listed here leave contentFragment null, so onStart adds nothing and the frame
        // stays empty.
        if (type == ContentType.MAGAZINE) {
            contentFragment = MagazineSeeAllFragment.newInstance(position, linkUrl);
        } else if (type == ContentType.BOOK) {
            contentFragment = BookListFragment.newInstance(position, linkUrl);
        } else if (type == ContentType.AUDIO) {
            contentFragment = AudioListFragment.newInstance(position, linkUrl);
        } else if (type == ContentType.DISNEYBOOK) {
            contentFragment = DisneyBookListFragment.newInstance(position, linkUrl);
        }
        if (contentFragment != null) {
            contentFragment.setItemListener(listener);
            contentFragment.setCategoryId(categoryId);
            contentFragment.setMagazineList(magazine);
            // The category type string is used as the list's filter keyword.
            contentFragment.setFilterKeyword(categoryType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.see_all_root_layout, container, false);
        contentFrame = (FrameLayout) rootView.findViewById(R.id.root_see_all_FrameLayout);

        // The frame is returned as this fragment's view and is also the container the list is
        // placed into in onStart.
        return contentFrame;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isAdded check keeps a later onStart from adding the same list again.
        if (contentFragment != null && !contentFragment.isAdded()) {

            FragmentTransaction ft = getFragmentManager().beginTransaction();

            // The transaction goes through getFragmentManager and targets the frame's id; commit
            // schedules it rather than running it at once.
            ft.replace(contentFrame.getId(), contentFragment);

            ft.commit();
        }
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
