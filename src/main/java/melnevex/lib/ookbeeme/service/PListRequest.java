/*
 * Loads an issue's plist in two network steps. onStart asks the user API for the PDF download
 * metadata of the holder's issue. On success, it records the right-to-left flag and the meta book,
 * then downloads the file at the metadata URL with a CoverDownloadTask. The downloaded bytes are
 * saved through the holder, parsed, and posted as the task's result; each failure posts an
 * unsuccessful Result with a message.
 */
package melnevex.lib.ookbeeme.service;

import AppLog.Logger;
import melnevex.lib.data.PListInfo;
import melnevex.lib.loader.CoverDownloadTask;
import melnevex.lib.loader.ItemCallback;
import melnevex.lib.loader.PListCache;
import melnevex.lib.loader.RequestCallback;
import melnevex.lib.loader.RequestTask;
import melnevex.lib.loader.Result;
import melnevex.lib.ookbeeme.service.userapi.MetaBookPageCore;
import melnevex.lib.ookbeeme.service.userapi.MetaBookPageInfo;
import melnevex.lib.v3.storage.AppPrefs;

public class PListRequest extends RequestTask<PListInfo> {
    /**
     * This value appears in the user message posted when a downloaded plist cannot be parsed.
     */
    public static int ERROR_CODE = 503;
    private PListCache issueHolder;
    private com.octo.android.robospice.SpiceManager spiceManager;
    private com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<MetaBookPageCore> request;

    public PListRequest(PListCache issueHolder, com.octo.android.robospice.SpiceManager spiceManager) {
        this.issueHolder = issueHolder;
        this.spiceManager = spiceManager;
    }

    @Override
    protected void onStart() {
        // Uses the current session's token, the issue code and the issue's type. The request is
        // kept in a field so onStop can cancel it.
        request = UserManager.getInstance().getSession().getData().getUserApi().getPdfDownloadRequest(UserManager.getInstance().getSession().getUser().getToken(),
                issueHolder.getIssue().getIssueCode(),issueHolder.getIssue().getMagazineIssueType());
        spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object metaBookPageCore) {
                // The reply is cast to MetaBookPageCore, the type the API request was declared
                // with.
                handleCore((MetaBookPageCore) metaBookPageCore);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException callback) {
                Logger.debug("Spiceerror", "plist error");
                postResult(new Result<PListInfo>(null, "Error in connection. Please try again later.", false));
            }

            public void handleCore(MetaBookPageCore core) {
                if (core.isSuccess()) {
                    MetaBookPageInfo metaBookPageInfo = core.getData();
                    // The RTL flag and meta book are stored before the plist download, so they
                    // stay set even if that download fails.
                    AppPrefs.setRtlFlag(context,issueHolder.getIssue().getIssueCode(), metaBookPageInfo.getViewerConfigInfo().isRtl());
                    issueHolder.setMetaBook(metaBookPageInfo);
                    CoverDownloadTask coverDownloadTask = new CoverDownloadTask(core.getData().getMetaDataUrl(), false);
                    coverDownloadTask.setCallback(new RequestCallback<byte[]>() {
                        @Override
                        public void onBegin() {
                        }

                        @Override
                        public void onResult(Result<byte[]> result) {
                            // A null result and a result with null data both end as the same
                            // connection error.
                            if (result == null) {
                                postResult(new Result<PListInfo>(null, "Error in connection. Please try again later.", false));
                            } else {
                                byte[] content = result.getData();
                                if (content == null) {
                                    postResult(new Result<PListInfo>(null, "Error in connection. Please try again later.", false));
                                } else {
                                    // The bytes become text using the platform default charset;
                                    // the raw bytes are what get saved.
                                    String decryptContent = new String(content);
                                    // Saving happens before the isRequesting check, so a plist
                                    // fetched after a stop is still written.
                                    issueHolder.savePList(result.getData());
                                    PListInfo pListInfo = issueHolder.parseString(decryptContent);

                                    // Nothing is posted once the task is no longer requesting.
                                    if (PListRequest.this.isRequesting()) {
                                        if (pListInfo == null) {
                                            // A parse failure still posts a result, with null
                                            // data, and leaves the holder's plist untouched.
                                            postResult(new Result<PListInfo>(pListInfo, "This magazine have a problem please contact support, error code : " + PListRequest.ERROR_CODE, false));
                                            return;
                                        }

                                        issueHolder.setPList(pListInfo);
                                        postResult(new Result<PListInfo>(pListInfo, "", true));
                                    }
                                }
                            }
                        }
                    });
                    // A second, item-level callback is also set, and it does nothing on
                    // completion.
                    coverDownloadTask.setCallback(new ItemCallback() {
                        @Override
                        public void onItemDone(CoverDownloadTask task) {
                        }
                    });
                    coverDownloadTask.start(context);
                } else {
                    postResult(new Result<PListInfo>(null, "Error in connection. Please try again later.", false));
                }
            }
        });
    }

    @Override
    protected void onStop() {
        // The field is null when onStart never ran; only the API request is cancelled here.
        if (request != null) {
            request.cancel();
        }
    }
}
