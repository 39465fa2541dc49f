/*
 * Builds a tabbed explore screen with one page per section in the current catalog: magazines,
 * books, audio, and a fourth section shown only when the user's permissions enable it. A footer of
 * navigation buttons slides away with list scrolling. onViewCreated does all setup, but only when
 * CatalogHolder already has a current catalog. createTabFragments fills fragments, tabTitles and
 * tabDescriptions together, and setupViewPager reads all three, so they must keep the same length
 * and order. A catalog-changed event reaching update calls refreshTabs, which rebuilds the tabs,
 * keeps the selected index when it still fits, and re-attaches the scroll listener.
 */
package melnevex.lib.ookbeeme.detail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener;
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
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.pager.FragmentListPagerAdapter;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;

public class ExploreFragment extends BaseFragment {

	private FragmentListPagerAdapter pagerAdapter;
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;

	public static ExploreFragment newInstance() {
		return new ExploreFragment();
	}

	/**
	 * Title of each tab, index-aligned with fragments; both arrays are replaced only by
	 * createTabFragments.
	 */
	private String[] tabTitles;
    /**
     * Accessibility description for each tab, in the same order as tabTitles.
     */
    private String[] tabDescriptions;
	/**
	 * Inflated on the first onCreateView and returned unchanged by later calls; refreshTabs treats
	 * null here as no view yet.
	 */
	private View rootView;
	private Fragment[] fragments;
    private ContentType contentType;
    /**
     * Each of these holds the latest tab fragment of its kind from createTabFragments; a section
     * absent from the catalog does not clear its field.
     */
    private ExploreListFragment bookFragment;
    private ExploreListFragment magazineFragment;
    private ExploreListFragment audioFragment;
    private ExploreListFragment disneyFragment;
    /**
     * Built in onViewCreated and still null if there was no catalog then; attachQuickReturn skips
     * fragments while it is null.
     */
    private QuickReturnListViewOnScrollListener quickReturnHelper;
    /**
     * Number of tabs as of the last setupViewPager; selectTab scans this many adapter titles.
     */
    int tabCount;
    /**
     * Index of the page last chosen through the tab strip; setupViewPager restores it, and resets
     * it to 0 when the new tab list is shorter.
     */
    private int selectedTab = 0;

    /**
     * Only stored here; setupViewPager reads it after building the pager and jumps to the matching
     * tab, so it takes effect at the next setup.
     */
    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onStart() {
		super.onStart();
        // Reported on every start, not only the first, so each return to the screen is tracked
        // again.
        getPageAnalytics().trackScreen("Explore");
	}

	@Override
	public void onStop() {
		// Empties the shared image loader's memory cache each time the fragment stops, so images
		// shown later are loaded again instead of taken from memory.
		ImageLoader.getInstance().clearMemoryCache();
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		// The view is inflated once; later calls hand back the same tree with its pager and
		// listeners still in place.
		if (rootView == null)
			rootView = inflater.inflate(R.layout.explore_maintab, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without a current catalog nothing below runs: no tabs, no footer click handlers and no
		// quick-return helper. A later refreshTabs can build the tabs but not the rest.
		if (CatalogHolder.getInstance().getCurrentCatalog() != null) {
			setupViewPager();

			LinearLayout buttonLibrary = (LinearLayout) rootView.findViewById(R.id.linear_btn_library);
			LinearLayout buttonDiscover = (LinearLayout) rootView.findViewById(R.id.linear_btn_discover);
            LinearLayout buttonExplore = (LinearLayout) rootView.findViewById(R.id.linear_btn_explore);
            ImageView exploreImage = (ImageView) rootView.findViewById(R.id.explore_footer_imageView);
            TextView exploreText = (TextView) rootView.findViewById(R.id.explore_footer_textView);
            TextView alertNew = (TextView) rootView.findViewById(R.id.alert_new_textView);
            // The explore item's icon and text are drawn disabled, and its click handler below
            // does nothing.
            exploreImage.setEnabled(false);
            exploreText.setEnabled(false);

			// The badge on the external-app button shows only while that package is not installed
			// on the device.
			if (MainMenu.isAppInstalled(getActivity(), "com.melnevex.ookbeeapp")) {
				alertNew.setVisibility(View.GONE);
			} else {
				alertNew.setVisibility(View.VISIBLE);
			}

			rootView.findViewById(R.id.linear_btn_melnevex_red).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MainMenu.openApp(getActivity(), "com.melnevex.ookbeeapp");
				}
			});
            LinearLayout footer = (LinearLayout) rootView.findViewById(R.id.footer);
            // 50 dp converted to pixels for this screen, passed to the quick-return builder as the
            // footer's minimum translation.
            int pixels = AppUtils.dpToPixels(50, getActivity());
            quickReturnHelper = new QuickReturnListViewOnScrollListener.Builder(com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType.FOOTER)
                    .footer(footer)
                    .minFooterTranslation(pixels)
                    .isSnappable(true)
                    .build();

            // Needs quickReturnHelper to exist, so it comes after the builder; setupViewPager
            // above has already filled fragments.
            attachQuickReturn(fragments);

			buttonLibrary.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Users without a registered session are sent to sign-in instead of the
					// library.
					if (!UserManager.getInstance().getSession().isRegistered()) {
						DrawerManager.getInstance().getDrawerListener().showSignIn();
					} else {
						DrawerManager.getInstance().getDrawerListener().showLibrary();
					}
				}
			});

			buttonDiscover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DrawerManager.getInstance().getDrawerListener().showDiscover(null);
				}
			});

            buttonExplore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
		}
	}

	/**
	 * This replaces fragments, tabTitles and tabDescriptions, then sets up the pager again. It
	 * needs both a view and a catalog, because createTabFragments reads the catalog and the
	 * activity.
	 */
	public void refreshTabs() {
		if (rootView != null && CatalogHolder.getInstance().getCurrentCatalog() != null) {
			loadFragments();
			setupViewPager();
			// New tab fragments lack the scroll listener, so it is attached again; before
			// onViewCreated has built the helper this does nothing.
			attachQuickReturn(fragments);
		}
	}

	private void loadFragments() {
		fragments = createTabFragments();
	}

	private void setupViewPager() {
		// Reuses existing fragments and creates them only when there are none; refreshTabs always
		// reloads before calling here. With an empty catalog the array stays empty, so every call
		// tries again.
		if (fragments == null || fragments.length <= 0) {
			loadFragments();
		}

		tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
		viewPager = (ViewPager) rootView.findViewById(R.id.pager);

		// Fixed here for selectTab, which loops up to this count.
		tabCount = tabTitles.length;
		// A new adapter on the child fragment manager is set on every setup, so the pager always
		// shows the current fragments array.
		pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
		// Page changes are observed through the tab strip, which gets the pager attached below;
		// only the selected index is recorded.
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				selectedTab = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// One color serves for both the indicator and the tab text.
		int bg = getActivity().getResources().getColor(R.color.txt_color_tab_bar);
		tabStrip.setIndicatorColor(bg);
		tabStrip.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.main_tab_discover));
		tabStrip.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf"), Typeface.NORMAL);
		tabStrip.setTextColor(bg);
        tabStrip.setViewPager(viewPager);
		// Clamp for a shorter tab list: with selectedTab 3 and a rebuild that yields two tabs, the
		// pager opens at tab 0.
		if (selectedTab >= fragments.length) {
			selectedTab = 0;
		}
		viewPager.setCurrentItem(selectedTab);
		// With zero or one tab the strip is hidden, since there is nothing to switch between.
		if (tabTitles.length <= 1) {
			tabStrip.setVisibility(View.GONE);
		} else {
			tabStrip.setVisibility(View.VISIBLE);
		}

        // A set content type wins over the restored selectedTab, because selectTab runs after
        // setCurrentItem.
        if(contentType != null){
            selectTab(contentType);
        }

        // content description for accessibility
        try {
            // Relies on the tab strip's first child being a LinearLayout with one child per tab,
            // each holding a tab_title TextView; any exception is swallowed and the descriptions
            // stay unset.
            int count = viewPager.getAdapter().getCount();
            // When the counts differ no description is applied at all, so a mismatch never puts
            // text on the wrong tab.
            if(tabDescriptions.length == count) {
                for(int i=0; i < count; i++) {
                    TextView title = (TextView) ((LinearLayout) tabStrip.getChildAt(0)).getChildAt(i).findViewById(R.id.tab_title);
                    if(title != null) {
                        title.setContentDescription(tabDescriptions[i]);
                    }
                }
            }

        } catch (Exception e) {

        }

	}

    /**
     * Every entry must be an ExploreListFragment, which createTabFragments ensures; null entries
     * and a null helper are skipped.
     */
    private void attachQuickReturn(Fragment[] fragments){
        for (int i = 0; i < fragments.length; i++) {
            ExploreListFragment fragment = (ExploreListFragment) fragments[i];
            if(fragment != null && quickReturnHelper != null){
                fragment.setScrollListener(quickReturnHelper);
            }
        }
    }

	/**
	 * Reads the catalog without a null check, so callers check it first, and getActivity must be
	 * non-null. Sections are added in a fixed order, and each branch appends fragment, title and
	 * description together: a catalog with only books and audio yields Books at 0 and Audio at 1.
	 */
	private Fragment[] createTabFragments() {
		CatalogInfo catalog = CatalogHolder.getInstance().getCurrentCatalog();
        List<Fragment> list = new ArrayList<>();
        List<String> listTitle = new ArrayList<>();
        List<String> listDes = new ArrayList<>();
        if (catalog.getCatalogMagazine() != null) {
            magazineFragment = new MagazineTab();
            list.add(magazineFragment);
            listTitle.add(getActivity().getResources().getString(R.string.Magazines));
            listDes.add(getString(R.string.at_menu_explore_magazines));
        }
        if (catalog.getCatalogBook() != null) {
            bookFragment = new ExploreBookFragment();
            list.add(bookFragment);
            listTitle.add(getActivity().getResources().getString(R.string.Books));
            listDes.add(getString(R.string.at_menu_explore_books));
        }
        if (catalog.getCatalogAudio() != null) {
            audioFragment = new ExploreAudioFragment();
            list.add(audioFragment);
            listTitle.add(getActivity().getResources().getString(R.string.Audio_Books));
            listDes.add(getString(R.string.at_menu_explore_audio));
        }
        // The fourth tab needs both the permission flag on the user's session and the matching
        // catalog section.
        if (UserManager.getInstance().getSession().getUser().getPermissions().getFeatures().isDisneyEnabled()) {
            if (catalog.getCatalogDisneyBooks() != null) {
                disneyFragment = new ExploreDisneyFragment();
                list.add(disneyFragment);
                listTitle.add(getActivity().getResources().getString(R.string.disney_books));
                listDes.add(getString(R.string.at_menu_explore_disney));
            }
        }
		// Side effect: the title and description arrays are replaced here, not returned.
		tabTitles = listTitle.toArray(new String[listTitle.size()]);
        tabDescriptions = listDes.toArray(new String[listDes.size()]);
		return list.toArray(new Fragment[list.size()]);
	}

	@Override
	protected void onLazyLoad() {

	}

	@Override
	protected String getScreenName() {
		// Empty name; screen tracking happens in onStart instead.
		return "";
	}

	/**
	 * Needs setupViewPager to have run, since it uses viewPager and tabCount. Maps the type to the
	 * same localized string used as a tab title and selects the tab whose adapter title equals it;
	 * if several match, the last one wins.
	 */
	public void selectTab(ContentType contentType) {
		String tabtitle = "";
		if (contentType.equals(ContentType.MAGAZINE)) {
			tabtitle = getString(R.string.Magazines);
		} else if (contentType.equals(ContentType.AUDIO)) {
			tabtitle = getString(R.string.Audio_Books);
        } else if (contentType.equals(ContentType.BOOK)) {
            tabtitle = getString(R.string.Books);
		} else if (contentType.equals(ContentType.DISNEYBOOK)) {
			tabtitle = getString(R.string.disney_books);
        }
		for (int i = 0; i < tabCount; i++) {
			if (viewPager.getAdapter().getPageTitle(i).equals(tabtitle)) {
				if (viewPager != null) {
					viewPager.setCurrentItem(i);
				}
			}

		}

	}

	@Override
	public void update(Observable o, Object data) {
		// Only catalog-changed events trigger a rebuild; all other updates are ignored.
		if (data instanceof AnalyticEvent) {
			if (((AnalyticEvent) data).getType() == AnalyticEvent.CATALOG_CHANGED) {
				refreshTabs();
			}
		}
	}

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getDialog() is still null here, so the listener goes on the new dialog
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Back is consumed on release only when a child entry was popped; other keys
                // go to the dialog's own key handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // handleBackPress returns false after popping, so negating it returns true and
                    // the key is consumed.
                    return !handleBackPress();
                }
                return false;
            }
        });

        return dialog;
    }

    /**
     * Inverted result: false means one child back-stack entry was popped, and true means there was
     * nothing to pop, so the caller should handle back itself. popBackStack only enqueues the pop,
     * so the entry is removed asynchronously.
     */
    public boolean handleBackPress(){
        FragmentManager fragmentManager = getChildFragmentManager();
        if(fragmentManager.getBackStackEntryCount() > 0){
            fragmentManager.popBackStack();
            return false;
        }
        return true;
    }
}
