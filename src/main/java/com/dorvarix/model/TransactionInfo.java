package com.dorvarix.model;

/**
 * Free custom data sent with an event as "uz".
 */
public class TransactionInfo {

	private String customData;

	public TransactionInfo() {
	}

	public TransactionInfo(String customData) {
		this.customData = customData;
	}

	public String getCustomData() {
		return customData;
	}

	public void setCustomData(String customData) {
		this.customData = customData;
	}
}
