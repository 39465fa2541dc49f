/*
 * Reads the same encrypted pagelist.ob cache as its parent but builds a SamplePageListLoader, so
 * the pages come from the issue's sample list. getSource differs from the parent's in that it does
 * not release the current task before reading, and it closes the stream in an inner finally right
 * after the read. The constructor keeps its own copies of the SpiceManager and issue because the
 * parent's fields are private.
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
import melnevex.lib.loader.ProgressTask;
import melnevex.lib.loader.ValueHolder;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.storage.BookFileUtils;

public class CachedSampleLoader extends CachedPageListLoader {
	private SpiceManager spiceManager;
	private IssueInfo issueHolder;

	public CachedSampleLoader(IssueInfo issueInfo,
			PListInfoSpiceRequest cacheRequest, SpiceManager spiceManager) {
		super(issueInfo, cacheRequest, spiceManager);

		this.spiceManager = spiceManager;
		this.issueHolder = issueInfo;
	}

	@Override
	public ValueHolder<List<PageInfo>> getSource() {
		if (this.source == null) {
			return new ValueHolder<List<PageInfo>>(new ArrayList());
		}

		File downloadDir = BookFileUtils.getFormatDir(FileFormat.PDF, source
				.getIssue().getIssueCode(), AppContext.getInstance()
				.getCurrentUser().getUserKey());
		// Same folder and file name as the parent reads.
		File pageInfoFile = new File(downloadDir, "/pagelist.ob");
		List<PageInfo> infolist = new ArrayList<PageInfo>();
		if (pageInfoFile.exists()) {
			try {
				FileInputStream inputStream = new FileInputStream(
						pageInfoFile);

				byte[] data;
				try {
					data = AppUtils2.readAllBytes(inputStream);
				} finally {
					inputStream.close();
				}

				// A null read returns the still-empty list.
				if (data == null) {
					System.out.println(" cannot read cache");
					return new ValueHolder(infolist);
				}

				inputStream.close();
				// Decryption and parsing run as in the parent; any exception leaves infolist
				// empty, and it is still returned.
				byte[] decrypt = AppUtils2.decryptBytes(data, true);
				String decryptedPageList = new String(decrypt, "UTF-8");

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
			}

		} else {
			infolist = new ArrayList();

		}

		return new ValueHolder<List<PageInfo>>(infolist);

	}

	@Override
	public ProgressTask<List<PageInfo>> createTask(
			ValueHolder<List<PageInfo>> source) {
		// SamplePageListLoader's constructor sets enabled to false, so enable() is called here
		// before the task is handed out.
		SamplePageListLoader task = new SamplePageListLoader(source,
				this.issueHolder, this.source, this.spiceManager);

		task.enable();

		return task;
	}
}
