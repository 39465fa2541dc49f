/*
 * Stores an issue's plist, read from an XML plist file, and its page metadata, kept as a JSON
 * file, side by side in the PDF folder for the issue code and sub folder. loadPList parses the
 * saved plist and then loads the metadata. savePList writes raw plist bytes and then the metadata
 * if one is held. createPListTask hands this cache to a PListLoadTask, which fetches the plist
 * over the network and stores the result back here through savePList and setPList.
 */
package melnevex.lib.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.PListInfo;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.service.userapi.MetaBookPageInfo;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.storage.BookFileUtils;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class PListCache
{
	/**
	 * Both file names live in the same directory, so an issue's plist and metadata always sit
	 * together.
	 */
	public static final String PLIST_FILE_NAME = "plist.ob";
	public static final String META_FILE_NAME = "metabook.ob";
	private IssueInfo issue;
	/**
	 * Supplied by the caller; PListLoadTask words its error as a magazine for 0 or 2 and as a book
	 * otherwise.
	 */
	private int type;
	private String subFolder;
	private PListInfo pList;
	protected MetaBookPageInfo metaBook;

	public IssueInfo getIssue()
	{
		return issue;
	}

	public int getType()
	{
		return type;
	}

	public void setPList(PListInfo value)
	{
		this.pList = value;
	}

	public PListInfo getPList()
	{
		return pList;
	}

	public PListCache(IssueInfo issue, int type, String subFolder)
	{
		this.issue = issue;
		this.type = type;
		this.subFolder = subFolder;
	}

	/**
	 * Returns the newly parsed plist or, when the file is absent or any step throws, whatever
	 * pList held before, since every exception is only printed. The metadata is loaded only after
	 * the plist stream has been parsed and closed, and it is skipped when parsing throws.
	 */
	public PListInfo loadPList()
	{
		File file = getPListFile();
		if (file.exists())
		{
			try
			{
				FileInputStream input = new FileInputStream(file);
				try
				{
					pList = parseStream(input);
				}
				finally
				{
					input.close();
				}
				loadMetaBook();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pList;
	}

	public RequestTask<PListInfo> createPListTask()
	{
		return new PListLoadTask(this);
	}

	/**
	 * Returns true only when the bytes were written and closed and, if metadata is held,
	 * saveMetaBook has returned. saveMetaBook reports no failure, so a metadata write error still
	 * yields true.
	 */
	public boolean savePList(byte[] bytes)
	{
		boolean saved = false;
		try
		{
			FileOutputStream output = new FileOutputStream(getPListFile());
			try
			{
				output.write(bytes);
				// Closing here lets a write error raised on close count as failure; closeQuietly
				// in finally then covers the paths that threw before this line.
				output.close();
				if (metaBook != null)
				{
					saveMetaBook();
				}
				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally
			{
				IOUtils.closeQuietly(output);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		return saved;
	}

	/**
	 * Writes the metadata as JSON text in the platform default charset; it does nothing when no
	 * metadata is set, and errors are only printed.
	 */
	public void saveMetaBook()
	{
		if (metaBook != null)
		{
			try
			{
				FileOutputStream output = new FileOutputStream(getMetaBookFile());
				try
				{
					byte[] bytes = metaBook.parseToJson().toString().getBytes();
					output.write(bytes);
					output.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally
				{
					IOUtils.closeQuietly(output);
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces metaBook only when the whole file reads and parses; on any failure, including a
	 * missing file, the previous value stays.
	 */
	public void loadMetaBook()
	{
		try
		{
			File file = getMetaBookFile();
			FileInputStream input = new FileInputStream(file);
			byte[] bytes;
			try
			{
				bytes = AppUtils2.readAllBytes(input);
			}
			finally
			{
				IOUtils.closeQuietly(input);
			}
			// Decodes with the platform default charset, the same one getBytes uses in
			// saveMetaBook.
			String s = new String(bytes);
			JSONObject json = new JSONObject(s);
			metaBook = new MetaBookPageInfo(json);
		}
		catch (Exception e)
		{
			// a missing or unreadable metadata file is ignored
		}
	}

	/**
	 * The directory comes from the issue code and sub folder under the PDF format, so a null issue
	 * throws here.
	 */
	public File getPListFile()
	{
		File dir = BookFileUtils.getFormatDir(FileFormat.PDF, issue.getIssueCode(), subFolder);
		return new File(dir, PLIST_FILE_NAME);
	}

	protected File getMetaBookFile()
	{
		File dir = BookFileUtils.getFormatDir(FileFormat.PDF, issue.getIssueCode(), subFolder);
		return new File(dir, META_FILE_NAME);
	}
	/**
	 * SAX and IllegalStateException errors are swallowed, so whatever the handler built is used,
	 * while an IOException from reading goes to the caller. The root is cast to Dict, so a
	 * non-dictionary root throws ClassCastException, which loadPList catches.
	 */
	private PListInfo parseStream(InputStream source) throws IOException
	{
		com.longevitysoft.android.xml.plist.PListXMLParser parser = new com.longevitysoft.android.xml.plist.PListXMLParser();
		parser.initParser();
		com.longevitysoft.android.xml.plist.PListXMLHandler handler = new com.longevitysoft.android.xml.plist.PListXMLHandler();
		parser.setHandler(handler);
		try
		{
			parser.parse(source);
		}
		catch (SAXException e)
		{
		}
		catch (IllegalStateException e) {

		}

		com.longevitysoft.android.xml.plist.domain.PList mapped = handler.getPlist();
		com.longevitysoft.android.xml.plist.domain.Dict root = (com.longevitysoft.android.xml.plist.domain.Dict) mapped.getRootElement();
		return new PListInfo(root);
	}

	/**
	 * Parses plist XML from a string and returns null when parsing throws an IOException or
	 * SAXException; it never updates the pList field.
	 */
	public PListInfo parseString(String plist)
	{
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
		PListInfo meta = null;
		if (ok)
		{
			com.longevitysoft.android.xml.plist.domain.PList mapped = handler.getPlist();
			com.longevitysoft.android.xml.plist.domain.Dict root = (com.longevitysoft.android.xml.plist.domain.Dict) mapped.getRootElement();
			meta = new PListInfo(root);
		}
		return meta;
	}

	public void setMetaBook(MetaBookPageInfo info)
	{
		metaBook = info;
	}

	public MetaBookPageInfo getMetaBook()
	{
		return metaBook;
	}
}
