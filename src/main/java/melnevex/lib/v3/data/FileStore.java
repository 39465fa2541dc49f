/*
 * Lists and creates .ob files in one storage directory under a given home folder, through a shared
 * static instance.
 */
package melnevex.lib.v3.data;

import java.io.File;
import java.io.IOException;

public class FileStore
{
	public File[] listBookFiles(File home)
	{
		File dir = new File(home,STORAGE_DIR);
		if (!dir.exists())
		{
			return new File[0];
		}
		// File.listFiles returns null when the path is not a readable directory.
		return dir.listFiles();
	}


	public File getOrCreateFile(File home, String fileId)
	{
		File dir = new File(home,STORAGE_DIR);
		if (!dir.exists())
		{
			dir.mkdir();
		}

		File file = new File(dir,fileId+".ob");
		try {
			file.createNewFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return file;
	}

	private static final String STORAGE_DIR = "transaca.ob";

	public static FileStore instance = new FileStore();

	public static FileStore getInstance()
	{
		return instance;
	}
}
