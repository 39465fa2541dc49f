/*
 * Holds catalog selection state behind a single getInstance object. Every field except
 * pendingAction is static, so the instance setters write to shared class state. CatalogLoader
 * fills the catalog list and the current catalog here. setCurrentCatalog runs a queued action
 * once, the first time it receives a non-null catalog.
 */
package melnevex.lib.ookbeeme.cache;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.CatalogListResponse;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;
import melnevex.lib.ookbeeme.service.catalogapi.ListBanner;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.membership.MembershipInfo.MembershipType;

public class CatalogHolder
{

	public enum CatalogScope {
		BOOKS, MAGAZINES, AUDIO_BOOKS, DISNEY_BOOKS
	};

	/**
	 * The only instance field. It is consumed and cleared by setCurrentCatalog.
	 */
	private Runnable pendingAction;

	public void setPendingAction(Runnable pendingAction) {
		this.pendingAction = pendingAction;
	}

	private static CatalogHolder instance = new CatalogHolder();
	private static CatalogInfo currentCatalog;
	private static List<CatalogInfo> catalogs = new ArrayList<CatalogInfo>();

	private static CatalogInfo lastCatalog;
	private static CatalogInfo pendingCatalog;
	/**
	 * Starts at the PERSONAL membership level until setCatalogType changes it.
	 */
	private static int catalogType = MembershipType.PERSONAL.getLevel();
	private static MagazineInfo magazine;

	private static ListBanner banner;

	private static String userToken;
	private static String catalogKey;

	public void setCatalogType(int catalogType) {
		// Writes the static field through this, so the value is shared by all callers.
		this.catalogType = catalogType;
	}

	public int getCatalogType() {
		return catalogType;
	}

	public MagazineInfo getMagazine() {
		return magazine;
	}

	public void setMagazine(MagazineInfo magazine) {
		this.magazine = magazine;
	}

	public static CatalogHolder getInstance() {
		return instance;
	}

	public static CatalogInfo getLastCatalog()
	{
		return lastCatalog;
	}

	public static void setLastCatalog(CatalogInfo lastCatalog)
	{
		CatalogHolder.lastCatalog = lastCatalog;
	}

	public void clear() {

	}

	public void setCatalogs(CatalogListResponse response)
	{
		// Replaces the stored list with the response's own list object; a null response throws.
		catalogs = response.getList();
	}

	public String getCatalogKey() {
		return catalogKey;
	}

	public void setCatalogKey(String catalogKey) {
		this.catalogKey = catalogKey;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public List<CatalogInfo> getCatalogs()
	{
		// Returns the stored list object itself, so callers that change it change the held state.
		return catalogs;
	}

	public CatalogInfo getPendingCatalog()
	{
		return pendingCatalog;
	}

	public void setPendingCatalog(CatalogInfo pendingCatalog) {
		this.pendingCatalog = pendingCatalog;
	}

	public void setCurrentCatalog(CatalogInfo catalog)
	{
		currentCatalog = catalog;

		// The pending action runs only once, after a catalog has been set
		if (pendingAction != null && currentCatalog != null) {
			pendingAction.run();
			// Clearing after the run makes the action one-shot. A null catalog leaves it queued
			// for a later call.
			pendingAction = null;
		}
	}

	public CatalogInfo getCurrentCatalog()
	{
		return currentCatalog;
	}

	public void setBanner(ListBanner banner)
	{
		this.banner = banner;
	}

}
