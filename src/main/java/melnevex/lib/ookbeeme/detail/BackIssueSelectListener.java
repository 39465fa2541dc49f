/*
 * Callback that receives the back issue a user picked and its grid position.
 */
package melnevex.lib.ookbeeme.detail;

import melnevex.lib.ookbeeme.service.catalogapi.MagazineIssueInfo;

public interface BackIssueSelectListener {
    void onIssueSelected(MagazineIssueInfo issueInfo, int position);
}
