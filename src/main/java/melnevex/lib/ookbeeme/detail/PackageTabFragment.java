/*
 * Shows a full-screen dialog with two pager tabs, a personal package purchase page and a buffet
 * page, and opens it on the buffet tab. The view and its pages are built once in onCreateView and
 * cached in rootView. The buffet page is a web view given the corporate package purchase URL taken
 * from the user's session. The callback is passed on to the purchase page when the tabs are built.
 */
package melnevex.lib.ookbeeme.detail;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import melnevex.lib.analytic.BaseDialog;
import melnevex.lib.ookbeeme.pager.FragmentListPagerAdapter;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.corporate.CorporateInfo;
import melnevex.lib.ookbeeme.service.userapi.corporate.LevelInfo;
import melnevex.lib.ookbeeme.utils.ContentFilter;

public class PackageTabFragment extends BaseDialog {

    /**
     * The view is cached, so later onCreateView calls return it without rebuilding the pages.
     */
    private View rootView;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager pager;
    private String buffetTabTitle = "";
    private FragmentListPagerAdapter pagerAdapter;
    /**
     * The callback must be set before onCreateView; addPersonalTab hands it to BuyPackageFragment
     * only once.
     */
    private ContentFilter callback;

    public static PackageTabFragment newInstance() {
        return new PackageTabFragment();
    }

    public void setCallback(ContentFilter callback) {
        this.callback = callback;
    }


    @Override
    public void onStart() {
        super.onStart();
        getPageAnalytics().setScreenName("Store");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.package_main_tab, container, false);

            ArrayList<String> titles = new ArrayList<>();
            ArrayList<Fragment> fragments = new ArrayList<>();

            // The call order fixes the tab positions: personal at index 0, buffet at index 1.
            addPersonalTab(titles, fragments);
            addBuffetTab(titles, fragments);

            tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
            pager = (ViewPager) rootView.findViewById(R.id.pager);

            pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), fragments, titles);
            pager.setAdapter(pagerAdapter);
            // The offscreen limit equals the tab count, so both pages stay alive while the user
            // switches between them.
            pager.setOffscreenPageLimit(titles.size());

            // This needs buffetTabTitle, which addBuffetTab sets, and the adapter set on the pager
            // just above.
            selectBuffetTab(titles);

            int colorCode = getActivity().getResources().getColor(R.color.bg_melnevex_me);

            tabStrip.setIndicatorColor(colorCode);
            tabStrip.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.main_tab_discover));
            tabStrip.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf"), Typeface.NORMAL);
            tabStrip.setViewPager(pager);
        }

        return rootView;
    }

    @Override
    protected void trackScreen() {

    }

    @Override
    protected String getScreenName() {
        return "buy-package";
    }

    private void addBuffetTab(ArrayList<String> titles, ArrayList<Fragment> fragments) {

        // getUserName returns the gang's corporate package purchase URL, or "" when none is found.
        fragments.add(WebViewDialogFragment.newInstance(getUserName()));

        buffetTabTitle = getResources().getString(R.string.my_package_buffet_gang);
        titles.add(buffetTabTitle);

    }

    private void addPersonalTab(ArrayList<String> titles, ArrayList<Fragment> fragments) {

        BuyPackageFragment buyFragment = BuyPackageFragment.newInstance("", "");
        buyFragment.setCallback(callback);

        fragments.add(buyFragment);
        titles.add(getResources().getString(R.string
                .my_package_personal));

    }

    @Override
    public void update(Observable observable, Object o) {

    }

    /**
     * Returns "" when the corporate info, the gang level or the URL is null. The session and its
     * user must not be null.
     */
    private String getUserName() {
        String userName = "";

        CorporateInfo corpInfo = UserManager.getInstance().getSession().getUser().getCorporateInfo();

        if (corpInfo != null) {
            LevelInfo corp = corpInfo.getGang();
            if (corp != null) {
                userName = corp.getBuyCorporatePackageUrl();
                userName = userName == null ? "" : userName;
            }
        }

        return userName;
    }

    /**
     * Titles are matched without regard to case. With the titles [personal, buffet], index 1 is
     * selected with a smooth scroll.
     */
    private void selectBuffetTab(List<String> titles) {
        for (String title : titles) {
            if (title.equalsIgnoreCase(buffetTabTitle)) {

                pager.setCurrentItem(titles.indexOf(title), true);
            }
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // The style is set before the dialog is shown, so it opens without a frame on a
        // no-action-bar theme. Both show overloads do the same.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_Light_NoActionBar);
        return super.show(transaction, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_Light_NoActionBar);
        super.show(manager, tag);
    }
}
