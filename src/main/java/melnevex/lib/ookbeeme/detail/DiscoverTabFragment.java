/*
 * Shows a tabbed discovery screen with one tab for each catalog section in the current catalog:
 * magazines, books and audio books, plus Disney books when the user's feature permissions allow
 * it. The root view is inflated only once. The tabs are built when a catalog is present, either on
 * the first onCreateView or later through updateTabs. Each tab fragment is created on first use
 * and cached in its own field, so a rebuild reuses it. The public fan-out methods reach every tab
 * created so far. Tab setup also wires the footer buttons and a quick-return footer shared by all
 * tabs. It then applies any tab that selectTab asked for earlier.
 */
package melnevex.lib.ookbeeme.detail;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import melnevex.lib.AppUtils;
import melnevex.lib.analytic.AnalyticEvent;
import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.DrawerManager;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.acitivity.session.SessionHolder;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.pager.FragmentListPagerAdapter;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;
import melnevex.lib.ookbeeme.utils.MagazineItemListener;
import melnevex.lib.ookbeeme.utils.ProfileSettings;

public class DiscoverTabFragment extends BaseFragment
{
    public static DiscoverTabFragment newInstance()
    {
        return new DiscoverTabFragment();
    }

    private View rootView;
    private ViewPager pager;
    private PagerSlidingTabStrip tabStrip;
    /**
     * Rebuilt together with tabDescriptions on each buildTabFragments call; index i of both arrays
     * matches fragment i of the array that call returns.
     */
    private String[] tabTitles;
    private String[] tabDescriptions;
    /**
     * Number of tabs from the last setupTabs; selectTab loops over this many pages.
     */
    private int tabCount;
    private FragmentListPagerAdapter pagerAdapter;
    /**
     * Session user read in onCreate, handed to each tab fragment through setOptions when that
     * fragment is created.
     */
    private MagazineItemListener options;
    private DiscoverFragment disneyFragment;
    private ProfileSettings tabCallback;
    /**
     * One listener instance given to every tab fragment, so scrolling in any tab drives the same
     * footer.
     */
    private com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener footerListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before any tab fragment is created, because the get*Fragment methods pass it
        // on at creation.
        options = SessionHolder.getInstance().getUser();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()
    {
        // Image loading is paused while the fragment is not in the foreground; onResume resumes
        // it.
        ImageLoader.getInstance().pause();
        super.onPause();
    }

    @Override
    public void onStop()
    {
        // Drops the images held in the memory cache once the screen is no longer visible.
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ImageLoader.getInstance().resume();
    }

    @Override
    protected void setupTracking()
    {

    }

    @Override
    protected String getScreenName()
    {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Later calls return the same view without rebuilding the tabs; only the first inflation
        // triggers tab building.
        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.v3_with_mefooter_maintab, container, false);
            // Passes false, which reaches the newInstance calls as loadData for tab fragments
            // created now.
            loadTabsIfReady(false);
            return rootView;
        }
        else
            return rootView;
    }

    /**
     * Does nothing while CatalogHolder has no current catalog; a later updateTabs call must then
     * build the tabs. The flag is forwarded to setupTabs as showIconTab and ends up as loadData
     * for newly created tab fragments.
     */
    private void loadTabsIfReady(boolean resetPosition)
    {
        CatalogInfo info = CatalogHolder.getInstance().getCurrentCatalog();

        if(info != null)
        {
            setupTabs(resetPosition);
        }
    }

    /**
     * Tabs are always ordered magazines, books, audio, Disney, and a section is included only when
     * its part of the catalog is non-null. For a catalog with only books and audio and Disney
     * disabled, the result is [book, audio] with titles [books, audio_books], so page 0 is books.
     * Callers must ensure the current catalog is non-null, since info is dereferenced directly.
     */
    private Fragment[] buildTabFragments(boolean showIconTab)
    {
        CatalogInfo info = CatalogHolder.getInstance().getCurrentCatalog();

        List<Fragment> tabFragments = new ArrayList<>();
        List<String> tabTitleList = new ArrayList<>();
        List<String> tabDescList = new ArrayList<>();

        if(info.getCatalogMagazine() != null)
        {
            tabFragments.add(getMagazineFragment(showIconTab));
            tabTitleList.add(getString(R.string.magazines));
            tabDescList.add(getString(R.string.at_menu_discover_magazines));
        }

        if(info.getCatalogBook() != null)
        {
            tabFragments.add(getBookFragment(showIconTab));
            tabTitleList.add(getString(R.string.books));
            tabDescList.add(getString(R.string.at_menu_discover_books));
        }

        if(info.getCatalogAudio() != null)
        {
            tabFragments.add(getAudioFragment(showIconTab));
            tabTitleList.add(getString(R.string.audio_books));
            tabDescList.add(getString(R.string.at_menu_discover_audio));
        }

        // The Disney tab needs both the user's feature flag and a Disney catalog part. Every link
        // in the session chain is dereferenced without a null check.
        if(UserManager.getInstance().getSession().getUser().getPermissions().getFeatures().isDisneyEnabled() && info.getCatalogDisneyBooks() != null)
        {
            tabFragments.add(getDisneyFragment(showIconTab));
            tabTitleList.add(getString(R.string.disney_books));
            tabDescList.add(getString(R.string.at_menu_discover_disney));
        }

        tabTitles = tabTitleList.toArray(new String[tabTitleList.size()]);
        tabDescriptions = tabDescList.toArray(new String[tabDescList.size()]);
        return tabFragments.toArray(new Fragment[tabFragments.size()]);
    }

    private DiscoverFragment magazineFragment;

    /**
     * The first call creates and caches the fragment, and loadData matters only then. Later calls
     * return the cached instance, and if it reports isRefreshing, its loaded state is reset and it
     * loads again.
     */
    public Fragment getMagazineFragment(boolean loadData)
    {
        if(magazineFragment == null){
            magazineFragment = MagazineCatalogFragment.newInstance(loadData);
            magazineFragment.setOptions(options);
        }else if(magazineFragment.isRefreshing()){
            magazineFragment.resetLoaded();
            magazineFragment.loadData();
        }

        return magazineFragment;
    }

    private DiscoverFragment bookFragment;

    /**
     * Same create-or-reload pattern as getMagazineFragment, for the books tab.
     */
    public Fragment getBookFragment(boolean loadData)
    {
        if(bookFragment == null){
            bookFragment = BookCatalogFragment.newInstance(loadData);
            bookFragment.setOptions(options);
        }else if(bookFragment.isRefreshing()){
            bookFragment.resetLoaded();
            bookFragment.loadData();
        }

        return bookFragment;
    }

    private DiscoverFragment audioFragment;

    /**
     * Same create-or-reload pattern as getMagazineFragment, for the audio tab.
     */
    public Fragment getAudioFragment(boolean loadData)
    {
        if(audioFragment == null){
            audioFragment = AudioCatalogFragment.newInstance(loadData);
            audioFragment.setOptions(options);
        }else if(audioFragment.isRefreshing()){
            audioFragment.resetLoaded();
            audioFragment.loadData();
        }

        return audioFragment;
    }


    /**
     * Same create-or-reload pattern as getMagazineFragment, for the Disney tab.
     */
    public Fragment getDisneyFragment(boolean loadData)
    {
        if(disneyFragment == null){
            disneyFragment = DisneyBookCatalogFragment.newInstance(loadData);
            disneyFragment.setOptions(options);
        }else if(disneyFragment.isRefreshing()){
            disneyFragment.resetLoaded();
            disneyFragment.loadData();
        }

        return disneyFragment;
    }

    /**
     * Last selected page index, kept across tab rebuilds. If the user was on page 3 (Disney) and a
     * rebuild leaves only 3 tabs, then 3 >= 3 resets it to 0.
     */
    private int currentPage = 0;
    // A tab asked for before the tabs were built (a fresh fragment, or no catalog yet); setupTabs selects it.
    private ContentType pendingTab;

    private void setupTabs(boolean showIconTab)
    {
        // getActivity() is dereferenced here and below, so the fragment must be attached to an
        // activity when this runs.
        if(!getActivity().isFinishing())
        {
            if(!this.isDetached()){
                final Fragment[] fragments = buildTabFragments(showIconTab);

                // Re-applies the stored callback so fragments created by the buildTabFragments
                // call just above also receive it.
                if(tabCallback != null)
                    setTabCallback(tabCallback);

                tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
                pager = (ViewPager)rootView.findViewById(R.id.pager);
                // A new adapter is made on every rebuild, but it wraps the cached fragment
                // instances.
                pagerAdapter = new FragmentListPagerAdapter(getFragmentManager(), fragments, tabTitles);

                pager.setAdapter(pagerAdapter);
                tabCount = tabTitles.length;

                // With the limit equal to the tab count, every tab stays alive off screen, so
                // switching tabs does not destroy their views.
                pager.setOffscreenPageLimit(tabCount);
                int color = getActivity().getResources().getColor(R.color.txt_color_tab_bar);
                tabStrip.setIndicatorColor(color);
                tabStrip.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.main_tab_discover));

                tabStrip.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf"), Typeface.NORMAL);
                tabStrip.setTextColor(color);
                // Must follow setAdapter, because the strip reads its titles from the pager's
                // adapter.
                tabStrip.setViewPager(pager);

                if (currentPage >= fragments.length)
                {
                    currentPage = 0;
                }

                pager.setCurrentItem(currentPage);

                final LinearLayout lBtnLibrary = (LinearLayout)rootView.findViewById(R.id.linear_btn_library);
                final LinearLayout lBtnDiscover = (LinearLayout)rootView.findViewById(R.id.linear_btn_discover);
                final LinearLayout lBtnExplore = (LinearLayout)rootView.findViewById(R.id.linear_btn_explore);
                final LinearLayout footerLayout = (LinearLayout)rootView.findViewById(R.id.footer);

                final ImageView iconFooter = (ImageView)rootView.findViewById(R.id.discover_footer_imageView);
                final TextView footerTextView = (TextView)rootView.findViewById(R.id.discover_footer_textView);
                final TextView alertTextView = (TextView)rootView.findViewById(R.id.alert_new_textView);

                iconFooter.setEnabled(false);
                footerTextView.setEnabled(false);

                // The alert label is shown only when the companion app package is not installed on
                // the device.
                if(MainMenu.isAppInstalled(getActivity(), "com.melnevex.ookbeeapp")){
                    alertTextView.setVisibility(View.GONE);
                }else{
                    alertTextView.setVisibility(View.VISIBLE);
                }

                // Tapping this button opens the companion app package through MainMenu.openApp.
                rootView.findViewById(R.id.linear_btn_melnevex_red).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        MainMenu.openApp(getActivity(), "com.melnevex.ookbeeapp");
                    }

                    private int getIconRes()
                    {
                        int resId = R.drawable.me_ic_launcher;

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            resId = R.mipmap.ic_launcher_white;
                        }
                        return resId;
                    }
                });


                lBtnLibrary.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Registered users are taken to their profile, and everyone else to login.
                        if( UserManager.getInstance().getSession().isRegistered())
                        {
                            DrawerManager.getInstance().getDrawerListener().openProfile();
                        }
                        else
                        {
                            DrawerManager.getInstance().getDrawerListener().openLogin();
                        }
                    }
                });

                lBtnDiscover.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                });

                lBtnExplore.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Opens the drawer page with a null argument.
                        DrawerManager.getInstance().getDrawerListener().openDrawerPage(null);
                    }
                });

                // 50dp converted to pixels for this device and passed as the footer's translation
                // bound. The footer snaps fully in or out.
                final int padding = AppUtils.dpToPixels(50, getActivity());
                footerListener = new com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener.Builder(com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType.FOOTER)
                        .footer(footerLayout)
                        .minFooterTranslation(padding)
                        .isSnappable(true)
                        .build();

                // Must run after footerListener is built, because applyFooter skips every fragment
                // while the listener is null.
                applyFooter(fragments);

                // Registered on the strip rather than the pager, because setViewPager makes the
                // strip the pager's own listener, and the strip forwards page events to this
                // delegate.
                tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
                {
                    @Override
                    public void onPageScrollStateChanged(int state)
                    {

                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                    {

                    }

                    @Override
                    public void onPageSelected(int position)
                    {
                        // Kept so that a later rebuild reopens this page.
                        currentPage = position;

                        // Turns banner refreshing on for the selected tab only and off for all
                        // others. The array is the one captured when these tabs were built, and a
                        // rebuild installs a new listener with the new array.
                        DiscoverFragment selectedFragment = (DiscoverFragment)fragments[position];
                        if(selectedFragment != null)
                            selectedFragment.setBannerRefreshing(true);

                        for(int i = 0 ; i < fragments.length; i++){
                            DiscoverFragment fragment = (DiscoverFragment)fragments[i];
                            if(fragment != null && !fragment.equals(selectedFragment))
                                fragment.setBannerRefreshing(false);
                        }

                    }
                });

                // With zero or one tab there is nothing to switch between, so the strip is hidden.
                if (tabTitles.length <= 1)
                {
                    tabStrip.setVisibility(View.GONE);
                }
                else
                {
                    tabStrip.setVisibility(View.VISIBLE);
                }

                // Sets accessibility descriptions on the tab titles. The strip's first child holds
                // one view per tab, each searched for R.id.tab_title. This runs only when the
                // description count matches the page count, and any exception from an unexpected
                // view structure is caught so the rest of setup still runs.
                try
                {
                    int length = pager.getAdapter().getCount();
                    if(tabDescriptions.length == length)
                    {
                        for(int i = 0; i < length; i++)
                        {
                            LinearLayout ll = (LinearLayout)tabStrip.getChildAt(0);
                            TextView tv = (TextView)ll.getChildAt(i).findViewById(R.id.tab_title);
                            if(tv != null) tv.setContentDescription(tabDescriptions[i]);
                        }
                    }
                }
                catch(Exception err){}

                // Applied last, once the pager and adapter exist, then cleared so it does not
                // apply again on the next rebuild.
                if(pendingTab != null)
                {
                    selectTab(pendingTab);
                    pendingTab = null;
                }
            }
        }
    }



    /**
     * Every array element comes from buildTabFragments, so the cast to DiscoverFragment holds.
     */
    private void applyFooter(Fragment[] fragments)
    {
        for(int i = 0; i < fragments.length; i++){
            DiscoverFragment fragment = (DiscoverFragment)fragments[i];

            if(fragment != null)
            {
                if(footerListener != null)
                    fragment.setScrollListener(footerListener);
            }
        }

    }

    /**
     * Returns 0 until the tabs have been built.
     */
    public int getCurrentTab()
    {
        if(pager != null)
            return pager.getCurrentItem();
        else
            return 0;
    }

    /**
     * Tabs are matched by displayed title. These strings must stay the same resources used in
     * buildTabFragments. type must not be null. Before the tabs are built it is kept for setupTabs.
     */
    public void selectTab(ContentType type)
    {
        if(pager == null)
        {
            pendingTab = type;
            return;
        }

        // A type not listed below leaves the title empty, which matches no tab, so the current
        // page stays unchanged.
        String title = "";

        if(type.equals(ContentType.MAGAZINE))
            title = getString(R.string.magazines);
        else if(type.equals(ContentType.AUDIO))
            title = getString(R.string.audio_books);
        else if(type.equals(ContentType.BOOK))
            title = getString(R.string.books);
        else if(type.equals(ContentType.DISNEYBOOK))
            title = getString(R.string.disney_books);

        // If the tabs are [Books, Audio] and type is AUDIO, then audio_books matches at i = 1 and
        // page 1 is selected.
        for(int i = 0; i < tabCount; i++){
            if(pager.getAdapter().getPageTitle(i).equals(title)){
                if(pager != null)
                    pager.setCurrentItem(i);
            }
        }
    }

    /**
     * Pushes the callback to each tab created so far. setupTabs re-applies the stored value to
     * tabs created later.
     */
    public void setTabCallback(ProfileSettings mainMenu)
    {
        this.tabCallback = mainMenu;

        if(bookFragment != null)
            bookFragment.setCallback(tabCallback);

        if(magazineFragment != null)
            magazineFragment.setCallback(tabCallback);

        if(audioFragment != null)
            audioFragment.setCallback(tabCallback);

        if(disneyFragment != null)
            disneyFragment.setCallback(tabCallback);
    }

    /**
     * Stores the catalog globally before pushing it to the existing tabs. The tab set itself is
     * not rebuilt, so adding or removing a section needs updateTabs.
     */
    public void updateCatalog(CatalogInfo info)
    {
        CatalogHolder.getInstance().setCurrentCatalog(info);
        if(bookFragment != null)
            bookFragment.applyCatalog(info, false);

        if(magazineFragment != null)
            magazineFragment.applyCatalog(info, false);

        if(audioFragment != null)
            audioFragment.applyCatalog(info, false);

        if(disneyFragment != null)
            disneyFragment.applyCatalog(info, false);
    }

    /**
     * Asks each existing tab to restore its scroll position; uncreated tabs are skipped.
     */
    public void reloadFragments()
    {
        if(bookFragment != null)
            bookFragment.restoreScrollPosition();

        if(magazineFragment != null)
            magazineFragment.restoreScrollPosition();

        if(audioFragment != null)
            audioFragment.restoreScrollPosition();

        if(disneyFragment != null)
            disneyFragment.restoreScrollPosition();
    }

    /**
     * Does nothing before onCreateView has inflated the root view.
     */
    public void updateTabs(boolean showIconTab)
    {
        if(rootView != null)
            loadTabsIfReady(showIconTab);
    }

    /**
     * Has each existing tab refresh its catalog data; uncreated tabs are skipped.
     */
    public void resetFragments()
    {
        if(bookFragment != null)
            bookFragment.refreshCatalog();

        if(magazineFragment != null)
            magazineFragment.refreshCatalog();

        if(audioFragment != null)
            audioFragment.refreshCatalog();

        if(disneyFragment != null)
            disneyFragment.refreshCatalog();
    }

    /**
     * Triggers loadData on each tab created so far.
     */
    public void loadFragments()
    {
        if(bookFragment != null)
            bookFragment.loadData();

        if(magazineFragment != null)
            magazineFragment.loadData();

        if(audioFragment != null)
            audioFragment.loadData();

        if(disneyFragment != null)
            disneyFragment.loadData();
    }

    /**
     * Refresh and reset analytic events both lead to resetFragments; every other notification is
     * ignored.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        if(data instanceof AnalyticEvent)
        {
            AnalyticEvent event = (AnalyticEvent)data;
            if(event.getType() == AnalyticEvent.EVENT_REFRESH)
            {
                this.resetFragments();
            }
            else if(event.getType() == AnalyticEvent.EVENT_RESET)
            {
                this.resetFragments();
            }
        }
    }
}
