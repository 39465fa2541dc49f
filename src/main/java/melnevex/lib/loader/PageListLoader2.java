/*
 * Supplies an issue's PDF page list. createSource reads the encrypted pagelist.ob cache for the
 * current user and parses it. It falls back to an empty list when the source is null, the file is
 * absent, or reading, decrypting or parsing fails. createTask builds one PageListLoader configured
 * for "Libraries" and reuses it. That lets updatePages reorder it and release cancel and forget
 * it, so the next createTask builds a new one.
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

public class PageListLoader2 extends DataSource<List<PageInfo>> {

	/**
	 * Public, and read by SamplePageListLoader to reach the same issue.
	 */
	public PListCache source;

	private PageListLoader pageSource;

	public PageListLoader2(PListCache source) {
		this.source = source;
	}

	public String getIssueCode2()
	{
		// Throws NullPointerException when the loader was built with a null source.
		return source.getIssue().getIssueCode();
	}
	@Override
	protected ValueHolder<List<PageInfo>> createSource() {
		if (source == null) {
			return new ValueHolder<List<PageInfo>>(new ArrayList<PageInfo>());
		} else {

			// The path depends on the signed-in user's id, so each user has a separate page list
			// cache.
			File pageList = new File(melnevex.lib.v3.storage.BookFileUtils.getFormatDir(melnevex.lib.format.FileFormat.PDF, source.getIssue().getIssueCode(), UserManager.getInstance().getSession().getUser().getUserId()), "pagelist.ob");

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
					// A null read result is treated like a missing cache, not passed on to
					// decryption.
					if(content == null)
					{
						System.out.println(" cannot read cache");
						return new ValueHolder<List<PageInfo>>(new ArrayList<PageInfo>());
					}

					plistStr.close();
					// The cached bytes are stored encrypted and must be decrypted before being
					// decoded as UTF-8 JSON.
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
	}

	@Override
	public ProgressTask<List<PageInfo>> createTask(ValueHolder<List<PageInfo>> holder) {
		BookApi bsc = AppContext.getInstance().getBookApi();
		if (pageSource != null) {
			return pageSource;
		} else {
			// With no source nothing is built, and null is returned.
			if (source == null) {
				return pageSource;
			} else {
				pageSource = new PageListLoader(holder, source, bsc);
				pageSource.configure("Libraries", "PAGE",0,0);
				return pageSource;
			}
		}
	}

	public void updatePages(List<Integer> pageIds) {
		if (pageSource != null) {
			pageSource.setPageOrder(pageIds);
		}
	}

	public void release() {
		if (pageSource != null) {
			pageSource.cancel();
			pageSource = null;
		}
	}
}
