/*
 * Declares a download task with fields for a request and an output file.
 */
package melnevex.lib.v3.download.task;

import java.io.File;

import melnevex.lib.loader.UserDataRequester;

public class DownloadTask {
	private UserDataRequester request;
	private File outputFile;
	
	public DownloadTask(UserDataRequester request) {
	}
}
