/*
 * Runs one page-group request and then downloads every file it lists, reporting through a posted
 * Result and a FinishListener. onStart starts its own CallbackSpiceManager and executes the REST
 * request; on a successful reply each FileInfo becomes a FileDownloadTask, and the tasks run
 * together in a DownloadQueue whose finish callback posts the file list and waits for it to be
 * handled. Each finished download is renamed into place by moveToTarget, chosen by pageMode and by
 * whether the file id contains a dot. onStop stops both the queue and the spice manager.
 */
package melnevex.lib.ookbeeme.service;

import android.os.Handler;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.FileInfo;
import melnevex.lib.loader.DownloadQueue;
import melnevex.lib.loader.FileDownloadTask;
import melnevex.lib.loader.FinishListener;
import melnevex.lib.loader.LatchResult;
import melnevex.lib.loader.QueueStopCallback;
import melnevex.lib.loader.RequestCallback;
import melnevex.lib.loader.RequestTask;
import melnevex.lib.loader.Result;
import melnevex.lib.download.listener.DownloadListener;
import melnevex.lib.loader.DownloadTask.DownloadProgressListener;
import melnevex.lib.ookbeeme.service.userapi.PageGroupCore;
import melnevex.lib.ui.interactive.InteractiveListener;
import melnevex.lib.v3.app.AppConfig;

public class FileDownloadRequest extends RequestTask<List<FileInfo>> {
	/**
	 * Passed back to finishListener.onFinish so callers can tell requests apart; set together with
	 * the listener in setCallback.
	 */
	private int requestId;
	private FinishListener finishListener;
	private boolean succeeded;
	private DownloadQueue batch;
	private boolean cancelled;
	private boolean ready = true;
	/**
	 * Starts true and turns false only when the reply reports failure or the queue finishes
	 * unsuccessfully.
	 */
	private boolean ok = true;
	private boolean pageMode;
	private InteractiveListener interactiveListener;
	private DownloadProgressListener progressListener;
	/**
	 * Owned by this request alone: started in onStart, told to stop once the reply is handled or
	 * in onStop.
	 */
	private CallbackSpiceManager spiceService = new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);
	private File file;
	private SpringAndroidSpiceRequest<PageGroupCore> restRequest;
	private int pageIndex;
	private DownloadListener cache;
	private Handler handler;

	/**
	 * In page mode file is the folder pages go into; otherwise its parent receives the download
	 * and file is the target name for ids without a dot.
	 */
	public FileDownloadRequest(
			SpringAndroidSpiceRequest<PageGroupCore> restTemplateRequest, File file,
			int pageIndex) {
		this.restRequest = restTemplateRequest;
		this.file = file;
		this.pageIndex = pageIndex;

	}

	public void cancel2() {
		this.cancelled = true;
	}

	public boolean isOk() {
		return this.ok;
	}

	/**
	 * pageMode is read when the download tasks are built and when each file is moved, so set it
	 * before the reply arrives.
	 */
	public void enablePageMode() {
		this.pageMode = true;
	}

	public void setInteractiveListener(InteractiveListener interactiveListener) {
		this.interactiveListener = interactiveListener;

	}

	public void setProgressListener(DownloadProgressListener listener) {
		this.progressListener = listener;
	}

	/**
	 * This listener is given to every FileDownloadTask the request builds.
	 */
	public void setCache(DownloadListener listener) {
		this.cache = listener;
	}

	public boolean isSucceeded() {
		return this.succeeded;
	}

	@Override
	protected void onStart() {

		if (this.progressListener != null) {

			this.progressListener.onInteractiveLoading();
		}

		AppLog.Logger.log("filerequest", "start ");
		this.spiceService
				.start(AppConfig.getInstance().getAppContext());

		this.spiceService.execute(restRequest,
				new ResponseCallback<PageGroupCore>() {

					@Override
					public void onFailure(ServiceError error) {

						AppLog.Logger.log("filerequest", "error "
								+ error.getMessage());
						FileDownloadRequest.this.ready = true;
						Result<List<FileInfo>> result = new Result<List<FileInfo>>(
								null, "", false);

						FileDownloadRequest.this.postResult(result);
						// finishListener is used here without a null check, so setCallback() must be
						// called before start.
						FileDownloadRequest.this.finishListener
								.onFinish(FileDownloadRequest.this.requestId);
						FileDownloadRequest.this.spiceService.shouldStop();

					}

					@Override
					public void onSuccess(PageGroupCore response) {
						// A reply that arrived but reports failure takes the else branch below,
						// which, unlike onFailure, also sets ok to false.
						if (response.isSuccess()) {
							FileDownloadRequest.this.succeeded = true;

							List<FileInfo> files = response.getData().getList();
							int len = files.size();
							List tasks = new ArrayList();
							for (int i = 0; i < len; ++i) {

								tasks.add(FileDownloadRequest.this
										.createDownloadTask(files.get(i),
												FileDownloadRequest.this.handler));
							}
							// An empty file list skips the queue: success is posted at once and
							// finishListener, if set, is called directly.
							if (tasks.size() > 0) {
								AppLog.Logger.log("filerequest", "listitem"
										+ "Request" + tasks.size());
								batch = new DownloadQueue(tasks);
								batch.setCallback(new QueueStopCallback() {

									@Override
									public void onFinished() {
										FileDownloadRequest.this.ready = true;
										// ok takes the queue's overall outcome, while the result
										// posted below is built with success true either way.
										FileDownloadRequest.this.ok = FileDownloadRequest.this.batch
												.isSucceeded();

										// wait until the posted result has been handled
										CountDownLatch latch = new CountDownLatch(
												1);
										LatchResult<List<FileInfo>> result = new LatchResult<List<FileInfo>>(
												files, "", true, latch);
										FileDownloadRequest.this
												.postResult(result);
										try {
											latch.await();
										} catch (InterruptedException e) {

										}
										AppLog.Logger.log("filerequest",
												"callback []"  + " id "
														+ FileDownloadRequest.this.requestId);
										if (FileDownloadRequest.this.finishListener != null) {
											FileDownloadRequest.this.finishListener
													.onFinish(FileDownloadRequest.this.requestId);
										}

									}
								});

								batch.start(FileDownloadRequest.this.context);
							} else {
								FileDownloadRequest.this.postResult(Result
										.success(files, ""));
								if (FileDownloadRequest.this.finishListener != null) {
									FileDownloadRequest.this.finishListener
											.onFinish(FileDownloadRequest.this.requestId);
								}
							}
						} else {
							FileDownloadRequest.this.ready = true;
							FileDownloadRequest.this.ok = false;
							Result<List<FileInfo>> result = new Result<List<FileInfo>>(
									null, "", false);

							FileDownloadRequest.this.postResult(result);
							FileDownloadRequest.this.finishListener
									.onFinish(FileDownloadRequest.this.requestId);
						}
						// Runs after either branch, so the spice manager is told to stop even
						// while the queue is still downloading.
						FileDownloadRequest.this.spiceService.shouldStop();

					}

				});

	}

	public void cancelRequest() {
		if (this.batch != null) {

			batch.resume();
		}
	}

	@Override
	protected void onStop() {
		// The queue is stopped first; then pending spice requests are told not to notify their
		// listeners before the manager is stopped.
		if (this.batch != null) {

			this.batch.stop();
		}

		if (this.spiceService.isStarted()) {

			if (this.spiceService.getPendingRequestCount() > 0) {
				this.spiceService.dontNotifyAnyRequestListeners();

			}

			this.spiceService.shouldStop();

		}
	}

	public void setCallback(FinishListener callback, int id) {
		this.requestId = id;
		this.finishListener = callback;

	}

	public boolean isReady() {
		return this.ready;
	}

	/**
	 * Page mode downloads straight into file; otherwise into its parent folder, because file then
	 * names the final target itself.
	 */
	private FileDownloadTask createDownloadTask(final FileInfo info,
			Handler handler) {
		File desty = this.file;
		DownloadListener listener = this.cache;
		boolean shouldFoward = !this.pageMode;
		if (shouldFoward) {
			desty = this.file.getParentFile();
		}

		FileDownloadTask task = new FileDownloadTask(info.getPrimaryUrl(),
				desty, info.getFileId(), listener, hasNoExtension(info));
		task.setCallback(new RequestCallback<File>() {

			@Override
			public void onBegin() {
			}

			@Override
			public void onResult(Result<File> result) {
				// Only successful downloads are moved, while progressListener hears of every item,
				// failed ones included.
				if (result.isSuccess()) {

					moveToTarget(info, result.getData());
				}

				if (FileDownloadRequest.this.progressListener != null) {

					FileDownloadRequest.this.progressListener
							.onItemDone(result.isSuccess());
				}

			}

		});

		return task;
	}

	private void moveToTarget(FileInfo info, File pageFile) {
		String name = info.getFileId();
		// Example: id 12 in page mode becomes file/page_12.ob, and on a successful rename its path
		// is stored and interactiveListener is called, with no null check, so page mode needs that
		// listener set.
		if (this.pageMode) {
			File destyFile = new File(this.file, "page_" + name + ".ob");

			if (pageFile.renameTo(destyFile)) {
				info.setFilePath(destyFile.getPath());

				this.interactiveListener.onFileDownloaded(info);
			}
		} else if (name.indexOf(".") > -1) {
			pageFile.renameTo(AppUtils2.getDownloadFile(this.file, name,
					this.pageIndex));
		} else if (pageFile.renameTo(this.file)) {
			info.setFilePath(this.file.getPath());
		}
	}

	private boolean hasNoExtension(FileInfo info) {
		return info.getFileId().indexOf(".") <= -1;
	}

	private void saveBytes(FileInfo info, byte[] bytes) {

		String fileId = info.getFileId();
		if (fileId.indexOf(".") > -1) {

			File desty = AppUtils2.getDownloadFile(this.file.getParentFile(),
					fileId, this.pageIndex);
			AppUtils2.writeFileAtomic(desty, bytes, true);
		} else {
			if (AppUtils2.writeFileAtomic(this.file, bytes, false)) {
				info.setFilePath(this.file.getPath());
			}
		}
	}

	public boolean matchesId(int page) {
		return this.pageIndex == page;
	}

}
