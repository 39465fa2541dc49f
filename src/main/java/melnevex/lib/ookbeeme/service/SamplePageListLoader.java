/*
 * Loads an issue's sample pages in place of its full page list. loadPages asks the catalog API for
 * the sample page list; on success those pages replace the task's pages, and loadMetadata
 * downloads the sample metadata, saves and parses it into the PListCache, sets the progress
 * maximum, posts the pages as added and schedules page requests for the pages filterMissingPages
 * picks. Files go to the sample folder from getIssueDir, and createPageRequest builds a
 * FileDownloadRequest per page group except the first. savePageList does nothing, so the sample
 * list is not written out as a page list.
 */
package melnevex.lib.ookbeeme.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.loader.CoverDownloadTask;
import melnevex.lib.loader.ItemCallback;
import melnevex.lib.loader.ListChange;
import melnevex.lib.loader.PListCache;
import melnevex.lib.loader.RequestCallback;
import melnevex.lib.loader.Result;
import melnevex.lib.loader.ValueHolder;
import melnevex.lib.ookbeeme.service.userapi.BookPageSampleCore;
import melnevex.lib.ookbeeme.service.userapi.PageGroupCore;
import melnevex.lib.progress.ProgressManager;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.BookFileUtils;

public class SamplePageListLoader extends PageLoadTask {
	public static final String SAMPLE_FILE_NAME = "pagelist_sample.ob";
	private List<PageInfo> pageInfos;
	private PListCache storage;
	private int[] pageIndexes;
	/**
	 * The last sample reply; isRtl reads its data and loadMetadata takes the metadata URL from it.
	 */
	private BookPageSampleCore sampleCore;

	public SamplePageListLoader(ValueHolder<List<PageInfo>> source,
			IssueInfo issueInfo, PListCache cache, SpiceManager spiceManager) {
		super(source, issueInfo, cache, spiceManager);

		this.pageInfos = new ArrayList();

		// The cache is kept here as well because loadMetadata saves and parses the metadata
		// through it.
		this.storage = cache;

		// Starts disabled; CachedSampleLoader calls enable() before handing the task out.
		this.enabled = false;
	}

	/**
	 * A request failure posts a failed Result with an empty list; an unsuccessful response posts
	 * the current page list as failed.
	 */
	@Override
	protected void loadPages() {
		// Sample list request for this issue's code, run through the SpiceManager passed to the
		// constructor.
		SpringAndroidSpiceRequest<BookPageSampleCore> request = UserManager
				.getInstance().getApi().getCatalogApi()
				.requestPDFSampleList(this.issueInfo.getIssueCode());

		this.spiceManager.execute(request,
				new RequestListener<BookPageSampleCore>() {

					@Override
					public void onRequestFailure(SpiceException arg0) {
						Result<List<PageInfo>> result = new Result<List<PageInfo>>(
								new ArrayList(), "error request sample", false);
						SamplePageListLoader.this.postResult(result);
					}

					@Override
					public void onRequestSuccess(BookPageSampleCore response) {
						onSampleLoaded(response);

					}

					public void onSampleLoaded(BookPageSampleCore core) {

						SamplePageListLoader.this.sampleCore = core;
						if (core.isSuccess()) {

							// The sample list replaces the page list before the metadata is fetched.
							SamplePageListLoader.this.pages = core
									.getData().getList();
							SamplePageListLoader.this.loadMetadata();

						} else {
							SamplePageListLoader.this
									.postResult(new Result<List<PageInfo>>(
											SamplePageListLoader.this.pages,
											"", false));
						}

					}

				});
	}

	@Override
	protected void savePageList() {

	}

	public boolean isRtl() {

		// False until onSampleLoaded has stored a reply.
		return this.sampleCore != null ? this.sampleCore.getData().isRtl()
				: false;
	}

	/**
	 * Starts the metadata download. A null result or null bytes post a connection error with the
	 * current page list.
	 */
	private void loadMetadata() {

		// Downloads the sample's metadata URL as raw bytes, which the callback below receives.
		final CoverDownloadTask coverDownloadTask = new CoverDownloadTask(
				this.sampleCore.getData().getMataDataUrl(), false);
		coverDownloadTask.setCallback(new RequestCallback<byte[]>() {

			@Override
			public void onBegin() {

			}

			@Override
			public void onResult(Result<byte[]> data) {
				byte[] bytes = null;
				PListInfo info = null;
				if (data == null) {
					Result<List<PageInfo>> result = new Result<List<PageInfo>>(
							SamplePageListLoader.this.pages,
							"Error in connection. Please try again later.",
							false);
					SamplePageListLoader.this.postResult(result);
				} else if ((bytes = data.getData()) == null) {
					Result<List<PageInfo>> result = new Result<List<PageInfo>>(
							SamplePageListLoader.this.pages,
							"Error in connection. Please try again later.",
							false);
					SamplePageListLoader.this.postResult(result);
				} else {
					// The bytes are saved unchanged and also decoded with the platform default
					// charset for parsing.
					String str = new String(bytes);

					// use to parse pagelist.ob
					SamplePageListLoader.this.storage.savePList(data.getData());
					info = SamplePageListLoader.this.storage
							.parseString(str);

					// Only acts while the task is requesting; a null parse result posts an error with
					// PListRequest.ERROR_CODE and stops.
					if (SamplePageListLoader.this.isRequesting()) {
						if (info == null) {
							SamplePageListLoader.this
									.postResult(new Result<List<PageInfo>>(
											SamplePageListLoader.this.pages,
											"This magazine have a problem please contact support, error code : "
													+ PListRequest.ERROR_CODE,
											false));
							return;
						}

						// The parsed info is stored in the cache before the pages are posted.
						SamplePageListLoader.this.storage.setPList(info);
						// the sample's pages are the count its progress runs to, as the full list's are
						SamplePageListLoader.this.pageCount = SamplePageListLoader.this.pages.size();
						// Example: a 12-page sample sets the progress maximum for issueKey to 12.
						ProgressManager.getInstance().getProgress(issueKey).setMax(pageCount);
						// Posted once as an Add change, so listeners receive the whole sample list
						// together.
						SamplePageListLoader.this
								.postResult(SamplePageListLoader.this.pages,
										ListChange.ChangeType.Add);

						// The pages chosen by filterMissingPages are passed to scheduleRequests
						// along with the full list.
						List<PageInfo> emptyPages = SamplePageListLoader.this.filterMissingPages(SamplePageListLoader.this.pages);

						// Taken from the current session's user right before the requests are
						// scheduled.
						SamplePageListLoader.this.userApiService = UserManager
								.getInstance().getSession().getUser()
								.getUserApiService();
						
						
						SamplePageListLoader.this.scheduleRequests(
								SamplePageListLoader.this.pages,
								emptyPages);
					}
				}

			}
		});

		// An ItemCallback is also set, with an empty onItemDone; the byte callback above does the
		// work.
		coverDownloadTask.setCallback(new ItemCallback() {

			@Override
			public void onItemDone(CoverDownloadTask coverTask) {

			}
		});
		coverDownloadTask.start(this.context);

	}

	@Override
	protected File getIssueDir() {
		// Sample pages are stored under the sample folder for the issue code, built with the app
		// context from AppConfig.
		return BookFileUtils.getSampleDir(AppConfig.getInstance().getAppContext(), issueInfo.getIssueCode());
	}
	
	/**
	 * Returns null for FIRST_PAGE_REQUEST_ID, so callers must handle a null request.
	 */
	@Override
	protected FileDownloadRequest createPageRequest(int requestId, File destFolder,
			int pageIndex, int sourceCount) {
		FileDownloadRequest request;
		if (requestId == FIRST_PAGE_REQUEST_ID) {
			// this page is never requested
			request = null;
		} else {
			// Every other group is requested from the catalog API by issue code, pageIndex and
			// sourceCount, and requestId is passed where FileDownloadRequest takes its page index.
			SpringAndroidSpiceRequest<PageGroupCore> downloadRequest = ((ServiceLocator)
			UserManager.getInstance().getSession().getData())
			.getCatalogApi().requestAssetPage(this.issueInfo.getIssueCode(),
			pageIndex, sourceCount);

			request = new FileDownloadRequest(downloadRequest, destFolder, requestId);
		}
		return request;

	}


}
