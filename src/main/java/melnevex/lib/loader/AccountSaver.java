/*
 * Fetches the account info through BookApi when the task starts and, on success, stores it as
 * encrypted JSON in a file under the app directory before passing the result on. The fetch result
 * is always forwarded through postResult, success or not, so listeners hear of failures too.
 * Whether the write succeeded does not change what is posted.
 */
package melnevex.lib.loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.AccountInfo;
import melnevex.lib.network.StorageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSaver extends ProgressTask<AccountInfo> {

    private String folderName;
    private BookApi api;
    /**
     * Reused across saves: each call replaces its "d" entry, so the written file holds only the
     * latest account data.
     */
    private JSONObject json = new JSONObject();

    public AccountSaver(String folderName, BookApi api) {
        super();
        this.folderName = folderName;
        this.api = api;
    }

    @Override
    protected void onStart() {
        super.onStart();
        RequestTask<AccountInfo> task = api.getAccountInfo();
        task.setCallback(new RequestCallback<AccountInfo>() {

            @Override
            public void onBegin() {

            }

            @Override
            public void onResult(Result<AccountInfo> result) {
                if (result.isSuccess()) {
                    saveAccountInfo(result.getData());

                }
                postResult(result);
            }
        });

        task.start(context);

    }

    /**
     * Wraps the data under key "d", encodes it as UTF-8 and hands it to writeFile; JSON or
     * encoding errors are printed and nothing is written.
     */
    private void saveAccountInfo(AccountInfo data) {
        try {
            json.put("d", data.parseToJson());
            writeFile(json.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean writeFile(byte[] dataBytes) {
        // Writes to <app dir>/<folderName>/accountInfomation.txt, replacing any earlier file.
        // mkdir creates only the last directory level, so if the app directory is missing the open
        // throws FileNotFoundException and false is returned.
        File dir = new File(StorageManager.getAppDir(), folderName);
        if (!dir.isDirectory() || !dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, "accountInfomation.txt");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(AppUtils2.encryptBytes(dataBytes, true));
                fos.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
		return false;
    }
}
