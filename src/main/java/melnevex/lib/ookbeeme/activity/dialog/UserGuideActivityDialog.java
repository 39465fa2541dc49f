/*
 * Shows a three-page guide in a window sized from dimension resources, with a
 * ViewPagerCircleIndicatorView as the whole content view. onCreate sets up the window and then the
 * pager adapter. The adapter inflates one layout per page, fills it by page position, and wires
 * the page button. The first two pages' buttons move to the next page and the last page's button
 * closes the activity. The lifecycle methods pause, resume and stop the shared ImageLoader and
 * clear its memory cache.
 */
package melnevex.lib.ookbeeme.activity.dialog;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnevex.buffet.R;

import java.util.Observable;

import melnevex.lib.analytic.ObMeFragmentActivity;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.pager.ViewPagerCircleIndicatorView;

public class UserGuideActivityDialog extends ObMeFragmentActivity {

    private ViewPagerCircleIndicatorView pager;
    /**
     * Shared image loader singleton whose activity follows this screen's lifecycle: paused in
     * onPause, resumed in onResume, stopped in onStop.
     */
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The length of this array sets the page count in getCount. guideIcons is indexed by the same
     * position, so it must have at least as many entries.
     */
    private int[] guideImages = {R.drawable.guide_1, R.drawable.guide_3, R.drawable.guide_4};
    private int[] guideIcons = {R.drawable.me_ic_one, R.drawable.me_ic_two, R.drawable.me_ic_three};


    @Override
    protected void onResume() {
        super.onResume();
        imageLoader.resume();
    }

    @Override
    protected void onStop() {
        // Drops the loader's in-memory cache before stopping it, while the screen is no longer
        // visible.
        imageLoader.clearMemoryCache();
        imageLoader.stop();
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        sendGoogleAnalytics();

        getSessionTracker().setScreenName("Guide");
    }

    @Override
    protected void onPause() {

        imageLoader.pause();
        super.onPause();
    }

    @Override
    protected void restoreCore() {

    }

    @Override
    protected String getGoogleAnalyticsScreenName() {
        return "guide";
    }

    @Override
    public void update(Observable observable, Object o) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is locked to portrait only when the layout is not a tablet one.
        if (!HomeActivity.notifyLanguageChanged()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Auto-scroll is off, so pages change only by swiping or through the buttons that call
        // setCurrentPage.
        pager = new ViewPagerCircleIndicatorView(this);
        pager.setAutoScroll(false);
        setContentView(pager);

        // The window attributes are read, changed and written back; the new size does not apply
        // until setAttributes is called. getDimension returns pixels as a float and the cast
        // truncates them, so 480.7 becomes 480.
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.height = (int) getResources().getDimension(R.dimen.dialog_height);
        wmlp.width = (int) getResources().getDimension(R.dimen.dialog_width);
        getWindow().setAttributes(wmlp);

        initPager();
    }

    private void initPager() {
        // getCount is 3, so positions run 0 to 2 and every page hits a case below. The default
        // branch is reached only if the image array grows, and such a page would get an image but
        // no text or button wiring.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.me_new_userguide_dialog, null);
                ImageView imgGuide = (ImageView) view.findViewById(R.id.img_guide);
                ImageView imgNi = (ImageView) view.findViewById(R.id.img_number);
                TextView txtDetail1 = (TextView) view.findViewById(R.id.txt_detail_1);
                TextView txtDetail = (TextView) view.findViewById(R.id.txt_detail);
                LinearLayout groupPage1 = (LinearLayout) view.findViewById(R.id.group_page1);
                LinearLayout groupPage2 = (LinearLayout) view.findViewById(R.id.group_page2);
                Button btn = (Button) view.findViewById(R.id.btn_use_app);
                // The same position picks both the large guide image and the numbered icon, which
                // keeps the two arrays in step.
                imgGuide.setImageResource(guideImages[position]);
                imgNi.setImageResource(guideIcons[position]);
                String txtNext = getResources().getString(R.string.Next_userguide);
                switch (position) {
                    case 0:
                        // Page 0 is the only page that uses group_page1 and txt_detail_1. Pages 1
                        // and 2 show group_page2 and write to txt_detail.
                        groupPage1.setVisibility(View.VISIBLE);
                        groupPage2.setVisibility(View.GONE);
                        // Html.fromHtml renders the font tags, so the two strings show in black
                        // and in #f0193a, joined by a non-breaking space.
                        txtDetail1.setText(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.txt_page1_newuserguide_2) + "</font>"
                                + "&nbsp;"
                                + "<font color='#f0193a'>" + getResources().getString(R.string.txt_page1_newuserguide_3)));
                        btn.setVisibility(View.VISIBLE);
                        btn.setText(txtNext);
                        btn.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Jumps to the second page, index 1.
                                pager.setCurrentPage(1);

                            }
                        });

                        break;
                    case 1:
                        groupPage1.setVisibility(View.GONE);
                        groupPage2.setVisibility(View.VISIBLE);
                        // Seven leading non-breaking spaces indent the first line. The three
                        // strings then alternate black, #f0193a and black.
                        txtDetail.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                                + "<font color='#000000'>" + getResources().getString(R.string.txt_page2_newuserguide_1) + "</font>"
                                + "<font color='#f0193a'>" + getResources().getString(R.string.txt_page2_newuserguide_2) + "</font>"
                                + "<font color='#000000'>" + getResources().getString(R.string.txt_page2_newuserguide_3) + "</font>"));
                        btn.setVisibility(View.VISIBLE);
                        btn.setText(txtNext);
                        btn.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Jumps to the third page, index 2.
                                pager.setCurrentPage(2);

                            }
                        });
                        break;
                    case 2:
                        groupPage1.setVisibility(View.GONE);
                        groupPage2.setVisibility(View.VISIBLE);
                        // The button text is not set on this page, so it keeps the text defined in
                        // the layout.
                        btn.setVisibility(View.VISIBLE);
                        btn.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Closing the activity is the only way out of the guide that the
                                // buttons offer.
                                finish();

                            }
                        });
                        txtDetail.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                                + "<font color='#000000'>" + getResources().getString(R.string.txt_page3_newuserguide_1) + "</font>"
                                + "&nbsp;"
                                + "<font color='#f0193a'>" + getResources().getString(R.string.txt_page3_newuserguide_2) + "</font>"
                                + "&nbsp;"
                                + "&nbsp;"
                                + "<font color='#000000'>" + getResources().getString(R.string.txt_page3_newuserguide_3) + "</font>"
                                + "&nbsp;"
                                + "<font color='#f0193a'>" + getResources().getString(R.string.txt_page3_newuserguide_4) + "</font>"
                                + "&nbsp;"
                                + "<font color='#000000'>" + getResources().getString(R.string.txt_page3_newuserguide_5) + "</font>"));

                        break;

                    default:
                        break;
                }

                // The inflated view itself is returned as the page key. isViewFromObject and
                // destroyItem depend on that identity.
                container.addView(view, 0);
                return view;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Compares references, which works because instantiateItem returns the view it
                // added.
                return view == ((View) object);
            }

            @Override
            public int getCount() {
                return guideImages.length;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the exact view instance created for this page in instantiateItem.
                container.removeView((View) object);
            }
        });
    }

}
