/*
 * Hosts the detail screen for one catalog item, together with its share menu. onCreate takes a
 * MagazineInfo, a content type, an issue code and a magazine name from the intent. It falls back
 * to the issue code when the item has no code, finishes when neither supplies one, and stores the
 * item in CatalogHolder. initTitleBar wires the title bar and share button and assigns the fields
 * that addDetailFragment reads, so it runs first; addDetailFragment then picks a fragment for the
 * type and adds it under DETAIL_FRAGMENT_TAG. The share menu and finish both look that fragment up
 * by the tag, and finish tells the caller whether the fragment requested a library update.
 */
package melnevex.lib.ookbeeme.acitivity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import melnevex.lib.analytic.ObMeFragmentActivity;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.SchemeUrlHandler;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.custom.ActionPopupMenu;
import melnevex.lib.ookbeeme.custom.SamplePlayer;
import melnevex.lib.ookbeeme.detail.AudioDetailFragment;
import melnevex.lib.ookbeeme.detail.BookDetailFragment;
import melnevex.lib.ookbeeme.detail.DisneyBookDetailFragment;
import melnevex.lib.ookbeeme.detail.MagazineDetailFragment;
import melnevex.lib.ookbeeme.detail.MagazineDetailFragment2;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ui.chooser.QuickActionItem;

public class DetailFragmentActivity extends ObMeFragmentActivity {

    /**
     * Key for magazine object - used to pass from and to activity
     */
    public static final String EXTRA_MAGAZINE_INFO = "MAGAZINE_INFO_KEY";

    /**
     * Key for type
     */
    public static final String EXTRA_TYPE = "TYPE_KEY";


    /**
     * Key for issueCode
     */
    public static final String EXTRA_ISSUE_CODE = "ISSUE_CODE_KEY";


    /**
     * Key for magazineName
     */
    public static final String EXTRA_MAGAZINE_NAME = "MAGAZINE_NAME_KEY";


    /**
     * The detail fragment tag.
     */
    public static final String DETAIL_FRAGMENT_TAG = "detail";

    /**
     * Share button of the single volume
     */
    public static ImageView shareButton;

    /**
     * Key for return intent extras - flag if add library should be triggered
     */
    public static final String EXTRA_WILL_UPDATE_LIBRARY = "willUpdateLibrary";

    /**
     * The root container.
     */
    private FrameLayout rootContainer;

    /**
     * The title view
     */
    private TextView titleView;

    /**
     * ************************************************
     * For display Share dialog
     * ***********************************************
     */

    private List<QuickActionItem> shareItems;
    /**
     * Content type code from EXTRA_TYPE, defaulting to the magazine code; it selects the fragment
     * class in addDetailFragment.
     */
    private int type;
    /**
     * Issue code and magazine name are passed unchanged to the fragment factory; issueCode also
     * fills in an item that has no code.
     */
    private String issueCode;
    private String magazineName;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialized before any fragment share action can reach it.
        FacebookSdk.sdkInitialize(getApplicationContext());

        // The return value is taken as the tablet flag; phones are locked to portrait.
        boolean tablet = HomeActivity.notifyLanguageChanged();

        if (!tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.detail_container);

        // Each opening of a detail screen clears SchemeUrlHandler's last section.
        SchemeUrlHandler.lastSection = "";

        MagazineInfo magazine = (MagazineInfo) getIntent().getSerializableExtra(
                EXTRA_MAGAZINE_INFO);

        type = getIntent().getIntExtra(
                EXTRA_TYPE, ContentType.MAGAZINE.getIntValue());

        issueCode = getIntent().getStringExtra(
                EXTRA_ISSUE_CODE);


        magazineName = getIntent().getStringExtra(
                EXTRA_MAGAZINE_NAME);

        // A missing MagazineInfo is replaced by an empty one so the code and title checks below
        // never see null.
        if (magazine == null)
            magazine = new MagazineInfo();

        //Override the code
        if (TextUtils.isEmpty(magazine.getCode())) {
            magazine.setCode(issueCode);
        }

        //Check the code again if it's still empty then don't load it
        if (TextUtils.isEmpty(magazine.getCode())) {
            Toast.makeText(DetailFragmentActivity.this, "Issue code is empty.", Toast.LENGTH_SHORT).show();
            finish();
        }


        String title = magazine.getTitle();
        // An empty title falls back to the Discover string.
        title = TextUtils.isEmpty(title) ? getString(R.string.Discover) : title;


        // Puts the item in the shared CatalogHolder singleton, where other code can read it.
        CatalogHolder.getInstance().setMagazine(magazine);

        createShareItems();

        initTitleBar(title);
        addDetailFragment();

    }

    /**
     * Builds five share entries in the order Facebook, Twitter, Email, Message, Line.
     * createItemClickListener maps tap positions 0 to 4 by this order, so reordering one side
     * without the other sends taps to the wrong share action.
     */
    private void createShareItems() {
        final QuickActionItem facebookItem = new QuickActionItem(
                R.drawable.me_ic_action_fb);
        final QuickActionItem twitterItem = new QuickActionItem(
                R.drawable.me_ic_action_twitter);
        final QuickActionItem emailItem = new QuickActionItem(
                R.drawable.me_ic_action_email);
        final QuickActionItem messageItem = new QuickActionItem(
                R.drawable.me_ic_action_msg);
        final QuickActionItem lineItem = new QuickActionItem(R.drawable.v3_ic_line_action);

        facebookItem.setTitle(getResources().getString(
                R.string.Share_via_Facebook));
        twitterItem.setTitle(getResources().getString(
                R.string.Share_via_Twitter));
        emailItem.setTitle(getResources().getString(
                R.string.Share_via_Email));
        messageItem.setTitle(getResources().getString(
                R.string.Share_via_Message));
        lineItem.setTitle(getResources().getString(R.string.Share_via_Line));
        List<QuickActionItem> tmpList = new ArrayList<>();
        tmpList.add(facebookItem);
        tmpList.add(twitterItem);
        tmpList.add(emailItem);
        tmpList.add(messageItem);
        tmpList.add(lineItem);

        shareItems = tmpList;

    }

    /**
     * Maps a tapped row to the matching share method of the fragment found under
     * DETAIL_FRAGMENT_TAG and dismisses the popup in every listed case; with no fragment under
     * that tag, a tap only dismisses the menu.
     */
    private AdapterView.OnItemClickListener createItemClickListener(final ActionPopupMenu popupMenu) {

        // Final locals set from literals are compile-time constants, which lets the switch use
        // them as case labels.
        final int facebookIndex = 0;
        final int twitterIndex = 1;
        final int emailIndex = 2;
        final int messageIndex = 3;
        final int lineIndex = 4;

        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {

                MagazineDetailFragment fragment = (MagazineDetailFragment) DetailFragmentActivity.this
                        .getSupportFragmentManager().findFragmentByTag(DETAIL_FRAGMENT_TAG);

                switch (pos) {
                    case facebookIndex:
                        if (fragment != null)
                            fragment.onFacebookShare();
                        popupMenu.dismiss();
                        break;

                    case twitterIndex:
                        if (fragment != null)
                            fragment.onTwitterShare();
                        popupMenu.dismiss();
                        break;

                    case emailIndex:
                        if (fragment != null)
                            fragment.onEmailShare();
                        popupMenu.dismiss();
                        break;

                    case messageIndex:
                        if (fragment != null)
                            fragment.onMessageShare();
                        popupMenu.dismiss();
                        break;

                    case lineIndex:
                        if (fragment != null)
                            fragment.onLineShare();
                        popupMenu.dismiss();
                        break;

                }
            }
        };
    }

    /**
     * Created with no layout resource and an empty backing list, because getCount, getItem and
     * getView all read shareItems; createShareItems must therefore have run before the menu shows.
     */
    private ArrayAdapter<QuickActionItem> createShareAdapter() {

        return new ArrayAdapter<QuickActionItem>(
                this, 0) {
            @Override
            public QuickActionItem getItem(int position) {
                return getShareItem(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
                // A new row is inflated on every call and convertView is not reused.
                View layout = inflater.inflate(R.layout.action_item_list, null);
                TextView tv = (TextView) layout.findViewById(R.id.textView1);
                ImageView img = (ImageView) layout.findViewById(R.id.imageView1);
                QuickActionItem item = shareItems.get(position);
                tv.setText(item.getTitle());
                img.setImageDrawable(item.getIcon());
                return layout;
            }

            @Override
            public int getCount() {
                return shareItems.size();
            }


            public QuickActionItem getShareItem(int position) {
                return shareItems.get(position);
            }

        };
    }

    /**
     * Nothing is restored here.
     */
    @Override
    protected void restoreCore() {

    }

    /**
     * Analytics screen name is left empty for this screen.
     */
    @Override
    protected String getGoogleAnalyticsScreenName() {
        return "";
    }

    /**
     * Assigns rootContainer and titleView, which addDetailFragment reads, and hides the generic
     * group_bar in favour of the detail group.
     */
    private void initTitleBar(String title) {

        /**
         * Initialize variables
         */
        rootContainer = (FrameLayout) findViewById(R.id.detail_root_container_frame_layout);
        titleView = (TextView) findViewById(R.id.txt_title);
        shareButton = (ImageView) findViewById(R.id.img_share);


        View titleBar = findViewById(R.id.group_bar);
        final View backGroup = findViewById(R.id.group_back);
        final View detailGroup = findViewById(R.id.group_detail);


        titleBar.setVisibility(View.GONE);
        detailGroup.setVisibility(View.VISIBLE);

        backGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                onBackPressed();

            }
        });

        titleView.setText(title);

        // The same tablet check as onCreate: only phones show the share button and its menu.
        final boolean tablet = HomeActivity.notifyLanguageChanged();

        if (tablet)
            shareButton.setVisibility(View.GONE);

        else {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    // Each tap builds a new popup, with a fresh adapter and a listener bound to
                    // that popup so the listener can dismiss it.
                    ActionPopupMenu popupMenu = new ActionPopupMenu(
                            shareButton, createShareAdapter());
                    popupMenu.setItemClickListener(createItemClickListener(popupMenu));
                    popupMenu.show2();
                }
            });
        }


    }

    private void addDetailFragment() {


        // The same container id is used for the transaction and handed to the fragment factory.
        int containerId = rootContainer.getId();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        MagazineDetailFragment fragment = null;

        // BOOK maps to BookDetailFragment, MAGAZINE or NEWSPAPER to MagazineDetailFragment2, AUDIO
        // to AudioDetailFragment and DISNEYBOOK to DisneyBookDetailFragment; each one gets
        // titleView so it can change the heading. For any other code, fragment stays null and
        // nothing is added.
        if (type == ContentType.BOOK.getIntValue()) {

            fragment = BookDetailFragment.newInstance(containerId, magazineName, issueCode);
            fragment.setTitleView(titleView);
        } else if (type == ContentType.MAGAZINE.getIntValue() || type == ContentType.NEWSPAPER.getIntValue()) {
            fragment = MagazineDetailFragment2.newInstance(containerId, magazineName, issueCode);
            fragment.setTitleView(titleView);

        } else if (type == ContentType.AUDIO.getIntValue()) {
            fragment = AudioDetailFragment.newInstance(containerId, magazineName, issueCode);
            fragment.setTitleView(titleView);

        } else if (type == ContentType.DISNEYBOOK.getIntValue()) {
            fragment = DisneyBookDetailFragment.newInstance2(containerId, magazineName, issueCode);
            fragment.setTitleView(titleView);
        }

        if (fragment != null) {
            // The tag must match the lookups in the share listener and in finish.
            ft.add(containerId, fragment, DETAIL_FRAGMENT_TAG);

            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.commit();
        }


    }

    @Override
    public void onBackPressed() {
        // Base back handling runs first, then the task is sent back, the slide-out animation is
        // applied and the shared sample player is stopped so audio does not continue after
        // leaving.
        super.onBackPressed();
        // With false, moveTaskToBack only acts when this activity is the root of its task.
        moveTaskToBack(false);
        overridePendingTransition(R.anim.me_activity_slide_in_from_left,
                R.anim.me_activity_slide_out_to_right);
        SamplePlayer.getInstance().stop();
    }

    @Override
    public void finish() {

        // Runs for both the back path and the empty-code exit. The caller gets RESULT_OK with
        // EXTRA_WILL_UPDATE_LIBRARY true only when the fragment exists and consumeAddRequested
        // returns true; otherwise no result is set here.
        MagazineDetailFragment fragment = (MagazineDetailFragment) getSupportFragmentManager()
                .findFragmentByTag(DETAIL_FRAGMENT_TAG);

        if (fragment != null && fragment.consumeAddRequested()) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(EXTRA_WILL_UPDATE_LIBRARY, true);
            setResult(RESULT_OK, returnIntent);
        }
        super.finish();
    }

    /**
     * Observer notifications are ignored.
     */
    @Override
    public void update(Observable observable, Object data) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Image loading is resumed in the foreground and paused again in onPause.
        ImageLoader.getInstance().resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ImageLoader.getInstance().pause();
    }
}
