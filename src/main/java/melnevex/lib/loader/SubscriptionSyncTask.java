/*
 * Fetches the subscription options for one key and stores them as an encrypted JSON file under the
 * current user's shop directory before posting the fetched result. On success the items are
 * converted to JSON and written before the result goes out. When the request fails, this task
 * posts nothing.
 */
package melnevex.lib.loader;

import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.SubscriptionInfo;
import melnevex.lib.network.StorageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionSyncTask extends ProgressTask<List<SubscriptionInfo>> {
    private BookApi api;
    private String subscriptionKey;
    /**
     * Public and never cleared, so items appended here stay in the array for the task's lifetime.
     */
    public JSONArray items = new JSONArray();

    public SubscriptionSyncTask(String subscriptionKey, BookApi api) {
        this.api = api;
        this.subscriptionKey = subscriptionKey;
    }

    @Override
    protected void onStart() {
        // The inner request is held only in this local and is started with this task's context.
        RequestTask<List<SubscriptionInfo>> requestTask = api.getSubscriptionOptions(this.subscriptionKey);
        requestTask.setCallback(new RequestCallback<List<SubscriptionInfo>>() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onResult(Result<List<SubscriptionInfo>> obj) {
                if (obj.isSuccess()) {
                    Message msg = new Message();
                    msg.obj = obj;
                    addItems(obj.getData());
                    JSONObject jsonObject = new JSONObject();

                    try {
                        // The file content is {"d": [...]}, with one parseToJson object per
                        // subscription.
                        jsonObject.put("d", items);
                        String s = jsonObject.toString();
                        writeSubscriptionFile(s.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The result is posted even when encoding or writing failed; write errors only
                    // print a stack trace.
                    postResult(obj);
                }
            }
        });
        requestTask.start(context);
    }

    /**
     * Appends the items in list order.
     */
    private void addItems(List<SubscriptionInfo> items) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            JSONObject metaJson = ((SubscriptionInfo) items.get(i)).parseToJson();

            this.items.put(metaJson);
        }

    }

    /**
     * Path: app dir / user key / shop / subscription / <subscriptionKey>.txt. Each level is made
     * with mkdir in turn, because mkdir creates only the last directory. Returns true after a
     * clean write.
     */
    private boolean writeSubscriptionFile(byte[] items) {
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

        File fileItems = new File(dir, this.subscriptionKey + ".txt");

        FileOutputStream writeStream;
        try {
            writeStream = new FileOutputStream(fileItems);
            try {
                // Bytes are encrypted by AppUtils2.encryptBytes(items, true) before they are
                // written.
                writeStream.write(AppUtils2.encryptBytes(items, true));
                writeStream.close();
                isSuccess = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    writeStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return isSuccess;
    }
}
