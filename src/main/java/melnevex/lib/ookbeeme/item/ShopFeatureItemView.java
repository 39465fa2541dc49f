/*
 * Item view for a featured shop entry: it inflates the layout from layoutResId, caches the title,
 * subtitle, rating, action icon and cover views, and draws the cover with a ribbon through the
 * inherited loadRibbonImage. Callers fill it through one of the bind methods or refreshMagazine;
 * each stores the current MagazineInfo in the magazine field, and all but bindMagazine usually
 * rebuild a MagazineActionHandler around it. A tap on the cover opens the detail screen for that
 * field and a tap on the action area shows the handler's menu, so setActionListener and a bind
 * must come before a cover tap.
 */
package melnevex.lib.ookbeeme.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.melnevex.buffet.R;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.AppPreferences;
import melnevex.lib.ookbeeme.acitivity.session.SessionHolder;
import melnevex.lib.ookbeeme.custom.MagazineActionHandler;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaMagazineInfo;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ookbeeme.utils.MagazineItemListener;
import melnevex.lib.v3.storage.StorageUtils;

public class ShopFeatureItemView extends MeBaseRibbonItemView {

    private TextView titleView;
    private TextView subtitleView;
    private FrameLayout coverLayout;
    private RatingBar ratingBar;
    private ImageView actionIcon;

    private Context context;
    protected MagazineInfo magazine;
    MagazineActionHandler actionHandler;
    protected MagazineItemListener actionListener;
    protected int contentType;
    private int guideMode;
    private int guideStep;
    private MetaMagazineInfo magazineMeta;
    private MetaBookInfo bookInfo;


    /**
     * Subclasses may override this to inflate another layout; the layout must hold the ids
     * initViews looks up, and because the constructor calls this, an override runs before the
     * subclass's own fields are set.
     */
    protected int layoutResId() {
        return R.layout.me_shop_feature_item;
    }

    @Override
    protected void onBindItem(MagazineInfo itemInfo) {
        // Sets only title, subtitle and rating; unlike the other binds it draws no cover and
        // builds no action handler.
        bindMagazine((MagazineInfo) itemInfo);
    }

    public ShopFeatureItemView(Context context, DisplayImageOptions displayOptions, int contentType) {
        super(context,displayOptions);
        this.context = context;
        this.contentType = contentType;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResId(), this, true);
        initViews();
    }

    public void setActionListener(MagazineItemListener actionListener) {
        this.actionListener = actionListener;
    }

    protected void bindMagazine(MagazineInfo magazineInfo) {
        magazine = magazineInfo;
        titleView.setText(magazineInfo.getTitle());
        subtitleView.setText(magazineInfo.getSubTitle());
        if (ratingBar != null) {
            // ratingBar is null-checked because a layout from layoutResId may lack
            // R.id.ratingStar.
            ratingBar.setRating((float) magazineInfo.getRate());
            ratingBar.setFocusable(false);
        }

    }

    /**
     * Hook for subclasses, called at the end of each bind that builds an action handler; the base
     * version does nothing.
     */
    protected void onContentBound() {

    }

    @Override
    public void onRefreshItem(MagazineInfo itemInfo) {
        refreshMagazine((MagazineInfo) itemInfo);
    }

    /**
     * Binds the item from a MetaMagazineInfo.
     *
     * @param metaMagazine    source of the title, issue name, rating and cover
     * @param preferBackIssue show the latest back issue when the permission level is not 0
     */
    public void bindMetaMagazine(MagazineInfo magazineInfo, MetaMagazineInfo metaMagazine, boolean preferBackIssue) {
        magazineMeta = metaMagazine;
        magazine = magazineInfo;

        // Example: preferBackIssue true with permission level 2 shows the latest back issue name
        // and image, while level 0 or preferBackIssue false shows the latest issue name and the
        // cover image.
        if (preferBackIssue && metaMagazine.getPermissionLevel() != 0) {
            subtitleView.setText(metaMagazine.getLatestBackIssueName());
        } else {
            subtitleView.setText(metaMagazine.getLatestIssueName());
        }

        titleView.setText(metaMagazine.getTitle());

        if (ratingBar != null) {
            ratingBar.setRating(metaMagazine.getRating());
        }
        if (preferBackIssue && metaMagazine.getPermissionLevel() != 0) {
            // The Disney flag comes from magazineInfo rather than metaMagazine, so magazineInfo
            // must be non-null.
            loadRibbonImage(metaMagazine.getLatestBackIssueImageUrl(), metaMagazine.getPermissionLevel(), magazineInfo.isDisney());
        } else {
            loadRibbonImage(metaMagazine.getCoverImageUrl(), metaMagazine.getPermissionLevel(), magazineInfo.isDisney());
        }
        // The handler is rebuilt on each bind so it holds the current magazine and content type.
        // performAction uses the last one built.
        actionHandler = new MagazineActionHandler(context, actionIcon, contentType, magazine);

        onContentBound();
    }

    /**
     * Binds the item from a MetaBookInfo.
     *
     * @param metaBook source of the author, title, rating and cover
     */
    public void bindMetaBook(MagazineInfo magazineInfo, MetaBookInfo metaBook, boolean preferBackIssue) {
        bookInfo = metaBook;
        magazine = magazineInfo;

        subtitleView.setText(metaBook.getAuthor());
        titleView.setText(metaBook.getTitle());
        if (ratingBar != null) {
            ratingBar.setRating(metaBook.getRating());
        }

        // A Disney book passes the DISNEYBOOK content type value to loadRibbonImage in place of
        // its permission level.
        if (metaBook.isDisney()) {
            loadRibbonImage(metaBook.getCoverImageUrl(), ContentType.DISNEYBOOK.getIntValue(), magazineInfo.isDisney());
        } else {
            loadRibbonImage(metaBook.getCoverImageUrl(), metaBook.getPermissionLevel(), magazineInfo.isDisney());
        }
        actionHandler = new MagazineActionHandler(context, actionIcon, contentType, magazine);
        onContentBound();
    }

    /**
     * Binds the item from a MagazineInfo; does nothing when it is null.
     */
    public void bindMagazineInfo(MagazineInfo magazineInfo, boolean preferBackIssue) {
        // A null item leaves every view and the handler from the previous bind unchanged.
        if (magazineInfo == null) {
            return;
        }
        magazine = magazineInfo;
        String latestName;

        if (preferBackIssue && magazineInfo.getPermissionLevel() != 0) {
            latestName = magazine.getLatestBackIssueName();
        } else {
            latestName = magazine.getLatestIssueName();
        }
        // A null or empty issue name falls back to the subtitle; for example, preferBackIssue
        // true, permission level 1 and no back issue name show getSubTitle.
        if (latestName == null || latestName.isEmpty()) {
            latestName = magazine.getSubTitle();
        }
        subtitleView.setText(latestName);
        titleView.setText(magazine.getTitle());
        if (ratingBar != null) {
            ratingBar.setRating((float) magazine.getRate());
        }
        if (preferBackIssue && magazineInfo.getPermissionLevel() != 0) {
            loadRibbonImage(magazine.getLatestBackIssueImageUrl(), magazine.getPermissionLevel(), magazineInfo.isDisney());
        } else {
            loadRibbonImage(magazine.getImageUrl(), magazine.getPermissionLevel(), magazineInfo.isDisney());
        }

        actionHandler = new MagazineActionHandler(context, actionIcon, contentType, magazine);

        onContentBound();
    }

    public void refreshMagazine(MagazineInfo magazineInfo) {
        // The search results and the shelf call this alone (not setItem): the handler and the
        // cover click need the item.
        magazine = magazineInfo;
        super.bindRibbon(magazineInfo);

        // In guide mode 1 at step 0, a saved discover guide page of 1 or more makes the method
        // return early: the earlier handler, which may be null, is kept and onContentBound is not
        // called.
        if (guideMode == 1
                && guideStep == 0) {
            // A missing key reads as page 0, which lets the handler be rebuilt.
            int currentGuidePage = AppPreferences.getSettingsPreferences(getContext().getApplicationContext())
                    .getInt("key_guide_page_discover", 0);
            if (currentGuidePage >= 1) {
                return;
            }

        }
        actionHandler = new MagazineActionHandler(context, actionIcon, contentType, magazine);
        onContentBound();

    }

    /**
     * Sets the guide state of the item. With guide mode 1 and guide step 0 the action handler
     * is not rebuilt once the discover guide page has been reached.
     */
    public void setGuideState(int guideStep, int guideMode) {
        this.guideStep = guideStep;
        this.guideMode = guideMode;
    }

    @Override
    protected void initViews() {
        ratingBar = (RatingBar) findViewById(R.id.ratingStar);
        titleView = (TextView) findViewById(R.id.txtMagazineName);
        subtitleView = (TextView) findViewById(R.id.txtAuthor);
        actionIcon = (ImageView) findViewById(R.id.img_action);
        coverLayout = (FrameLayout) findViewById(R.id.cover_frameLayout);

        coverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is told first; the issue code is then taken from the link and
                // stored on the MagazineInfo before the detail screen opens.
                actionListener.onItemClick();
                MagazineInfo magazine = ShopFeatureItemView.this.magazine;
                magazine.setIssueCode(ContentFiles.extractIssueCode(magazine.getLink()));
                SessionHolder.getInstance().getUser().showMagazineDetail(contentType, magazine.getMagazineCode(),
                        magazine);
            }
        });

        LinearLayout actionLayout = (LinearLayout) findViewById(R.id.layout_action);
        actionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When allowAction returns false the tap is ignored.
                if (StorageUtils.allowAction()) {
                    performAction();
                }

            }
        });
        findCoverImageView(R.id.imgCover);
    }

    private void performAction() {
        // Builds a handler on demand when no bind made one, such as after bindMagazine alone; with
        // no magazine at all the tap does nothing.
        if (actionHandler == null) {
            if (magazine == null) {
                return;
            }
            actionHandler = new MagazineActionHandler(context, actionIcon, contentType, magazine);
        }
        // Passes the latest meta objects on every tap; either may be null if its bind never ran,
        // and neither is cleared when a different bind runs.
        actionHandler.updateLinkUrl(bookInfo, magazineMeta);
        actionHandler.setLibrary(actionListener);
        actionHandler.showMenu();
    }

}
