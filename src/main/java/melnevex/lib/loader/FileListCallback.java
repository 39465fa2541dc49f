/*
 * Receives the list of FileInfo entries once files are loaded.
 */
package melnevex.lib.loader;

import java.util.List;

import melnevex.lib.data.FileInfo;

public interface FileListCallback {

	public void onFiles(List<FileInfo> fi);
}
