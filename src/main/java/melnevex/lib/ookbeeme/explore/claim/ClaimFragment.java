/*
 * Gives BaseClaimFragment this app's resources: a background color, a check-mark icon and a button
 * drawable. newInstance attaches an empty argument bundle.
 */
package melnevex.lib.ookbeeme.explore.claim;

import android.os.Bundle;

import com.melnevex.buffet.R;

import melnevex.lib.achievement.BaseClaimFragment;

public class ClaimFragment extends BaseClaimFragment {

    public ClaimFragment() {

    }

    public static ClaimFragment newInstance() {
        Bundle args = new Bundle();
        ClaimFragment fragment = new ClaimFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getBackgroundColor() {
        // A color resource id, not a resolved color value.
        return R.color.bg_melnevex_me;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_check_mark;
    }

    @Override
    public int getButtonRes() {
        return R.drawable.btn_blue_claim_achievement;

    }
}
