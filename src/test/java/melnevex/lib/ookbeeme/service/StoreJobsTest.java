/*
 * Reads issue M100-0003's detail, preview pages and PDF sample without signing in. It then signs
 * in and checks that the server turns down both an unknown promotion code and a purchase with an
 * unsigned receipt. Requests run through Spice.run, and the account comes from
 * AccountFixture.signIn.
 */
package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnevex.buffet.TestServer;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.dialog.AccountFixture;
import melnevex.lib.ookbeeme.service.catalogapi.MeClientCatalogAPIService;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.UserApiFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue detail, its preview pages and PDF sample; a promotion code and a store purchase the server refuses. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
    @Test
    public void issuePreviewSampleRedeemAndPurchase() throws Exception {
        TestServer.start(RuntimeEnvironment.getApplication());
        UserManager users = UserManager.getInstance();
        MeClientCatalogAPIService catalog = users.getApi().getCatalogApi();
        assertEquals("March", Spice.run(catalog.requestMagazineIssues("M100-0003", 0)).getData().getName());
        assertFalse(Spice.run(catalog.requestPreviewPage("M100-0003")).getData().getList().isEmpty());
        assertFalse(Spice.run(catalog.requestPDFSampleList("M100-0003")).getData().getList().isEmpty());

        ApiServiceManager api = new ApiServiceManager();
        api.start(RuntimeEnvironment.getApplication());
        AuthSession token = AccountFixture.signIn(api, "Bo");

        UserApiFactory userApi = users.getApi().getUserApi();
        // The redeem request itself succeeds, so the refusal shows up in the body: the success
        // flag is false and the message contains the code.
        ApiResponse2 redeemed = Spice.run(userApi.redeemPromotionCode(users.getSession().getUser().getUserId(), "test", "NOPE1")).getData();
        assertFalse(redeemed.isSuccess());
        assertTrue(redeemed.getMessage().contains("NOPE1"));
        // Spice.run throws an AssertionError for a failed request. If the purchase is accepted
        // instead, the IllegalStateException is not caught by this handler and fails the test.
        try {
            Spice.run(userApi.getSubmitPurchaseRequest(token, "{\"productId\":\"prem.1m\"}", "unsigned"));
            throw new IllegalStateException("an unverified purchase was accepted");
        } catch (AssertionError refused) {
            assertTrue(refused.getMessage().startsWith("request failed"));
        }
    }
}
