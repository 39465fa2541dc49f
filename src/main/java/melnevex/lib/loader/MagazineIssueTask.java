/*
 * Loads a shop's magazine issue list for one category page, first from an encrypted JSON cache
 * file on disk and then through a network task. createSource returns whatever the cache holds, or
 * an empty list, wrapped in a ValueHolder. createTask builds one ShelfUpdateTask from a meta-info
 * request and that holder. It keeps that task, so later createTask calls and cancel act on the
 * same instance.
 */
package melnevex.lib.loader;

import AppLog.Logger;

import melnevex.lib.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MetaMagazineIssueInfo;
import melnevex.lib.network.StorageManager;

public class MagazineIssueTask extends DataSource<List<MagazineIssueInfo>> {

	private String shopId;
	private String category = "";
	private int page;
	private int limit;

	private ProgressTask<List<MagazineIssueInfo>> loader;

	public MagazineIssueTask(String shopId, String category, int page, int limit) {
		this.shopId = shopId;
		this.category = category;
		this.page = page;
		this.limit = limit;
	}

	public String getShopId() {
		return shopId;
	}

	/**
	 * Two tasks match only when shop, category, page and limit are all equal; this task's shopId
	 * and category must be non-null.
	 */
	public boolean isSameQuery(MagazineIssueTask compare) {
		return shopId.equals(compare.shopId) && category.equals(compare.category) && page == compare.page && limit == compare.limit;
	}

	@Override
	protected ValueHolder<List<MagazineIssueInfo>> createSource() {

			File catFolder = new File(StorageManager.getAppDir(), AppContext.getInstance().getSession().getUserKey() + "/shopbook/categories");

			// mkdir creates only the last folder level, so the parent folders must already exist
			// for it to succeed.
			if (!catFolder.exists() && !catFolder.isDirectory()) {
				catFolder.mkdir();
			}

			String validName = category.replace(':', 'u');
			// Example: shopId "12", category "a:b", page 1, limit 20 gives the file name
			// 12aub120.txt.
			File catFile = new File(catFolder, shopId + validName + page + limit + ".txt");

			List<MagazineIssueInfo> result = new ArrayList<MagazineIssueInfo>();
			if (catFile.exists()) {
				try {
					FileInputStream fileInputStream = new FileInputStream(catFile);

					byte[] fileBytes;
					try {
						fileBytes = AppUtils2.readAllBytes(fileInputStream);
					} finally {
						fileInputStream.close();
					}

					byte[] decrypt = AppUtils2.decryptBytes(fileBytes, true);

					// Decodes with the platform default charset, unlike the UTF-8 decoding in
					// PreviewTask and SubscriptionTask.
					String jsonString = new String(decrypt);

					result = (List) new MagazineIssueInfoParser().listConverter().parse(jsonString);

				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (JsonConvertException ex) {
					Logger.e("JsonConvertException", "convert json error");
				} catch (Exception ex) {
					// Each failure is only logged, so the caller gets the empty list rather than
					// an exception.
					ex.printStackTrace();
				}

			}

			return new ValueHolder<List<MagazineIssueInfo>>(result);
	}

	@Override
	public ProgressTask<List<MagazineIssueInfo>> createTask(ValueHolder<List<MagazineIssueInfo>> holder) {
		// Returns the first loader even when a different holder is passed on a later call.
		if (loader != null) {
			return loader;
		}

		AppContext ctx = AppContext.getInstance();
		BookApi service = ctx.getBookApi();

		RequestTask<List<MetaMagazineIssueInfo>> metaRequest = service.getMetaBookInfos(shopId, category, page, limit);
		loader = new ShelfUpdateTask(AppContext.getInstance().getSession().getUserKey(), holder, metaRequest, service, shopId, category, page, limit);
		return loader;
	}

	public void cancel() {
		if (loader != null) {
			loader.cancel();
		}
	}
}
