package melnevex.lib.data;

/**
 * One content file the book service offers (GetAssetFiles): where to fetch it, its size and
 * image size, and the PP/PS values that unlock it.
 */
public class FileInfo {

    private final String fileId;
    private int fileSize;
    private String primaryUrl;
    private String secondUrl;
    private String magazineIssueCode;
    private int width;
    private int height;
    private String requestId;
    private String pp;
    private String ps;
    private String filePath;

    public FileInfo(String fileId) {
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }

    public void setPrimaryUrl(String primaryUrl) {
        this.primaryUrl = primaryUrl;
    }

    public void setSecondUrl(String secondUrl) {
        this.secondUrl = secondUrl;
    }

    public String getSecondUrl() {
        return secondUrl;
    }

    public void setMagazineIssueCode(String magazineIssueCode) {
        this.magazineIssueCode = magazineIssueCode;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setPPPS(String pp, String ps) {
        this.pp = pp;
        this.ps = ps;
    }

    public String getPP() {
        return pp;
    }

    public String getPS() {
        return ps;
    }

    /** The file's name: the last part of its address. */
    public String getName() {
        String path = primaryUrl == null ? fileId : primaryUrl;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Where the file was saved, once a download has saved it. */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
