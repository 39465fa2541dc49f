/*
 * A plain holder for one status reply, filled through setters and read back through getters. Two
 * getters differ from their fields: isServiceEnabled reads alive, and getNextDate reads
 * nextStatusCheckingDate, which stays a string rather than a parsed date. toString lists every
 * field for logs.
 */
package com.dorvarix.model;

/**
 * The tracker's answer to the status query (an apiResponse XML document): whether the query
 * succeeded, whether tracking is enabled (isAlive) and when to ask again.
 */
public class ServiceStatus {

	/**
	 * Defaults to false, as alive does, until a setter runs.
	 */
	private boolean success;
	private String id;
	private String statId;
	private boolean alive;
	/**
	 * Kept as the text received; nothing here checks its format.
	 */
	private String nextStatusCheckingDate;
	private String code;
	private String label;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStatId() {
		return statId;
	}

	public void setStatId(String statId) {
		this.statId = statId;
	}

	public boolean isServiceEnabled() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	public String getNextDate() {
		return nextStatusCheckingDate;
	}

	public void setNextStatusCheckingDate(String nextStatusCheckingDate) {
		this.nextStatusCheckingDate = nextStatusCheckingDate;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String toString() {
		return "ServiceStatus[success=" + success + ", id=" + id + ", statId=" + statId
				+ ", alive=" + alive + ", next=" + nextStatusCheckingDate + ", code=" + code
				+ ", label=" + label + "]";
	}
}
