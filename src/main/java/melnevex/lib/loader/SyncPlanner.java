package melnevex.lib.loader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MetaMagazineIssueInfo;

/**
 * Compares the shelf kept on the device with the store's short list: plan() gives the codes to
 * fetch again (new entries, and entries whose revision or hash code changed); getValue() the
 * local entries those replace.
 */
public class SyncPlanner {

	private final Map<String, MagazineIssueInfo> issueByCode;
	private final Map<String, MetaMagazineIssueInfo> metaByCode;
	private final int storageType;
	private final List<MagazineIssueInfo> stale = new ArrayList<MagazineIssueInfo>();

	public SyncPlanner(Map<String, MagazineIssueInfo> issueByCode, Map<String, MetaMagazineIssueInfo> metaByCode, int storageType) {
		this.issueByCode = issueByCode;
		this.metaByCode = metaByCode;
		this.storageType = storageType;
	}

	public List<String> plan() {
		List<String> codes = new ArrayList<String>();
		stale.clear();
		for (Map.Entry<String, MetaMagazineIssueInfo> entry : metaByCode.entrySet()) {
			MetaMagazineIssueInfo meta = entry.getValue();
			MagazineIssueInfo local = issueByCode.get(entry.getKey());
			if (local == null) {
				codes.add(entry.getKey());
			} else if (local.getRevision() < meta.getRevision()
					|| (meta.getHashCode() != null && !meta.getHashCode().equals(local.getHashCode()))) {
				codes.add(entry.getKey());
				stale.add(local);
			}
		}
		return codes;
	}

	public List<MagazineIssueInfo> getValue() {
		return stale;
	}
}
