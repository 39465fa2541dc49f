/*
 * Loads an issue's pages as PDF and feeds them to the reader it extends. start takes handlers and
 * the activity from AppContext and then calls loadPages. loadPages builds a plist request, wraps
 * it in a cached loader and starts the resulting page-list task with this object's listeners
 * attached. As batches arrive, pageCallback adds pages, builds thumbnails on a background thread
 * and opens the viewer when pages are ready, and it re-renders updated pages. The final result
 * marks the load finished or failed, and a failure removes the item from the download queue.
 */
package melnevex.lib.ookbeeme.pdf;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;

import java.io.File;
import java.util.List;

import melnevex.lib.DownloadQueue;
import melnevex.lib.IssueDownloader.LoadState;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.task.DecodePdfRunner;
import melnevex.lib.AppContext;
import melnevex.lib.loader.ListChange.ChangeType;
import melnevex.lib.loader.LoadListener;
import melnevex.lib.loader.Result;
import melnevex.lib.loader.ValueHolder;
import melnevex.lib.ookbeeme.service.CachedSampleLoader;
import melnevex.lib.ookbeeme.service.MagazinePListRequest;
import melnevex.lib.ookbeeme.service.SamplePageListLoader;
import melnevex.lib.ui.touch.DownloadCallback;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.v3.storage.BookFileUtils;

public class PdfPageLoader extends PdfIssueReader {
	/**
	 * Created in loadPages and released in release; it stays null until loading begins, which
	 * release checks for.
	 */
	private CachedSampleLoader pageService;

	public PdfPageLoader(Context context, FormatSource data,
                         SpiceManager spiceManager, DownloadCallback downloadCallback,
                         boolean isOnPartial) {
		super(context, data, spiceManager, downloadCallback, true);
	}

	@Override
	public void start() {
		// A second call throws because loading is set to true just below.
		if (loading)
			throw new IllegalStateException("Don't start this object many time time");
		loading = true;
		// The handlers and activity are read from the AppContext singleton at start time.
		// AppContext must hold them before start runs.
		mainHandler = AppContext.getInstance().getMainHandler();
		activity = AppContext.getInstance().getActivity();
		renderHandler = AppContext.getInstance().getRenderHandler();

		loadPages(false);
	}

	@Override
	protected boolean takeRtlFlag() {
		// Reports left-to-right until the page-list task exists.
		return pdfService != null ? ((SamplePageListLoader)pdfService).isRtl() : false;
	}

	@Override
	protected void loadPages(boolean useNetwork) {
		// Does nothing once the loader is stopped.
		if (!isStopped2()) {
			setState(LoadState.LoadPage);
			issueService = new MagazinePListRequest(getIssue(),
                    getIssue().getMagazineIssueType(),
                    AppContext.getInstance().getSession().getToken(), spiceManager);
			pageService = new CachedSampleLoader(getIssue(), issueService,
					spiceManager);
			// The cached loader creates the page-list task with no value holder, and the cast to
			// SamplePageListLoader is also what takeRtlFlag relies on. All listeners are attached
			// before start so callbacks fired during start reach them.
			pdfService = (SamplePageListLoader) pageService.createTask((ValueHolder<List<PageInfo>>) null);
			pdfService.onDeprecatedUpdate(viewListener);
			pdfService.setListener(pageCallback);
			pdfService.setProgressListener(loadListener);
			pdfService.setDownloadListener(this);
			pdfService.start(context);
		}
	}

	private LoadListener<List<PageInfo>> pageCallback = new LoadListener<List<PageInfo>>() {

		@Override
		public void onBegin() {
		}

		@Override
		public void onResult(Result<List<PageInfo>> result) {
			// The state becomes Finished first and is overwritten with Failed on an unsuccessful
			// result; once stopped, only the Finished state is recorded.
			setState(LoadState.Finished);
			if (!isStopped2()) {
				if (result.isSuccess()) {
					if (progressListener != null) {
						progressListener.onFinished();
					}
					if (viewListener != null)
						viewListener.onDownloaded(issue, FileFormat.PDF);
					notifyPrepared();
				} else {
					setState(LoadState.Failed);
					// The queue item is built from the issue code, content type, this loader and
					// the PDF format, to identify the entry to remove.
					DownloadQueue.getInstance().removeItem(
							new DownloadItem(getIssue().getIssueCode(),
									getIssue().getContentType(), PdfPageLoader.this,
                                    FileFormat.PDF));
				}
			}
		}

		@Override
		public void onRange(int from, int total) {
		}

		@Override
		public void onProgress(double downloadedBytes) {
			// Progress keeps a LoadInteractive state and otherwise sets LoadPage; the byte count
			// is truncated to int for the issue's content size.
			if (getState() != LoadState.LoadInteractive)
				setState(LoadState.LoadPage);
			getIssue().setCurrentContentSize((int) downloadedBytes);
			if (progressListener != null) {
				progressListener.onProgress(downloadedBytes);
			}
		}

		@Override
		public void onItemChanged(final List<PageInfo> pages,
								  ChangeType changeType) {
			if (changeType == ChangeType.Add) {
				addPages(pages);
				// If a thumbnail task already exists, it is only flagged with isCallBack false and
				// no new thread starts. Otherwise a new thread adds thumbnails for this batch and
				// then fires pending callbacks.
				if (loadTask != null) {
					loadTask.isCallBack = false;
				} else {
					loadTask = new DecodePdfRunner() {
						@Override
						public void run() {
							addThumbnails(pages);
							firePendingCallback();
						}
					};
					new Thread(loadTask).start();
				}
				// Runs for every added batch, whether or not the thumbnail thread has finished.
				openViewerWhenPagesReady();
			} else if (changeType == ChangeType.Update) {
				// Updated pages are queued for rendering again, and an empty list does nothing.
				if (pages.size() > 0) {
					for (PageInfo redoPage : pages) {
						queueRender(redoPage);
					}
				}
			}
		}
	};

	@Override
	public PListInfo getPlist() {
		// Reads the plist from issueService, which loadPages assigns.
		return issueService.getPList();
	}

	@Override
	public void release() {
		if (pageService != null) {
			// Releases the cached loader before the parent's own cleanup.
			pageService.release();
		}
		super.release();
	}

    @Override
    protected void addThumbnails(List<PageInfo> pages) {
        // Each page gets a ThumbnailInfo pointing at thumbnail/page_<index>.ob under the issue's
        // sample folder, so index 3 gives .../thumbnail/page_3.ob.
        File folder = BookFileUtils.getSampleDir(context,
                getIssue().getIssueCode());
        for (PageInfo range : pages) {
            int index = range.getSourcePageIndex();
            String name = "";
            // Without a plist the name stays empty. With one, a missing page or page name becomes
            // the index in parentheses, such as (3).
            if (getPList() != null) {
                PageFullInfo page = getPList().getPage(index);
                name = page != null ? page.getPageName() : null;
                if (name == null)
                    name = "(" + index + ")";
            }
            ThumbnailInfo thu = new ThumbnailInfo(index, folder.getPath()
                    + "/thumbnail/page_"
                    + index + ".ob",
                    range, name);
            thumbnails.add(thu);
            String pdfImagePage = range.getFilePath();
            // A page with no file path still gets a thumbnail entry but is neither rendered nor
            // counted as loaded.
            if (pdfImagePage != null) {
                File toSave = thumbnailFile(new File(pdfImagePage));
                // A missing thumbnail file queues a render. An existing one counts as loaded, and
                // for page 0 it also marks the cover downloaded and notifies the view.
                if (!toSave.exists()) {
                    queueRender(range);
                } else {
                    if (index == 0) {
                        coverDownloaded = true;
                        getIssue().setIsDownloadedCover(true);
                        if (viewListener != null)
                            viewListener.onCoverLoaded();
                    }
                    loadedCount++;
                }
            }
        }
        // Set once every page has its thumbnail entry, so the viewer waits for the whole batch.
        pagesReady = true;
    }

	@Override
	public void stop() {
	}

	@Override
	public FileFormat getCode() {
		return FileFormat.PDF;
	}

	@Override
	public void resume() {
	}

}
