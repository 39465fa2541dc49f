/*
 * Opens FreeTrialActivity against the local TestServer and drives its buttons. The get-free button
 * moves the ViewPager to its last item, the sign-up link starts the Register activity and finishes
 * the trial screen, and the Facebook button leaves UserManager's session object unchanged. A
 * separate test builds a FreeTrialPager from an empty attribute set inside a plain Activity and
 * gives it a three-page adapter to check the dot indicator.
 */
package melnevex.lib.ookbeeme.acitivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.melnevex.buffet.R;
import com.melnevex.buffet.TestServer;

import melnevex.lib.ookbeeme.activity.dialog.Register;
import melnevex.lib.ookbeeme.pager.FreeTrialPager;
import melnevex.lib.ookbeeme.service.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Free-trial onboarding: "get free" turns to the last page, whose sign-up link opens the register screen; Facebook sign-in (stand-in, no accounts) leaves the session as it was. */
@RunWith(RobolectricTestRunner.class)
public class FreeTrialTest {

    @Test
    public void lastPageLeadsToSignUp() {
        TestServer.start(RuntimeEnvironment.getApplication());
        FreeTrialActivity trial = Robolectric.buildActivity(FreeTrialActivity.class).setup().get();
        ViewPager pager = (ViewPager) trial.findViewById(R.id.viewpager);
        trial.findViewById(R.id.btn_get_free).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getCount() - 1 is the index of the last page; idling the looper above lets the page
        // change take effect first.
        assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());

        trial.findViewById(R.id.text_sign_up).performClick();
        // getNextStartedActivity returns the intent the link started, whose component must name
        // the Register class.
        Intent next = shadowOf(trial).getNextStartedActivity();
        assertEquals(Register.class.getName(), next.getComponent().getClassName());
        assertTrue(trial.isFinishing());
    }

    /** A trial pager laid out from XML shows one dot per page once it is given its pages, the first one lit. */
    @Test
    public void pagerFromALayoutShowsADotPerPage() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // buildAttributeSet().build() gives an empty attribute set, so the pager is built through
        // its layout constructor without inflating a layout file.
        FreeTrialPager pager = new FreeTrialPager(screen, Robolectric.buildAttributeSet().build());
        // The adapter only reports a count of three and never creates page views, so only the
        // indicator depends on it.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                return view == page;
            }
        });
        ViewGroup dots = (ViewGroup) pager.findViewById(R.id.indicator);
        // Three pages give three dots, and the first is selected because the pager starts at item
        // 0.
        assertEquals(3, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());
    }

    @Test
    public void facebookSignInEndsCancelled() {
        TestServer.start(RuntimeEnvironment.getApplication());
        FreeTrialActivity trial = Robolectric.buildActivity(FreeTrialActivity.class).setup().get();
        Object session = UserManager.getInstance().getSession();
        trial.findViewById(R.id.btn_sign_in_facebook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame compares object references, so even an equal but newly created session would
        // fail this check.
        assertSame(session, UserManager.getInstance().getSession());
        // Unlike the sign-up path above, which finishes the screen, this path leaves the trial
        // screen open.
        assertFalse(trial.isFinishing());
    }
}
