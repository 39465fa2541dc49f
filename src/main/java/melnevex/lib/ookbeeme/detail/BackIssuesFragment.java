/*
 * Shows a magazine's back issues as a grid of covers and reports which one was chosen. A host
 * calls configure with the magazine, issue list, listener, content type and a title view before
 * the view is built. setupGrid then builds an adapter that reads the issues field directly, so
 * updateIssues can swap the list and only needs to notify. Tapping a cover passes the issue and
 * its position to the listener and pops the back stack. The instance is retained and reuses its
 * root view, and on detach it puts the magazine title back into the host's title view and shows
 * the shared share button again.
 */
package melnevex.lib.ookbeeme.detail;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.acitivity.DetailFragmentActivity;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.item.BackIssueCoverItemView;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineIssueInfo;
import melnevex.lib.v3.app.AppConfig;

public class BackIssuesFragment extends BaseFragment {

    /**
     * Built in setupGrid only once a magazine is set. updateIssues and refreshGrid call it without
     * a null check, so setupGrid must have built it first.
     */
    private ArrayAdapter<MagazineIssueInfo> adapter;
    /**
     * Chooses each cell's caption in getView. It must be set through configure before any cell is
     * drawn, since equals is called on it.
     */
    private ContentType contentType;

    public BackIssuesFragment() {
        // Image options come from the app-wide config and are handed to every cover cell the
        // adapter creates.
        imageOptions =  AppConfig.getInstance().getImageOptions().build();

    }

    public static BackIssuesFragment newInstance() {
        return new BackIssuesFragment();
    }

    private final String TITLE_KEY = "title";
    private GridView gridView;

    private DisplayImageOptions imageOptions;
    private List<MagazineIssueInfo> issues = new ArrayList<>();
    private MagazineInfo magazine;
    private BackIssueSelectListener listener;
    private TextView titleView;
    private TextView headerTitle;
    private View rootView;


    /**
     * Stores everything setupGrid needs. Call it before onCreateView, because setupGrid stops
     * early while magazine is null and then leaves the grid without an adapter.
     */
    public void configure(TextView textView,MagazineInfo magazine, List<MagazineIssueInfo> issuesList, BackIssueSelectListener issueListener,ContentType contentType) {
        this.contentType = contentType;
        this.magazine = magazine;
        issues = issuesList;
        listener = issueListener;
        titleView = textView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retained across configuration changes, so fields such as rootView and the issue list
        // survive activity recreation.
        setRetainInstance(true);
    }

    public void updateIssues(MagazineInfo mMagazine, List<MagazineIssueInfo> issuesList) {
        magazine = mMagazine;
        // The list is replaced by reference. The adapter's getCount and getItem read this field,
        // so notifying is enough to show the new list.
        issues = issuesList;
        adapter.notifyDataSetChanged();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A retained rootView may still be attached to the previous container, and a view can have
        // only one parent, so it is detached first.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        try {
            rootView = inflater.inflate(R.layout.me_library_grid, container, false);
        } catch (InflateException e) {
            // keep the previously inflated view
        }
        rootView.setBackgroundColor(getResources().getColor(R.color.bg_white_color));
        setupGrid(rootView);
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // If setupGrid stopped early or never ran, it is tried again here before the column count
        // is set from the resource for the new configuration.
        if (gridView == null) {
            setupGrid(rootView);
        }
        if (gridView != null) {
            gridView.setNumColumns(getResources().getInteger(R.integer.see_all_grid_column_count));
        }
    }

    @Override
    protected void reloadContent() {

    }

    @Override
    public void update(Observable observable, Object data) {

    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        getPageAnalytics().trackScreen("Back Issues");
        Crashlytics.setString("Current_Screen", "Back issue");
    }

    private void setupGrid(View rootView) {
        LinearLayout layoutFilter = (LinearLayout) rootView.findViewById(R.id.layout_lib_sort);
        layoutFilter.setVisibility(View.GONE);
        // The activity-wide share button is hidden unless HomeActivity.notifyLanguageChanged
        // returns true; onDetach makes it visible again.
        if (!HomeActivity.notifyLanguageChanged()) {
            DetailFragmentActivity.shareButton.setVisibility(View.GONE);
        }
        if (magazine == null) {
            return;
        }
        headerTitle = (TextView) rootView.findViewById(R.id.textView1);
        // The header stays hidden but still gets the magazine title.
        headerTitle.setVisibility(View.GONE);
        headerTitle.setText(magazine.getTitle());
        gridView = (GridView) rootView.findViewById(R.id.librarygrid);
        // Resource id 0 is passed because getView builds its own BackIssueCoverItemView cells and
        // never uses the adapter's resource.
        adapter = new ArrayAdapter<MagazineIssueInfo>(getActivity(), 0) {
            @Override
            public MagazineIssueInfo getItem(int position) {
                return issueAt(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Recycled cells are reused; a new cover cell is made only when the grid
                    // offers none.
                    convertView = new BackIssueCoverItemView(getContext(), imageOptions);
                }

                MagazineIssueInfo issueInfo = issueAt(position);

                BackIssueCoverItemView backIssueCoverItemView = (BackIssueCoverItemView) convertView;
                backIssueCoverItemView.loadImage(issueInfo.getCoverImageUrl(), issueInfo.getPermissionLevel(), issueInfo.isDisney());
                String title;
                // Magazines and newspapers caption each cover with the issue name; any other type,
                // such as a book, uses the magazine name.
                if (contentType.equals(ContentType.MAGAZINE) || contentType.equals(ContentType.NEWSPAPER)) {
                    title = issueInfo.getIssueName();
                } else {
                    title = issueInfo.getMagazineName();
                }
                backIssueCoverItemView.setIssueText(title);
                return convertView;
            }

            @Override
            public int getCount() {
                return issues.size();
            }

            public MagazineIssueInfo issueAt(int position) {
                return issues.get(position);
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is told first, then this fragment is popped off the back stack.
                listener.onIssueSelected(issues.get(position),position);
                getFragmentManager().popBackStack();
            }
        });

        refreshGrid();

    }

    private void refreshGrid() {
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onDetach() {
        // Restores the host's title view to the magazine title when both were given through
        // configure.
        if (titleView != null && magazine != null) {
            titleView.setText(magazine.getTitle());
        }

        DetailFragmentActivity.shareButton.setVisibility(View.VISIBLE);


        super.onDetach();
    }
}
