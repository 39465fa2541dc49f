/*
 * Supplies a PDF issue's page list from an encrypted file cached on disk, then hands it to a
 * PageLoadTask. getSource reads pagelist.ob from the folder for the issue and the current user,
 * decrypts it, decodes it as UTF-8 and parses it into PageInfo objects, giving an empty list
 * whenever a step fails. createTask passes that list on to a new task and enables it before
 * returning it.
 */
package melnevex.lib.ookbeeme.service;

import android.util.Log;

import com.octo.android.robospice.SpiceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.PageInfo;
import melnevex.lib.format.FileFormat;
import melnevex.lib.AppContext;
import melnevex.lib.loader.JsonConvertException;
import melnevex.lib.loader.PageInfoParser;
import melnevex.lib.loader.PageListLoader2;
import melnevex.lib.loader.ProgressTask;
import melnevex.lib.loader.ValueHolder;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.storage.BookFileUtils;

public class CachedPageListLoader extends PageListLoader2 {

	private SpiceManager spiceManager;
	private IssueInfo issueHolder;

	public CachedPageListLoader(IssueInfo issueInfo,
			PListInfoSpiceRequest cacheRequest, SpiceManager spiceManager) {
		super(cacheRequest);
		this.spiceManager = spiceManager;
		this.issueHolder = issueInfo;
	}

	@Override
	public ValueHolder<List<PageInfo>> getSource() {

		// With no source there is nothing to locate the cache by, so an empty list is returned and
		// no file is read. Otherwise the current page task is released first.
		if (this.source == null) {
			return new ValueHolder<List<PageInfo>>(new ArrayList());
		} else {
			this.release();
		}

		// The folder depends on both the source's issue code and the current user's key.
		File downloadDir = BookFileUtils.getFormatDir(FileFormat.PDF, source
				.getIssue().getIssueCode(), AppContext.getInstance()
				.getCurrentUser().getUserKey());
		File pageInfoFile = new File(downloadDir, "/pagelist.ob");
		List<PageInfo> infolist = new ArrayList<PageInfo>();
		// A missing cache file is not an error: the else branch returns an empty list.
		if (pageInfoFile.exists()) {
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(
						pageInfoFile);

				byte[] data = AppUtils2.readAllBytes(inputStream);

				// A null read ends early with the still-empty list.
				if (data == null) {
					System.out.println(" cannot read cache");
					return new ValueHolder(infolist);
				}

				inputStream.close();
				byte[] decrypt = AppUtils2.decryptBytes(data, true);
				String decryptedPageList = new String(decrypt, "UTF-8");
				
				// Reached only when reading and decryption succeed; an exception at any step lands
				// in a catch below and the empty list is returned.
				infolist = (List<PageInfo>) new PageInfoParser().listConverter().parse(
						decryptedPageList);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JsonConvertException e) {
				Log.e("JsonConvertException", "convert json error");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		} else {
			infolist = new ArrayList();

		}

		return new ValueHolder<List<PageInfo>>(infolist);

	}

	@Override
	public ProgressTask<List<PageInfo>> createTask(
			ValueHolder<List<PageInfo>> source) {
		// The task receives the cached list to start from, the issue, and the inherited source,
		// the same object getSource used to locate the cache file.
		PageLoadTask task = new PageLoadTask(source, issueHolder,
				this.source, this.spiceManager);
		task.enable();
		return task;
	}

}
