/*
 * Passes the whole response object to the BorrowHistoryInfo constructor without unwrapping any
 * key, and returns the result unchanged.
 */
package melnevex.lib.data.converter.tk;

import melnevex.lib.data.tk.BorrowHistoryInfo;
import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class BorrowHistoryConverter extends ParserBase<BorrowHistoryInfo> {
    @Override
    protected BorrowHistoryInfo parseCore(JSONObject in) throws JSONException {
        return new BorrowHistoryInfo(in);
    }
}
