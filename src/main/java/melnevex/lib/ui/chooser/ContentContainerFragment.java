/*
 * Builds a screen from code: a header row with a back button and a title, and below it a frame
 * that holds a content fragment made by createContent. The same instance can be shown as a
 * full-screen dialog, with its own title bar removed, or placed in a layout, and close picks
 * dismissal or a back-stack pop to match. Header settings can be set at any time; applySettings
 * puts them on the views once onCreateView has made them. The frame's id is saved with the
 * instance state so a recreated screen puts its content back in the same container.
 */
package melnevex.lib.ui.chooser;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import melnevex.lib.analytic.AnalyticsObservable;
import melnevex.lib.analytic.BaseDialog;
import melnevex.lib.analytic.BaseFragment;

/**
 * A screen with a coloured header (back button and title) over the content fragment that
 * createContent builds. Shown as a full-screen dialog (show) or placed in a layout; the observers
 * listed in observers get the app's analytics events while the screen lives.
 */
public abstract class ContentContainerFragment extends BaseFragment {

    /**
     * The header colour (a colour resource) and whether the screen opens as a new page over the
     * current one.
     */
    public static class ActionBarStyle {
        private final int colorRes;
        private final boolean newTab;

        public ActionBarStyle(int colorRes, boolean newTab) {
            this.colorRes = colorRes;
            this.newTab = newTab;
        }

        public int getColorRes() {
            return colorRes;
        }

        public boolean isNewTab() {
            return newTab;
        }
    }

    /**
     * When null, the header keeps its default background; applySettings reads it only while the
     * header view exists.
     */
    protected ActionBarStyle actionBarStyle;
    /**
     * Each observer is registered in onCreate and removed in onDestroy, so a subclass must add its
     * observers before onCreate runs; one added later is never registered.
     */
    protected final List<Observer> observers = new ArrayList<>();

    private String title;
    private boolean headerEnabled = true;
    private boolean titleEnabled = true;
    private View headerView;
    private TextView titleView;
    private BaseDialog content;
    private int contentId;

    protected abstract BaseDialog createContent();

    public void setHeaderEnabled(boolean enabled) {
        headerEnabled = enabled;
    }

    public void setTitleEnabled(boolean enabled) {
        titleEnabled = enabled;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public BaseDialog getContent() {
        return content;
    }

    /**
     * Puts the header settings on the views; before the views exist they apply when they are made.
     */
    public void applySettings() {
        if (headerView != null) {
            // GONE takes the header out of the layout, and the content frame grows into its space.
            headerView.setVisibility(headerEnabled ? View.VISIBLE : View.GONE);
            if (actionBarStyle != null) {
                // getResources needs the fragment to be attached, which holds when this runs from
                // onCreateView.
                headerView.setBackgroundColor(getResources().getColor(actionBarStyle.getColorRes()));
            }
        }
        if (titleView != null) {
            titleView.setText(title);
            // INVISIBLE, not GONE, so a hidden title still takes its weighted width in the header
            // row.
            titleView.setVisibility(titleEnabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void loadContent() {
        super.loadContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with requestWindowFeature in onCreateDialog, this removes the dialog's own
        // title bar, because the header built in onCreateView takes its place.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Restores the id of the content frame, so the frame made again in onCreateView matches
        // the container id of the content fragment that the child fragment manager restores.
        if (savedInstanceState != null) {
            contentId = savedInstanceState.getInt("contentId", 0);
        }
        for (Observer observer : observers) {
            AnalyticsObservable.getInstance().addObserver(observer);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("contentId", contentId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the screen sits in a layout. When shown as a dialog, MATCH_PARENT
        // in both directions makes the window fill the screen.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(getActivity());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = new Button(getActivity());
        back.setText(R.string.Back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        header.addView(back);
        titleView = new TextView(getActivity());
        // Opaque white, so the title reads against the coloured header background.
        titleView.setTextColor(0xFFFFFFFF);
        // A width of 0 with weight 1 gives the title all the header width that the back button
        // leaves.
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        headerView = header;
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout frame = new FrameLayout(getActivity());
        // A contentId of 0 means no id yet: first creation, or no saved state. generateViewId
        // returns an id that no other generated view in the app uses.
        if (contentId == 0) {
            contentId = View.generateViewId();
        }
        frame.setId(contentId);
        // A height of 0 with weight 1 lets the frame fill all the height under the header.
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // The views now exist, so any settings made before this point are applied here.
        applySettings();

        // The content is made once per instance. When only the view is rebuilt, the existing
        // content is kept and no new transaction runs. The replace puts the content in the frame
        // and takes out any fragment already held in that id.
        if (content == null) {
            content = createContent();
            if (content != null) {
                content.setDialogFragment(this);
                getChildFragmentManager().beginTransaction().replace(contentId, content).commit();
            }
        }
        return root;
    }

    /**
     * Closes the screen: dismisses it when it is shown as a dialog, else pops it off the back stack.
     */
    protected void close() {
        // getDialog is non-null only when the screen is shown as a dialog. Allowing state loss
        // lets the back button close it even after the activity has saved its state. Otherwise,
        // the last entry of the holding manager's back stack is popped.
        if (getDialog() != null) {
            dismissAllowingStateLoss();
        } else if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroy() {
        // This undoes the registration done in onCreate, using the same list, before the
        // superclass tears down.
        for (Observer observer : observers) {
            AnalyticsObservable.getInstance().deleteObserver(observer);
        }
        super.onDestroy();
    }
}
