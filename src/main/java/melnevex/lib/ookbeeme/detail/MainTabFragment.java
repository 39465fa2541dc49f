/*
 * Builds the packages screen as a swipeable tab strip over a ViewPager. A personal packages tab
 * always comes first; a second tab, either a corporate packages list or a web page from the
 * profile's gang dashboard URL, is added depending on the profile info in UserManager's session.
 * onCreateView builds titles and fragments in parallel lists, hands them to the pager adapter,
 * then selectTab chooses the opening page from the same profile. The whole view is built once and
 * reused.
 */
package melnevex.lib.ookbeeme.detail;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.pager.FragmentListPagerAdapter;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.corporate.CorporateInfo;
import melnevex.lib.ookbeeme.utils.ListFilter;

public class MainTabFragment extends Fragment {
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private FragmentListPagerAdapter pagerAdapter;
    private View rootView;
    /**
     * Only one of these is ever set, by addSecondTab, and selectTab compares tab titles against
     * them to find the second tab.
     */
    private String corporateTabTitle = "";
    private String buffetGangTabTitle = "";

    /**
     * Passed to both MyPackagesFragment tabs through setListener.
     */
    private ListFilter tabFilter;

    public static MainTabFragment newInstance() {
        return new MainTabFragment();
    }

    public MainTabFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // rootView is cached, so the tabs and adapter are built only on the first call and later
        // calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.package_main_tab, container, false);
            tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
            viewPager = (ViewPager) rootView.findViewById(R.id.pager);
            // The two lists are filled in step, so the title at index i labels the fragment at
            // index i.
            ArrayList<String> titleList = new ArrayList<>();
            ArrayList<Fragment> fragmentList = new ArrayList<>();
            addPersonalTab(titleList, fragmentList);
            addSecondTab(titleList, fragmentList);
            pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), fragmentList, titleList);
            viewPager.setAdapter(pagerAdapter);
            // The limit equals the tab count (for example 2), keeping every page alive while
            // another is shown.
            viewPager.setOffscreenPageLimit(titleList.size());
            // Must run after setAdapter, since setCurrentItem needs the adapter's pages to exist.
            selectTab(titleList);
            // The same color serves for the indicator and the tab text.
            int textColor = getActivity().getResources().getColor(R.color.txt_color_tab_bar);
            tabStrip.setIndicatorColor(textColor);
            tabStrip.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.main_tab_discover));
            tabStrip.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/Roboto-Regular.ttf"), Typeface.NORMAL);
            tabStrip.setTextColor(textColor);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            return rootView;

        } else {
            return rootView;
        }

    }

    /**
     * An expired profile (remaining days 0 or less) opens on the personal tab; otherwise,
     * including when there is no profile, the pager moves to whichever second tab was added.
     * Example: a corporate profile with 5 days left selects index 1; the same profile with 0 days
     * selects index 0.
     */
    private void selectTab(List<String> titleList) {
        CorporateInfo corporateInfo = UserManager.getInstance().getSession().getUser().getProfileCallback();
        if (corporateInfo != null && corporateInfo.getRemainingDayCount() <= 0) {
            for (String title : titleList) {
                if (title.equalsIgnoreCase(getResources().getString(R.string.my_package_personal))) {
                    viewPager.setCurrentItem(titleList.indexOf(title), true);
                }
            }
        } else {
            for (String title : titleList) {
                if (title.equalsIgnoreCase(corporateTabTitle)) {
                    viewPager.setCurrentItem(titleList.indexOf(title), true);
                } else if (title.equalsIgnoreCase(buffetGangTabTitle)) {
                    viewPager.setCurrentItem(titleList.indexOf(title), true);
                }
            }
        }
    }

    /**
     * With no profile at all, neither branch runs and the screen has only the personal tab.
     */
    private void addSecondTab(ArrayList<String> titleList, ArrayList<Fragment> fragmentList) {
        if (isCorporateUser()) {
            MyPackagesFragment corporate = MyPackagesFragment.newInstance();
            corporate.setListener(tabFilter);
            corporate.setMode(MyPackagesFragment.MODE_CORPORATE);
            fragmentList.add(corporate);
            corporateTabTitle = getResources().getString(R.string.my_package_corporate);
            titleList.add(corporateTabTitle);
        } else if (UserManager.getInstance().getSession().getUser().getProfileCallback() != null) {
            // A user who is not corporate but has profile info gets a web page loaded from the
            // gang URL in the profile.
            WebViewDialogFragment webViewFragment = WebViewDialogFragment.newInstance(
                    UserManager.getInstance().getSession().getUser().getProfileCallback().getGang().getDashboardUrl());
            fragmentList.add(webViewFragment);
            buffetGangTabTitle = getResources().getString(R.string.my_package_buffet_gang);
            titleList.add(buffetGangTabTitle);
        }
    }

    /**
     * Adds the personal packages tab.
     */
    private void addPersonalTab(ArrayList<String> titleList, ArrayList<Fragment> fragmentList) {

        MyPackagesFragment personal = MyPackagesFragment.newInstance();
        personal.setListener(tabFilter);
        personal.setMode(MyPackagesFragment.MODE_PERSONAL);
        fragmentList.add(personal);
        titleList.add(getResources().getString(R.string.my_package_personal));
    }

    /**
     * True only when a profile exists and it has no gang; a profile with a gang leads addSecondTab
     * to its web page tab.
     */
    private boolean isCorporateUser() {
        CorporateInfo corporateInfo = UserManager.getInstance().getSession().getUser().getProfileCallback();
        if (corporateInfo != null && corporateInfo.getGang() == null) {
            return true;
        } else {
            return false;
        }
    }
}
