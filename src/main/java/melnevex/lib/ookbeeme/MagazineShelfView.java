/*
 * Shows one magazine group as a horizontal shelf that appears endless. The constructor inflates
 * the shelf layout and builds the adapter. initViews then finds the heading and see-all views, and
 * bindGroup loads a group and jumps to the middle of the repeated list. The adapter repeats the
 * magazines repeatCount times and maps every position back with a modulo, while the scroll
 * listener keeps half the visible count for centring. Taps open a magazine through the session
 * user, and see-all passes the whole group to the select listener.
 */
package melnevex.lib.ookbeeme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.acitivity.session.SessionHolder;
import melnevex.lib.ookbeeme.detail.MagazineDetailFragment;
import melnevex.lib.ookbeeme.item.ShopFeatureItemView;
import melnevex.lib.ookbeeme.service.catalogapi.ListMagazine;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineGroupInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ookbeeme.utils.MagazineItemListener;
import melnevex.lib.v3.app.AppConfig;

import org.lucasr.twowayview.TwoWayView;

public class MagazineShelfView extends LinearLayout {

    private TwoWayView listView;
    private MagazineGroupInfo groupInfo;
    /**
     * Starts empty, so getCount is zero until a group is bound.
     */
    private List<? extends MagazineInfo> magazines = new ArrayList<>();
    private ArrayAdapter<MagazineInfo> adapter;
    private View.OnClickListener clickListener;
    private String displayText;
    private LinearLayout featureLayout;
    private TextView headingView;
    private TextView seeAllView;
    /**
     * Half the visible item count from the last scroll callback. bindGroup subtracts it so the
     * middle copy lands centred.
     */
    private int scrollOffset;
    /**
     * The item view bound most recently by getView.
     */
    private ShopFeatureItemView currentItemView;
    private ImageView seeAllIcon;
    /**
     * This shelf's position, passed to every item view and to the see-all listener.
     */
    private int position;
    /**
     * How many times the magazines repeat. For example, 1000 copies of 4 magazines give 4000 list
     * positions.
     */
    private int repeatCount = 1000;

    private ImageLoader imageLoader;
    protected MagazineItemListener actionHandler;
    protected ContentType contentType;
    /**
     * Shared image options from AppConfig, with the watermark drawable as the default image.
     */
    protected DisplayImageOptions displayOptions = AppConfig.getInstance().getImageOptions()
            .withDefaultImage(R.drawable.me_mzine_watermark);
    private MagazineDetailFragment.OnMagazineSelectListener listener;


    /**
     * The layout must be inflated into this view first, because initListView looks up
     * HorizontalListView inside it.
     */
    public MagazineShelfView(Context context, MagazineDetailFragment.OnMagazineSelectListener listener, MagazineItemListener itemListener, ContentType contentType) {
        super(context);
        this.listener = listener;
        this.actionHandler = itemListener;
        this.contentType = contentType;
        LayoutInflater li = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.me_gallery_shop_feature, this, true);

        initListView();
    }

    public ArrayAdapter<MagazineInfo> getAdapter() {
        return adapter;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    private void initListView() {
        listView = (TwoWayView) findViewById(R.id.HorizontalListView);
        adapter = new ArrayAdapter<MagazineInfo>(getContext(), 0) {

            // Overridden so clicks on any repeated position resolve to a real magazine. The
            // ArrayAdapter's own list is not used, since getItem and getCount are replaced.
            @Override
            public MagazineInfo getItem(int i) {
                return getMagazineAt(i);
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                View itemView = view;
                // A recycled view is reused and treated as a ShopFeatureItemView, the type
                // createItemView makes.
                if (itemView == null) {
                    itemView = createItemView();
                }
                currentItemView = ((ShopFeatureItemView) itemView);
                currentItemView.setActionListener(actionHandler);
                MagazineInfo info = getMagazineAt(i);
                // The modulo gives the index within the group; for example, position 2001 with 4
                // magazines is index 1.
                currentItemView.setGuideState(position, i % magazines.size());
                currentItemView.setItem(info); // binds the item (title, the magazine the cover opens), then its cover
                return currentItemView;
            }

            @Override
            public int getCount() {
                // The scaled count leaves room to scroll far in both directions from the middle
                // copy.
                return magazines.size() * repeatCount;
            }

            // The list repeats the magazines to give an endless scroll.
            public MagazineInfo getMagazineAt(int i) {
                return magazines.get(i % magazines.size());
            }
        };
        listView.setAdapter(adapter);
        listView.setOrientation(TwoWayView.Orientation.HORIZONTAL);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Here position is the list position, which hides the shelf field. The handler is
                // told first, then the issue code is taken from the link and the magazine opens
                // with this shelf's content type.
                actionHandler.onMagazineClick();
                MagazineInfo info = adapter.getItem(position);
                info.setIssueCode(ContentFiles.extractIssueCode(info.getLink()));
                SessionHolder.getInstance().getUser().openMagazine(contentType.getIntValue(), info.getMagazineCode(), info);
            }
        });
        listView.setOnScrollListener(new TwoWayView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(TwoWayView view, int scrollState) {

            }

            @Override
            public void onScroll(TwoWayView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keeps half the visible count; for example, 3 visible items give 1.
                scrollOffset = visibleItemCount / 2;
            }
        });
    }

    private void openMagazine(int i) {
        actionHandler.onMagazineClick();
        MagazineInfo info = adapter.getItem(i);
        info.setIssueCode(ContentFiles.extractIssueCode(info.getLink()));
        SessionHolder.getInstance().getUser().openMagazine(contentType.getIntValue(), info.getMagazineCode(), info);
    }

    /**
     * Protected so a subclass can supply another item view, but getView casts whatever comes back
     * to ShopFeatureItemView.
     */
    protected View createItemView() {
        return new ShopFeatureItemView(getContext(), displayOptions, contentType.getIntValue());
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Has no effect before initViews, because featureLayout is only looked up there.
     */
    public void setSeeAllVisible(boolean visible) {
        if (featureLayout != null) {
            if (visible) {
                featureLayout.setVisibility(View.VISIBLE);
            } else {
                featureLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Must run before bindGroup, which writes to the headingView found here. It asks parent views
     * not to intercept touch events, and returns the inner list to the caller.
     */
    public TwoWayView initViews() {
        featureLayout = (LinearLayout) findViewById(R.id.layout_shopfeature);
        headingView = (TextView) findViewById(R.id.txtHeadFeatureList);
        headingView.setTypeface(FontManager.getInstance().getBoldTypeface());
        headingView.setText(displayText);
        requestDisallowInterceptTouchEvent(true);

        seeAllIcon = (ImageView) findViewById(R.id.img_seeall);
        seeAllView = (TextView) findViewById(R.id.txtSeeAll);
        seeAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps the current magazine list in a ListMagazine and sends it with the group,
                // the heading text and the shelf position.
                if (listener != null) {
                    ListMagazine m = new ListMagazine();
                    m.setList(magazines);
                    listener.onSelect(groupInfo, m, displayText, position);
                }
            }
        });
        return listView;
    }

    /**
     * Selects the first item of the middle copy, minus scrollOffset. For example, 4 magazines with
     * 3 visible give 500*4-1=1999, so magazine 0 at 2000 sits in the middle of the screen.
     */
    public void bindGroup(MagazineGroupInfo item) {
        groupInfo = item;
        magazines = item.getListMagazine();
        displayText = item.getDisplayText();
        headingView.setText(groupInfo.getDisplayText());
        adapter.notifyDataSetChanged();

        groupInfo.getListMagazine().size();
        listView.setSelection(((repeatCount / 2) * magazines.size()) - scrollOffset);

    }

    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Forwards scroll computation to the inner horizontal list.
     */
    @Override
    public void computeScroll() {
        listView.computeScroll();
    }

    /**
     * Marks the data invalidated rather than merely changed.
     */
    public void invalidateData() {
        adapter.notifyDataSetInvalidated();
    }

}
