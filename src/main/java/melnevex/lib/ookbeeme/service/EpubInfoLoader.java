/*
 * Builds an EpubInfo for an issue from a cached epInfo.ob file and creates an IssueDownloadTask
 * for it. createSource returns a holder only when both epInfo.ob and base/book.ob in the issue's
 * EPUB directory exist; otherwise it returns null, so callers must handle a null source.
 */
package melnevex.lib.ookbeeme.service;

import java.io.File;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.EpubInfo;
import melnevex.lib.format.FileFormat;
import melnevex.lib.loader.ProgressTask;
import melnevex.lib.loader.ValueHolder;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.storage.BookFileUtils;

public class EpubInfoLoader  extends melnevex.lib.loader.EpubInfoLoader {
	private IssueInfo issue;

	public EpubInfoLoader(IssueInfo issue) {
		super(issue);
		this.issue = issue;
	}

	@Override
	protected ValueHolder<EpubInfo> createSource() {

		ValueHolder<EpubInfo> holder = null;

		// The same folder the EPUB readers write epInfo.ob to: keyed by the session's user key.
		File downloadDir = BookFileUtils.getFormatDir(FileFormat.Epub,
				issue.getIssueCode(), melnevex.lib.AppContext.getSession().getUserKey());
		File infoFile = new File(downloadDir, "epInfo.ob");
		if (infoFile.exists()) {
			File baseDir = ContentFiles.getEpubDirectory(issue.getIssueCode());
			File basebookFile = new File(baseDir, "base/book.ob");
			if (basebookFile.exists()) {

				// The file is read with false as the readFile flag, decoded with the platform
				// default charset, and the text is passed to EpubInfo as JSON.
				byte[] bytes = AppUtils2.readFile(infoFile, false);

				String json = new String(bytes);
				EpubInfo info = new EpubInfo(json);
				holder = new ValueHolder<EpubInfo>(info);

			}
		}

		return holder;
	}

	@Override
	public ProgressTask<EpubInfo> createTask(ValueHolder<EpubInfo> source) {
		return  new IssueDownloadTask(source, issue);
	}

}
