package melnevex.lib.ookbeeme.service;

import android.os.Looper;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.SpiceRequest;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.LoginResponse;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Runs one of the app's requests through the app's request manager and waits for its answer. */
final class Spice {
    private static CallbackSpiceManager manager;

    static <T> T run(SpiceRequest<T> request) throws Exception {
        if (manager == null) {
            manager = new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);
            manager.start(RuntimeEnvironment.getApplication());
        }
        final Object[] result = new Object[2];
        manager.execute(request, new ResponseCallback<T>() {
            @Override
            public void onSuccess(T data) {
                result[0] = data;
                result[1] = "ok";
            }

            @Override
            public void onFailure(ServiceError error) {
                result[1] = error.getCode() + " " + error.getMessage();
            }
        });
        long end = System.currentTimeMillis() + 20000;
        while (result[1] == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!"ok".equals(result[1])) {
            throw new AssertionError("request failed: " + result[1]);
        }
        @SuppressWarnings("unchecked") T data = (T) result[0];
        return data;
    }

    /** Registers a new account and signs it in as the app does (credentials, then the token chain); returns its token. */
    static AuthSession signIn(ApiServiceManager api, String firstName) throws Exception {
        String email = firstName.toLowerCase() + System.nanoTime() + "@example.com";
        run(UserManager.getInstance().getApi().getHistoryApi().registerAccount(email, "secret1", firstName, "Reader", "me",
                "test", "unspecified", null));
        Object[] box = new Object[1];
        api.loginWithCredentials(email, "secret1", Spice.<LoginResponse>into(box));
        String accessToken = ((LoginResponse) await(box)).getData().getAccessToken();
        api.loginWithToken(email, accessToken, Spice.<LoginResponse>into(box));
        await(box);
        return UserManager.getInstance().getSession().getUser().getToken();
    }

    /** A callback that puts the answer (or the error) into box[0]. */
    static <T> ResponseCallback<T> into(final Object[] box) {
        return new ResponseCallback<T>() {
            @Override
            public void onSuccess(T data) {
                box[0] = data;
            }

            @Override
            public void onFailure(ServiceError error) {
                box[0] = error;
            }
        };
    }

    /** Waits until box[0] holds an answer and returns it; an error fails the test. */
    static Object await(Object[] box) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (box[0] == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (box[0] == null || box[0] instanceof ServiceError || box[0] instanceof Exception) {
            throw new AssertionError("no answer: " + box[0]);
        }
        Object answer = box[0];
        box[0] = null;
        return answer;
    }
}
