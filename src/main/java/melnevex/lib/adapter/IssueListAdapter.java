/*
 * Turns a list of LibraryItem entries into list rows that show each item's name, plus extra
 * content chosen by the mode given to the constructor. In highlight mode, a check icon marks the
 * row whose source matches the reader's active format. In status mode, each row shows either a red
 * pending-download line or a download/check icon. getView reuses a recycled row when one is
 * offered, otherwise it inflates one, then fills the row's two text views and icon looked up by
 * id. The list and reader state passed in are the ones read on every call.
 */
package melnevex.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.DownloadQueue;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.ui.LibraryItem;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.v3.storage.StorageManager;

/**
 * 
 * Custom listing issues adapter
 *
 */
public class IssueListAdapter extends BaseAdapter {
	private Context context;
	private List<LibraryItem> issues;
	private FormatSource readerState;
	/**
	 * Compared against MODE_HIGHLIGHT and MODE_STATUS. With any other value, rows show only the
	 * name and a hidden icon.
	 */
	private int mode;

	public static int MODE_HIGHLIGHT = 0;
	public static int MODE_STATUS = 1;

	public IssueListAdapter(Context context, List<LibraryItem> issues, FormatSource readerState, int mode) {
		this.context = context;
		this.issues = issues;
		this.readerState = readerState;
		this.mode = mode;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	      View vi=convertView;
	      // A recycled row keeps whatever state it had before, so each branch below sets the
	      // icon's visibility again.
	      if(convertView==null) {
	          LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	          vi = inflater.inflate(AppResources.Layout2.issue_list_item, null, true);
	      }
	      
	      TextView tvLine1 = (TextView) vi.findViewById(AppResources.Id.issue_line1);
	      TextView tvLine2 = (TextView) vi.findViewById(AppResources.Id.issue_line2);
	      ImageView icon = (ImageView) vi.findViewById(AppResources.Id.issue_icon); 

	      LibraryItem item = getIssue(position);
	      // Highlights only when the item's source equals the active format and the view was not
	      // opened from a detail page. equals is called on the active format, so that value must
	      // be non-null.
	      if (mode == MODE_HIGHLIGHT && readerState.getActiveFormat().equals(item.getSource()) && !readerState.isViewFromDetailPage()) { 
	          icon.setVisibility(View.VISIBLE);
	          icon.setImageResource(AppResources.DrawableIds.ic_check);
	      }
	      else {
	    	  // Status mode also lands here, so a pending row in status mode keeps its icon
	    	  // hidden.
	    	  icon.setVisibility(View.GONE);
	      }
	      
		  if (mode == MODE_STATUS) {
	    	  // Pending state is looked up by the reader's issue code paired with this item's
	    	  // source.
	    	  DownloadItem dItem = new DownloadItem(readerState.getIssueCode(), item.getSource());
	    	  if (DownloadQueue.getInstance().isPending(dItem)) {
	    		  StringBuilder message = new StringBuilder();
	    		  // The line reads as the two status strings joined by a single space.
	    		  message.append(context.getResources().getString(AppResources.StringIds.download_status));
	    		  message.append(" ").append(context.getResources().getString(AppResources.StringIds.download_status_detail));
	    		  tvLine2.setText(message.toString());
	    		  tvLine2.setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
	    		  tvLine2.setVisibility(View.VISIBLE);
	    	  }
	    	  else {
				  // Not pending: the download icon is shown and is replaced by a check when
				  // storage reports the issue as available.
				  tvLine2.setVisibility(View.GONE);
				  icon.setVisibility(View.VISIBLE);
				  icon.setImageResource(AppResources.DrawableIds.ic_download);
				  
				  if (StorageManager.getInstance().isIssueAvailable(readerState, item.getSource())) {
	    		  	icon.setImageResource(AppResources.DrawableIds.ic_check);
				  }
			  }		  
	      }
	      tvLine1.setText(getIssue(position).getName());
	      return vi;
	}

	public int getCount() {
		return issues.size();
	}

	public LibraryItem getIssue(int id) {
		return issues.get(id);
	}

	@Override
	public Object getItem(int id) {
		return getIssue(id);
	}

	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

}
