/*
 * Maps one JSON object to a FileInfo, copying its id, size, both URLs, issue code, dimensions and
 * request id. Keys read with get* throw JSONException when missing or of the wrong type. PP and PS
 * use optString, so their absence yields a default instead of an error.
 */
package melnevex.lib.loader;

import melnevex.lib.data.FileInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfoParser extends ParserBase {

	@Override
	protected Object parseCore(JSONObject base) throws JSONException {


		return parseFileInfo(base);
	}

	protected FileInfo parseFileInfo(JSONObject base) throws JSONException {

		String fileId = base.getString("FileId");
		int fileSize = base.getInt("FileSize");
		String primaryUrl = base.getString("PrimaryUrl");
		String magCode = base.getString("MagazineIssueCode");
		String secondUrl = base.getString("SecondURL");
		int width = base.getInt("Width");
		int height = base.getInt("Height");
		String requestId = base.getString("RequestId");
		String pp = base.optString("PP");
		String ps = base.optString("PS");

		FileInfo fi = new FileInfo(fileId);
		fi.setFileSize(fileSize);
		fi.setPrimaryUrl(primaryUrl);
		fi.setMagazineIssueCode(magCode);
		fi.setSecondUrl(secondUrl);
		fi.setWidth(width);
		fi.setHeight(height);
		fi.setRequestId(requestId);
		// PP and PS are stored together through one setter.
		fi.setPPPS(pp,ps);


		return fi;
	}
}
