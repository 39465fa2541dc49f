/*
 * An event holding a page name and a page category, both set by the constructor and both mutable,
 * plus inherited custom data. Neither value is checked, so either may be null.
 */
package com.dorvarix.model;

/**
 * A page view: page name ("ei") and page category ("ej").
 */
public class BrowsingEvent extends TransactionInfo {

	private String pageName;
	private String pageCategory;

	public BrowsingEvent(String pageName, String pageCategory) {
		this.pageName = pageName;
		this.pageCategory = pageCategory;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public String getPageCategory() {
		return pageCategory;
	}

	public void setPageCategory(String pageCategory) {
		this.pageCategory = pageCategory;
	}
}
