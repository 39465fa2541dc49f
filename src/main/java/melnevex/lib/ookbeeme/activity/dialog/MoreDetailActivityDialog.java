/*
 * Shows what a purchasable package contains, using the package type passed in the intent to decide
 * what to fetch and show. onStart starts the ApiServiceManager and, until a load has succeeded,
 * asks it for the magazine, book, audio and disney lists that the current catalog and the package
 * type allow. Each success callback wraps the results in ItemInfo objects and appends them to
 * per-type lists. It then fills that type's Gallery or the paired-item main carousel and rebuilds
 * the text grid of included items through refreshIncludes. The lists, the dataLoaded flag and the
 * leftItem/rightItem scratch fields are shared by the callbacks and the adapters, and requests are
 * only live between onStart and onStop.
 */
package melnevex.lib.ookbeeme.activity.dialog;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import AppLog.Logger;
import melnevex.lib.AppUtils;
import melnevex.lib.analytic.ObMeFragmentActivity;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.callbacks.ItemInfo;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.custom.ExpandableHeightGridView;
import melnevex.lib.ookbeeme.detail.BuyPackageFragment;
import melnevex.lib.ookbeeme.item.GalleryItemView;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogAudioInfo;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogBookInfo;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogMagazineInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.ListMetaAudioInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.ListMetaBookInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.ListMetaDisneybookInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.ListMetaMagazineInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaAudioCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaAudioInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaDisneybookCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaDisneybookInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaMagazineCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaMagazineInfo;

/**
 * Every ItemInfo built in this class maps getName to a cover image URL, which the image galleries
 * load, and getImageUrl to the title, which the includes grid shows as text; getIndex carries the
 * permission level.
 */
public class MoreDetailActivityDialog extends ObMeFragmentActivity {
    /**
     * Sent as the meta header of the magazine request in loadMagazines.
     */
    public static final String META_MAGAZINE_KEY = "key_meta_magazine";
    /**
     * Created with the activity and reused; start and release are driven by onStart and onStop, so
     * it is restarted each time the activity becomes visible.
     */
    private ApiServiceManager apiManager = new ApiServiceManager();
    // premium, basic, bookItems etc
    private List<ItemInfo> premiumMagazines = new ArrayList<>();
    /**
     * Magazines whose permission level is 2. They feed the carousel for every package type and the
     * includes grid for most types.
     */
    private List<ItemInfo> basicMagazines = new ArrayList<>();
    /**
     * Appended by the loadBooks success callback in response order; shown in bookGallery and, for
     * premium packages, in the grid.
     */
    private List<ItemInfo> bookItems = new ArrayList<>();
    /**
     * Appended by the loadAudioBooks success callback; shown in audioGallery and, for premium
     * packages, in the grid.
     */
    private List<ItemInfo> audioItems = new ArrayList<>();

    /**
     * Appended by loadDisneyBooks; goes to the carousel when packageType equals "DISNEY",
     * otherwise to disneyGallery.
     */
    private List<ItemInfo> disneyItems = new ArrayList<>();
    /**
     * Cleared and rebuilt by every refreshIncludes call. The includes adapter reads this same list
     * object, so it must not be changed while the grid is showing without resetting the adapter.
     */
    private List<ItemInfo> includedItems = new ArrayList<>();
    /**
     * Backing list for the main carousel. setupMagazineGallery and setupDisneyCarousel append to
     * it, and both cells and count are computed from its size.
     */
    private List<ItemInfo> carouselItems = new ArrayList<>();

    //view
    private LinearLayout magazineLayout;
    private LinearLayout bookLayout;
    private LinearLayout audioLayout;
    private LinearLayout disneyLayout;
    /**
     * Hidden by each gallery and carousel setup once data arrives.
     */
    private View placeholderView;
    private TextView titleText;
    private TextView gridTitleText;
    /**
     * Hidden only when magazine data or the disney-only carousel has been set up.
     */
    private ProgressBar loadingProgress;
    //GridView
    private ExpandableHeightGridView gridView;
    private TextView galleryTitle1;//title for 1st gallery
    private TextView galleryTitle2;//title for 2nd gallery
    private TextView galleryTitle3;//title for 3rd gallery
    private TextView galleryTitle4;//title for 4th gallery
    //param
    private String packageType;

    /**
     * Scratch fields overwritten on every carousel getView call, so they hold the pair for the
     * most recently bound cell only.
     */
    private ItemInfo leftItem;
    private ItemInfo rightItem;
    /**
     * Passed as the sort argument to the book, audio and disney requests; the magazine request
     * does not take it.
     */
    private String sortOrder = "availableDate desc";
    /**
     * Set true at the end of refreshIncludes, so any successful load callback stops later onStart
     * calls from fetching again.
     */
    private boolean dataLoaded;
    //gallery
    private Gallery mainGallery;
    private Gallery magazineGallery;
    private Gallery bookGallery;
    private Gallery audioGallery;
    private Gallery disneyGallery;


    /**
     * Order matters here: apiManager.start must run before loadPackageItems issues requests, and
     * the fetch is skipped once dataLoaded is set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        sendGoogleAnalytics();
        apiManager.start(this);

        // If the catalog was missing or every request failed, dataLoaded stays false and the next
        // onStart tries again.
        if (!dataLoaded) {
            loadPackageItems();
        }
    }

    @Override
    protected void onStop() {

        // Pairs with apiManager.start in onStart, so requests are only live between onStart and
        // onStop.
        apiManager.release();
        // Drops bitmaps held in ImageLoader's memory cache while the screen is hidden; the
        // galleries load images again through displayImage when they rebind.
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    /**
     * Observable notifications are ignored by this screen.
     */
    @Override
    public void update(Observable observable, Object data) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_package_moredetail);

        Bundle extras = getIntent().getExtras();
        // The intent must carry a string under KEY_TYPE. packageType is dereferenced without a
        // null check in loadPackageItems, refreshIncludes and the carousel adapter, and it must be
        // read before bindViews, which shows it as the title.
        packageType = extras.getString(BuyPackageFragment.KEY_TYPE);
        // setupWindow runs after setContentView so its findViewById can see the window's title
        // view, and bindViews needs the content layout already set.
        setupWindow();
        bindViews();
    }

    /**
     * Chooses which lists to fetch from the current catalog and packageType. Each request
     * completes asynchronously and calls refreshIncludes on its own, so the grid is rebuilt once
     * per callback. A null catalog only shows a toast and leaves dataLoaded false.
     */
    private void loadPackageItems() {
        CatalogHolder cata = CatalogHolder.getInstance();
        CatalogInfo catalog = cata.getCurrentCatalog();
        if (catalog == null) {
            Toast.makeText(this, "Data not available please try again later.", Toast.LENGTH_SHORT).show();
        } else {
            CatalogMagazineInfo mMagazine = catalog.getCatalogMagazine();
            CatalogAudioInfo mAudionBook = catalog.getCatalogAudio();
            CatalogBookInfo mBook = catalog.getCatalogBook();

            // Disney items are requested first so they head the includes grid. For example,
            // "PREMIUM_DISNEY" also falls through to the magazine and premium loads below,
            // assuming those constants match.
            if ((catalog.getCatalogDisneyBooks() != null) && (packageType.contains("DISNEY"))) {//pull Disneylist first
                loadDisneyBooks();
                // An exact "DISNEY" package shows only disney items in the carousel, so magazines,
                // books and audio are not requested at all.
                if (packageType.equals("DISNEY")) {
                    return;
                }
            }
            if (mMagazine != null) {
                loadMagazines();
            }
            // Books and audio are fetched only for types containing the premium name; basic and
            // other types get magazines only.
            if (mBook != null && packageType.contains(BuyPackageFragment.PACKAGE_NAME_PREMIUM)) {
                loadBooks();
            }
            if (mAudionBook != null && packageType.contains(BuyPackageFragment.PACKAGE_NAME_PREMIUM)) {
                loadAudioBooks();
            }
        }
    }

    /**
     * Requests the book meta list and turns each entry into an ItemInfo in bookItems. On success
     * it fills bookGallery and rebuilds the includes grid; on failure it shows the error text as a
     * toast and leaves the lists unchanged.
     */
    private void loadBooks() {
        String metaHeader = "";
        int permissionLevel = 88;
        ResponseCallback responseCallback = new ResponseCallback<MetaBookCore>() {

            @Override
            public void onSuccess(MetaBookCore mCore) {
                // getData and getList are used without null checks, so a success response must
                // carry a list, even an empty one.
                ListMetaBookInfo books = mCore.getData();
                List<MetaBookInfo> items = books.getList();
                for (final MetaBookInfo info : items) {
                    // The anonymous ItemInfo keeps a reference to info and reads it on each getter
                    // call rather than copying values now.
                    ItemInfo item = new ItemInfo() {
                        @Override
                        public String getName() {
                            return info.getCoverImageUrl();
                        }

                        @Override
                        public int getIndex() {
                            return info.getPermissionLevel();
                        }

                        @Override
                        public String getImageUrl() {
                            return info.getTitle();
                        }

                        @Override
                        public String getDescription() {
                            return "";
                        }
                    };
                    bookItems.add(item);
                }
                // The gallery is set before refreshIncludes so both views reflect the same
                // bookItems contents.
                setupBookGallery();
                refreshIncludes();
            }

            @Override
            public void onFailure(ServiceError mError) {
                // Concatenating "" turns a null message into the text "null" instead of throwing.
                Toast.makeText(MoreDetailActivityDialog.this, mError.getMessage() + "", Toast.LENGTH_SHORT).show();
            }
        };
        // The country code is read from CatalogHolder again when the request is built, so a
        // current catalog must still be set at this point.
        apiManager.requestMetaBook2(permissionLevel, metaHeader, "", "0", "20", CatalogHolder.getInstance().getCurrentCatalog().getCountryCode(), false, sortOrder, responseCallback);
    }

    /**
     * Same flow as loadBooks, for audio items into audioItems and audioGallery.
     */
    private void loadAudioBooks() {
        String metaHeader = "";
        int permissionLevel = 88;
        ResponseCallback responseCallback = new ResponseCallback<MetaAudioCore>() {

            @Override
            public void onSuccess(MetaAudioCore mCore) {
                ListMetaAudioInfo audioItems_ = mCore.getData();
                List<MetaAudioInfo> items = audioItems_.getList();
                for (final MetaAudioInfo info : items) {
                    ItemInfo item = new ItemInfo() {
                        @Override
                        public String getName() {
                            // Audio entries use getImageUrl of the meta info as the cover URL,
                            // where books and disney items use getCoverImageUrl.
                            return info.getImageUrl();
                        }

                        @Override
                        public int getIndex() {
                            return info.getPermissionLevel();
                        }

                        @Override
                        public String getImageUrl() {
                            return info.getTitle();
                        }

                        @Override
                        public String getDescription() {
                            return "";
                        }
                    };
                    audioItems.add(item);
                }
                setupAudioGallery();
                refreshIncludes();
            }

            @Override
            public void onFailure(ServiceError mError) {
                Toast.makeText(MoreDetailActivityDialog.this, mError.getMessage() + "", Toast.LENGTH_SHORT).show();
            }
        };
        apiManager.requestMetaAudio2(permissionLevel, metaHeader, "", "0", "20", CatalogHolder.getInstance().getCurrentCatalog().getCountryCode(), false, sortOrder, responseCallback);
    }

    /**
     * Same flow as loadBooks, for disney items, except that requestMetaDisneybook2 takes no
     * permission level.
     */
    private void loadDisneyBooks() {
        String metaHeader = "";
        ResponseCallback responseCallback = new ResponseCallback<MetaDisneybookCore>() {

            @Override
            public void onSuccess(MetaDisneybookCore mCore) {
                ListMetaDisneybookInfo disneyItems_ = mCore.getData();
                List<MetaDisneybookInfo> items = disneyItems_.getList();
                for (final MetaDisneybookInfo info : items) {
                    ItemInfo item = new ItemInfo() {
                        @Override
                        public String getName() {
                            return info.getCoverImageUrl();
                        }

                        @Override
                        public int getIndex() {
                            return info.getPermissionLevel();
                        }

                        @Override
                        public String getImageUrl() {
                            return info.getTitle();
                        }

                        @Override
                        public String getDescription() {
                            return "";
                        }
                    };
                    disneyItems.add(item);
                }
                // Exact "DISNEY" goes to the main carousel; other types containing "DISNEY" get
                // their own disney gallery below the carousel.
                if (packageType.equals("DISNEY")) {
                    setupDisneyCarousel();
                } else {
                    setupDisneyGallery();
                }
                refreshIncludes();
            }

            @Override
            public void onFailure(ServiceError mError) {
                Toast.makeText(MoreDetailActivityDialog.this, mError.getMessage() + "", Toast.LENGTH_SHORT).show();
            }
        };
        apiManager.requestMetaDisneybook2(metaHeader, "", "0", "20", CatalogHolder.getInstance().getCurrentCatalog().getCountryCode(), false, sortOrder, responseCallback);
    }

    /**
     * Requests the magazine meta list, keyed by META_MAGAZINE_KEY with the expire value, and
     * splits entries by permission level into premiumMagazines and basicMagazines.
     */
    private void loadMagazines() {

        String metaHeader = META_MAGAZINE_KEY;
        long expire = 300000L;
        ResponseCallback responseCallback = new ResponseCallback<MetaMagazineCore>() {

            @Override
            public void onSuccess(MetaMagazineCore mCore) {
                ListMetaMagazineInfo magazineItems = mCore.getData();
                List<MetaMagazineInfo> items = magazineItems.getList();
                for (MetaMagazineInfo info : items) {
                    int pLevel = info.getPermissionLevel();
                    // Example: levels [3, 2, 1] put the first entry in premiumMagazines and the
                    // second in basicMagazines, and the third is dropped because no branch handles
                    // it.
                    if (pLevel == 3) {
                        final MetaMagazineInfo mInfo = info;
                        ItemInfo item = new ItemInfo() {
                            @Override
                            public String getName() {
                                return mInfo.getCoverImageUrl();
                            }

                            @Override
                            public int getIndex() {
                                return mInfo.getPermissionLevel();
                            }

                            @Override
                            public String getImageUrl() {
                                return mInfo.getTitle();
                            }

                            @Override
                            public String getDescription() {
                                // Unlike the other loaders, magazine items return the latest back
                                // issue image URL as their description.
                                return mInfo.getLatestBackIssueImageUrl();
                            }
                        };
                        premiumMagazines.add(item);
                    } else if (pLevel == 2) {
                        final MetaMagazineInfo mInfo = info;
                        ItemInfo item = new ItemInfo() {
                            @Override
                            public String getName() {
                                return mInfo.getCoverImageUrl();
                            }

                            @Override
                            public int getIndex() {
                                return mInfo.getPermissionLevel();
                            }

                            @Override
                            public String getImageUrl() {
                                return mInfo.getTitle();
                            }

                            @Override
                            public String getDescription() {
                                return mInfo.getLatestBackIssueImageUrl();
                            }
                        };
                        basicMagazines.add(item);
                    }
                }
                // setupMagazineGallery fills the carousel before refreshIncludes rebuilds the
                // grid; the spinner is hidden last, once both views have content.
                setupMagazineGallery();
                refreshIncludes();
                loadingProgress.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(ServiceError mError) {
                Toast.makeText(MoreDetailActivityDialog.this, mError.getMessage() + "", Toast.LENGTH_SHORT).show();
            }
        };
        // The magazine request takes no country code, paging or sort arguments, unlike the other
        // three requests.
        apiManager.requestMetaMagazine2(metaHeader, expire, responseCallback);
    }

    /**
     * pause stops ImageLoader from starting new image loads while the screen is not in front;
     * onResume calls resume to let them start again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        //disable ImageLoader
        ImageLoader.getInstance().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //enable ImageLoader
        ImageLoader.getInstance().resume();
    }

    @Override
    protected void restoreCore() {

    }

    /**
     * Screen name reported by the analytics base class.
     */
    @Override
    protected String getGoogleAnalyticsScreenName() {
        return "buy-package-detail";
    }

    /**
     * Looks up every view once and applies fixed gallery styling. It needs setContentView done and
     * packageType already read, since the title shows it.
     */
    private void bindViews() {

        placeholderView = findViewById(R.id.view1);
        magazineLayout = (LinearLayout) findViewById(R.id.linear_gallery_withtext_magazine);
        bookLayout = (LinearLayout) findViewById(R.id.linear_gallery_withtext_book);
        audioLayout = (LinearLayout) findViewById(R.id.linear_gallery_withtext_audio);
        disneyLayout = (LinearLayout) findViewById(R.id.linear_gallery_withtext_disney);
        loadingProgress = (ProgressBar) findViewById(R.id.img_loading);
        titleText = (TextView) findViewById(R.id.txt_title_dialog);
        // Concatenating "" shows "null" rather than throwing if packageType is missing.
        titleText.setText(packageType + "");

        mainGallery = (Gallery) findViewById(R.id.main_gallery);
        // Alpha 1 keeps unselected gallery items fully opaque, so only the scroll position changes
        // what looks selected.
        mainGallery.setUnselectedAlpha(1);
        magazineGallery = (Gallery) findViewById(R.id.gallery_withtext_magazine);
        bookGallery = (Gallery) findViewById(R.id.gallery_withtext_book);
        audioGallery = (Gallery) findViewById(R.id.gallery_withtext_audio);
        disneyGallery = (Gallery) findViewById(R.id.gallery_withtext_disney);
        disneyGallery.setUnselectedAlpha(1);
        disneyGallery.setSpacing(2);

        magazineGallery.setUnselectedAlpha(1);
        magazineGallery.setSpacing(2);
        bookGallery.setUnselectedAlpha(1);
        bookGallery.setSpacing(2);
        audioGallery.setUnselectedAlpha(1);
        audioGallery.setSpacing(2);
        // This selection applies before any adapter is set; setupAudioGallery sets the position
        // again once audio items arrive.
        audioGallery.setSelection(2);

        // setup grid includes
        gridView = (ExpandableHeightGridView) findViewById(R.id.main_gridview);
        gridView.setExpanded(true);
        gridTitleText = (TextView) findViewById(R.id.txt_title_grid);
        // INVISIBLE keeps the title's space in the layout until refreshIncludes first shows it.
        gridTitleText.setVisibility(View.INVISIBLE);

    }


    /**
     * Rebuilds the includes grid from whatever lists have arrived so far. It runs after each
     * success callback, and because it clears first, callbacks may arrive in any order without
     * duplicating grid rows.
     */
    private void refreshIncludes() {
        gridTitleText.setVisibility(View.VISIBLE);
        includedItems.clear();
        // Disney items are added before any branch below, so they come first in the grid for every
        // type containing "DISNEY".
        boolean isdisney = addDisneyItemsIfNeeded();
        // The branches are tested in order, so a type containing both the premium and the basic
        // names takes the premium branch.
        if (packageType.contains(BuyPackageFragment.PACKAGE_NAME_PREMIUM)) {//For premium
            gridTitleText.setText(getResources().getString(R.string.Premium_Includes));
            if (isdisney) {
                gridTitleText.setText(getResources().getString(R.string.Premium_and_disney_Includes));
            }
            // Books and audio join the grid only when premium magazines have arrived. If the book
            // callback comes first, its items appear once the magazine callback triggers another
            // refresh.
            if (premiumMagazines.size() > 0) {
                includedItems.addAll(premiumMagazines);
                includedItems.addAll(bookItems);
                includedItems.addAll(audioItems);
            }
            if (basicMagazines.size() > 0){
                includedItems.addAll(basicMagazines);
            }
        } else if (packageType.contains(BuyPackageFragment.PACKAGE_NAME_BASIC)) {//For Basic
            gridTitleText.setText(getResources().getString(R.string.Basic_Includes));
            if (isdisney) {
                gridTitleText.setText(getResources().getString(R.string.Basic_and_disney_Includes));
            }
            includedItems.addAll(basicMagazines);
        } else if (packageType.contains("DISNEY")) {//For Disney
            gridTitleText.setText(getResources().getString(R.string.Disney_Includes));
        } else {//For Value
            gridTitleText.setText(getResources().getString(R.string.Value_Includes));
            includedItems.addAll(basicMagazines);
        }
        // add items to grid
        gridView.setAdapter(createIncludesAdapter(includedItems));
        //scroll to top
        ScrollView scrollView = (ScrollView) findViewById(R.id.main_scroll);
        // Each refresh scrolls the page back to the top, so a late callback resets the user's
        // scroll.
        scrollView.smoothScrollTo(0, 0);
        dataLoaded = true;
    }

    /**
     * Appends disneyItems to includedItems and reports whether it did. It must run after
     * includedItems is cleared and before the branch-specific additions.
     */
    private boolean addDisneyItemsIfNeeded() {
        boolean isDisney = false;
        if (packageType.contains("DISNEY")) {
            includedItems.addAll(disneyItems);
            isDisney = true;
        }
        return isDisney;
    }

    /**
     * The ArrayAdapter is built with no objects of its own, so getCount, getItem and getView are
     * overridden to read the captured items list instead.
     */
    private ArrayAdapter<ItemInfo> createIncludesAdapter(final List<ItemInfo> items) {

        return new ArrayAdapter<ItemInfo>(MoreDetailActivityDialog.this.getApplicationContext(), 0) {

            @Override
            public ItemInfo getItem(int index) {
                return this.getItemAt(index);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call with a null parent; convertView is not
                // reused.
                LayoutInflater inflater = (LayoutInflater) MoreDetailActivityDialog.this.getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.textview_item, null);
                TextView textView = ((TextView) v.findViewById(R.id.textView1));
                // Level 3 items are shown bold in a dark color. These are premium magazines, plus
                // any book or audio item that reports level 3.
                if (items.get(position).getIndex() == 3) {
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setTextColor(MoreDetailActivityDialog.this.getResources().getColor(android.R.color.background_dark));
                }
                // getImageUrl holds the item title here.
                textView.setText(items.get(position).getImageUrl());
                return v;
            }

            @Override
            public int getCount() {
                return items.size();
            }

            public ItemInfo getItemAt(int index) {
                return items.get(index);
            }

        };

    }

    /**
     * Fills bookGallery, shows its section and positions both the main carousel and the book
     * gallery for the screen class. Because the main carousel is repositioned too, whichever
     * callback finishes last decides its final position.
     */
    private void setupBookGallery() {

        bookGallery.setAdapter(createGalleryAdapter(ContentType.BOOK, bookItems));
        bookLayout.setVisibility(View.VISIBLE);
        placeholderView.setVisibility(View.GONE);

        // Each tablet size and orientation pairs a selection index with a pixel scroll offset. For
        // example, a tablet with smallest width 600 dp in landscape takes the first branch:
        // carousel selection 6 shifted by -20 px, book gallery 6 shifted by -40 px.
        if (HomeActivity.isTablet()) {
            if (isSmallTablet()) {
                if (isCompactLayout()) {
                    mainGallery.setSelection(6);
                    mainGallery.scrollBy(-20, 0);
                    bookGallery.setSelection(6);
                    bookGallery.scrollBy(-40, 0);
                } else {
                    mainGallery.setSelection(3);
                    mainGallery.scrollBy(8, 0);
                    bookGallery.setSelection(4);
                    bookGallery.scrollBy(-60, 0);
                }
            } else if (isLargeTablet()) {
                if (isCompactLayout()) {
                    mainGallery.setSelection(8);
                    mainGallery.scrollBy(-10, 0);
                    bookGallery.setSelection(6);
                    bookGallery.scrollBy(-30, 0);
                } else {
                    mainGallery.setSelection(4);
                    mainGallery.scrollBy(8, 0);
                    bookGallery.setSelection(4);
                    bookGallery.scrollBy(-60, 0);
                }
            }
        } else {
            // Phones use the same offsets in every orientation.
            mainGallery.setSelection(2);
            mainGallery.scrollBy(-20, 0);
            bookGallery.setSelection(2);
            bookGallery.scrollBy(-30, 0);
        }
    }

    /**
     * Same layout table as setupBookGallery, applied to audioGallery.
     */
    private void setupAudioGallery() {
        // setup audio gallery
        audioGallery.setAdapter(createGalleryAdapter(ContentType.AUDIO, audioItems));
        audioLayout.setVisibility(View.VISIBLE);
        placeholderView.setVisibility(View.GONE);
        if (HomeActivity.isTablet()) {
            if (isSmallTablet()) {
                if (isCompactLayout()) {
                    mainGallery.setSelection(6);
                    mainGallery.scrollBy(-20, 0);
                    audioGallery.setSelection(6);
                    audioGallery.scrollBy(-40, 0);
                } else {
                    mainGallery.setSelection(3);
                    mainGallery.scrollBy(8, 0);
                    audioGallery.setSelection(4);
                    audioGallery.scrollBy(-60, 0);
                }
            } else if (isLargeTablet()) {
                if (isCompactLayout()) {
                    mainGallery.setSelection(8);
                    mainGallery.scrollBy(-10, 0);
                    audioGallery.setSelection(6);
                    audioGallery.scrollBy(-30, 0);
                } else {
                    mainGallery.setSelection(4);
                    mainGallery.scrollBy(8, 0);
                    audioGallery.setSelection(4);
                    audioGallery.scrollBy(-60, 0);
                }
            }
        } else {
            mainGallery.setSelection(2);
            mainGallery.scrollBy(-20, 0);
            audioGallery.setSelection(2);
            audioGallery.scrollBy(-30, 0);
        }
    }

    /**
     * Same layout table as setupBookGallery, applied to disneyGallery; only reached when
     * packageType contains but does not equal "DISNEY".
     */
    private void setupDisneyGallery() {

        // setup disney gallery
        disneyGallery.setAdapter(createGalleryAdapter(ContentType.DISNEYBOOK, disneyItems));
        disneyLayout.setVisibility(View.VISIBLE);
        placeholderView.setVisibility(View.GONE);
        if (HomeActivity.isTablet()) {
            if (isSmallTablet()) {
                if (isCompactLayout()) {
                    mainGallery.setSelection(6);
                    mainGallery.scrollBy(-20, 0);
                    disneyGallery.setSelection(6);
                    disneyGallery.scrollBy(-40, 0);
                } else {
                    mainGallery.setSelection(3);
                    mainGallery.scrollBy(8, 0);
                    disneyGallery.setSelection(4);
                    disneyGallery.scrollBy(-60, 0);
                }
            } else if (isLargeTablet()) {
                if (isCompactLayout()) {
                    mainGallery.setSelection(8);
                    mainGallery.scrollBy(-10, 0);
                    disneyGallery.setSelection(6);
                    disneyGallery.scrollBy(-30, 0);
                } else {
                    mainGallery.setSelection(4);
                    mainGallery.scrollBy(8, 0);
                    disneyGallery.setSelection(4);
                    disneyGallery.scrollBy(-60, 0);
                }
            }
        } else {
            mainGallery.setSelection(2);
            mainGallery.scrollBy(-20, 0);
            disneyGallery.setSelection(2);
            disneyGallery.scrollBy(-30, 0);
        }
    }

    /**
     * Feeds the main carousel for the exact "DISNEY" package, where no magazine data is loaded.
     */
    private void setupDisneyCarousel() {

        // setup disney carousel
        // if items < 10 => duplicate
        carouselItems.addAll(disneyItems);
        // Short lists are doubled. For example, 4 items become 8 carousel entries, which is 4
        // paired cells; 12 items stay 12, which is 6 cells.
        if (disneyItems.size() < 10) {
            carouselItems.addAll(disneyItems);
        }
        // The adapter reads carouselItems on demand, so later appends show on the next layout
        // pass.
        mainGallery.setAdapter(createCarouselAdapter());

        // position main gallery for the device layout
        if (HomeActivity.isTablet()) {
            if (isSmallTablet()) {
                if (isCompactLayout()) {
                    mainGallery.setSelection(6);
                    mainGallery.scrollBy(-20, 0);
                } else {
                    mainGallery.setSelection(3);
                    mainGallery.scrollBy(8, 0);
                }
            } else if (isLargeTablet()) {
                if (isCompactLayout()) {
                    mainGallery.setSelection(8);
                    // This branch scrolls -20 px, where the other setup methods use -10 px for
                    // large tablets in landscape.
                    mainGallery.scrollBy(-20, 0);
                } else {
                    mainGallery.setSelection(4);
                    mainGallery.scrollBy(8, 0);
                }
            }
        } else {
            mainGallery.setSelection(2);
            mainGallery.scrollBy(-20, 0);
        }
        // The spinner is hidden here because this path skips loadMagazines, which otherwise hides
        // it.
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Every branch adds basic magazines to the carousel. Premium packages also show premium
     * magazines in their own gallery; the MAGAZINE type sets the first gallery title inside
     * createGalleryAdapter.
     */
    private void setupMagazineGallery() {

        if (packageType.contains(BuyPackageFragment.PACKAGE_NAME_PREMIUM)) {
            carouselItems.addAll(basicMagazines);
            // premium package also shows the premium magazine gallery
            magazineGallery.setAdapter(createGalleryAdapter(ContentType.MAGAZINE, premiumMagazines));
            magazineLayout.setVisibility(View.VISIBLE);
        } else if (packageType.contains(BuyPackageFragment.PACKAGE_NAME_BASIC)) {
            carouselItems.addAll(basicMagazines);
        }
        else {
            carouselItems.addAll(basicMagazines);
        }

        placeholderView.setVisibility(View.GONE);
        // add items to magazine carousel
        mainGallery.setAdapter(createCarouselAdapter());

        // Same layout table as setupBookGallery, applied to the carousel and magazineGallery.
        if (HomeActivity.isTablet()) {
            if (isSmallTablet()) {
                if (isCompactLayout()) {
                    mainGallery.setSelection(6);
                    mainGallery.scrollBy(-20, 0);
                    magazineGallery.setSelection(6);
                    magazineGallery.scrollBy(-40, 0);
                } else {
                    mainGallery.setSelection(3);
                    mainGallery.scrollBy(8, 0);
                    magazineGallery.setSelection(4);
                    magazineGallery.scrollBy(-60, 0);
                }
            } else if (isLargeTablet()) {
                if (isCompactLayout()) {
                    mainGallery.setSelection(8);
                    mainGallery.scrollBy(-10, 0);
                    magazineGallery.setSelection(6);
                    magazineGallery.scrollBy(-30, 0);
                } else {
                    mainGallery.setSelection(4);
                    mainGallery.scrollBy(8, 0);
                    magazineGallery.setSelection(4);
                    magazineGallery.scrollBy(-60, 0);
                }
            }
        } else {
            mainGallery.setSelection(2);
            mainGallery.scrollBy(-20, 0);
            magazineGallery.setSelection(2);
            magazineGallery.scrollBy(-30, 0);
        }

    }

    /**
     * Landscape and reverse landscape count as compact; portrait and any other value reported by
     * AppUtils do not.
     */
    private boolean isCompactLayout() {
        boolean isCompact = false;
        if (AppUtils.getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            isCompact = true;
        }
        if (AppUtils.getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            isCompact = true;
        }
        return isCompact;
    }

    /**
     * Exactly 600 dp smallest width counts as small, so isSmallTablet and isLargeTablet never both
     * hold. On a tablet one of them always does.
     */
    private boolean isSmallTablet() {
        boolean isSmallTab = false;
        if (HomeActivity.isTablet()) {
            if (AppUtils.getSmallestScreenWidthDp(getApplicationContext()) <= 600) {
                isSmallTab = true;
            }
        }
        return isSmallTab;
    }

    /**
     * Returns false on phones even for wide screens, because HomeActivity.isTablet is checked
     * first.
     */
    private boolean isLargeTablet() {
        boolean isLargeTab = false;
        if (HomeActivity.isTablet()) {
            if (AppUtils.getSmallestScreenWidthDp(getApplicationContext()) > 600) {
                isLargeTab = true;
            }
        }
        return isLargeTab;
    }

    // each carousel cell shows a pair of items
    private ArrayAdapter<ItemInfo> createCarouselAdapter() {
        // Each cell shows two consecutive items, so the cell count is the item count halved and
        // rounded up.
        return new ArrayAdapter<ItemInfo>(this, 0) {

            @Override
            public ItemInfo getItem(int index) {
                return this.getItemAt(index);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused, so setImages must overwrite both images every time.
                View v = convertView;
                if (v == null) {
                    v = new GalleryItemView(getContext());
                }
                GalleryItemView galleryItem = (GalleryItemView) v;
                // Cell position p starts at item 2p, so cell 2 starts at item 4.
                int index = position * 2;
                Logger.e("index", "index: " + index);
                Logger.e("index", "position: " + position);
                // This branch runs only when position equals size / 2, which getCount reaches
                // only for an odd item count, so the final unpaired item gets its own cell.
                if (position == carouselItems.size() / 2) {
                    Logger.e("index", "case last");
                    // calculate last item
                    if (getCount() % 2 == 0) {// even count
                        // Example: 7 items give getCount 4 (even). The last cell is position 3
                        // with index 6, so the left item is 6 and the right item is 5.
                        leftItem = carouselItems.get(index);
                        rightItem = carouselItems.get(index - 1);
                    } else {
                        // Example: 5 items give getCount 3 (odd). Position 2 has index 4, so the
                        // items are 3 and 4. With a single item, Math.max keeps the index at 0 and
                        // the same item fills both sides.
                        leftItem = carouselItems.get(Math.max(index - 1, 0));
                        rightItem = carouselItems.get(index);
                    }
                } else {
                    Logger.e("index", "case normol");
                    // Example: 4 items give 2 cells, paired as (0,1) and (2,3); the last-item
                    // branch is never reached for an even count.
                    leftItem = carouselItems.get(index);
                    rightItem = carouselItems.get(index + 1);
                }
                // The flag passed to setImages is true only when packageType equals
                // BuyPackageFragment.KEY_VALUE.
                boolean isDisneyPack = packageType.equals(BuyPackageFragment.KEY_VALUE);
                galleryItem.setImages(leftItem, rightItem, isDisneyPack);
                return v;
            }

            @Override
            public int getCount() {
                // Integer division rounds up: 5 items give 3 cells, 4 give 2, and 0 give 0.
                return (carouselItems.size() + 1) / 2;
            }

            // This indexes carouselItems directly by the given number, not by cell, so getItem(1)
            // returns the second item, not the pair of cell 1.
            public ItemInfo getItemAt(int position) {
                return carouselItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        };

    }

    /**
     * As a side effect, it looks up the four gallery titles and sets the one matching type before
     * building the image adapter. Titles persist, so each gallery's title stays once set.
     */
    private ArrayAdapter<ItemInfo> createGalleryAdapter(ContentType type, final List<ItemInfo> items) {
        // setup gallery title
        galleryTitle1 = (TextView) findViewById(R.id.txt_title_gallery_1);
        galleryTitle2 = (TextView) findViewById(R.id.txt_title_gallery_2);
        galleryTitle3 = (TextView) findViewById(R.id.txt_title_gallery_3);
        galleryTitle4 = (TextView) findViewById(R.id.txt_title_gallery_4);

        // Types are compared by int value; MAGAZINE, and any other type not listed, sets the first
        // title.
        if (type.getIntValue() == ContentType.BOOK.getIntValue()) {
            galleryTitle2.setText(getResources().getString(R.string.Books));
        } else if (type.getIntValue() == ContentType.AUDIO.getIntValue()) {
            galleryTitle3.setText(getResources().getString(R.string.Audio_Books));
        } else if (type.getIntValue() == ContentType.DISNEYBOOK.getIntValue()) {
            galleryTitle4.setText(getResources().getString(R.string.Disney));
        } else {
            galleryTitle1.setText(getResources().getString(R.string.Includes_title));
        }
        return new ArrayAdapter<ItemInfo>(this, 0) {

            @Override
            public ItemInfo getItem(int i) {
                return this.getItemAt(i);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                // A fresh ImageView is built per call. Gallery.LayoutParams sizes are in pixels,
                // so 100 by 180 on tablets and 220 by 300 on phones do not scale with density.
                ImageView v = new ImageView(getContext());
                if (HomeActivity.isTablet()) {
                    if (isSmallTablet() || isLargeTablet()) {
                        final int itemWidth = 100;
                        final int itemHeight = 180;
                        v.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
                    }
                } else {
                    final int itemWidth = 220;
                    final int itemHeight = 300;
                    v.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
                }
                v.setScaleType(ImageView.ScaleType.FIT_XY);
                // getName holds the cover image URL, which ImageLoader loads into the view
                // asynchronously.
                ImageLoader.getInstance().displayImage(items.get(position).getName(), v);
                return v;
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            public ItemInfo getItemAt(int position) {
                return items.get(position);
            }
        };

    }

    /**
     * Shows the window title bar if the window has one and keeps the dialog out of fullscreen
     * mode.
     */
    public void setupWindow() {
        try {
            // If no view has android.R.id.title, titleView is null and the resulting
            // NullPointerException is caught, so only the title step is skipped.
            View titleView = MoreDetailActivityDialog.this.findViewById(android.R.id.title);
            View titleShow = (View) titleView.getParent();
            titleShow.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
        // Setting FORCE_NOT_FULLSCREEN and clearing FULLSCREEN together keeps the status bar
        // visible, whatever flags the theme set.
        MoreDetailActivityDialog.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        MoreDetailActivityDialog.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
