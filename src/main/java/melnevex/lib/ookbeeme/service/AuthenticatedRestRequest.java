/*
 * Base for RoboSpice requests that call a REST service through Spring's RestTemplate and attach
 * the app's identity and session headers. Subclasses get a configured template from
 * getCustomHeaderRest. Its request factory wraps the default one and, on every request it creates,
 * sets language, gzip and JSON headers and then calls addVersionApp. The token, app code, token
 * version, device id and hide-mature fields are read when each request is created, so setter calls
 * made before the request runs decide which headers go out. addOkHttpHeaderTemplete builds a
 * similar header set on an OkHttp builder.
 */
package melnevex.lib.ookbeeme.service;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;

import melnevex.lib.network.StorageManager;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppSettings;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AuthenticatedRestRequest<T> extends com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<T> {
	private org.springframework.web.client.RestTemplate mMainRest;
	private String _url;
	protected String mAuthorizeToken;
	protected String mAppCode;
	protected int mTokenVersion;
	private Class<T> mClass;
	protected String mDeviceId;
	protected String mHideMature;
	/**
	 * The retry policy set here allows zero retries. mDefaultRetryPolicy is already assigned at
	 * this point, because field initializers run after super() and before the rest of the
	 * constructor body.
	 */
	public AuthenticatedRestRequest(String uri, Class<T> clazz, String appCode) {
		super(clazz);
		mClass = clazz;
		this._url = uri;
		this.mAppCode = appCode;
		setRetryPolicy(mDefaultRetryPolicy);
	}

	/**
	 * The key joins the app code, Class.toString() and the URL with underscores. App code "A",
	 * class String and URL "u" give "A_class java.lang.String_u", so two requests that share all
	 * three also share a cache entry.
	 */
	public String getCacheKey() {
		return mAppCode + "_" + mClass.toString() + "_" + _url;
	}

	protected String getUrl() {
		return _url;
	}

	protected String getAppcode() {
		return mAppCode;
	}

	protected org.springframework.web.client.RestTemplate getCustomHeaderRest() {
		return getCustomHeaderRest(mDefaultRetryPolicy);
	}

	private com.octo.android.robospice.retry.RetryPolicy mDefaultRetryPolicy = new com.octo.android.robospice.retry.RetryPolicy() {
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

	};

	/**
	 * Each call creates a fresh RestTemplate and stores it in mMainRest, replacing any earlier
	 * one.
	 */
	private org.springframework.web.client.RestTemplate getCustomHeaderRest(com.octo.android.robospice.retry.RetryPolicy retryPolicy) {
		mMainRest = new org.springframework.web.client.RestTemplate();
		// The original factory is kept so the wrapper below can leave the connection to it and
		// only add headers.
		final org.springframework.http.client.ClientHttpRequestFactory interceptor = mMainRest.getRequestFactory();
		mMainRest.setRequestFactory(new org.springframework.http.client.ClientHttpRequestFactory() {

			@Override
			public org.springframework.http.client.ClientHttpRequest createRequest(URI uri, org.springframework.http.HttpMethod method) throws IOException {
				org.springframework.http.client.ClientHttpRequest request = interceptor.createRequest(uri, method);

				// Each time a request is created, the spice request's retry policy is set again to
				// one with zero retries and no delay.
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
				// Accept-Language comes from the user key, or from the default locale's language
				// when that key is null or empty. An English locale gives "en;q=1".
				String languageName = AppConfig.getInstance().getUserKey();
				if (TextUtils.isEmpty(languageName)) {
					languageName = Locale.getDefault().getLanguage();
				}
				org.springframework.http.HttpHeaders headers = request.getHeaders();
				org.springframework.http.MediaType mediaType = new org.springframework.http.MediaType("application", "json");
				headers.setAcceptLanguage(languageName + ";q=1");
				headers.setAcceptEncoding(org.springframework.http.ContentCodingType.GZIP);
				headers.setContentType(mediaType);

				// This runs after the fixed headers, so any User-Agent already on the request is
				// read and kept as a suffix.
				addVersionApp(headers);

				return request;

			}
		});

		List converters = new ArrayList<>();
		org.springframework.http.converter.json.MappingJackson2HttpMessageConverter jacksonObjectMapper = new org.springframework.http.converter.json.MappingJackson2HttpMessageConverter();
		jacksonObjectMapper.getObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// The list keeps this order: the Jackson mapper, which tolerates unknown properties, then
		// stringConverter.
		org.springframework.http.converter.StringHttpMessageConverter stringConverter = new org.springframework.http.converter.StringHttpMessageConverter();

		converters.add(jacksonObjectMapper);
		converters.add(stringConverter);
		mMainRest.setMessageConverters(converters);
		return mMainRest;
	}

	public void setAuthorzieToken(String authen) {
		mAuthorizeToken = authen;
	}

	/**
	 * The value is stored as the text "true" or "false". Until this is called, mHideMature stays
	 * null and the HideMature header is left out.
	 */
	public void setHideMature(boolean hideMature) {
		mHideMature = "false";
		if(hideMature){
			mHideMature = "true";
		}
	}
	
	public String getDeviceId() {
		return mDeviceId;
	}

	public void setDeviceId(String mDeviceId) {
		this.mDeviceId = mDeviceId;
	}

	public void setTokenVersion(int v) {
		mTokenVersion = v;
	}

	/**
	 * Each optional header is set only when its field is set: a non-null string, or a token
	 * version above zero. set replaces any earlier value of the same header.
	 */
	protected void addVersionApp(org.springframework.http.HttpHeaders headers) {
		if (mAuthorizeToken != null)
			headers.set("Authorization", "Token token=\"" + mAuthorizeToken + "\"");
		if (mAppCode != null)
			headers.set("Melnevex-AppCode", mAppCode);
		if (mTokenVersion > 0)
			headers.set("TokenVersion", "" + mTokenVersion);
		if (mDeviceId != null)
			headers.set("DeviceId", mDeviceId);
		if(mHideMature != null){
			headers.set("HideMature",mHideMature);
		}
		// isMe holds when the Me id equals StorageManager.folderName or the app id equals
		// getPlayboxId(). isAIS holds when AppSettings.getCurrentApp(null, 2) returns 0. Either
		// one selects the Me app-version, API-key and flag headers and the MelnevexMe User-Agent
		// prefix.
		boolean isMe = AppConfig.getInstance().getMeId().equals(StorageManager.folderName) || AppConfig.getInstance().getAppId().equals(AppConfig.getInstance().getPlayboxId());
		boolean isAIS = AppSettings.getCurrentApp(null, 2) == 0;
		if (isMe || isAIS) {
			headers.set("Melnevex-Me-App-Version", AppConfig.getInstance().getVersionName());
			if (AppConfig.getInstance().getFlavorName() != null)
				headers.set("Melnevex-Me-Rest-API-Key", AppConfig.getInstance().getFlavorName());
		}
		if (UserManager.getInstance().getSession().getUser().getProfile().isFlagged()) {
			if (isMe || isAIS) {
				headers.set("Melnevex-Me-Flags", "d");
			} else {
				headers.set("Melnevex-Flags", "d");
			}
		}

		// With version "3.2" and an existing agent "X", the result is "Melnevex/3.2/X", or
		// "MelnevexMe/3.2/X" for the Me case. With no existing agent it is just the prefix and the
		// version.
		String oldUserAgen = headers.getUserAgent();
		if (isMe || isAIS) {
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

	// ok http handling
	protected com.squareup.okhttp.Request addOkHttpHeaderTemplete(com.squareup.okhttp.Request.Builder builder) {
		com.squareup.okhttp.MediaType.parse("application/json; charset=utf-8");
		// Here the Me check compares only the app id with "ME_102". The Authorization token is
		// read from the current session profile, not from mAuthorizeToken, and the API-key header
		// is added whenever a flavor name exists.
		boolean isMe = (AppConfig.getInstance().getAppId().equals("ME_102"));
		String oldUserAgen = "OkHttp Headers.java";
		String userAgent = null;
		if (isMe) {
			userAgent = "MelnevexMe/" + AppConfig.getInstance().getVersionName() + "/" + oldUserAgen;
		} else {
			userAgent = "Melnevex/" + AppConfig.getInstance().getVersionName() + "/" + oldUserAgen;
		}

		// header replaces any User-Agent already on the builder, while addHeader appends, so
		// calling this twice on one builder repeats the other headers.
		com.squareup.okhttp.Request.Builder requestBuilder = builder.header("User-Agent", userAgent).addHeader("Accept", "application/json").addHeader("Accept-Encoding", "gzip").addHeader("Authorization", "Token token=\"" + UserManager.getInstance().getSession().getUser().getProfile().getToken() + "\"").addHeader("Melnevex-Me-App-Version", AppConfig.getInstance().getVersionName());
		if (mAppCode != null)
			requestBuilder.addHeader("Melnevex-AppCode", mAppCode);
		if (mTokenVersion > 0)
			requestBuilder.addHeader("TokenVersion", "" + mTokenVersion);
		if (mDeviceId != null)
			requestBuilder.addHeader("DeviceId", mDeviceId);
		if(mHideMature != null){
			requestBuilder.addHeader("HideMature",mHideMature);
		}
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
	 * These are values for setTokenVersion. Any value above zero is sent as the TokenVersion
	 * header.
	 */
	public static int TOKEN_VERSION_1 = 1;
	public static int TOKEN_VERSION_2 = 2;

}
