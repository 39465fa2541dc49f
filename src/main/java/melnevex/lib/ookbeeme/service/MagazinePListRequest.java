/*
 * A plist spice request for a magazine issue. It keeps the plist in the issue's directory and
 * loads it with a DefaultPListRequest.
 */
package melnevex.lib.ookbeeme.service;

import java.io.File;

import melnevex.lib.data.PListInfo;
import melnevex.lib.loader.RequestTask;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.ookbeeme.utils.ContentFiles;

public class MagazinePListRequest extends PListInfoSpiceRequest {
    private com.octo.android.robospice.SpiceManager spiceManager;

    public MagazinePListRequest(IssueInfo issue, int issueResourceVersion, String libId, com.octo.android.robospice.SpiceManager spiceManager) {
        super(issue, issueResourceVersion, libId, spiceManager);
        this.spiceManager = spiceManager;
    }

    @Override
    public File getPListFile() {
        File file = ContentFiles.getIssueDirectory(getIssue().getIssueCode());
        // The plist is stored as plist.ob inside the ContentFiles directory for the issue code.
        return new File(file, "plist.ob");
    }

    @Override
    public RequestTask<PListInfo> createPListTask() {
        // Passes this request as the PListCache, so the task's results land back in it.
        return new DefaultPListRequest(this, spiceManager);
    }
}
