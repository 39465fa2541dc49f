/*
 * RoboSpice request that GETs a URL through Spring's RestTemplate and returns the body converted
 * to a plain Object, with no retries.
 */
package melnevex.lib.ookbeeme.service;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.retry.RetryPolicy;

public class RawObjectRequest extends SpringAndroidSpiceRequest<Object> {
	private String url;

	public RawObjectRequest(String url) {
		super(Object.class);
		this.url = url;

		// no retries
		setRetryPolicy(new RetryPolicy(){

			@Override
			public void retry(SpiceException arg0) {

			}

			@Override
			public int getRetryCount() {
				return 0;
			}

			@Override
			public long getDelayBeforeRetry() {
				return 0;
			}});
	}

	@Override
	public Object loadDataFromNetwork() throws Exception {

		// Any HTTP or conversion error thrown here ends the request, since the policy above allows
		// no second try.
		return getRestTemplate().getForObject(this.url, Object.class);
	}
}
