/*
 * Fetches a catalog package, picks the current catalog from it, stores both in CatalogHolder and
 * then reports through LoadCallback. With a user token set, loadCatalogs goes to
 * loadSampleCatalog, keyed by the pending catalog's country code. Otherwise it requests the full
 * package with parental-control and visibility query parts. If that request fails while offline,
 * it falls back to a JSON copy saved in preferences. Both paths resolve to a non-null current
 * catalog before the callback fires.
 */
package melnevex.lib.ookbeeme.cache;

import android.app.Activity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.AppUtils;
import melnevex.lib.AppUtils2;
import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.AppPreferences;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogPackageCore;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ookbeeme.utils.NetworkErrorHelper;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppSettings;

public class CatalogLoader {

	/**
	 * Receives the force flag of the load that produced the result; the sample path always passes
	 * true.
	 */
	public interface LoadCallback {
		void onResult(boolean force);
	}

	private final static String CATALOG_PACKAGE_KEY = "key_catalog_package";

	private Activity activity;
	private ApiServiceManager apiManager;
	private LoadCallback callback;


	public CatalogLoader(Activity activity, ApiServiceManager apiManager, LoadCallback callback) {

		this.activity = activity;
		this.apiManager = apiManager;
		this.callback = callback;
	}

	public void loadCatalogs(final boolean force) {
		// The no-connection dialog does not stop the load; the request below is still made.
		if (!ContentFiles.isNetworkAvailable(activity)) {
			NetworkErrorHelper.showNoConnectionDialog(activity);
		}
		if (CatalogHolder.getInstance().getUserToken() != null) {
			// This path needs a pending catalog in CatalogHolder, otherwise getCountryCode is
			// called on null.
			loadSampleCatalog(CatalogHolder.getInstance().getPendingCatalog().getCountryCode());
		} else {
			// Builds the query parts, for example "?hideMature=true" and "&forceallvisible="
			// followed by the ServiceUrls flag.
			String parentalControl = "?hideMature=" + AppSettings.isParentalControlEnabled(activity);
			String forceAll = "&forceallvisible=" +  ServiceUrls.forceAllVisible;
            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest requestCall = UserManager.getInstance().getApi().getCatalogApi().requestCatalogPackage(parentalControl,forceAll,AppConfig.getInstance().getLatestVersionId(),true, true);
            apiManager.getSpiceManager().executeWithCache(requestCall, CATALOG_PACKAGE_KEY, -1L, new ResponseCallback<CatalogPackageCore>() {
				@Override
				public void onFailure(ServiceError error) {
					// Offline: fall back to the cached catalog package
					if (!ContentFiles.isNetworkAvailable(activity)) {

						try {
							Gson gson = new Gson();
							String temp = AppUtils2.getStringPref("catalog_object_core",null);
							// Without a saved copy the method returns early, so no toast is shown.
							if (temp == null) return;
							CatalogPackageCore c = gson.fromJson(temp,CatalogPackageCore.class);
							AppLog.Logger.log("etag", "cannot connect network return cache catalog package from gson");
							// A package restored from cache is applied with the force flag set to
							// false.
							applyCatalogPackage(c,false);
						} catch (Exception ec) {
							// JSON or apply errors are only printed, and the toast below still
							// runs.
							ec.printStackTrace();
						}


					}
					Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(CatalogPackageCore responseBody) {
					applyCatalogPackage(responseBody, force);
				}
			});
		}
	}

	private void updateCatalogSelection(String countryCode)
	{
		// Updates the menu's country item only when both static menu fields are set.
		if (MainMenu.selectCountryItem != null && MainMenu.menuAdapter != null) {
			MainMenu.selectCountryItem.setCountryCode(countryCode);
			MainMenu.menuAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Picks a catalog by country code, or by the server default index when no country code is
	 * known. The stored preference supplies the code, and a pending catalog overrides it. A status
	 * of 200 from getListIndexStatus uses the entry at the default index. Status 0 or 2, or any
	 * other value, shows an error dialog and falls back to an empty CatalogInfo. For a list of 3
	 * and a default index of 1 with status 200, entry 1 becomes current.
	 */
	private void applyCatalogPackage(CatalogPackageCore response, boolean isNeedRetry) {
		if (response == null || response.getData() == null) {
			return;
		}

		CatalogHolder.getInstance().setCatalogs(response.getData());

		// An empty list stores the list but selects nothing and does not call the callback.
		if (response.getData() != null && response.getData().getList().size() > 0) {
			String countryCode = AppPreferences.getSettingsPreferences(activity.getApplicationContext()).getString("key_country_code", null);
				CatalogInfo cache = CatalogHolder.getInstance().getPendingCatalog();
				if (cache != null)
				{
					countryCode = cache.getCountryCode();
					updateCatalogSelection(countryCode);
				}
			CatalogInfo current = null;
			if (countryCode != null) {
				AppLog.Logger.log("catalog", "select catalog from user select");
				for (CatalogInfo info : response.getData().getList()) {
					// Each entry must have a country code, or equals is called on null.
					if (info.getCountryCode().equals(countryCode)) {
						current = info;
						break;
					}
				}


			} else {
				AppLog.Logger.log("catalog", "select catalog from server");
				int catalogIndex = response.getData().getDefaultCatalogIndex();
				int status = AppUtils.getListIndexStatus(response.getData().getList(), catalogIndex);

				if (status == 200) {
					current = response.getData().getList().get(catalogIndex);


				} else if (status == 0 || status == 2){
					MainMenu.showConfirmDialog(activity, false, "Sorry, something went wrong", "Error connect to server please try again later.", "OK", null, null, null).show();
					current = new CatalogInfo();
				} else {
					MainMenu.showConfirmDialog(activity, false, "Sorry, something went wrong", "Error content index is wrong.", "OK", null, null, null).show();
					current = null;
				}
			}
			// From here on current is never null, so setCurrentCatalog always receives a catalog
			// and can run CatalogHolder's pending action.
			if (current == null) {
				current = new CatalogInfo();
			}
			CatalogHolder.getInstance().setCurrentCatalog(current);

			if (current.getCountryCode() != null) {
				updateCatalogSelection(current.getCountryCode());
			}

			// Runs even when the empty placeholder catalog was chosen.
			callback.onResult(isNeedRetry);
		}
	}

	/**
	 * Loads the package for the given name under the "sample" cache key. It selects the catalog
	 * matching the current or pending country code, or else an empty CatalogInfo.
	 */
	public void loadSampleCatalog(final String name) {

		if (!ContentFiles.isNetworkAvailable(activity)) {
			NetworkErrorHelper.showNoConnectionDialog(activity);
		}
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest requestCall = UserManager.getInstance().getApi().getCatalogApi().requestCatalogPackageTEST(name);
		apiManager.getSpiceManager().executeWithCache(requestCall, "sample", -1L, new ResponseCallback<CatalogPackageCore>() {
			@Override
			public void onFailure(ServiceError error) {
				Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(CatalogPackageCore responseBody) {

				// A null responseBody would throw here; only null data is handled.
				if (responseBody.getData() == null) {
					return;
				}
				CatalogHolder.getInstance().setCatalogs(responseBody.getData());
				if (responseBody.getData() != null && responseBody.getData().getList().size() > 0) {
					// Needs a current catalog already set in CatalogHolder; the pending catalog's
					// code then overrides it.
					String countryCode = CatalogHolder.getInstance().getCurrentCatalog().getCountryCode();
					CatalogInfo cache = CatalogHolder.getInstance().getPendingCatalog();
					if (cache != null)
					{
						countryCode = cache.getCountryCode();

					}
					CatalogInfo current = null;
					if (countryCode != null) {
						for (CatalogInfo info : responseBody.getData().getList()) {
							if (info.getCountryCode().equals(countryCode)) {
								current = info;
								break;
							}
						}


					}
					if (current == null) {
						current = new CatalogInfo();
					}
					CatalogHolder.getInstance().setCurrentCatalog(current);
					// Always reports force as true, unlike loadCatalogs, which passes its own
					// flag.
					callback.onResult(true);
				}

			}
		});
	}
}
