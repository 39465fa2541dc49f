/*
 * Fetches an issue's plist in two network steps: it asks the book API for the issue's asset files,
 * then downloads the first file's primary URL with a CoverDownloadTask. The downloaded bytes are
 * saved through the PListCache and parsed, and on success the plist is stored back into the cache.
 * Every outcome is reported through postResult as a Result<PListInfo>, but the final download
 * result is posted only while isRequesting() is true. onStop does nothing, so neither inner
 * request is cancelled by it.
 */
package melnevex.lib.loader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.FileInfo;
import melnevex.lib.data.PListInfo;

import org.json.JSONObject;
import org.xml.sax.SAXException;

public class PListLoadTask extends RequestTask<PListInfo>
{
	private static final String PLIST_FORMAT = "PLIST";
	private static final String XML_FORMAT = "XML";
	private static final int ERROR_CODE = 503;
	private BookApi api;
	private PListCache cache;

	public PListLoadTask(PListCache cache)
	{
		this.cache = cache;
	}

	@Override
	protected void onStop()
	{

	}

	@Override
	protected void onStart()
	{
		List<String> filenames = new ArrayList<String>();
		// Requests one asset named "0" in PLIST format as XML; only the first file returned is
		// used below.
		filenames.add("0");
		BookApi bookApi = Session.getInstance().getBookApi();
		JSONObject assetParam = bookApi.buildAssetRequest(filenames, PLIST_FORMAT, XML_FORMAT, 0);
		List<JSONObject> params = new ArrayList<JSONObject>();
		params.add(assetParam);
		RequestTask<List<FileInfo>> task = Session.getInstance().getBookApi().getAssetFiles(cache.getIssue().getIssueCode(), params);
		task.setCallback(new RequestCallback<List<FileInfo>>()
		{
			@Override
			public void onBegin()
			{

			}

			@Override
			public void onResult(Result<List<FileInfo>> result)
			{
				if (result.isSuccess())
				{
					List<FileInfo> files = result.getData();
					int num = files.size();
					// When the list is empty, a failure is posted and no download starts.
					if (num > 0)
					{
						FileInfo plistFile = files.get(0);
						CoverDownloadTask plistFileTask = new CoverDownloadTask(plistFile.getPrimaryUrl(), false);
						plistFileTask.setCallback(new RequestCallback<byte[]>()
						{
							@Override
							public void onBegin()
							{

							}

							@Override
							public void onResult(Result<byte[]> result)
							{
								// A null result and a result with null data both post the same
								// connection error before anything is saved.
								if (result == null) {
									postResult(new Result<PListInfo>(null, "Error in connection. Please try again later.", false));
									return;
								}
								byte[] data = result.getData();
								if (data == null) {
									postResult(new Result<PListInfo>(null, "Error in connection. Please try again later.", false));
									return;
								}
								String s = new String(data);
								// The raw bytes are saved before parsing, so a plist that fails to
								// parse is still written to the cache file.
								cache.savePList(data);
								PListInfo meta = parsePList(s);
								// Once the task is no longer requesting, nothing is posted and the
								// parsed plist is not put in the cache, though the file was
								// already saved.
								if (isRequesting())
								{
									if (meta == null) {
										String ext_book= "book";
										// For example, type 1 gives "This book have a problem
										// please contact support, error code : 503", while type 0
										// or 2 says magazine instead.
										if (cache.getType() == 0 || cache.getType() == 2) {
											ext_book = "magazine";
										}
										postResult(new Result<PListInfo>(meta, "This " + ext_book + " have a problem please contact support, error code : " + ERROR_CODE, false));
									}
									else
									{
										cache.setPList(meta);
										postResult(new Result<PListInfo>(meta, "", true));
									}
								}
							}
						});
						// Registers a second callback, an ItemCallback whose onItemDone does
						// nothing.
						plistFileTask.setCallback(new ItemCallback()
						{
							@Override
							public void onItemDone(CoverDownloadTask task)
							{

							}
						});
						plistFileTask.start(context);
					}
					else
					{
						postResult(new Result<PListInfo>(null, "Error in connection. Please try again later.", false));
					}
				}
				else
				{
					postResult(new Result<PListInfo>(null, "Error in connection. Please try again later.", false));
				}
			}
		});

		// The asset request starts only after its callback is set, so its result always has a
		// handler.
		task.start(context);
	}

	/**
	 * Parses like PListCache.parseString but also returns null when the handler produced no plist,
	 * so the caller's null check covers both a parse error and an empty result.
	 */
	private PListInfo parsePList(String plist)
	{
		PListInfo meta = null;
		com.longevitysoft.android.xml.plist.PListXMLParser parser = new com.longevitysoft.android.xml.plist.PListXMLParser();
		parser.initParser();
		com.longevitysoft.android.xml.plist.PListXMLHandler handler = new com.longevitysoft.android.xml.plist.PListXMLHandler();
		parser.setHandler(handler);
		boolean ok = true;
		try
		{
			parser.parse(plist);
		}
		catch (IOException e)
		{
			ok = false;
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			ok = false;
			e.printStackTrace();
		}
		if (ok)
		{
			com.longevitysoft.android.xml.plist.domain.PList mapped = handler.getPlist();
			if (mapped != null)
			{
				com.longevitysoft.android.xml.plist.domain.Dict root = (com.longevitysoft.android.xml.plist.domain.Dict) mapped.getRootElement();
				meta = new PListInfo(root);
			}
		}

		return meta;
	}

}
