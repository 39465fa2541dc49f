/*
 * Base for RoboSpice requests that use a Spring RestTemplate and can send a stored ETag as
 * If-None-Match. The request factory from getCustomHeaderRest adds language, gzip and JSON
 * headers. It then adds the conditional header through checkCanEnableEtag, and after that the
 * version, API-key, flag and User-Agent headers through addVersionApp. Subclasses turn ETags on
 * with setEnableEtag and pick the preference key with setKeyMapEtag, and both are read as each
 * request is created.
 */
package melnevex.lib.ookbeeme.service;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;

import melnevex.lib.AppUtils2;
import melnevex.lib.v3.app.AppConfig;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class EtagSpiceRequest<T> extends com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<T> {
	/**
	 * When true, a fixed placeholder is sent as If-None-Match in place of the stored ETag, even
	 * when no ETag is stored.
	 */
	protected boolean mResetEtag;
	/**
	 * This is the preference key under which this request's ETag is looked up. While it is null,
	 * no If-None-Match header is sent.
	 */
	private String mKeyMapEtag;
	private boolean enableEtag;
	private org.springframework.web.client.RestTemplate mMainRest;
	private String _url;
	/**
	 * Defaults to the flavor name. A null value omits the Melnevex-Me-Rest-API-Key header.
	 */
	private String mRestAPIKey = AppConfig.getInstance().getFlavorName();

	/**
	 * The policy set here has zero retries and no delay. getCustomHeaderRest sets another policy
	 * of this kind on every request it creates.
	 */
	public EtagSpiceRequest(String uri, Class<T> clazz) {
		super(clazz);
		_url = uri;
		setRetryPolicy(new com.octo.android.robospice.retry.RetryPolicy() {
			@Override
			public long getDelayBeforeRetry() {
				return 0;
			}

			@Override
			public int getRetryCount() {
				return 0;
			}

			@Override
			public void retry(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
			}

		});
	}

	protected void setEnableEtag(boolean enable) {
		enableEtag = enable;
	}

	protected void setRestAPIKey(String restApikey) {
		mRestAPIKey = restApikey;
	}

	protected void setKeyMapEtag(String etagKey) {
		mKeyMapEtag = etagKey;
	}

	protected String getUrl() {
		return _url;
	}

	/**
	 * Each call replaces mMainRest with a new template. The factory wrapper keeps the default
	 * factory for the connection itself.
	 */
	protected org.springframework.web.client.RestTemplate getCustomHeaderRest() {
		mMainRest = new org.springframework.web.client.RestTemplate();
		final org.springframework.http.client.ClientHttpRequestFactory interceptor = mMainRest.getRequestFactory();
		mMainRest.setRequestFactory(new org.springframework.http.client.ClientHttpRequestFactory() {

			@Override
			public org.springframework.http.client.ClientHttpRequest createRequest(URI uri, org.springframework.http.HttpMethod method) throws IOException {
				org.springframework.http.client.ClientHttpRequest request = interceptor.createRequest(uri, method);

				setRetryPolicy(new com.octo.android.robospice.retry.RetryPolicy() {
					@Override
					public long getDelayBeforeRetry() {
						return 0;
					}

					@Override
					public int getRetryCount() {
						return 0;
					}

					@Override
					public void retry(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
					}

				});
				String languageName = AppConfig.getInstance().getUserKey();
				if (TextUtils.isEmpty(languageName)) {
					languageName = Locale.getDefault().getLanguage();
				}
				org.springframework.http.HttpHeaders headers = request.getHeaders();
				org.springframework.http.MediaType mediaType = new org.springframework.http.MediaType("application", "json");
				headers.setAcceptLanguage(languageName + ";q=1");
				headers.setAcceptEncoding(org.springframework.http.ContentCodingType.GZIP);
				headers.setContentType(mediaType);

				// The ETag header is added before addVersionApp runs, and neither method sets a
				// header that the other one sets.
				checkCanEnableEtag(headers, mKeyMapEtag);
				addVersionApp(headers);

				return request;

			}
		});

		// Only the Jackson converter is registered, with unknown JSON properties ignored. Unlike
		// AuthenticatedRestRequest, no String converter is added.
		List converters = new ArrayList<>();
		org.springframework.http.converter.json.MappingJackson2HttpMessageConverter jacksonObjectMapper = new org.springframework.http.converter.json.MappingJackson2HttpMessageConverter();
		jacksonObjectMapper.getObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		converters.add(jacksonObjectMapper);
		mMainRest.setMessageConverters(converters);
		return mMainRest;
	}

	protected void addVersionApp(org.springframework.http.HttpHeaders headers) {
		headers.set("Melnevex-Me-App-Version", AppConfig.getInstance().getVersionName());
		if (mRestAPIKey != null)
			headers.set("Melnevex-Me-Rest-API-Key", mRestAPIKey);
		// The app ids "ME_102" and "AIS_102" select the Melnevex-Me flag header and the MelnevexMe
		// User-Agent prefix. All other ids use the Melnevex ones.
		boolean isMe = (AppConfig.getInstance().getAppId().equals("ME_102") || AppConfig.getInstance().getAppId().equals("AIS_102"));

		if (UserManager.getInstance().getSession().getUser().getProfile().isFlagged()) {
			if (isMe)
				headers.set("Melnevex-Me-Flags", "d");
			else
				headers.set("Melnevex-Flags", "d");
		}

		// The value read into oldUserAgen becomes a suffix. With version "3.2" and old value "X"
		// the result is "MelnevexMe/3.2/X", and with null it is "MelnevexMe/3.2".
		String oldUserAgen = headers.getUserAgent();
		if (isMe) {
			String append = "MelnevexMe/" + AppConfig.getInstance().getVersionName();
			if (oldUserAgen != null) {
				append = append + "/" + oldUserAgen;
			}
			headers.setUserAgent(append);
		} else {
			String append = "Melnevex/" + AppConfig.getInstance().getVersionName();
			if (oldUserAgen != null) {
				append = append + "/" + oldUserAgen;
			}
			headers.setUserAgent(append);
		}
	}

	/**
	 * This base class always returns null.
	 */
	public T getCache() {
		return null;
	}

	/**
	 * Example: with ETags enabled, key "k" and stored value "e1", the header is If-None-Match
	 * "e1". With mResetEtag set, the placeholder is sent instead. With nothing stored and no
	 * reset, the header is left out. When ETags are disabled or the key is null, nothing is done.
	 */
	protected void checkCanEnableEtag(org.springframework.http.HttpHeaders headers, String key) {
		if (enableEtag && key != null) {
			String lastId = getEtagFromSharedPreference(key, null);
			if (mResetEtag)
				lastId = "xxxx";
			if (lastId != null) {
				headers.setIfNoneMatch(lastId);
			}
		}
	}

	// ETag value
	protected String getEtagFromSharedPreference(String key, String defVal) {
		// This delegates to AppUtils2.loadEtag. checkCanEnableEtag passes null as the default
		// value.
		return AppUtils2.loadEtag(key, defVal);

	}

	protected String getStringFromSharedPreference(String key, String defVal) {
		return AppUtils2.getStringPref(key, defVal);
	}

	protected void saveStringToSharedPreference(String key, String value) {
		AppUtils2.putStringPref(key, value);
	}

	// ok http handling
	protected com.squareup.okhttp.Request addOkHttpHeaderTemplete(com.squareup.okhttp.Request.Builder builder) {
		// The Me check here accepts "ME_102" or "AIS_102", as addVersionApp does. The token comes
		// from the session profile, and the API-key header uses the flavor name, not mRestAPIKey.
		com.squareup.okhttp.MediaType.parse("application/json; charset=utf-8");
		boolean isMe = (AppConfig.getInstance().getAppId().equals("ME_102") || AppConfig.getInstance().getAppId().equals("AIS_102"));

		String oldUserAgen = "OkHttp Headers.java";
		String userAgent = null;
		if (isMe) {
			userAgent = "MelnevexMe/" + AppConfig.getInstance().getVersionName() + "/" + oldUserAgen;
		} else {
			userAgent = "Melnevex/" + AppConfig.getInstance().getVersionName() + "/" + oldUserAgen;
		}

		com.squareup.okhttp.Request.Builder requestBuilder = builder.header("User-Agent", userAgent).addHeader("Accept", "application/json").addHeader("Accept-Encoding", "gzip").addHeader("Authorization", "Token token=\"" + UserManager.getInstance().getSession().getUser().getProfile().getToken() + "\"").addHeader("Melnevex-Me-App-Version", AppConfig.getInstance().getVersionName());
		if (UserManager.getInstance().getSession().getUser().getProfile().isFlagged()) {
			if (isMe)
				requestBuilder.addHeader("Melnevex-Me-Flags", "d");
			else
				requestBuilder.addHeader("Melnevex-Flags", "d");
		}
		if (AppConfig.getInstance().getFlavorName() != null)
			requestBuilder.addHeader("Melnevex-Me-Rest-API-Key", AppConfig.getInstance().getFlavorName());

		return requestBuilder.build();

	}

	/**
	 * The comparison is exact and case-sensitive. "gzip" gives true, while "GZIP", "x-gzip" or a
	 * list such as "gzip, br" give false, as does a missing header.
	 */
	protected boolean isResponseGzip(com.squareup.okhttp.Headers response) {
		String contentEncoding = response.get("Content-Encoding");
		if (contentEncoding == null) {
			return false;
		} else {
			return contentEncoding.equals("gzip");
		}
	}
	

}
