/*
 * Posts a support report and returns the parsed ReportResponse. The report is a parameter map
 * built from the hosting HelpShiftActivity, the signed-in user's token ids, device details and app
 * details. The constructor reads the attachment count from the activity once. Every other value is
 * read when loadDataFromNetwork runs, so later form edits reach the request but a changed media
 * count does not.
 */
package melnevex.lib.ookbeeme.helpshift.request;

import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.helpshift.HelpShiftActivity;
import melnevex.lib.ookbeeme.helpshift.model.ReportResponse;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppPrefs;

public class ReportRequest extends AuthenticatedRestRequest {

    private HelpShiftActivity activity;
    private int attachmentCount;
    private String reportUrl;

    public ReportRequest(String reportUrl, HelpShiftActivity activity) {
        super(reportUrl, ReportResponse.class,
                StorageManager.folderName);
        this.reportUrl = reportUrl;
        this.activity = activity;

        // Captured once here, and the switch in sendReport handles counts from 1 to 3.
        attachmentCount = activity.getMediaCount();
        this.setTokenVersion(1);
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return sendReport();
    }

    public ReportResponse sendReport() throws Exception {
        Map<String, Object> parameters = new HashMap<>();

        parameters.put("contactName", activity.getName());
        parameters.put("contactEmail", activity.getEmail());
        parameters.put("tel", activity.getPhone());
        // All three ids come from the current session's user token.
        parameters.put("melnevexId", UserManager.getInstance().getSession().getUser().getToken().getMelnevexUserId());
        parameters.put("melnevexNumericId", UserManager.getInstance().getSession().getUser().getToken().getUserId());
        parameters.put("melnevexMeId",
                UserManager.getInstance().getSession().getUser().getToken().getAccountId());
        // Flag 0 asks for no extra package details; only versionName is used.
        parameters.put("appVersion",
                activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        parameters.put("os", "Android");
        parameters.put("osVersion", getOsVersion());
        parameters.put("deviceModel", android.os.Build.MODEL);
        parameters.put("deviceId", StorageManager.storageLabel);
        parameters.put("subject", activity.getSubject());
        parameters.put("body", activity.getMessage());
        // The app code is a fixed prefix plus the latest version id, so id 42 gives "ME_102/42".
        parameters.put("buffetAppCode", "ME_102/" + AppConfig.getInstance().getLatestVersionId());
        // The cases fall through with no break. A count of 3 adds imageUrl3, imageUrl2 and
        // imageUrl1, and a count of 2 adds imageUrl2 and imageUrl1. Any count outside 1 to 3 adds
        // no image keys.
        switch (attachmentCount) {
            case 3:
                parameters.put("imageUrl3", activity.getSelectedMedia().get(2).getUrl());
            case 2:
                parameters.put("imageUrl2", activity.getSelectedMedia().get(1).getUrl());
            case 1:
                parameters.put("imageUrl1", activity.getSelectedMedia().get(0).getUrl());
                break;
        }

        String technicalData = AppPrefs.getDirectoryCacheJson(null,
                AppConfig.getInstance().getAppId());
        // Null or empty cache JSON is sent as an empty string, so the technicalData key is present
        // in every report.
        if (!TextUtils.isEmpty(technicalData)) {
            parameters.put("technicalData", technicalData);
        } else {
            parameters.put("technicalData", "");
        }

        parameters.put("isSandbox", false);
        return getCustomHeaderRest().postForObject(getUrl(), parameters,
                ReportResponse.class);
    }

    public String getOsVersion() {
        // SDK 30 with release "11" yields "Android SDK: 30 (11)".
        String release = Build.VERSION.RELEASE;
        return "Android SDK: " + Build.VERSION.SDK_INT + " (" + release + ")";
    }
}
