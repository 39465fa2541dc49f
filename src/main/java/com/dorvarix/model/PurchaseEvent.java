/*
 * An event describing a purchase: amount, currency, transaction id and a list of products, plus
 * inherited custom data. The no-argument constructor leaves the amount at -1, which marks no
 * amount, and leaves the product list empty but ready for addProduct.
 */
package com.dorvarix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase: amount ("ef", -1 = none), currency ("ec"), products ("ed") and transaction id
 * ("ee").
 */
public class PurchaseEvent extends TransactionInfo {

	private double amount = -1;
	private String currency;
	private List<String> products = new ArrayList<String>();
	private String transactionId;

	public PurchaseEvent() {
	}

	public PurchaseEvent(double amount, String currency, String transactionId) {
		this.amount = amount;
		this.currency = currency;
		this.transactionId = transactionId;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * Returns the live list, so a caller's changes to it alter this event.
	 */
	public List<String> getProducts() {
		return products;
	}

	/**
	 * Stores the given list itself rather than a copy, so later changes to the caller's list show
	 * here. A null list makes addProduct throw NullPointerException.
	 */
	public void setProducts(List<String> products) {
		this.products = products;
	}

	public void addProduct(String product) {
		products.add(product);
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
}
