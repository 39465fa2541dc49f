/*
 * Reads the signed-in user's account info from an encrypted JSON file in a per-user folder and
 * wraps it, possibly null, in a ValueHolder. It also supplies an AccountSaver as this source's
 * task. createSource must run before createTask, because it sets the folder key that the saver
 * receives.
 */
package melnevex.lib.loader;

import melnevex.lib.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.AccountInfo;
import melnevex.lib.network.StorageManager;

public class AccountInfoSource extends DataSource<AccountInfo> {

    /**
     * Per-user folder key taken from the session in createSource; it stays null until that method
     * has run, and createTask hands it to the saver.
     */
    private String userFolder;

    @Override
    protected ValueHolder<AccountInfo> createSource() {
        userFolder = AppContext.getInstance().getSession().getUserKey();
        File pathFile = new File(StorageManager.getAppDir(), userFolder);
        // Creates the user folder when it is missing; the mkdir result is not checked, so a
        // failure only shows up later as a missing file.
        if (!pathFile.isDirectory() || !pathFile.exists()) {
            pathFile.mkdir();
        }
        File file = new File(pathFile, "accountInfomation.txt");
        // Stays null when the file is absent or when reading, decrypting or parsing fails, so
        // callers then get a holder whose value is null.
        AccountInfo info = null;
        if (file.exists()) {
            File mFile = file;
            FileInputStream fis = null;
            try {
                try {
                    fis = new FileInputStream(mFile);
                    byte[] buffer = AppUtils2.readAllBytes(fis);
                    fis.close();

                    // The stored bytes are encrypted and must be decrypted before they can be read
                    // as UTF-8 JSON.
                    byte[] decrypt = AppUtils2.decryptBytes(buffer, true);

                    String json = new String(decrypt, "UTF-8");
                    AccountInfoParser parser = new AccountInfoParser();
                    info = (AccountInfo) parser.parse(json);
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (JsonConvertException e) {
                AppLog.Logger.e("JsonConvertException", "convert json error");
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                try {
                    if (fis != null) {
                        fis.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                throw throwable;
            }

            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new ValueHolder<>(info);
    }

    @Override
    public ProgressTask<AccountInfo> createTask(ValueHolder<AccountInfo> holder) {
        return new AccountSaver(userFolder, AppContext.getInstance().getBookApi());
    }
}
