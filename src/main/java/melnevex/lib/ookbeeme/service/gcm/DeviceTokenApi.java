/*
 * Builds the request that registers a push device token. createRequest fills the app key, user id
 * and token into a path, puts the push registration base URL in front of it, and passes the URL
 * and the session to a DeviceLoader. The class also has a static helper that lists the numbers of
 * a range not found in an exclusion list as compact ranges.
 */
package melnevex.lib.ookbeeme.service.gcm;

import java.util.ArrayList;
import java.util.List;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.userapi.device.DeviceLoader;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;

public class DeviceTokenApi {

    private static final String deviceTokenPathFormat = "app/%s/user/%s/gcm/deviceToken/%s";
    private static final String authPath = "auth";

    public SpringAndroidSpiceRequest<SuccessResponse> createRequest(
            AuthSession autSession,
            String token,
            String appkey) {

        int userId = autSession.getUserId();
        // A user id of -1 is sent as 0, so the path never carries -1.
        userId = userId == -1 ? 0 : userId;

        // The values are inserted without encoding, e.g. app key "abc", user 0 and token "t1" give
        // "app/abc/user/0/gcm/deviceToken/t1".
        String path = String.format(deviceTokenPathFormat,
                appkey,
                userId+"",
                token);

        String url = getBaseUrl() + path;

        SpringAndroidSpiceRequest<SuccessResponse> request =
                new DeviceLoader(url,
                        autSession,
                        token,
                        appkey);

        return request;
    }

    private String getBaseUrl(){
        return ServiceUrls.getPushRegServiceUrl();
    }

    /**
     * Puts a comma only between items, so a single item has no comma and an empty list gives "".
     */
    private String joinWithComma(List<String> list) {
        String form = "";
        boolean first = true;
        for(String item: list) {
            if(first) {
                first = false;
                form += item;
            } else {
                form += ","+item;
            }
        }
        return form;
    }


    // Builds a compact list of ranges (e.g. "1-3,5") of the numbers from start to end that are not in pageClasses.
    public static String formatPageRanges(int start, int end, ArrayList<Integer> pageClasses){
        // The leading space marks "nothing written yet" and is stripped at the end, so a range
        // where every number is excluded yields "".
        String pagePrint = " ";

        for (int i = start; i <= end; i++) {
            boolean inThisPages = true;

            for (int j = 0; j < pageClasses.size(); j++) {
                if(i == pageClasses.get(j)){
                    inThisPages = false;
                    break;
                }
            }

            if(inThisPages){
                // Each branch either starts a run or extends one. For example, with 1..5 and 4
                // excluded: " 1" becomes "1-2" by the " 1" branch, then "1-3" by the "-2" branch,
                // and 5 is appended as ",5", giving "1-3,5".
                if(pagePrint.endsWith(" ")){
                    pagePrint += i;
                }else if(pagePrint.endsWith("-" + (i - 1))){
                    pagePrint = pagePrint.replace("-" + (i - 1), "-" + i);
                }else if(pagePrint.endsWith("," + (i - 1))){
                    pagePrint = pagePrint.replace("," + (i - 1), "," + (i - 1) + "-" + i);
                }else if(pagePrint.endsWith(" " + (i - 1))){
                    pagePrint = pagePrint.replace(" " + (i - 1), (i - 1) + "-" + i);
                }else{
                    pagePrint += "," + i;
                }

            }
        }

        pagePrint = pagePrint.replaceAll(" ", "");

        return pagePrint;
    }
}
