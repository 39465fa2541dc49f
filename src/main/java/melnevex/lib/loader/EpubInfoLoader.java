/*
 * Supplies EpubInfo for one issue. createSource reads a cached JSON file from the user's Epub
 * folder for that issue, or returns null. createTask builds an EpubLoader that fills the given
 * holder through the app's book API. matchesIssue compares issue codes, so callers can tell which
 * issue a loader serves.
 */
package melnevex.lib.loader;

import melnevex.lib.AppContext;

import java.io.File;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.EpubInfo;
import melnevex.lib.ui.touch.model.IssueInfo;

public class EpubInfoLoader extends DataSource<EpubInfo> {

	private IssueInfo issue;

	public EpubInfoLoader(IssueInfo issue) {
		this.issue = issue;
	}

	public boolean matchesIssue(IssueInfo i) {
		return i.getIssueCode().equals(this.issue.getIssueCode());
	}

	@Override
	protected ValueHolder<EpubInfo> createSource() {
		ValueHolder<EpubInfo> result = null;

		File cacheDir = melnevex.lib.v3.storage.BookFileUtils.getFormatDir(melnevex.lib.format.FileFormat.Epub, issue.getIssueCode(), AppContext.getInstance().getUser().getUserId());

		File eptInfo = new File(cacheDir, "epInfo.ob");
		// Both files must exist; a cached info file without base/book.ob is ignored and null is
		// returned.
		if (eptInfo.exists() && new File(AppUtils2.getIssueCacheFile(this.issue), "base/book.ob").exists()) {
			byte[] cont =  AppUtils2.readFile(eptInfo, false);

			String json = new String(cont);

			EpubInfo info = new EpubInfo(json);
			result = new ValueHolder<EpubInfo>(info);
		}

		return result;
	}

	@Override
	public ProgressTask<EpubInfo> createTask(ValueHolder<EpubInfo> holder) {

		return new EpubLoader(holder, this.issue, AppContext.getInstance().getBookApi());
	}
}
