/*
 * Ribbon cover item for a back issue. Both constructors inflate me_backissue_item into this view
 * and then find the cover image and the issue label. setIssueText fills the label, and since
 * onBindItem is empty, setItem only loads the cover and ribbon through the base class's refresh.
 */
package melnevex.lib.ookbeeme.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.melnevex.buffet.R;

import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;

public class BackIssueCoverItemView extends MeBaseRibbonItemView {

    private TextView issueTextView;

    public BackIssueCoverItemView(final Context context,
                                  final DisplayImageOptions options) {
        super(context, options);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.me_backissue_item, this, true);
        // Must follow the inflate call, since initViews looks up children of the inflated layout.
        initViews();
    }

    public BackIssueCoverItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.me_backissue_item, this, true);
        initViews();
    }

    public void setIssueText (final String issue) {
        // A null issue clears the label instead of passing null to setText.
        String txt = issue == null ? "" : issue;

        issueTextView.setText(txt);
    }

    @Override
    protected void initViews() {
        findCoverImageView(R.id.img);
        issueTextView = (TextView) findViewById(R.id.txt_issue);
    }

    @Override
    protected void onBindItem(MagazineInfo item) {

    }
}
