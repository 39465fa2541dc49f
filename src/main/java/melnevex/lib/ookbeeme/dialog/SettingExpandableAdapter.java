/*
 * Feeds an ExpandableListView from a list of group titles and a map from each title to that
 * group's child entries. Groups render as header rows, and children render as titled rows. The
 * profile child shows the signed-in user's email, or turns into a sign-in entry when no user is
 * registered. Icons appear only on children of the fourth group. Ids are plain positions, so they
 * are not stable.
 */
package melnevex.lib.ookbeeme.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import melnevex.lib.ookbeeme.service.ServiceLocator;
import melnevex.lib.ookbeeme.service.SessionState;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.UserSession;

public class SettingExpandableAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<String> groups;
	/**
	 * Keyed by group title: the count and child lookups below expect every entry of groups to be a
	 * key here.
	 */
	private HashMap<String, ArrayList<SearchTab>> childrenByGroup;

	public SettingExpandableAdapter(Context context, List<String> groups, HashMap<String, ArrayList<SearchTab>> childrenByGroup) {
		this.context = context;
		this.groups = groups;
		this.childrenByGroup = childrenByGroup;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childrenByGroup.get(groups.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are list positions, so a group's id changes whenever groups is reordered.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups (child 0 of group 0 and of group 2 both get id 0), which
		// is why hasStableIds reports false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final String groupTitle = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled convertView is reused as is; a fresh header is inflated only when none is
			// passed in.
			convertView = infalInflater.inflate(R.layout.setting_header_item, null);
		}

		TextView headerTitleTextView = (TextView) convertView.findViewById(R.id.header_title_textView);
		headerTitleTextView.setText(groupTitle);
		// Groups are always shown expanded
		((ExpandableListView) parent).expandGroup(groupPosition);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		SearchTab child = (SearchTab) getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.setting_child_item, null);
		}

		TextView childTextView = (TextView) convertView.findViewById(R.id.child_title_textView);
		TextView childEmailTextView = (TextView) convertView.findViewById(R.id.child_profile_title_textView);
		ImageView childImageView = (ImageView) convertView.findViewById(R.id.child_icon_imageView);
		String title = child.getTitle();
		// Matching is by the localized Profile string, so the entry's title must be built from the
		// same resource to be recognised.
		if (title.equals(context.getString(R.string.Profile))) {
			SessionState<ServiceLocator> session = UserManager.getInstance().getSession();
			if (session != null && session.isRegistered()) {
				UserSession userSession = session.getUser();
				if (userSession != null) {
					childEmailTextView.setVisibility(View.VISIBLE);
					String strEmail = userSession.getProfileDetail().getEmail();
					childEmailTextView.setText(strEmail);
				} else {
					childEmailTextView.setVisibility(View.GONE);
				}
			} else {
				// Without a signed-in user the profile entry becomes the sign-in entry
				childEmailTextView.setVisibility(View.GONE);
				title = context.getString(R.string.Sign_In);
			}
		} else {
			childEmailTextView.setVisibility(View.GONE);
		}

		// Shows either the entry's own title or the Sign_In text substituted above.
		childTextView.setText(title);

		// Only the fourth group shows icons
		if (getGroup(groupPosition).equals(groups.get(3))) {
			childImageView.setVisibility(View.VISIBLE);
			int code = child.getCode();
			// The code is used as a drawable resource id, and 0 means no icon, so the image is
			// hidden.
			if (code != 0)
				childImageView.setImageResource(code);
			else
				childImageView.setVisibility(View.GONE);
		} else {
			childImageView.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row accepts clicks.
		return true;
	}

}
