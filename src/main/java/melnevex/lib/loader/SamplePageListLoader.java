/*
 * Page list loader for an issue's sample pages. It reads samplepagelist.ob instead of pagelist.ob
 * and configures its PageListLoader with "Sample". It keeps its own samplePageSource, so the
 * parent's pageSource is never set through this class.
 */
package melnevex.lib.loader;

import melnevex.lib.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.PageInfo;
import AppLog.Logger;
import melnevex.lib.ookbeeme.service.UserManager;

public class SamplePageListLoader extends PageListLoader2 {

	private PageListLoader samplePageSource;

	@Override
	protected ValueHolder<List<PageInfo>> createSource() {


		// source must be non-null here; this override does not repeat the parent's null check.
		File pageList = new File(melnevex.lib.v3.storage.BookFileUtils.getFormatDir(melnevex.lib.format.FileFormat.PDF, source.getIssue().getIssueCode(), UserManager.getInstance().getSession().getUser().getUserId()), "samplepagelist.ob");

		List<PageInfo> plist;
		if (pageList.exists()) {
			try {
				FileInputStream plistStr = new FileInputStream(pageList);
				byte[] content;
				try {
					content = melnevex.lib.AppUtils2.readAllBytes(plistStr);
				} finally {
					plistStr.close();
				}
				// Decrypted, then decoded as UTF-8 before parsing; any failure in these steps
				// leaves an empty list.
				content = AppUtils2.decryptBytes(content, true);

				String json = new String(content, "UTF-8");

				plist = (List<PageInfo>) new PageInfoParser().listConverter().parse(json);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				plist = new ArrayList<PageInfo>();
			} catch (IOException e) {
				e.printStackTrace();
				plist = new ArrayList<PageInfo>();
			} catch (JsonConvertException jsonEx) {
				Logger.e("JsonConvertException", "convert json error");
				plist = new ArrayList<PageInfo>();
			} catch (Exception e) {
				e.printStackTrace();
				plist = new ArrayList<PageInfo>();
			}
		} else {
			plist = new ArrayList<PageInfo>();
		}



		return new ValueHolder<List<PageInfo>>(plist);
	}

	/**
	 * Builds the sample loader on the first call and returns the same instance on later calls.
	 */
	@Override
	public ProgressTask<List<PageInfo>> createTask(ValueHolder<List<PageInfo>> holder) {
		BookApi bsc = AppContext.getInstance().getBookApi();
		if (samplePageSource != null) {
			return samplePageSource;
		} else {
			samplePageSource = new PageListLoader(holder, source, bsc);
			samplePageSource.configure("Sample", "PAGE",0,0);
			return samplePageSource;
		}
	}

	/**
	 * Reorders pages on the sample loader only; before createTask has run this does nothing.
	 */
	@Override
	public void updatePages(List<Integer> pageIds) {
		if (samplePageSource != null) {
			samplePageSource.setPageOrder(pageIds);
		}
	}

	/**
	 * Cancels the sample loader but keeps the reference.
	 */
	@Override
	public void release() {
		if (samplePageSource != null) {
			samplePageSource.cancel();
		}
	}

	public SamplePageListLoader(PListCache source) {
		super(source);
	}
}
