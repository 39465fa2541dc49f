/*
 * Feeds a ViewPager three intro pages, each an image loaded with Glide from a drawable array; the
 * last page also shows social links that open in WebViewPageActivity. Pages are inflated views
 * added to the container in instantiateItem and removed in destroyItem. The view itself serves as
 * the page key.
 */
package melnevex.lib.ookbeeme.pager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melnevex.buffet.R;

import melnevex.lib.ookbeeme.acitivity.WebViewPageActivity;

public class LoginPagerAdapter extends PagerAdapter {

    /**
     * The array length is the page count, so adding an image adds a page.
     */
    private final int[] pageImages = {
            R.drawable.phone_signin1,
            R.drawable.phone_signin2,
            R.drawable.phone_signin3};

    private final Context context;

    public LoginPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return pageImages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The identity check works because instantiateItem returns the very view it adds.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater expansionRoster = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout root's own layout parameters are not applied
        // before the container adds it below.
        final View animationView = expansionRoster.inflate(R.layout.me_pager_login_item, null, false);

        TextView openFacebook = (TextView) animationView.findViewById(R.id.txt_link_facebook);
        TextView openTwitter = (TextView) animationView.findViewById(R.id.txt_link_twitter);
        TextView openInstagram = (TextView) animationView.findViewById(R.id.txt_link_instagram);
        final TextView openWebLine = (TextView) animationView.findViewById(R.id.txt_link_line);

        // Each listener passes a fixed address and a string-resource title to openLink.
        openFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://www.facebook.com/examplepage";
                String title = context.getResources().getString(R.string.link_facebook);
                openLink(url, title);
            }
        });

        openTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://twitter.com/exampleapp";
                String title = context.getResources().getString(R.string.link_twitter);
                openLink(url, title);
            }
        });

        openInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://instagram.com/exampleapp";
                String title = context.getResources().getString(R.string.link_instagram);
                openLink(url, title);
            }
        });

        openWebLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://line.naver.jp/ti/p/%40exampleapp";
                String title = context.getResources().getString(R.string.link_line);
                openLink(url, title);
            }
        });

        LinearLayout linkLayout = (LinearLayout) animationView.findViewById(R.id.group_layout_link);

        // Social links are only shown on the last page
        if (position == 2) {
            linkLayout.setVisibility(View.VISIBLE);
        } else {
            linkLayout.setVisibility(View.GONE);
        }

        final ImageView imageView1 = (ImageView) animationView.findViewById(R.id.imageView1);
        // The resource id is boxed to Integer so Glide treats it as a drawable resource rather
        // than a string path.
        Glide.with(context).load(Integer.valueOf(pageImages[position])).into(imageView1);

        container.addView(animationView, 0);

        return animationView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Hands the address and title to WebViewPageActivity as the url and title extras, so that
     * activity must read those keys.
     */
    private void openLink(String url, String title) {
        Intent i = new Intent(context, WebViewPageActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        context.startActivity(i);
    }
}
