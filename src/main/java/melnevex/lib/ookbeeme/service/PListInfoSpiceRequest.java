/*
 * A PListCache variant that passes the SpiceManager given at construction to each PListRequest
 * task it creates.
 */
package melnevex.lib.ookbeeme.service;

import melnevex.lib.data.PListInfo;
import melnevex.lib.loader.RequestTask;
import melnevex.lib.loader.PListCache;
import melnevex.lib.ui.touch.model.IssueInfo;

public class PListInfoSpiceRequest extends PListCache {
	private com.octo.android.robospice.SpiceManager spiceManager;

	public PListInfoSpiceRequest(IssueInfo issueInfo, int chapterID, String type,com.octo.android.robospice.SpiceManager manager) {
		super(issueInfo, chapterID, type);
		this.spiceManager = manager;
	}

	/**
	 * A new task is created on each call, and every task shares the same SpiceManager.
	 */
	@Override
	public RequestTask<PListInfo> createPListTask() {
		return new PListRequest(this,spiceManager);
	}
}
