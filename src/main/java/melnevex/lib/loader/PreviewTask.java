/*
 * Loads one book's page-preview list, first from an encrypted JSON cache file in the book's PDF
 * folder for the current user and then through a PagePreviewTask. createSource returns the cached
 * list, or an empty one, wrapped in a ValueHolder. createTask builds one PagePreviewTask with
 * fixed preview parameters and returns that same instance on later calls.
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
import melnevex.lib.data.PageInfo;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.v3.storage.BookFileUtils;

public class PreviewTask extends DataSource<List<PageInfo>> {

	private int pageCount = 0;
	private String bookId;
	private String category;

	private PagePreviewTask loader;

	public PreviewTask(String id, String category, int pageCount) {
		this.bookId = id;
		this.category = category;
		this.pageCount = pageCount;
	}

	public String getBookId() {
		return bookId;
	}

	@Override
	protected ValueHolder<List<PageInfo>> createSource() {
		// The path uses the session user's id, so a signed-in user must be present.
		File file = new File(BookFileUtils.getFormatDir(FileFormat.PDF, this.bookId, UserManager.getInstance().getSession().getUser().getUserId()), "previewlist.txt");

		List<PageInfo> result = new ArrayList<PageInfo>();
		if (file.exists()) {
			try {
				FileInputStream fileInputStream = new FileInputStream(file);

				byte[] bytes;
				try {
					bytes = AppUtils2.readAllBytes(fileInputStream);
				} finally {
					fileInputStream.close();
				}

				byte[] decrypt = AppUtils2.decryptBytes(bytes, true);

				String json = new String(decrypt, "UTF-8");

				result = (List) new PageInfoParser().listConverter().parse(json);

			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (JsonConvertException ex) {
				Logger.e("JsonConvertException", "convert json error");
			} catch (Exception ex) {
				// Any failure is logged and leaves result as the empty list, so reading the cache
				// never throws to the caller.
				ex.printStackTrace();
			}

		} else {
			result = new ArrayList<PageInfo>();
		}

		return new ValueHolder<List<PageInfo>>(result);
	}

	@Override
	public ProgressTask<List<PageInfo>> createTask(ValueHolder<List<PageInfo>> holder) {
		AppContext ctx = AppContext.getInstance();
		BookApi service = ctx.getBookApi();

		// Only the first call's holder is used; later calls get the same loader back unchanged.
		if (loader != null) {
			return loader;
		}

		loader = new PagePreviewTask(holder, bookId, category, service, pageCount);
		loader.setParams("Previews", "PAGEPREVIEW", 240, 320);
		return loader;
	}

	public void cancel() {
		if (loader != null) {
			loader.cancel();
		}
	}
}
