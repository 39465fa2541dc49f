package melnevex.lib.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Issues shown together as one group on the shelf (the issues of one magazine).
 */
public class GroupMagazineIssueInfo {

    private final List<MagazineIssueInfo> listInfo = new ArrayList<MagazineIssueInfo>();

    public List<MagazineIssueInfo> getListInfo() {
        return listInfo;
    }
}
