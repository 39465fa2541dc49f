package com.dorvarix.listener;

import com.dorvarix.model.TransactionInfo;

/**
 * Told about each launch event: prepare* before it is sent (the listener may fill the
 * TransactionInfo, whose custom data goes out as "uz"), on* after.
 */
public interface SessionListener {

	void prepareInstall(TransactionInfo info);

	void prepareOpen(TransactionInfo info);

	void prepareUpdate(TransactionInfo info);

	void onInstalled();

	void onOpened();

	void onUpdated();
}
