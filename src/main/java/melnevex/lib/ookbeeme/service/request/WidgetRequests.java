/*
 * Builds RoboSpice requests against the catalog service for widget categories, single widgets,
 * audio details, widget search and audio share data. Most paths take their app segment from
 * AppConfig's latest version id. getAudio instead uses its appVersion argument. Each method
 * returns a request carrying its finished URL, ready for the caller to run.
 */
package melnevex.lib.ookbeeme.service.request;

import android.net.Uri;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppSettings;

public class WidgetRequests {

	/**
	 * Catalog service root shared by every request in this class.
	 */
	private String getBaseUrl() {
		return ServiceUrls.getAuCatalogServiceUrl();
	}

	public SpringAndroidSpiceRequest<WidgetCategoriesResponse> getWidgetCategories(
			String appVersion) {
		String appId = AppConfig.getInstance().getLatestVersionId();
		String url = getBaseUrl() + "/app/" + appId + "/widget/category";
		return new WidgetCategoriesRequest(url);
	}

	public SpringAndroidSpiceRequest<WidgetCore> getWidgetCategory(
			String appVersion, String categoryId) {
		String appId = AppConfig.getInstance().getLatestVersionId();
		String url = getBaseUrl() + "/app/" + appId + "/widget/category/" + categoryId;
		return new WidgetCoreRequest(url);
	}

	public SpringAndroidSpiceRequest<WidgetResponse> getWidget(String appVersion, String widgetId) {
		String appId = AppConfig.getInstance().getLatestVersionId();
		String url = getBaseUrl() + "/app/" + appId + "/widget/" + widgetId;
		return new WidgetRequest(url);
	}


	/**
	 * Here the app segment is the appVersion argument, not the latest version id used by the other
	 * methods.
	 */
	public SpringAndroidSpiceRequest<AudioResponse> getAudio(String appVersion, String audioId) {
		String url = getBaseUrl() + "/app/" + appVersion + "/audio/" + audioId;
		return new AudioRequest(url);
	}


	public SpringAndroidSpiceRequest<ItemsResponse> searchWidgets(String query, String appVersion, int start, int length) {
		String appId = AppConfig.getInstance().getLatestVersionId();
		// Uri.encode percent-encodes the query so spaces or '&' cannot break the query string;
		// e.g. "a b", start 0 and length 20 give ...widget/search?keyword=a%20b&start=0&length=20.
		String url = getBaseUrl() + "app/" + appId + "/widget/search?keyword="+Uri.encode(query)+"&start="+start+"&length="+length;
		// With no app context the parental-control setting cannot be read, so the flag stays false
		// and no hideMature parameter is added.
		boolean isEnable = (AppConfig.getInstance().getAppContext() != null) ? AppSettings.isParentalControlEnabled(AppConfig.getInstance().getAppContext()) : false;
		if(isEnable) {
			url = url + "&hideMature=true";
		}
		return new SearchWidgetsRequest(url);
	}


	public SpringAndroidSpiceRequest<ProductResponse> getAudioShare(String audioId, String appVersion) {
		String appId = AppConfig.getInstance().getLatestVersionId();
		String url = getBaseUrl() + "app/" + appId + "/audio/share/" + audioId;
		// A plain anonymous request using the default RestTemplate with no auth token. It reads
		// url from the enclosing method, so url must stay effectively final.
		return new SpringAndroidSpiceRequest<ProductResponse>(ProductResponse.class) {
			@Override
			public ProductResponse loadDataFromNetwork() throws Exception {
				return fetchAudioShare();
			}

			public ProductResponse fetchAudioShare() throws Exception {
				return getRestTemplate().getForObject(url, ProductResponse.class, new Object[0]);
			}

		};
	}

}
