/*
 * Syncs a magazine's issues in three stages, each started from the previous one's callback. A
 * metadata request yields book codes, a book-info request turns them into issue objects, and a
 * TaskQueue downloads the covers not yet on disk. Covers are stored encrypted at the path
 * coverFile gives, and each issue's coverPath is pointed at that file. The single final Result
 * comes from whichever stage ends the chain: the issue list on success, or a message on failure.
 */
package melnevex.lib.loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MetaMagazineIssueInfo;

public class MagazineIssueSyncTask extends RequestTask<List<MagazineIssueInfo>> {
    private BookApi api;
    private String code;
    private RequestTask<List<MetaMagazineIssueInfo>> metaRequest;
    private TaskQueue batchDownloader;

    /**
     * The metadata request is built here rather than in onStart, passing the order type, the book
     * code and a fixed 24.
     */
    public MagazineIssueSyncTask(BookApi api, String code, String orderType, int currentSpreadPriceBookCode) {
        this.api = api;
        this.code = code;
        this.metaRequest = api.getMetaBookInfos(this.code, orderType, currentSpreadPriceBookCode, 24);
    }

    @Override
    protected void onStart() {
        this.metaRequest.setCallback(new RequestCallback<List<MetaMagazineIssueInfo>>() {

            @Override
            public void onBegin() {
            }

            @Override
            public void onResult(Result<List<MetaMagazineIssueInfo>> metaResult) {

                // Only the book codes are kept from the metadata, in response order.
                if (metaResult.isSuccess()) {
                    List<MetaMagazineIssueInfo> metaData = metaResult.getData();
                    List<String> bookCodeList = new ArrayList<>();
                    for (MetaMagazineIssueInfo item : metaData) {
                        bookCodeList.add(item.getBookCode());

                    }

                    // An empty code list ends the task as a failure with "no data" instead of
                    // making an empty book request.
                    if (bookCodeList.size() > 0) {

                        fetchIssues(bookCodeList);
                    } else {
                        // no data

                        Result<List<MagazineIssueInfo>> result = new Result<>(null, "no data", false);
                        postResult(result);

                    }
                } else {
                    // fail
                    Result<List<MagazineIssueInfo>> result = new Result<>(null, metaResult.getMessage(), false);
                    // The metadata failure message goes out in a new failed result, because the
                    // result types differ.
                    postResult(result);
                }


            }
        });
        this.metaRequest.start(context);
    }

    /**
     * Requests book info through the session's BookApi. On success the task finishes only after
     * every missing cover has been downloaded; when no cover is missing, the book result is posted
     * unchanged.
     */
    private void fetchIssues(List<String> codeList) {
        RequestTask<List<MagazineIssueInfo>> booksRequest = Session.getInstance().getBookApi().getBookInfos(codeList);
        booksRequest.setCallback(new RequestCallback<List<MagazineIssueInfo>>() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onResult(final Result<List<MagazineIssueInfo>> booksResult) {
                final List<MagazineIssueInfo> data = booksResult.getData();
                // A failed result, or one with null data, is forwarded as the task's own result.
                if (!booksResult.isSuccess() || data == null) {
                    postResult(booksResult);
                    return;
                }

                List<CoverDownloadTask> downloads = prepareCoverDownloads(data);
                if (downloads.size() > 0) {
                    batchDownloader = new TaskQueue(downloads);
                    // onFinished posts success with the same issue list, whose coverPath fields
                    // the download callbacks have set.
                    batchDownloader.setCallback(new QueueStopCallback() {
                        @Override
                        public void onFinished() {
                            Result<List<MagazineIssueInfo>> result = new Result<>(data, "request Shopbook finish", true);
                            postResult(result);
                        }
                    });
                    batchDownloader.start(context);
                } else {
                    postResult(booksResult);
                }

            }
        });
        booksRequest.start(context);
    }

    /**
     * Splits issues by whether their cover file exists. Present ones get the local path and a null
     * coverUrl at once; missing ones get a download task, returned in issue order.
     */
    private List<CoverDownloadTask> prepareCoverDownloads(List<MagazineIssueInfo> books) {
        List<CoverDownloadTask> downloads = new ArrayList<>();
        for (MagazineIssueInfo issue : books) {
            File coverFile = coverFile(issue);

            if (!coverFile.exists()) {
                CoverDownloadTask download = createCoverTask(issue, ListChange.ChangeType.Update);
                downloads.add(download);
            } else {
                issue.setCoverPath(coverFile.getPath());
                issue.setCoverUrl(null);
            }
        }

        return downloads;
    }

    private CoverDownloadTask createCoverTask(final MagazineIssueInfo issue, final ListChange.ChangeType changeType) {
        // The download uses the issue's current coverUrl.
        CoverDownloadTask task = new CoverDownloadTask(issue.getCoverUrl(), true);
        task.setCallback(new RequestCallback<byte[]>() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onResult(Result<byte[]> result) {
                // The path is set whatever the outcome, so after a failed download it names a file
                // that does not exist, and the next sync queues that cover again.
                issue.setCoverPath(coverFile(issue).getPath());

                if (result.isSuccess()) saveCover(issue, result.getData());
            }
        });
        return task;
    }

    /**
     * Returns true only when the bytes were written and both streams closed without an exception.
     */
    public boolean saveCover(MagazineIssueInfo issue, byte[] bytes) {
        boolean result = false;

        File outFile = coverFile(issue);

        // canWrite is false for a file that does not exist yet, so the first save creates the
        // parent directories.
        if (outFile.canWrite() == false) {
            outFile.getParentFile().mkdirs();
        }

        FileOutputStream outputFileStream;
        try {
            outputFileStream = new FileOutputStream(outFile);
            // Bytes pass through a Bouncy Castle cipher stream built by
            // AppUtils2.newEncryptor(false), so the cover is stored encrypted rather than as raw
            // image data.
            org.bouncycastle.crypto.io.CipherOutputStream writer = new org.bouncycastle.crypto.io.CipherOutputStream(outputFileStream, AppUtils2.newEncryptor(false));
            try {
                writer.write(bytes);
                // The cipher stream is closed first so it can write its final output before the
                // file stream closes.
                writer.close();
                outputFileStream.close();
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    outputFileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The existence check and the save both go through here, so they agree on one location.
     */
    public File coverFile(MagazineIssueInfo issue) {
        return AppUtils2.getCoverFile(issue, 1);
    }

    @Override
    protected void onStop() {
    }

}
