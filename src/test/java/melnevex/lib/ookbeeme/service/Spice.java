/*
 * Blocks the test thread until one request answers. A shared CallbackSpiceManager is created and
 * started on first use. The callback writes the data and a status into a two-slot array, and
 * AccountFixture.await polls until the status slot is set. A failure becomes an AssertionError
 * that starts with "request failed", which StoreJobsTest catches to detect a refused request.
 */
package melnevex.lib.ookbeeme.service;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.SpiceRequest;

import melnevex.lib.ookbeeme.dialog.AccountFixture;

import org.robolectric.RuntimeEnvironment;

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
                // A failure leaves slot 0 empty and puts the error's code and message in the
                // status slot.
                result[1] = error.getCode() + " " + error.getMessage();
            }
        });
        AccountFixture.await(() -> result[1] != null);
        // Only the exact "ok" set by onSuccess counts as success.
        if (!"ok".equals(result[1])) {
            throw new AssertionError("request failed: " + result[1]);
        }
        @SuppressWarnings("unchecked") T data = (T) result[0];
        return data;
    }
}
