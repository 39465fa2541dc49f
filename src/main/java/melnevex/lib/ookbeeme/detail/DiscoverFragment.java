/*
 * Abstract base fragment for one discover screen: it loads the current catalog and an optional
 * banner for a content type, shows the catalog's magazine groups as shelves in a list under a
 * banner header, and opens items picked by code. loadData runs loadCatalog once until the loaded
 * flag is cleared; loadCatalog asks for the banner through loadCatalogOrBanner and then lets the
 * subclass load its content, while subclasses call requestCatalog or applyCatalog to reach
 * showCatalog. showCatalog refills the magazineGroups list in place, and the adapter reads that
 * same list. Opening an item passes a parental control or mature content check and ends by adding
 * the item to the session user. The root view is inflated once and reused, and bindViews must run
 * before the list, banner or spinners are touched.
 */
package melnevex.lib.ookbeeme.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnevex.buffet.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.AppUtils2;
import melnevex.lib.analytic.AnalyticEvent;
import melnevex.lib.analytic.AnalyticsObservable;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.DrawerManager;
import melnevex.lib.ookbeeme.MagazineShelfView;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.SchemeUrlHandler;
import melnevex.lib.ookbeeme.acitivity.session.SessionHolder;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.custom.BannerView;
import AppLog.Logger;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.catalogapi.BannerCore;
import melnevex.lib.ookbeeme.service.catalogapi.BannerInfo;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogCore;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;
import melnevex.lib.ookbeeme.service.catalogapi.ListBanner;
import melnevex.lib.ookbeeme.service.catalogapi.ListMagazine;
import melnevex.lib.ookbeeme.service.catalogapi.ListMagazineIssue;
import melnevex.lib.ookbeeme.service.catalogapi.ListMagazineIssueCore;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineDetail;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineDetailCore;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineGroupInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.ListMetaBookInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookInfo;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ookbeeme.utils.MagazineItemListener;
import melnevex.lib.ookbeeme.utils.ProfileSettings;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.ui.custom.ReloadCallback;
import melnevex.lib.ui.custom.SwipeRefreshHelper;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppSettings;
import melnevex.lib.v3.storage.StorageUtils;

import org.lucasr.twowayview.TwoWayView;

public abstract class DiscoverFragment extends UserServiceFragment implements AdapterView.OnItemClickListener, Serializable {
	/**
	 * Log tag for the offline fallback paths; it is protected so subclasses log under the same
	 * tag.
	 */
	protected static final String ETAG_TAG = "etag";
	private static final long SERIAL_VERSION_UID = -3668664368012918372L;
	/**
	 * Prefix of the banner cache key given to the spice manager; requestBanner appends the catalog
	 * name and the content type name.
	 */
	private static final String BANNER_KEY = "key_banner";
    public static final String CATALOG_KEY = "key_catalog";
    public static final String MAGAZINE_CODE_EXTRA = "magazineCodeMelnevexRed";
    /**
     * Item listener handed to every shelf view and to the see-all dialog; setupAdapter, setOptions
     * and the adapter constructor all overwrite it.
     */
    protected MagazineItemListener options;
    protected ProgressBar progressBar;
    /**
     * Shared loader singleton, given to each shelf view when the adapter first creates it.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Last banner list received; hideBanner hands it back to the banner view before removing the
     * header.
     */
    private List<BannerInfo> banners = new ArrayList<>();
    private MagazineGroupAdapter adapter;
    /**
     * The one list behind the adapter; showCatalog and refreshCatalog change it in place, so the
     * adapter only shows changes after a notify.
     */
    private List<MagazineGroupInfo> magazineGroups = new ArrayList<>();
    private ListView listView;
    private BannerView bannerView;
    private SwipeRefreshHelper swipeRefresher;
	/**
	 * Kept here so that bindViews and the banner slide listener can put the same listener back on
	 * the list.
	 */
	private com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener scrollListener;

	/**
	 * Applies the listener at once if the list exists; otherwise bindViews applies it when the
	 * views are bound.
	 */
	public void setScrollListener(com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener l) {
		scrollListener = l;
		if (listView != null) {
			listView.setOnScrollListener(scrollListener);
		}
	}

	/**
	 * Puts the quick-return listener back on the list once the banner slides.
	 */
	private BannerView.SlideListener bannerScrollListener = new BannerView.SlideListener() {

		@Override
		public void onSlide() {
			// Does nothing until bindViews has created the list.
			if (listView != null) {
				listView.setOnScrollListener(scrollListener);
			}
		}
	};
	/**
	 * Code looked up by findMagazineByScheme; it is reset to an empty string after each lookup
	 * that runs, so a code is acted on once.
	 */
	private String scheme;
	/**
	 * See-all handler given to every shelf view through createGroupView.
	 */
	protected MagazineDetailFragment.OnMagazineSelectListener groupClickListener = new MagazineDetailFragment.OnMagazineSelectListener() {

		@Override
		public void onSelect(MagazineGroupInfo group, ListMagazine magazineList, String seeAllType, int contentType) {
			((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("discover-group", "see-all", seeAllType);
			String link = group.getLinkUrl();
			String categoryId = "";
			String type = "";
			// Only book, audio and disney types derive a filter from the link; other types pass
			// both values as empty strings. The checks run in order, so a link holding both "free"
			// and "?cat=" yields "free" with an empty type.
			if ((getContentType() == ContentType.BOOK || getContentType() == ContentType.AUDIO || getContentType() == ContentType.DISNEYBOOK) && link != null && !link.isEmpty()) {
				if (link.contains("free")) {
					categoryId = "free";
				} else if (link.contains("?cat=")) {
					// Takes everything after the marker to the end of the link, so "x?cat=12&s=1"
					// gives categoryId "12&s=1".
					categoryId = link.substring(link.indexOf("?cat=") + "?cat=".length());
					type = "categoryId";
				} else if (link.contains("?pub=")) {
					categoryId = link.substring(link.indexOf("?pub=") + "?pub=".length());
					type = "publisherId";
				}
			}
			SeeAllFragment seeAll = SeeAllFragment.newInstance(seeAllType, contentType, link, categoryId, type, getContentType(), magazineList);
            seeAll.setListener(options);
			// The dialog is shown on the activity's support fragment manager under the tag
			// "browse".
			FragmentManager fm = getActivity().getSupportFragmentManager();
			seeAll.show(fm, "browse");

		    // Hook that is empty here; subclasses can react after the see-all dialog opens.
		    onItemsLoaded();
		}
	};
	/**
	 * Passed by loadData to loadCatalog; subclasses set it through setForceRefresh.
	 */
	private boolean forceRefresh;
	/**
	 * detachTopFragment works only on the last element of this list.
	 */
	private List<Fragment> fragments = new ArrayList<>();
	private int index = 0;
	/**
	 * Swipe-to-refresh callback wired up in bindViews; it forwards to onRefreshRequested.
	 */
	private ReloadCallback refreshListener = new ReloadCallback() {

		@Override
		public void onReload() {
			onRefreshRequested();
		}
	};
	/**
	 * When set, showCatalog delivers a pending section to it and runs the code lookup; when null,
	 * both steps are skipped. Banner clicks also pass it on.
	 */
	private ProfileSettings callback;
	private View rootView;
	private AdapterView.OnItemClickListener bannerClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
			// Reads the banner from the adapter the view reports, then builds a handler with its
			// link; only the constructor is called and the object is not kept.
			BannerInfo info = (BannerInfo) parent.getItemAtPosition(location);
			String url = info.getLinkUrl();
			new SchemeUrlHandler(getTracker(), getActivity(), url, callback);
		}
	};

	/**
	 * Guards loadData so the catalog loads once; resetLoaded and refreshCatalog clear it.
	 */
	private boolean loaded;
	/**
	 * True from refreshCatalog until the next hideLoading.
	 */
	private boolean refreshing;

	/**
	 * Switches the banner's auto slide on or off; it does nothing before the views are bound.
	 */
	public void setBannerRefreshing(boolean refreshing) {
		if (bannerView != null) {
			bannerView.setAutoSlide(refreshing);
		}

	}

	protected void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	protected void notifyMagazineAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public boolean isRefreshing() {
		return refreshing;
	}

    @Override
    protected String getScreenName() {
        return "discover";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen hit is only sent while a network is available; the Crashlytics key below is
        // set in every case.
        if (StorageUtils.isNetworkAvailable(getActivity())) {
            trackScreen(getScreenName());
        }
        Crashlytics.setString("Current_Screen", "Discover");
    }

	public void setCallback(ProfileSettings callback) {
		this.callback = callback;
	}

	/**
	 * Wraps the group adapter in a quick-return adapter; with null options no adapter is created
	 * and the list keeps whatever it had.
	 */
	private void setupAdapter(MagazineItemListener options) {
		this.options = options;
		if (options != null) {
			adapter = new MagazineGroupAdapter(options);
			listView.setAdapter(new com.felipecsl.quickreturn.library.widget.QuickReturnAdapter(adapter));
		}
	}

	/**
	 * Records the first visible position and its pixel offset, invalidates the data, then restores
	 * both, so rebuilt rows stay in place; position 3 at top -40 is restored with
	 * setSelectionFromTop(3, -40). It needs listView bound whenever an adapter exists.
	 */
	public void restoreScrollPosition() {
		if (adapter != null) {
			int firstPosition = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			adapter.notifyDataSetInvalidated();
			listView.setSelectionFromTop(firstPosition, top);
		}
	}

	/**
	 * Shows the spinner, requests the banner for the catalog held in CatalogHolder, then starts
	 * the subclass content load.
	 */
	protected void loadCatalog(boolean isForceRefresh) {
        setLoadingVisibility(View.VISIBLE);
		CatalogInfo catalog = CatalogHolder.getInstance().getCurrentCatalog();
		loadCatalogOrBanner(catalog, isForceRefresh);
		loadContent(isForceRefresh);

	}

	/**
	 * Writes into static MainMenu state, so the menu item and its adapter must already exist.
	 */
	private void saveCountryCode(CatalogInfo catalog) {
		MainMenu.selectCountryItem.setCountryCode(catalog.getCountryCode());
		MainMenu.menuAdapter.notifyDataSetChanged();
	}

	/**
	 * Same sequence as loadCatalog but for the given catalog, without showing the spinner, and it
	 * first stores the catalog's country code in the menu.
	 */
	public void applyCatalog(CatalogInfo catalog, boolean isForceRefresh) {
		saveCountryCode(catalog);
		loadCatalogOrBanner(catalog, isForceRefresh);
		loadContent(isForceRefresh);
	}

	/**
	 * The cache key joins key and the content type's int value: key "home" with an int value of 2
	 * gives "key_catalog_home_2".
	 */
	protected void requestCatalog(final String key, final String catalogItemId, ContentType contentType, boolean isForceRefresh) {
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest catalogItemRequest = UserManager.getInstance().getApi().getCatalogApi().requestCatalog(catalogItemId, isForceRefresh);
		getTracker().getSpiceManager().executeWithCache(catalogItemRequest, "key_catalog_" + key + "_" + contentType.getIntValue(), -1L, new ResponseCallback<CatalogCore>() {

			@Override
			public void onFailure(ServiceError error) {
				hideLoading();
				// Offline only: a copy saved as JSON in preferences is tried. Registered users use
				// the catalog id followed by their user id, so id "c7" with user 55 reads "c755";
				// guests read "c7-1".
				if(!StorageUtils.isNetworkAvailable(getActivity())){
					// offline: fall back to the catalog cached for this user
					String cacheCatalogId = catalogItemId;
					if(UserManager.getInstance().getSession().isRegistered()){
						cacheCatalogId = catalogItemId + UserManager.getInstance().getSession().getUser().getProfile().getUserId();
					}else{
						cacheCatalogId += "-1";
					}
					try{
						Gson gson = new Gson();
						String savingData = AppUtils2.getStringPref(cacheCatalogId, null);
						if(savingData == null){
							hideLoading();
							return;
						}
						CatalogCore cacheCatalogData = gson.fromJson(savingData, CatalogCore.class);
						Logger.log(ETAG_TAG,"cannot connect network return cache catalogList from gson");
						applyCatalogCore(cacheCatalogData);
					}catch(Exception exp){
						hideLoading();
						exp.printStackTrace();
					}
				}
				// The error toast appears whether or not a cached catalog was applied.
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(CatalogCore catalogData) {
				applyCatalogCore(catalogData);
			}
		});
	}

	/**
	 * A null response or a response without data only hides the loading.
	 */
	protected void applyCatalogCore(CatalogCore catalogData) {
		if (catalogData != null && catalogData.getData() != null) {
			showCatalog(catalogData.getData());
		} else {
			hideLoading();
		}
	}

	protected void applyCatalogInfo(CatalogInfo catalogData) {
		if (catalogData == null) {
			hideLoading();
		} else {
			showCatalog(catalogData);
		}
	}

	/**
	 * Order matters: the groups are replaced before onCatalogReady and the code lookup, so both
	 * see the new catalog. catalog.getMagazineGroup() must not be null.
	 */
	public void showCatalog(CatalogInfo catalog) {
		hideLoading();
		magazineGroups.clear();
		magazineGroups.addAll(catalog.getMagazineGroup());
		onCatalogReady(catalog);

		if (callback != null) {
			// The pending section is kept in static SchemeUrlHandler fields; it is delivered once
			// and then cleared so the next catalog does not repeat it.
			if (!SchemeUrlHandler.lastSection.isEmpty()) {
				callback.onSectionSelected(SchemeUrlHandler.lastSection, SchemeUrlHandler.lastContentType);
				SchemeUrlHandler.lastSection = "";
			}
			if (magazineGroups.size() != 0) {
				findMagazineByScheme(SchemeUrlHandler.lastContentType);
			}
		}
		// Only with the views bound is the adapter notified and CATALOG_VIEWED published.
		if (listView != null) {
			List<MagazineGroupInfo> slots = new ArrayList<>();
			for (MagazineGroupInfo group : catalog.getMagazineGroup()) {
				List<? extends MagazineInfo> list = group.getListMagazine();
				if (list.isEmpty()) {
					slots.add(group);
				}
			}
			if (adapter != null) {
				Logger.log("adapter", "notify adapter");
				adapter.notifyDataSetChanged();
			}
			AnalyticsObservable.getInstance().publish(new AnalyticEvent(AnalyticEvent.CATALOG_VIEWED, null));
		}
	}

    /**
     * Requires a current catalog; name "TH" with BOOK gives "key_banner_TH_BOOK". The same key is
     * read back from preferences by the offline banner fallback.
     */
    public String bannerCacheKey(){
        return "key_banner_" + CatalogHolder.getInstance().getCurrentCatalog().getName() + "_" + getContentType().name();
    }

    /**
     * Built like bannerCacheKey: name "TH" with BOOK gives "eTag_TH_BOOK"; it is handed to the
     * banner request.
     */
    public String eTagKey(){
        return "eTag_"+ CatalogHolder.getInstance().getCurrentCatalog().getName() + "_" + getContentType().name();
    }
    /**
     * The spice cache key is built from the catalog passed in, while the preference and eTag keys
     * use the catalog held in CatalogHolder.
     */
    protected void requestBanner(final String bannerId, final CatalogInfo catalog, boolean isForceRefresh) {
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest bannerRequest = UserManager.getInstance().getApi().getCatalogApi().requestBanner(bannerId,bannerCacheKey(),eTagKey(),isForceRefresh,null);
        getTracker().getSpiceManager().executeWithCache(bannerRequest, BANNER_KEY + "_" + catalog.getName() + "_" + getContentType().name(), -1L, new ResponseCallback<BannerCore>() {
            @Override
            public void onFailure(ServiceError error) {
                hideLoading();
                // Offline only: the banner JSON saved under bannerCacheKey is parsed and shown in
                // place of the failed response.
                if(!StorageUtils.isNetworkAvailable(getActivity())){
                    try{
                        Gson gson = new Gson();
                        String savingData = AppUtils2.getStringPref(bannerCacheKey(), null);
                        if(savingData == null){
                            hideLoading();
                            return;
                        }
                        BannerCore cacheBannerData = gson.fromJson(savingData, BannerCore.class);
                        Logger.log(ETAG_TAG,"cannot connect network return cache banner from gson");
                        applyBannerCore(cacheBannerData);
                    }catch(Exception exp){
                        hideLoading();
                        exp.printStackTrace();
                    }
                }
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(BannerCore bannerData) {
                applyBannerCore(bannerData);
            }
        });
    }

	/**
	 * The subclass's catalog key decides: null means this screen has no banner, so the header is
	 * removed and content loads; otherwise the key is the banner id to request.
	 */
	private void loadCatalogOrBanner(CatalogInfo catalog, boolean isForceRefresh) {
		String key = getCatalogKey();
		if (key == null) {
			hideBanner();
			loadContent(isForceRefresh);
		} else {
			requestBanner(key, catalog, isForceRefresh);
		}
	}

	/**
	 * The banner list is stored in CatalogHolder before it is shown.
	 */
	private void applyBannerCore(BannerCore bannerData) {
		if (bannerData != null && bannerData.getData() != null) {
			ListBanner bannerInfo = bannerData.getData();
			CatalogHolder.getInstance().setBanner(bannerInfo);
			showBanners(bannerInfo);

		} else {
			hideLoading();
		}
	}

	/**
	 * Needs listView and bannerView bound. An empty list removes the header through hideBanner; a
	 * null argument only hides the spinner.
	 */
	public void showBanners(ListBanner bannerInfo) {
		if (bannerInfo != null) {
			banners = bannerInfo.getList();
			if (banners.size() > 0) {
				// The header is added only when the list has none, so repeated calls never stack
				// banners; after refreshCatalog removes it, this adds it back.
				if (listView.getHeaderViewsCount() == 0) {
					listView.addHeaderView(bannerView);
					if (adapter == null) {
						adapter = new MagazineGroupAdapter(options);
					}
					adapter.notifyDataSetChanged();
				}
				bannerView.setBanners(banners);

			} else {
				hideBanner();
			}
		} else {
			setLoadingVisibility(View.GONE);

		}
	}

	/**
	 * With a root view, missing views are bound first. Without one there is no list to change, so
	 * only the adapter is notified.
	 */
	private void hideBanner() {
		if (rootView != null) {
			if (listView == null || bannerView == null) {
				bindViews();
			}
		} else {
			if (listView == null || bannerView == null) {
				if (adapter == null) {
					adapter = new MagazineGroupAdapter(options);
				}
				adapter.notifyDataSetChanged();
				return;
			}
		}
		bannerView.setBanners(banners);
		listView.removeHeaderView(bannerView);
		if (adapter == null) {
			adapter = new MagazineGroupAdapter(options);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Compares codes in upper case, so "abc12" matches "ABC12". The first match in group order
	 * opens locally; with no match the code is fetched from the server. An empty group list leaves
	 * the code set for a later catalog.
	 */
	private void findMagazineByScheme(int contentType) {
		Logger.log("scheme", "findMagazine scheme is " + scheme);
		if (scheme == null || scheme.isEmpty()) {
			return;
		}
		if (!magazineGroups.isEmpty()) {
			String seachScheme = scheme.toUpperCase();
			Logger.log("scheme", seachScheme);
			for (MagazineGroupInfo group : magazineGroups) {
				List<? extends MagazineInfo> list = group.getListMagazine();
				for (MagazineInfo magazine : list) {
					String code = magazine.getCode();
					// Every magazine in the catalog must have a non-null code, or this throws.
					String upCode = code.toUpperCase();
					if (upCode.equals(seachScheme)) {
                        openWithWarning(magazine);
						scheme = "";
						return;
					}
				}
			}
			openMagazine(scheme, contentType);
			scheme = "";
		} else {
			Logger.log("scheme", "Empty data");
		}

	}

	/**
	 * The content type drives cache keys, analytics names and how see-all links are read.
	 */
	protected abstract ContentType getContentType();

	/**
	 * Called by showCatalog after the groups are replaced and before the adapter is notified.
	 */
	protected abstract void onCatalogReady(CatalogInfo catalog);

	/**
	 * Returning null means no banner; any other value is used as the banner id.
	 */
	protected abstract String getCatalogKey();

	/**
	 * Subclass's own content load, started after the banner request.
	 */
	protected abstract void loadContent(boolean isForceRefresh);

	/**
	 * The cache key is "key_magazine_detail_" plus the code. With parental control on, success
	 * only shows the settings dialog and nothing opens.
	 */
	public void openMagazine(final String code, final int typeFlag) {
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest catalogItemRequest = UserManager.getInstance().getApi().getCatalogApi().requestMagazineDetail(code, typeFlag, AppConfig.getInstance().getLatestVersionId());
		getTracker().getSpiceManager().executeWithCache(catalogItemRequest, "key_magazine_detail_" + code, 7200000L, new ResponseCallback<MagazineDetailCore>() {
			@Override
			public void onFailure(ServiceError error) {
				Logger.log("requestError", error.getMessage());
				Toast.makeText(getActivity(), "not found magazine", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(final MagazineDetailCore magazineDetailCore) {
				final MagazineDetail magazineDetail = magazineDetailCore.getData();
				if(AppSettings.isParentalControlEnabled(getActivity())) {
					showParentalControlDialog();
				}else {
					checkMatureContent(code, magazineDetail, typeFlag);
				}
			}
		});
	}

	/**
	 * The positive button opens the parental control screen through the drawer listener; the
	 * negative button has no listener.
	 */
	private void showParentalControlDialog() {
		DialogHelper.showActionDialog(getActivity(),true,getResources().getString(R.string.setting_title),getResources().getString(R.string.setting_msg),getResources().getString(R.string.Setting),getResources().getString(R.string.DISMISS),false,false,
				new DialogHelper.OnPositiveClickListener() {

					@Override
					public void onPositiveClick() {
						DrawerManager.getInstance().getDrawerListener().showParentalControl(getActivity().getResources().getString(R.string.parental_control),getActivity());
					}
				},null);
	}
	/**
	 * Non-mature items open at once, as do mature ones while the content warning flag is off. With
	 * the flag on, the answer listener opens the item whichever button is reported, clearing the
	 * flag on the left one; the confirm listener clears it when confirmed, turns parental control
	 * on and publishes MATURE_CONTENT_ACCEPTED.
	 */
	private void checkMatureContent(final String code, final MagazineDetail magazineDetail, final int typeFlag) {
		if (!magazineDetail.isMatureContent()) {
			openByType(code, magazineDetail, typeFlag);
		} else {

			if (AppSettings.isContentWarningShown(getActivity())) {
				Resources resources = getResources();
				DialogHelper.showTwoButtonDialog(getActivity(), true, resources.getString(R.string.content_warning), resources.getString(R.string.content_warning_detail), resources.getString(R.string.I_understand), resources.getString(R.string.don_want_to_see), new DialogHelper.OnAnswerListener() {

                    @Override
                    public void onAnswer(boolean isLeft) {
                        if (isLeft) {
                            disableMatureFilter(getActivity());
                        }
                        openByType(code, magazineDetail, typeFlag);
                    }
                }, new DialogHelper.OnConfirmResultListener() {
                    @Override
                    public void onResult(boolean isConfirm) {
                        if (isConfirm) {
                            disableMatureFilter(getActivity());
                        }
                        AppSettings.setParentalControl(getActivity(),true);
                        AnalyticsObservable.getInstance().publish(new AnalyticEvent(AnalyticEvent.MATURE_CONTENT_ACCEPTED, null));
                    }
                });
			} else {
				openByType(code, magazineDetail, typeFlag);
			}

		}
	}

	/**
	 * Magazines and newspapers go through their issue list, books through the author's books, and
	 * audio is built from the detail alone; any other flag does nothing.
	 */
	private void openByType(String code, MagazineDetail magazineDetail, int typeFlag) {
		if (typeFlag == ContentType.MAGAZINE.getIntValue() || typeFlag == ContentType.NEWSPAPER.getIntValue()) {
			requestBackIssues(code, magazineDetail, typeFlag);

		} else if (typeFlag == ContentType.BOOK.getIntValue()) {
			requestBackIssuesByAuthor(magazineDetail, typeFlag);
		} else if (typeFlag == ContentType.AUDIO.getIntValue()) {
			openAudio(magazineDetail, typeFlag);
		}
	}


	/**
	 * Requests the books of this book's author and adds the first one,
	 * completed with the book's details, to the current user.
	 */
	private void requestBackIssuesByAuthor(final MagazineDetail magazineDetail, final int typeFlag) {
		// Cached per author under "key_backissie_" plus the author, so two books by one author
		// share a cached response.
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest catalogItemRequest = UserManager.getInstance().getApi().getCatalogApi().requestListBookByAuthor(0, 8, CatalogHolder.getInstance().getCurrentCatalog().getCountryCode(), AppSettings.isParentalControlEnabled(getActivity()), magazineDetail.getAuthor());
		getTracker().getSpiceManager().executeWithCache(catalogItemRequest, "key_backissie_" + magazineDetail.getAuthor(), 7200000L, new ResponseCallback<MetaBookCore>() {

			@Override
			public void onFailure(ServiceError error) {
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(final MetaBookCore issues) {
				MagazineInfo magazine = new MagazineInfo();
				ListMetaBookInfo list = issues.getData();
				// An empty book list adds nothing. The title comes from the first book, while the
				// stored code stays that of the requested book.
				if (list.getList().isEmpty()) {
					return;
				}
				MetaBookInfo firstIssue = list.getList().get(0);
				// The link has the form of getAppSecret's value, then "://b/", then the author.
				magazine.setLinkUrl(AppConfig.getInstance().getAppSecret() + "://b/" + magazineDetail.getAuthor());
				magazine.setSubTitle(firstIssue.getAuthor());
				magazine.setCode(magazineDetail.getCode());
				magazine.setMatureContent(magazineDetail.isMatureContent());
				magazine.set_permissionLevel(magazineDetail.getPermissionLevel());
				magazine.setImageUrl(magazineDetail.getCoverImageUrl());
				magazine.setTitle(firstIssue.getTitle());
				openMagazineInfo(magazine, typeFlag);

			}
		});
	}

	/**
	 * No request is made here: the detail id becomes the code, so id 305 gives code "305" and a
	 * link ending in "://au/305".
	 */
	private void openAudio(final MagazineDetail magazineDetail, final int typeFlag) {
		final MagazineInfo magazine = new MagazineInfo();
		magazine.setSubTitle(magazineDetail.getAuthor());
		magazine.setCode("" + magazineDetail.getId());
		magazine.setAudioId(magazineDetail.getId());
		magazine.setMatureContent(magazineDetail.isMatureContent());
		magazine.set_permissionLevel(magazineDetail.getPermissionLevel());
		magazine.setImageUrl(magazineDetail.getCoverUrl());

		magazine.setTitle(magazineDetail.getTitle());
		magazine.setLinkUrl(AppConfig.getInstance().getAppSecret() + "://au/" + magazineDetail.getId());
		openMagazineInfo(magazine, typeFlag);

	}
	/**
	 * Gets all magazine issues associated with this magazine and adds the
	 * first issue to the current user.
	 * 
	 * @param code
	 *            magazine code to open
	 */
	private void requestBackIssues(final String code, final MagazineDetail magazineDetail, final int typeFlag) {
		// Cached per magazine code under "key_backissie_" plus the code.
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest catalogItemRequest = UserManager.getInstance().getApi().getCatalogApi().requestListMagazineIssues(code);
		getTracker().getSpiceManager().executeWithCache(catalogItemRequest, "key_backissie_" + code, 7200000L, new ResponseCallback<ListMagazineIssueCore>() {

			@Override
			public void onFailure(ServiceError error) {
				Toast.makeText(getActivity(), "connection fail request backissue", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(final ListMagazineIssueCore issues) {
				MagazineInfo magazine = new MagazineInfo();
				ListMagazineIssue list = issues.getData();
				// An empty issue list adds nothing. The stored code comes from the first issue,
				// while the link keeps the requested code.
				if (list.getList().isEmpty()) {
					return;
				}
				MagazineIssueInfo firstIssue = list.getList().get(0);
				magazine.setLinkUrl(AppConfig.getInstance().getAppSecret() + "://mi/" + code);
				magazine.setSubTitle(firstIssue.getName());
				magazine.setCode(firstIssue.getMagazineCode());
				magazine.setMatureContent(magazineDetail.isMatureContent());
				magazine.set_permissionLevel(magazineDetail.getPermissionLevel());
				magazine.setImageUrl(magazineDetail.getCoverImageUrl());

				magazine.setTitle(firstIssue.getMagazineName());
				openMagazineInfo(magazine, typeFlag);

			}
		});
	}

	/**
	 * Adds the item to the session user, keyed by type flag and code; a session user must exist.
	 */
	private void openMagazineInfo(final MagazineInfo magazine, final int typeFlag) {

		SessionHolder.getInstance().getUser().addMagazine(typeFlag, magazine.getCode(), magazine);
	}

	/**
	 * Item clicks on the fragment itself are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * The adapter casts this view to MagazineShelfView, so an override must return one.
	 */
	protected View createGroupView() {

		return new MagazineShelfView(getActivity(), groupClickListener, options, getContentType());
	}

	/**
	 * Reads magazineGroups directly; its count is the size of that list at the time of each call.
	 */
	class MagazineGroupAdapter extends BaseAdapter implements TwoWayView.OnScrollListener {
		@Override
		public Object getItem(int position) {
			return getMagazineGroup(position);
		}

		/**
		 * Replaces the fragment's options with the given value, null included.
		 */
		public MagazineGroupAdapter(MagazineItemListener options) {
			DiscoverFragment.this.options = options;

		}

		@Override
		public int getCount() {
			return magazineGroups.size();
		}

		public MagazineGroupInfo getMagazineGroup(int position) {
			return magazineGroups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the row position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MagazineGroupInfo group = getMagazineGroup(position);
			View v;
			// Only a new shelf gets the image loader and the horizontal scroll listener; recycled
			// shelves keep theirs and only get a new position and group.
			if (convertView == null) {
				v = createGroupView();
				MagazineShelfView shelf = (MagazineShelfView)v;
				shelf.setImageLoader(imageLoader);
				shelf.setPosition(position);
				shelf.initViews().setOnScrollListener(this);
			} else {
				v = convertView;
			}
			MagazineShelfView shelf = (MagazineShelfView)v;
			shelf.setPosition(position);
			shelf.bindGroup(group);
			// See-all is hidden for groups with no magazines.
			if (group.getListMagazine().isEmpty()) {
				shelf.setSeeAllVisible(false);
			} else {
				shelf.setSeeAllVisible(true);
			}
			
			return v;

		}

		@Override
		public void onScrollStateChanged(TwoWayView view, int scrollState) {
			if (scrollState != 2) {
				int firstPosition = view.getFirstVisiblePosition();
				View v = view.getChildAt(0);
				int top = (v == null) ? 0 : v.getLeft();
			}
		}

		@Override
		public void onScroll(TwoWayView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}
	
	/**
	 * Empty hook run after the see-all dialog is shown.
	 */
	protected void onItemsLoaded() {
	}

    /**
     * Clearing the warning-shown flag makes later mature items open without the dialog.
     */
    private void disableMatureFilter(Context context) {
        AppSettings.setContentWarningShown(context,false);
    }

    /**
     * The issue code is parsed from the item's link, and the item is stored under the fragment's
     * content type and its magazine code, not its plain code.
     */
    private void openMagazineIssue(MagazineInfo magazine) {
        magazine.setIssueCode(ContentFiles.extractIssueCode(magazine.getLink()));
        SessionHolder.getInstance().getUser().addMagazine(getContentType().getIntValue(), magazine.getMagazineCode(), magazine);
    }

    /**
     * Same mature content flow as checkMatureContent, used for items already present in the
     * catalog.
     */
    private void openWithWarning(final MagazineInfo magazine) {
        if(!magazine.isMatureContent())
        {
            openMagazineIssue(magazine);
        } else
        {
            if(AppSettings.isContentWarningShown(getActivity()))
            {
                Resources resources = getResources();
                DialogHelper.showTwoButtonDialog(getActivity(), true, resources.getString(R.string.content_warning), resources.getString(R.string.content_warning_detail), resources.getString(R.string.I_understand), resources.getString(R.string.don_want_to_see), new DialogHelper.OnAnswerListener() {
                    @Override
                    public void onAnswer(boolean isLeft) {
                        if(isLeft) {
                            disableMatureFilter(getActivity());
                        }
                        openMagazineIssue(magazine);
                    }
                }, new DialogHelper.OnConfirmResultListener() {
                    @Override
                    public void onResult(boolean isConfirm) {
                        if(isConfirm) {
                            disableMatureFilter(getActivity());
                        }
                        AppSettings.setParentalControl(getActivity(),true);
                        AnalyticsObservable.getInstance().publish(new AnalyticEvent(AnalyticEvent.MATURE_CONTENT_ACCEPTED, null));
                    }
                });
            } else
            {
                openMagazineIssue(magazine);
            }
        }
    }

	protected void onRefreshed() {

	}

	/**
	 * Returns false on an empty list. The last fragment is detached with commits that allow state
	 * loss, and the list itself is left unchanged.
	 */
	public boolean detachTopFragment() {
		if (fragments.isEmpty()) {
			return false;
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.detach(fragments.get(fragments.size() - 1));
		ft.commitAllowingStateLoss();
		Fragment f = fragments.get(fragments.size() - 1);
		if (f != null) {
			FragmentTransaction ft2 = getFragmentManager().beginTransaction();
			ft2.detach(f);
			ft2.commitAllowingStateLoss();
		}
		return true;

	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Lets the next loadData load the catalog again.
	 */
	public void resetLoaded() {
		loaded = false;
	}

	@Override
	protected void loadData() {
		// The force flag in effect at this moment is used, and loaded is set right after the load
		// starts.
		if (!loaded) {
			loadCatalog(forceRefresh);
			loaded = true;
		}
	}

	@Override
	protected void onViewReady() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the image loader paused in onPause; content types other than the four below
        // leave the page screen name as it was.
        ImageLoader.getInstance().resume();
        if(getContentType() == ContentType.MAGAZINE)
            getPageAnalytics().setScreenName("Discover:Magazines");
        else if(getContentType() == ContentType.BOOK)
            getPageAnalytics().setScreenName("Discover:Books");
        else if(getContentType() == ContentType.AUDIO)
            getPageAnalytics().setScreenName("Discover:Audios");
        else if(getContentType() == ContentType.DISNEYBOOK)
            getPageAnalytics().setScreenName("Discover:Disney");
    }

	@Override
	public void onPause() {
		// Image loading pauses before the superclass pause runs.
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	public void update(Observable observable, Object data) {
	}

	/**
	 * Safe to call before bindViews; it does nothing without a progress bar.
	 */
	private void setLoadingVisibility(int v) {
		if (progressBar != null) {
			progressBar.setVisibility(v);
		}
	}

	/**
	 * Starts no request itself: it clears loaded so the next loadData reloads, empties the list,
	 * removes the banner header and shows both spinners. It stops early if no list can be bound.
	 */
	public void refreshCatalog() {
		refreshing = true;
		loaded = false;
		try {
			setLoadingVisibility(View.VISIBLE);
		} catch (Exception e) {
			// If showing the spinner throws, the views are bound again from the root view.
			bindViews();
		}
		magazineGroups.clear();
		notifyMagazineAdapter();
		if (listView == null) {
			if (rootView != null) {
				bindViews();
			}
			if (listView == null) {
				return;
			}
		}
		listView.removeHeaderView(bannerView);
		if (swipeRefresher != null) {
			swipeRefresher.setRefreshing(true);
			Logger.log("refresh", "refresh start");
		}
	}

	/**
	 * Clears refreshing and hides both the progress bar and the swipe spinner.
	 */
	protected void hideLoading() {
		refreshing = false;
		try {
			setLoadingVisibility(View.GONE);
		} catch (Exception e) {
			bindViews();
		}
		if (swipeRefresher != null) {
			swipeRefresher.finishRefreshing(true);
			Logger.log("refresh", "refresh finish");
		}
	}

	protected void setOptions(MagazineItemListener options) {
		this.options = options;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is inflated once and returned again when the view is recreated, so
		// bindViews runs only on first inflation.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.me_discover_2, container, false);
			bindViews();
		}
		return rootView;
	}

	/**
	 * Needs rootView. Each call creates a new swipe helper and banner view, adds the banner as
	 * header and ends by setting up the adapter.
	 */
	private void bindViews() {
		progressBar = (ProgressBar) rootView.findViewById(R.id.loading);
		setLoadingVisibility(View.VISIBLE);
		listView = (ListView) rootView.findViewById(R.id.list_root);
		if (scrollListener != null) {
			listView.setOnScrollListener(scrollListener);
		}
		SwipeRefreshLayout swipeRefresherContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeRefresher = new SwipeRefreshHelper(getActivity(), swipeRefresherContainer, refreshListener);
		bannerView = new BannerView(getActivity());
		bannerView.setParentContainer(swipeRefresher);
		bannerView.setItemClickListener(bannerClickListener);
		bannerView.setSlideListener(bannerScrollListener);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The header is added before setupAdapter sets the adapter, the order ListView required
		// before Android 4.4.
		listView.addHeaderView(bannerView);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.requestDisallowInterceptTouchEvent(true);
		int left = listView.getLeft();
		int top = listView.getTop();
		listView.scrollTo(left, top);
		setupAdapter(options);

	}

	/**
	 * A swipe clears and marks the catalog for reload, then publishes REFRESH_CATALOG.
	 */
	private void onRefreshRequested() {
		Logger.log("refresh", "refresh catalog");
		refreshCatalog();
		AnalyticsObservable.getInstance().publish(new AnalyticEvent(AnalyticEvent.REFRESH_CATALOG, null));
	}

    private void trackScreen(String screenName) {
        // Only the four listed content types send a hit; any other returns without tracking.
        String type = "";
        if(getContentType() == ContentType.MAGAZINE)
            type = "magazine";
        else if(getContentType() == ContentType.BOOK)
            type = "book";
        else if(getContentType() == ContentType.AUDIO)
            type = "audio";
        else if(getContentType() == ContentType.DISNEYBOOK)
            type = "disney";
        else
            return;

        CatalogInfo catalogInfo = CatalogHolder.getInstance().getCurrentCatalog();
        // No hit is sent without a catalog holding both a country code and an item response URL.
        if (catalogInfo == null || catalogInfo.getCountryCode() == null || catalogInfo.getItemResponseUrl() == null) {
            return;
        }
        com.google.android.gms.analytics.Tracker tracker = ((AnalyticsApplication)getActivity().getApplication()).
                getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);

        tracker.setScreenName(screenName);
        // custom dimensions: 10 country code, 6 discover type, 11 item response url
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
                .setCustomDimension(10,CatalogHolder.getInstance().getCurrentCatalog().getCountryCode()).setCustomDimension(6, type).setCustomDimension(11,CatalogHolder.getInstance().getCurrentCatalog().getItemResponseUrl()).build());
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 9999 with RESULT_OK publishes the "TEST" extra as TEST_RESULT. Request 100 maps
        // result codes 108, 109 and 110 to drawer close, login and logout handling; other codes
        // are ignored.
        if(requestCode == 9999)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                String surveyResultCookie = data.getStringExtra("TEST");
                AnalyticsObservable.getInstance().publish(new AnalyticEvent(AnalyticEvent.TEST_RESULT, surveyResultCookie));
            }
        } else if(requestCode == 100) {
            if(resultCode == 108)
                DrawerManager.getInstance().invokeCloseCallback();
            else if(resultCode == 109)
                DrawerManager.getInstance().getDrawerListener().handleLoginResult();
            else if(resultCode == 110)
                DrawerManager.getInstance().getDrawerListener().handleLogoutResult();
        }
    }
}
