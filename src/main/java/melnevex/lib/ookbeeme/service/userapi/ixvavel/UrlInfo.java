package melnevex.lib.ookbeeme.service.userapi.ixvavel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"url":...}: where a lane index or a private lane file is fetched from; a lane index answer also
 * names the title's isbn. IxvavelViewer keeps the index answer as JSON text (toJson, UrlInfo(String)).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UrlInfo {
    @JsonProperty("url")
    private String url;
    @JsonProperty("isbn")
    private String isbn;

    public UrlInfo() {
    }

    /** From the saved JSON text; what cannot be read stays null. */
    public UrlInfo(String json) {
        try {
            JSONObject o = new JSONObject(json);
            url = o.optString("url", null);
            isbn = o.optString("isbn", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.putOpt("url", url);
            o.putOpt("isbn", isbn);
        } catch (JSONException e) {
        }
        return o;
    }

    public String getUrl() {
        return url;
    }

    public String getIsbn() {
        return isbn;
    }
}
