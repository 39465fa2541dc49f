package melnevex.lib.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import melnevex.lib.R;
import melnevex.lib.v3.ui.custom.AutoResizeButton;
import melnevex.lib.v3.ui.custom.action.ActionDialog;
import melnevex.lib.v3.ui.custom.action.ActionItem;

/** The action popup: Share opens the share targets, Back returns, a target reaches the listener. */
@RunWith(RobolectricTestRunner.class)
public class ActionPopupTest {

    @Test
    public void shareTargetReachesListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(activity);
        activity.setContentView(anchor);
        ActionItem share = new ActionItem(1, "Share", null);
        share.setSubItems(Arrays.asList(new ActionItem(ActionDialog.BACK_ID, "Back", null),
                new ActionItem(9, "Mail", null)));
        final List<Integer> picked = new ArrayList<>();
        ActionDialog dialog = new ActionDialog(activity, ActionDialog.HORIZONTAL, R.layout.action_popup);
        dialog.setItems(new ArrayList<>(Arrays.asList(new ActionItem(5, "Sleep timer", null), share)));
        dialog.setOnItemClickListener((d, position, actionId, items) -> picked.add(actionId));
        dialog.show(anchor);

        LinearLayout row = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tracks);
        row.getChildAt(1).performClick();      // Share
        assertEquals(2, row.getChildCount());
        row.getChildAt(0).performClick();      // Back
        row.getChildAt(1).performClick();      // Share again
        row.getChildAt(1).performClick();      // Mail

        assertEquals(Arrays.asList(9), picked);
        assertFalse(dialog.isShowing());
    }

    /** A button's label made smaller to fit a long text is at full size again for a short one, and keeps to a most size set. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // text measured as a device measures it
    public void resizedButtonTextGrowsBackForShortText() {
        RuntimeEnvironment.setQualifiers("xxhdpi");   // the label is larger than the smallest size it may shrink to
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoResizeButton button = new AutoResizeButton(activity);
        float full = button.getTextSize();
        button.setText("Add every issue of this magazine to the library");
        activity.setContentView(button, new ViewGroup.LayoutParams(400, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.getTextSize() < full);
        button.setText("Read");
        button.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(full, button.getTextSize(), 0);
        button.setMaxTextSize(full - 6);
        button.setText("Buy");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(full - 6, button.getTextSize(), 0);
    }

    /** A label too long even at the smallest size keeps the lines that fit at that size, cut with "...". */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // text measured as a device measures it
    public void buttonLabelTooLongEvenAtTheSmallestSizeIsCutWhereItsLinesRunOut() {
        RuntimeEnvironment.setQualifiers("xxhdpi");   // the label starts larger than the smallest size
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoResizeButton button = new AutoResizeButton(activity);
        String label = "Add every issue of this magazine to the library so that it can be read later without a network, on the train or on the plane";
        button.setText(label);
        activity.setContentView(button, new ViewGroup.LayoutParams(400, 60));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(button.getMinTextSize(), button.getTextSize(), 0);
        String shown = button.getText().toString();
        assertTrue(shown, shown.endsWith("...") && label.startsWith(shown.substring(0, shown.length() - 3)));
        assertEquals(shown, 2, button.getLayout().getLineCount());   // two lines of 20 px fit in 60 px
    }
}
