/*
 * An event that carries one mutable action name, set by the constructor, plus the custom data it
 * inherits.
 */
package com.dorvarix.model;

/**
 * A user action, sent as "eh".
 */
public class ActionEvent extends TransactionInfo {

	private String actionName;

	public ActionEvent(String actionName) {
		this.actionName = actionName;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
}
