/*
 * Callback for a file operation that starts, finishes, is cancelled or fails.
 */
package melnevex.lib.ookbeeme.callbacks;

import java.io.File;

public interface FileOperationListener {
	void onStarted();
	void onFinished(File file);
	void onCancelled();
	void onFailed(File file);
}
