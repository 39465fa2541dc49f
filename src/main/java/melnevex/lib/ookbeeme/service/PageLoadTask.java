/*
 * Loads the page list of one issue, posts it to listeners, and downloads what is missing: page
 * files through page-mode requests and widget assets through per-type asset requests. onStart
 * calls loadPages, which takes pages from the cache or the plist meta book. filterMissingPages
 * then marks absent pages and, through collectWidgetRequests and collectWidgetFiles, appends asset
 * requests to the shared requests list. scheduleRequests puts the page requests at the front of
 * that list and runs it all in a FileRequestQueue. progress and pageCount are shared by every step
 * and callback and feed the ProgressManager entry keyed by issueKey, and the page list is written
 * encrypted to pagelist.ob once.
 */
package melnevex.lib.ookbeeme.service;

import android.app.AlertDialog;
import android.widget.Toast;

import com.melnevex.buffet.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.DownloadQueue;
import melnevex.lib.data.FileInfo;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.EmbeddedVideo;
import melnevex.lib.data.ui.ImageScrollWidget;
import melnevex.lib.data.ui.ImageView360;
import melnevex.lib.data.ui.ImageWidget;
import melnevex.lib.data.ui.PopupVideoButton;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.data.ui.WidgetType;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.AppContext;
import melnevex.lib.download.listener.DownloadListener;
import melnevex.lib.loader.DownloadTask;
import melnevex.lib.loader.ListChange;
import melnevex.lib.loader.PListCache;
import melnevex.lib.loader.ProgressTask;
import melnevex.lib.loader.QueueCallback;
import melnevex.lib.loader.RequestCallback;
import melnevex.lib.loader.Result;
import melnevex.lib.loader.ValueHolder;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.PageGroupCore;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.progress.ProgressManager;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.ui.interactive.InteractiveListener;
import melnevex.lib.ui.touch.DownloadCallback;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.BookFileUtils;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageLoadTask extends ProgressTask<List<PageInfo>> {
	
	
	private static final String INTERACTIVE_TYPE = "INTERACTIVE";
	private static final String DEFAULT_TYPE = "DEFUALT";
	
	/**
	 * Ids for the request covering source page 0 and for the ranged request covering later pages;
	 * asset requests use the page index as their id instead.
	 */
	protected static final int FIRST_PAGE_REQUEST_ID = 8898 ;
	protected static final int PAGE_REQUEST_ID = 8899 ;
	protected AuthSession userApiService;
	
	protected List<PageInfo> pages;
	
	/**
	 * Count of widget files seen by collectWidgetFiles; widgetDone counts the files already on
	 * disk plus each asset item that finishes downloading.
	 */
	private int widgetTotal;
	private int widgetDone;
	
	private PListCache plistSource;
	
	/**
	 * Set by onStop; a queue start that runs after it posts a cancelled result instead of starting
	 * the downloads.
	 */
	private boolean cancelled;
	
	/**
	 * filterMissingPages collects widget asset requests only while this is true; the constructor
	 * and enable set it.
	 */
	protected boolean enabled;
	
	/**
	 * Pages from an earlier load; when non-empty, loadPages reuses them instead of reading the
	 * plist meta book.
	 */
	private ValueHolder<List<PageInfo>> cachedPages;
	
	protected com.octo.android.robospice.SpiceManager spiceManager;

	protected IssueInfo issueInfo;
	
	private FileRequestQueue downloader;
	

	/**
	 * Gets one object per page each time appendPageJson runs, and is saved under the key "d".
	 */
	private JSONArray pageJson = new JSONArray();
	

	private int sourceCount;
	
	/**
	 * Steps done so far: page files found on disk, page files delivered to fileListener, and asset
	 * requests finished through pageCallback.
	 */
	private double progress;
	/**
	 * Starts as the number of pages. collectWidgetRequests raises it by the number of asset
	 * requests each page adds.
	 */
	protected double pageCount;
	
	/**
	 * Key of this issue's entry in ProgressManager, built from the issue code and the PDF format.
	 */
	protected DownloadItem issueKey;

	/**
	 * Gets onProgress only when every request succeeded, or when nothing needed downloading.
	 */
	private DownloadQueue.DownloadCallback finishListener;
	
	private int totalWidgetCount;
	
	private String errorMessage;
	
	/**
	 * Makes savePageList write only once, although the queue finish, the no-request path and
	 * onStop all call it.
	 */
	private boolean pagesSaved;

	/**
	 * Filled with asset requests by filterMissingPages, then given the page requests at index 0 by
	 * scheduleRequests; the whole list becomes the download queue.
	 */
	private List<FileDownloadRequest> requests = new ArrayList<FileDownloadRequest>();
	
	
	private DownloadListener pageListener;

	/**
	 * Runs for each delivered page file: it advances progress and sets the path on the first page
	 * whose source index, as a decimal string, equals the file id. That page is then posted as an
	 * update.
	 */
	private InteractiveListener fileListener = new InteractiveListener() {
		 
		@Override
		public void onFileReady(FileInfo file) {
		   progress ++;
		   ProgressManager.getInstance().getProgress(issueKey).setCurrent(progress);
		   
		   
		   String sourceId = file.getFileId(); 
		   List<PageInfo> updatedPages = new ArrayList<PageInfo>();
		   for (PageInfo page : pages)  {
			  if (sourceId.equals(Integer.toString(page.getSourcePageIndex()))) { 
				   page.setFilePath(file.getFilePath());
				   updatedPages.add(page);
				   break;
			   }
		   }
		   
		   // If no page matches the file id, an empty update list is posted.
		   postResult(updatedPages, ListChange.ChangeType.Update);
			
		   reportPercent(getProgressPercent());
		}

		
		
	};	
	


	

	/**
	 * -1 means no ranged page request is needed; any other value is the source index where that
	 * request starts.
	 */
	private int firstMissingPage = -1;

	/**
	 * Outside listener that requestListener passes onAllDone to.
	 */
	private DownloadTask.DownloadProgressListener progressListener;

	
	public PageLoadTask(ValueHolder<List<PageInfo>> cached, IssueInfo  issue, PListCache  plist, com.octo.android.robospice.SpiceManager manager) {
		this.issueInfo = issue;
		this.plistSource = plist;
		this.cachedPages = cached;
		this.spiceManager = manager;
		this.enabled = true;
		this.issueKey = new DownloadItem(issue.getIssueCode(), FileFormat.PDF);
		
	}
	

	
	
	public void setQueueCallback(DownloadQueue.DownloadCallback finishListener) {
		this.finishListener = finishListener;
	}

	public void setDownloadListener(DownloadListener pageListener) {
	    this.pageListener = pageListener;
	}
	
	public int getWidgetTotal() {
		return widgetTotal;
	}
	 
	public int getWidgetDone() {
		return widgetDone;
	}
	
	public void enable() {
		enabled = true;
	}
	
	
	
	
	@Deprecated
	public void onDeprecatedUpdate(DownloadCallback updated) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loading begins as soon as the task starts.
		loadPages();
	}
	
	protected void loadPages() {
		// Token passed to every page and asset request built later.
		userApiService = UserManager.getInstance().getSession().getUser().getToken();
		
		// Empty cache: take pages from the plist meta book and always schedule downloads.
		// Non-empty cache: reuse those pages and schedule only when the network is available.
		if (cachedPages.getValue().size() == 0) {
			
			
			// Without a meta book only an error dialog is shown; no result or progress is posted.
			if (plistSource.getMetaBook() == null) { 
				
				DialogHelper.showActionDialog(context,
						false,
						context.getResources().getString(R.string.Error),
						"Sorry, There is an error while open content. Please try to delete this issue and download again if still have this problem contact Melnevex support team, Thank you.",
						context.getResources().getString(R.string.OK),
						"", true, false, null,  null); 
			} else {
				pages = plistSource.getMetaBook().getListBookpPage();
				// The max starts at the page count; collectWidgetRequests raises it when pages add
				// asset requests.
				pageCount = pages.size();
				ProgressManager.getInstance().getProgress(issueKey).setMax(pageCount);
				// Pages are posted before any download, so they can be shown while their files
				// arrive.
				postResult(pages, ListChange.ChangeType.Add);
				// filterMissingPages must run before scheduleRequests, because it fills requests
				// and adds to progress and pageCount.
				List<PageInfo> missing = filterMissingPages(pages);
			    scheduleRequests(pages, missing);
			}
			
		} else {
			pages = cachedPages.getValue();
			// pages is non-empty on this path, which copyIssueFiles needs for pages.get(0).
			copyIssueFiles();
			pageCount = pages.size();
			ProgressManager.getInstance().getProgress(issueKey).setMax(pageCount);
			postResult(pages, ListChange.ChangeType.Add);
			
			if (StorageManager.isNetworkAvailable(context, false)) {
				List<PageInfo> missing = filterMissingPages(pages);
				ProgressManager.getInstance().getProgress(issueKey).setCurrent(progress);
				
				// Nothing missing and no asset requests: report success at once; the page list is
				// not saved on this path.
				if (missing.size() <= 0 && requests.isEmpty() 
						) {
					postResult(new Result<List<PageInfo>>(null, "requestPage finish", true));
					if (finishListener != null) { 
						finishListener.onProgress();
					}
				} else {
				    scheduleRequests(pages, missing);
				}
			} else {
				// Offline, the cached pages stay posted, but a failed result is posted and nothing
				// is downloaded.
				postResult(new Result<List<PageInfo>>(null, "work offline", false));
			}
			
		}
	}

	
	/**
	 * Moves cached page files into the issue directory when they live elsewhere, treating the
	 * first page's parent folder as the source for all pages.
	 */
	private void copyIssueFiles() {
		
		String modelPath = pages.get(0).getFilePath();
		if (modelPath != null) {
		    File source = new File(modelPath).getParentFile();
			if (source.getPath().equals(getIssueDir().getPath())) {
				// note: already in the issue directory, nothing to copy
			} else {
				// note: files live elsewhere. copy them to the issue directory and update the paths
				File copyDest = getIssueDir();
				try {
					// The whole source folder is copied, then each path is rewritten to the same
					// file name under the issue directory, e.g. /old/x/page_3.ob becomes page_3.ob
					// in the issue directory.
					FileUtils.copyDirectory(source, copyDest);
					for (PageInfo page : pages) {
						String oldPath = page.getFilePath();
						// Rewriting stops at the first page with no path, so later pages keep
						// their old paths.
						if (oldPath != null) {
							File oldFile = new File(oldPath);
							
							page.setFilePath(new File(copyDest,oldFile.getName()).getPath());
						} else
							return;
					}
				} catch (IOException e) {
					// If the copy fails, the pages keep their original paths.
					e.printStackTrace();
				}
			}
		}
	}

	
	public void setProgressListener(DownloadTask.DownloadProgressListener progressListener) {
		this.progressListener = progressListener;
	}
	
	 
	/**
	 * Percent of steps done, e.g. progress 4 of pageCount 13 gives about 30.8. With pageCount 0
	 * the double division yields NaN or infinity instead of throwing.
	 */
	private double getProgressPercent() {
		return  (progress / pageCount) * 100.0; 
	}
	
	
	/**
	 * Turns the missing pages into at most two page requests, then starts the queue. A missing
	 * source page 0 gets its own request for page 0; the first other missing page, in list order,
	 * ends the scan and starts one ranged request whose count is the number of pages. Pages whose
	 * page_<index>.ob exists add progress and take that file as their path. Example: indices 0, 1,
	 * 2 with 0 and 2 absent gives a page-0 request, one step for 1, and a ranged request from 2.
	 */
	protected void scheduleRequests(List<PageInfo> pages,  List<PageInfo> requiredPages)
	{
		File root = getIssueDir();
		int len = requiredPages.size();
		
		FileDownloadRequest firstRequest = null;
		
		for (int index = 0; index < len; ++index) {
			PageInfo page = requiredPages.get(index);
			File target = new File(root, "page_" + page.getSourcePageIndex()+ ".ob");
		 	if (!target.exists()) {
		 		
		 		if (page.getSourcePageIndex() == 0) {
		 		    // If page 0 is the only missing page, the ranged request starts at page 1.
		 		    firstMissingPage = 1; 
		 			firstRequest = createPageRequest(FIRST_PAGE_REQUEST_ID, root,  0, 0);
					 
					 if (firstRequest != null) {
						 firstRequest.enablePageMode();

						 firstRequest.setInteractiveListener(fileListener);
						 firstRequest.setCallback(fileCallback);
						 firstRequest.setCache(pageListener);
				     	 firstRequest.cancel2();
					 }
		 		} else {
		 			firstMissingPage = page.getSourcePageIndex();
		 			break;
		 		}
		 	} else {
		 		progress ++;
		 		ProgressManager.getInstance().getProgress(issueKey).setCurrent(progress);
				
		 		page.setFilePath(target.getPath());
		 	}
		}
		
		if (firstMissingPage != -1) {
			FileDownloadRequest request = createPageRequest(PAGE_REQUEST_ID, root, firstMissingPage, this.pages.size());
			AppLog.Logger.log("filerequest", "startrequest " + firstMissingPage);
			request.enablePageMode();
			request.setInteractiveListener(fileListener);
			request.setCallback(fileCallback);
			
			// Inserting here at 0, and then the page-0 request at 0 below, orders the queue as
			// page 0, the ranged pages, then the asset requests.
			requests.add(0, request);
		}
		ProgressManager.getInstance().getProgress(issueKey).setCurrent(progress);
		 
		
		reportPercent(getProgressPercent());
		if (firstRequest != null) {
			requests.add(0, firstRequest);
		}
		
		if (requests.size() > 0) {
			 // The queue is built and started later through post, so a stop that arrives first is
			 // caught by the cancelled check.
			 post(new Runnable () {

				@Override
				public void run() {
					if (cancelled) {
						Result<List<PageInfo>> result = new Result<List<PageInfo>>(null, 
							      "requestPage Cacncelled", false);
					    postResult(result);
					} else {
						downloader = new FileRequestQueue(requests);
						downloader.setCompletionListener(new QueueCallback() {
							
							@Override
							public void onQueueFinished() {

								// The page list is saved whether or not every request succeeded,
								// but finishListener hears only of full success.
								savePageList();
								Result<List<PageInfo>> result = new Result<List<PageInfo>>(null, 
									      "requestPage finish", downloader.isAllSuccessful());
								postResult(result);
								
								if (downloader.isAllSuccessful() && finishListener != null) { 
									finishListener.onProgress();
								}
							}
						});
						
						downloader.start(AppConfig.getInstance().getAppContext());
					}
				}
				 
			 });
		} else {
			// No request at all: save and report success right away.
			savePageList();
			Result<List<PageInfo>> result = new Result<List<PageInfo>>(null, 
						"requestPage finish", true);
			postResult(result);
			if (finishListener != null)
				finishListener.onProgress();
		}
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		// Blocks a queue start that is still pending and halts a running queue; savePageList
		// writes only if nothing was saved yet.
		this.cancelled = true;
		if (this.downloader != null) {
			this.downloader.stop();
		}
		
		savePageList();
	}


	/**
	 * Attached to each asset request. Every result, successful or not, adds one step, which
	 * matches the steps collectWidgetRequests added to pageCount.
	 */
	private RequestCallback<List<FileInfo>> pageCallback = new RequestCallback<List<FileInfo>>() {
		
		@Override
		public void onResult(Result<List<FileInfo>> result) {
			progress ++;
			ProgressManager.getInstance().getProgress(issueKey).setCurrent(progress);
			reportPercent(getProgressPercent());
		}
			
		@Override
		public void onBegin() {
			 
		}
	};
	
	/**
	 * Attached to page requests; it only reports the percent on success, because page progress is
	 * counted in fileListener.
	 */
	private RequestCallback<List<FileInfo>> fileCallback = new RequestCallback<List<FileInfo>>() {
		
		@Override
		public void onResult(Result<List<FileInfo>> result) {
			 if (result.isSuccess()) 
				 reportPercent(getProgressPercent());
		}
			
		@Override
		public void onBegin() {
			 
		}
	};

	/**
	 * Attached to each asset request: counts finished items into widgetDone and passes the end of
	 * all items on to progressListener.
	 */
	private DownloadTask.DownloadProgressListener requestListener = new DownloadTask.DownloadProgressListener() {
		

		@Override
		public void onItemDone(boolean succeeded) {
			widgetDone++;
		}

		@Override
		public void onAllDone() {
			if (progressListener != null) {
				progressListener.onAllDone();
			}
		}
	};

	/**
	 * Returns the pages that need downloading and, while enabled, collects asset requests for each
	 * page into requests. A page counts as missing if its path is null, its file is absent, or the
	 * plist has no entry at its list position, and each present file adds one to progress. With no
	 * plist it returns an empty list and collects nothing.
	 */
	protected List<PageInfo> filterMissingPages(List<PageInfo> pages)
	{
		int len = pages.size();
		List<PageInfo> missingPages = new ArrayList<PageInfo>();
		
		PListInfo plist = plistSource.getPList();
		
		if (plist == null) {
			return new ArrayList<PageInfo>();
		} 
		
		File root = getIssueDir();
		
		for (int index = 0; index < len; ++index) {
			PageInfo page = pages.get(index);
			
			String filePath = page.getFilePath();
			if (filePath == null) {
				missingPages.add(pages.get(index));
			}
			else {
				File file = new File(filePath);
				if (!file.exists()) {
					missingPages.add(pages.get(index));	
				} else {
					progress ++;
				}
			}
			
			plist.getPage(index);
			if (plist.getPage(index) == null) {
				missingPages.add(pages.get(index));
			}
			
		    if (enabled) {	
		    	// Assets are looked up by the page's source index, while the missing check above
		    	// uses its list position.
		    	if (!collectWidgetRequests(requests, root, page.getSourcePageIndex())) {
		    	   continue;
		        }
		    }
		}
		
		return missingPages;
	}
	
	
	/**
	 * Adds the asset requests of one plist page and raises pageCount by the number added, e.g.
	 * pageCount 10 and two new requests give a max of 12. Returns false and sets errorMessage when
	 * the plist or its page at pageIndex is missing.
	 */
	private boolean collectWidgetRequests(List<FileDownloadRequest> aRequests, File root, int pageIndex) {
		
		PListInfo plist = plistSource.getPList();
		if (plist == null) {
			errorMessage = "plist is null";
			return false;
		} 
		
		List<WidgetInfo> widgets;
		try {
		    // A missing plist page shows up here as a NullPointerException from getListWidget,
		    // which is caught.
		    widgets = plist.getPage(pageIndex).getListWidget();
		} catch (NullPointerException e) {
			Toast.makeText(context, " on page " + pageIndex, Toast.LENGTH_SHORT).show();
			errorMessage = "error page " + pageIndex;
			return false;
		}
			
		if (widgets.size() > 0) {
			int sizeBefore = aRequests.size();
			totalWidgetCount +=  widgets.size();
			collectWidgetFiles(aRequests, root, pageIndex, widgets);
			
			int added = aRequests.size() - sizeBefore;
			if (added > 0) {
				// One step for each request this page added, as pageCallback counts each one.
				pageCount += added;
		    	 
				ProgressManager.getInstance().getProgress(issueKey).setMax(pageCount);
				ProgressManager.getInstance().getProgress(issueKey).setCurrent(progress);
			}
		}

		return true;
	}
	
	
	/**
	 * Tells whether every file of one widget is already downloaded, looking in the parent of root.
	 * ImageScrollWidget decides through its own verifyWidget and isReady, and types not listed
	 * count as ready.
	 */
	private boolean isWidgetReady(WidgetInfo widget, PageInfo source, File root) {
		
		source.getSourcePageIndex();
		
		WidgetType widgetType = widget.getWidgetType();
		
		switch (widgetType) {
		case PopupVideoButton:
			final PopupVideoButton videoButton = (PopupVideoButton)widget;
			String videoFileName = videoButton.getVideoFileName();
			if (!AppUtils2.hasDownloadedFile(root.getParentFile(), videoFileName))
				return false;
			break;
		case EmbeddedVideo:
			final EmbeddedVideo video = (EmbeddedVideo)widget;
			String videoContent = video.getID(); 
			if (!AppUtils2.hasDownloadedFile(root.getParentFile(), videoContent))
				return false;
			break;
		case SlideshowButton:
			final SlideshowButton slideshow = (SlideshowButton)widget;
			for (String imageFileName : slideshow.getImageFileNames()) {
			    if (!AppUtils2.hasDownloadedFile(root.getParentFile(), imageFileName)) {
			    	return false;
			    }
			}
			break;
		case AudioPlayer:
			final AudioPlayer audioPlayer = (AudioPlayer)widget;
			String audioFileName = audioPlayer.getAudioFileName();
			if (!AppUtils2.hasDownloadedFile(root.getParentFile(), audioFileName))
				return false;
			break;
		case ImageWidget:
			final ImageWidget imageWidget = (ImageWidget)widget;
			String imageFileName = imageWidget.getImageFileName();
			if (!AppUtils2.hasDownloadedFile(root.getParentFile(), imageFileName))
				return false;
			break;
		case ImageScrollWidget:
			final ImageScrollWidget imageScrollWidget = (ImageScrollWidget)widget;
			imageScrollWidget.verifyWidget(source);
			if (!imageScrollWidget.isReady()) {
				return false;
			}
			break;
		case ImageView360:
			ImageView360 image360 = (ImageView360)widget;
			List<String> fileNames = image360.getListName();
			
			if (fileNames.size() > 0) {
				for (String fileName : fileNames) {
					if (!AppUtils2.hasDownloadedFile(root.getParentFile(), fileName))
						return false;
				}
			}
			break;
		default:
			break;
		}
		
		return true;
	}

	/**
	 * Appends download requests for each widget file not yet in root and updates widgetTotal and
	 * widgetDone. A single-file widget gets one request typed by its lowercased extension, e.g.
	 * clip.MP4 gives mp4. Multi-file widgets are split into one png request and one jpg request,
	 * and any extension other than PNG goes to the jpg group.
	 */
	private void collectWidgetFiles(List<FileDownloadRequest> aRequests, File root, int index, List<WidgetInfo> widgets) {

		for (int beginIndex = 0; beginIndex < widgets.size(); ++beginIndex) {
			
			WidgetInfo widget = widgets.get(beginIndex);
			
			WidgetType widgetType = widget.getWidgetType();
			
			// Each widget has its own try, so a failing widget adds to errorMessage while the rest
			// are still processed.
			try {
			
				switch (widgetType) {
				case PopupVideoButton:
					final PopupVideoButton videoButton = (PopupVideoButton)widget;
					String videoFileName = videoButton.getVideoFileName();
					widgetTotal++;
					if (!AppUtils2.hasDownloadedFile(root, videoFileName)) {
						List<String> fileNames = new ArrayList<String>();
						// A name with no dot makes substring(0, -1) throw, which the catch below
						// turns into an error message.
						int dotPos = videoFileName.lastIndexOf('.');
						String fileType = videoFileName.substring(dotPos + 1);
						String fileId = videoFileName.substring(0, dotPos);
						String type = fileType.toUpperCase();
						fileNames.add(videoFileName);
						aRequests.add(createFileRequest(index, root, type.toLowerCase(), fileNames));
					} else {
					  widgetDone++;
					}
					break;
				case EmbeddedVideo:
					final EmbeddedVideo video = (EmbeddedVideo)widget;
					String videoContent = video.getID();
					widgetTotal++;
					if (!AppUtils2.hasDownloadedFile(root, videoContent)) {
						String fileType = videoContent.substring(videoContent.lastIndexOf('.') + 1);
						String fileId = videoContent;
						String type = fileType.toUpperCase();
						List<String> fileNames = new ArrayList<String>();
						fileNames.add(fileId);
						aRequests.add(createFileRequest(index, root, type.toLowerCase(), fileNames));
					} else {
						widgetDone++;
					}
					break;
				case SlideshowButton:
					final SlideshowButton slideshow = (SlideshowButton)widget;
					List<String> slideshowFileNames = slideshow.getImageFileNames();
					
					List<String> pngFiles = new ArrayList<String>();
					List<String> jpgFiles = new ArrayList<String>();
					
					// Every slideshow image counts toward widgetTotal, whether it is present or
					// not.
					widgetTotal += slideshowFileNames.size();
					for (String imageFileName : slideshowFileNames) {
					
						if (!AppUtils2.hasDownloadedFile(root, imageFileName)) {
							String typeFromName = imageFileName.substring(imageFileName.lastIndexOf('.') + 1).toUpperCase();
							if (typeFromName.equals("PNG")) {
								pngFiles.add(imageFileName);
							} else {
								jpgFiles.add(imageFileName);
							}
			        	} else {
			        		widgetDone++;
			        	} 
					}
					
					if (pngFiles.size() > 0) {
			            aRequests.add(createFileRequest(index, root, "PNG".toLowerCase(), pngFiles));
					}
					if (jpgFiles.size() > 0) {
					    aRequests.add(createFileRequest(index, root, "JPG".toLowerCase(), jpgFiles));
					}
					
					
					
					break;
				case AudioPlayer:
					final AudioPlayer audioPlayer = (AudioPlayer)widget;
					String audioFileName = audioPlayer.getAudioFileName();
					widgetTotal++;
					if (!AppUtils2.hasDownloadedFile(root, audioFileName)) { 
				    	String type = audioFileName.substring(audioFileName.lastIndexOf('.') + 1).toUpperCase();
				    	List<String> fileNames = new ArrayList<String>();
				    	fileNames.add(audioFileName);
				    	
				    	aRequests.add(createFileRequest(index, root, type.toLowerCase(), fileNames));
				    	
					} else {
						widgetDone++;
					}
					break;
				case ImageWidget:
					final ImageWidget imageWidget = (ImageWidget)widget;
					String imageFileName = imageWidget.getImageFileName();
					widgetTotal++;
					 
					if (!AppUtils2.hasDownloadedFile(root, imageFileName)) {
						String type = imageFileName.substring(imageFileName.lastIndexOf('.') + 1).toUpperCase();
						List<String> fileNames = new ArrayList<String>();
						fileNames.add(imageFileName);
						aRequests.add(createFileRequest(index, root, type.toLowerCase(), fileNames));
					} else {
						widgetDone++;
					}
					break;
				case ImageScrollWidget:
					final ImageScrollWidget scrollWidget = (ImageScrollWidget)widget;
					
					List<String> jpegs = new ArrayList<String>();
					List<String> pngs = new ArrayList<String>();
					
					for (ImageWidget scrollImage : scrollWidget.getListImageWidget()) {
						String imageScrollFileName = scrollImage.getImageFileName();	
						int dotPos = imageScrollFileName.lastIndexOf('.');
						
						String fileType = imageScrollFileName.substring(dotPos + 1).toUpperCase();
						widgetTotal++;
						
						
						if (!AppUtils2.hasDownloadedFile(root, imageScrollFileName)) {
							if (fileType.equals("PNG")) {
								pngs.add(imageScrollFileName);
							} else {
							   jpegs.add(imageScrollFileName);
							}
					    } else {
					    	widgetDone++;
					    }
				    	
				    	// The sub-widgets of each image are collected recursively, so their
				    	// requests come before this widget's own image requests.
				    	collectWidgetFiles(aRequests, root, index, scrollImage.getSubWidget());
				    }
					
					// one request per file type, once all images of the scroll widget are collected
					if (pngs.size() > 0) {
		              aRequests.add(createFileRequest(index, root, "PNG".toLowerCase(), pngs));
					}
					if (jpegs.size() > 0) {
					   aRequests.add(createFileRequest(index, root, "JPG".toLowerCase(), jpegs));
					}
					
					// The sub-widgets of the scroll widget itself are added last.
					collectWidgetFiles(aRequests, root, index, scrollWidget.getSubWidget());
					break;
				case ImageView360:
					ImageView360 image360 = (ImageView360)widget;
					List<String> fileNames360 = image360.getListName();
					List<String> jpegs360 = new ArrayList<String>();
					List<String> pngs360 = new ArrayList<String>();
					widgetTotal += fileNames360.size();
					if (fileNames360.size() > 0) {
						
						for (String fileName : fileNames360) {
							if (!AppUtils2.hasDownloadedFile(root, fileName)) {
								String type = fileName.substring(fileName.lastIndexOf('.') + 1).toUpperCase();
								if (type.equals("PNG")) {
									pngs360.add(fileName);
								} else {
									jpegs360.add(fileName);
								}
								
							} else {
								widgetDone++;
							}
						}
						
						if (pngs360.size() > 0) {
						    aRequests.add(createFileRequest(index, root, "PNG".toLowerCase(), pngs360));
						}
						if (jpegs360.size() > 0) {
						     aRequests.add(createFileRequest(index, root, "JPG".toLowerCase(), jpegs360));
						}
					}
					
				}
				
			} catch (Exception error) {
				errorMessage += "source " + index + " error interactive " + widget.getWidgetType().name();  
			} finally {
				if (errorMessage != null) {
					new AlertDialog.Builder(context)
					.setTitle("error Plist ")
					.setMessage(errorMessage)
					.create().show();
				}
			}
			
		}
	}
	
	
	/**
	 * Issue directory for the plist's issue code; page files and widget assets are stored and
	 * looked up here.
	 */
	protected File getIssueDir() {
		return ContentFiles.getPdfDirectory(plistSource.getIssue().getIssueCode());
	}

	
	
	
	/**
	 * Wraps a spice request for the PDF page URLs of sourceCount pages from pageIndex into a
	 * download to destFolder; the caller sets the callbacks.
	 */
	protected FileDownloadRequest createPageRequest(int requestId, File destFolder, int pageIndex, int sourceCount) {
		
		
		
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<PageGroupCore> downloadRequest =
				UserManager.getInstance().getSession().getData().getUserApi().getPdfPageUrlsRequest(userApiService,
						 issueInfo.getIssueCode(), pageIndex, sourceCount);
		
		return new FileDownloadRequest(downloadRequest, destFolder, requestId);
		
		
	}
	
	/**
	 * Wraps a spice request for the URLs of the named assets of one file type. pageCallback and
	 * requestListener are attached here, so each asset request feeds progress and widgetDone.
	 */
	protected FileDownloadRequest createFileRequest(int requestId, File destFolder, String fileType, List<String> fileNames) {
 	
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<PageGroupCore> downloadRequest =
				UserManager.getInstance().getSession().getData().getUserApi().getAssetUrlsRequest(userApiService,
						 issueInfo.getIssueCode(), fileType, fileNames);
		
		FileDownloadRequest fileRequest = new FileDownloadRequest(downloadRequest, destFolder, requestId);
		
		
		fileRequest.setCallback(pageCallback);
		fileRequest.setProgressListener(requestListener);
		
		
		return fileRequest;
		
	}
	
	
	/**
	 * Writes the page list once; pagesSaved is set before writing, so a failed write is not
	 * retried.
	 */
	protected void savePageList() {
		
		if (pages != null && !pagesSaved) {
			pagesSaved = true;
			appendPageJson(pages);
			
			JSONObject content = new JSONObject();
			
			try {
				content.put("d", pageJson);
				
				// The saved text is an object holding the page array under "d", encoded as UTF-8
				// bytes.
				writeFile(content.toString().getBytes("UTF-8"), "pagelist.ob");
			
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void appendPageJson(List<PageInfo> pages) {
		int length = pages.size();
		for (int index = 0; index < length; ++index) {
			final PageInfo page = pages.get(index);
			pageJson.put(pageToJson(page));
		}
	}

	/**
	 * Builds one JSON object per page with its index, source index, path and revision; a put
	 * failure is logged and the object is returned as built so far.
	 */
	private JSONObject pageToJson(PageInfo page) {
		JSONObject json = new JSONObject();
		
		
		try {
			json.put("PresentationPageIndex", page.getPresentationPageIndex());
			json.put("SourcePageIndex", page.getSourcePageIndex());
			json.put("FilePath", page.getFilePath());
			json.put("Revision", page.getRevision());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * Writes the bytes, after AppUtils2.encryptBytes, to fileName in the PDF folder for this issue
	 * and the current user. Returns true only when the write completes; a missing folder or a
	 * write error is logged and gives false.
	 */
	private boolean writeFile(byte[] raw, final String fileName) {
		File file = new File(BookFileUtils.getFormatDir(FileFormat.PDF, plistSource.getIssue().getIssueCode(), AppContext.getInstance().getUser().getUserId()), fileName);
		
		try {
		    FileOutputStream out = new FileOutputStream(file);
			try {
			    out.write(AppUtils2.encryptBytes(raw, true));
			    out.close();
			    return true;
			} catch (IOException e) {
		    	e.printStackTrace();
		    } catch (Exception e) {
			    	
			    e.printStackTrace();
			 } finally {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			 }
		  } catch (FileNotFoundException e) {
		    	
			e.printStackTrace();
		  }
		
		return false;
	}
	
}
