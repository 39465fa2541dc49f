package melnevex.lib.ookbeeme.acitivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.melnevex.buffet.R;
import com.melnevex.buffet.TestServer;

import melnevex.lib.ookbeeme.activity.dialog.Register;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Free-trial onboarding: "get free" turns to the last page, whose sign-up link opens the register screen. */
@RunWith(RobolectricTestRunner.class)
public class FreeTrialTest {

    @Test
    public void lastPageLeadsToSignUp() {
        TestServer.start(RuntimeEnvironment.getApplication());
        FreeTrialActivity trial = Robolectric.buildActivity(FreeTrialActivity.class).setup().get();
        ViewPager pager = (ViewPager) trial.findViewById(R.id.viewpager);
        trial.findViewById(R.id.btn_get_free).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());

        trial.findViewById(R.id.text_sign_up).performClick();
        Intent next = shadowOf(trial).getNextStartedActivity();
        assertEquals(Register.class.getName(), next.getComponent().getClassName());
        assertTrue(trial.isFinishing());
    }
}
