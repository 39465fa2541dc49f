package melnevex.lib.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An EPUB book on the device (saved as epInfo.ob): where its book.ob file is, the PP/PS values
 * that unlock it, whether the download is complete and the archive extracted, and whether the
 * book pages by itself (paginated children's books).
 */
public class EpubInfo extends MagazineIssueInfoReaderCore {

    private String filePath;
    private String pp;
    private String ps;
    private String issueCode;
    private boolean disney;
    private boolean complete;
    private boolean extracted;
    private boolean paginate;
    private boolean mediaOverlay;

    public EpubInfo(String filePath, String pp, String ps) {
        this.filePath = filePath;
        this.pp = pp;
        this.ps = ps;
    }

    /** From the saved epInfo.ob text; what cannot be read stays empty. */
    public EpubInfo(String json) {
        try {
            JSONObject o = new JSONObject(json);
            filePath = o.optString("FilePath", null);
            pp = o.optString("PP", null);
            ps = o.optString("PS", null);
            issueCode = o.optString("IssueCode", null);
            disney = o.optBoolean("IsDisney");
            complete = o.optBoolean("IsComplete");
            extracted = o.optBoolean("IsExtracted");
            paginate = o.optBoolean("IsPaginate");
            mediaOverlay = o.optBoolean("IsMediaOverlay");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject parseToJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("FilePath", filePath);
            o.put("PP", pp);
            o.put("PS", ps);
            o.put("IssueCode", issueCode);
            o.put("IsDisney", disney);
            o.put("IsComplete", complete);
            o.put("IsExtracted", extracted);
            o.put("IsPaginate", paginate);
            o.put("IsMediaOverlay", mediaOverlay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getPP() {
        return pp;
    }

    public String getPS() {
        return ps;
    }

    public String getIssueCode() {
        return issueCode;
    }

    public boolean isDisney() {
        return disney;
    }

    /** Marks the download complete. */
    public void complete() {
        complete = true;
    }

    public boolean isComplete() {
        return complete;
    }

    /** Marks the archive extracted. */
    public void extracted() {
        extracted = true;
    }

    public boolean isExtracted() {
        return extracted;
    }

    /** Marks the book as one that pages by itself. */
    public void setPageginate() {
        paginate = true;
    }

    public boolean isPaginate() {
        return paginate;
    }

    /** Marks the book as one with media overlays (SMIL read-along audio). */
    public void setMediaOverlay() {
        mediaOverlay = true;
    }

    public boolean isMediaOverLay() {
        return mediaOverlay;
    }
}
