package com.dorvarix.model;

/**
 * A search, its keyword sent as "eg".
 */
public class SearchEvent extends TransactionInfo {

	private String keyword;

	public SearchEvent(String keyword) {
		this.keyword = keyword;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}
