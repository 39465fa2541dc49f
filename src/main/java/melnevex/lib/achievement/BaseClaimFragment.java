/*
 * Builds the claim page in code, with no layout file: a vertical, centred column holding the icon
 * above a button labelled with the platform's OK text, and a press on the button acts like the
 * Back key.
 */
package melnevex.lib.achievement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Achievement claim page: a screen in the background colour, the achievement's icon and the claim
 * button. Subclasses give the resource ids of the three.
 */
public abstract class BaseClaimFragment extends Fragment {

    /**
     * A colour resource id, not a colour value; onCreateView resolves it through
     * getResources().getColor.
     */
    public abstract int getBackgroundColor();

    public abstract int getIconRes();

    public abstract int getButtonRes();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(getResources().getColor(getBackgroundColor()));
        ImageView icon = new ImageView(getActivity());
        icon.setImageResource(getIconRes());
        root.addView(icon);
        Button claim = new Button(getActivity());
        claim.setBackgroundResource(getButtonRes());
        claim.setText(android.R.string.ok);
        claim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the page through the activity's usual Back handling, so the host decides
                // whether that pops this fragment or finishes the activity.
                getActivity().onBackPressed();
            }
        });
        root.addView(claim);
        return root;
    }
}
