/*
 * Fetches the signed-in user's subscriptions, writes them on success to an encrypted JSON file
 * kept once per user, and posts the request's result whether it succeeded or not. The inner
 * request is kept in a field so that stopping this task cancels it.
 */
package melnevex.lib.loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.UserSubscriptionInfo;
import melnevex.lib.network.StorageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSubscriptionSyncTask extends ProgressTask<List<UserSubscriptionInfo>> {
    private BookApi api;
    private RequestTask<List<UserSubscriptionInfo>> request;
    /**
     * Public and only ever appended to, so it holds every item added during this task.
     */
    public JSONArray items = new JSONArray();

    public UserSubscriptionSyncTask(BookApi api) {
        this.api = api;
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.request = this.api.getUserSubscriptions();
        this.request.setCallback(new RequestCallback<List<UserSubscriptionInfo>>() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onResult(Result<List<UserSubscriptionInfo>> result) {
                // Only a successful result is saved; a failure skips the file and is still passed
                // on below.
                if (result.isSuccess()) {
                    addItems(result.getData());
                    JSONObject jsonObject = new JSONObject();

                    try {
                        // Written as {"d": [...]}, with one parseToJson object per subscription.
                        jsonObject.put("d", items);
                        String s = jsonObject.toString();
                        writeUserSubscriptionFile(s.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                postResult(result);
            }
        });
        this.request.start(this.context);
    }

    private void addItems(List<UserSubscriptionInfo> items) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            JSONObject metaJson = ((UserSubscriptionInfo) items.get(i)).parseToJson();

            this.items.put(metaJson);
        }

    }

    /**
     * Writes to app dir / user key / shop / subscription / usersubscription.txt, the same folder
     * SubscriptionSyncTask uses, creating each level in order. Returns true after a clean write.
     */
    private boolean writeUserSubscriptionFile(byte[] items) {
        boolean isSuccess = false;

        File parentDir = StorageManager.getAppDir();
        File currentUserDir = new File(parentDir, Session.getInstance().getUser().getUserKey());
        if (currentUserDir.isDirectory() != true || currentUserDir.exists() != true)
            currentUserDir.mkdir();
        File shopDir = new File(currentUserDir, "shop");
        if (shopDir.isDirectory() != true || shopDir.exists() != true)
            shopDir.mkdir();
        File dir = new File(shopDir, "subscription");
        if (dir.isDirectory() != true || dir.exists() != true)
            dir.mkdir();

        File fileItems = new File(dir, "usersubscription.txt");

        FileOutputStream writeStream;
        try {
            writeStream = new FileOutputStream(fileItems);
            try {
                // Encrypted with AppUtils2.encryptBytes(items, true); the stream is closed only on
                // the success path.
                writeStream.write(AppUtils2.encryptBytes(items, true));
                writeStream.close();
                isSuccess = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    @Override
    protected void onStop() {
        // The request is null until onStart runs, hence the check; cancel has no effect if it has
        // already finished.
        if (this.request != null) {
            this.request.cancel();
        }
        super.onStop();
    }
}
