/*
 * Fetches the download details of one issue's epub from the user api, then lets EpubLoader
 * download the book into the issue's own directory. The request is built from the current
 * session's api client and token and run on the SpiceManager given through setSource. Its answer
 * is copied into the inherited fileInfo before downloadBook is called. Stopping cancels the
 * request if one was made.
 */
package melnevex.lib.ookbeeme.service;

import java.io.File;

import melnevex.lib.data.EpubInfo;
import melnevex.lib.data.FileInfo;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.loader.EpubLoader;
import melnevex.lib.loader.ValueHolder;
import melnevex.lib.ookbeeme.service.userapi.ContentFileCore;
import melnevex.lib.ookbeeme.service.userapi.ContentFileInfo;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ui.touch.model.IssueInfo;

/**
 * loads the epub of an issue through the user api download request
 */
public class IssueDownloadTask extends EpubLoader {

    private com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<ContentFileCore> request;
    private com.octo.android.robospice.SpiceManager spiceManager;

    /**
     * @param issue    book issue
     * @param consumer book information to do a book engine
     */
    public IssueDownloadTask(ValueHolder<EpubInfo> consumer, IssueInfo issue) {
        super(consumer, issue, null);
    }


    /**
     * Must be called before requestBookPages runs, since the download request is executed on this
     * manager.
     */
    public void setSource(com.octo.android.robospice.SpiceManager spiceManager) {

        this.spiceManager = spiceManager;
    }

    @Override
    protected void requestBookPages() {

        // The content type is parsed from the issue's magazine issue type, and the token comes
        // from the current session user.
        request = UserManager.getInstance().getSession().getData().getUserApi()
                .getEpubDownloadRequest(UserManager.getInstance().getSession().getUser().getToken(), getIssue().getIssueCode(), ContentType.parseType(getIssue().getMagazineIssueType()));
        spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleFileInfo((ContentFileCore) o);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {

            }

            // Builds a new FileInfo from the id, url, size, width, height and the pp and ps
            // values, and tags it with the issue code; downloadBook relies on fileInfo being set
            // first.
            public void handleFileInfo(ContentFileCore data) {

                ContentFileInfo content = data.getData();
                fileInfo = new FileInfo(content.getDefaultId());
                fileInfo.setPrimaryUrl(content.getFileUrl());
                fileInfo.setFileSize(content.getFileSize());
                fileInfo.setWidth(content.getWidth());
                fileInfo.setHeight(content.getHeight());
                fileInfo.setPPPS(content.getPp(), content.getPs());
                fileInfo.setMagazineIssueCode(getIssue().getIssueCode());
                downloadBook();
            }

        });
    }

    @Override
    protected File getRootDir() {
        return ContentFiles.getEpubDirectory(getIssue().getIssueCode());
    }

    /**
     * The request stays null until requestBookPages has run, so before that there is nothing to
     * cancel ahead of the base loader stopping.
     */
    @Override
    protected void onStop() {

        if (request != null)
            spiceManager.cancel(request);

        super.onStop();
    }
}
