/*
 * Builds a popup action menu for one content item and forwards the user's choice to a
 * MenuActionListener. The constructor stores the source and anchor view and builds the menu once:
 * a change-format item, then at most one download-style item, then a bookmark item. Which download
 * item appears depends on how many formats the source offers, its active format, its content type,
 * local storage state and the pending download queue. Clicks arrive through menuListener, which
 * maps each item's result code to one listener callback.
 */
package melnevex.lib.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.DownloadQueue;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ui.custom.popup.ActionMenuItem;
import melnevex.lib.ui.custom.popup.ActionPopupMenu;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.storage.StorageManager;

public class ContentMenuBuilder {

	private Context context;
	private FormatSource contentSource;
	private View anchorView;
	
	/**
	 * Read only by buildMenu, which runs once from the constructor, so calling setEnabled
	 * afterwards does not change the menu already built.
	 */
	private boolean enabled = true;
	
	private ActionPopupMenu menu;
	
	private MenuActionListener listener;
	
	public ContentMenuBuilder(Context context, View view, FormatSource contentSource){
		this(context, view, contentSource, true);
	}	
	
	public ContentMenuBuilder(Context context, View view, FormatSource contentSource, boolean enabled) {		
		this.anchorView = view;
		this.context = context;
		this.contentSource = contentSource;
		// enabled must be set before buildMenu, which reads it to decide whether a download item
		// is added.
		setEnabled(enabled);
		buildMenu();
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void show(){
		if(menu != null){
			menu.show();
		}
	}
	
	/**
	 * Replaces any earlier listener before showing, so the callbacks go to the latest caller.
	 */
	public void show(MenuActionListener listener){
		setListener(listener);
		show();
	}

	public void setListener(MenuActionListener listener){
		this.listener = listener;
	}
	
	public interface MenuActionListener {
		public void onPrimaryItemSelected();
		public void onSecondaryItemSelected();		
		public void onTertiaryItemSelected();
		public void onQuaternaryItemSelected();
	}
	
	/**
	 * Result codes match the item ids set in buildMenu: 13 change format, 16 download, 17
	 * bookmark, 20 delete and download again. Any other code is ignored.
	 */
	private ActionPopupMenu.ActionPopupListener menuListener = new ActionPopupMenu.ActionPopupListener() {
		
		@Override
		public void onItemClick(ActionPopupMenu menu, int direction, int resultCode,
                      List<ActionMenuItem> items) {						
			
			if(resultCode == 13) {
				listener.onPrimaryItemSelected();
			} else if (resultCode == 16) {
				listener.onSecondaryItemSelected();
			} else if (resultCode == 17) {
				listener.onTertiaryItemSelected();
			} else if (resultCode == 20) {
				listener.onQuaternaryItemSelected();
			}				
			
		}
	};
	
	/**
	 * Counts how many of PDF, EPUB and Ixvavel the source offers. The format item is selectable
	 * only with two or more formats and an active format whose text is neither empty nor NONE.
	 * Example: PDF and EPUB with PDF active gives a count of 2 and returns true, while a PDF-only
	 * source returns false whatever is active.
	 */
	private boolean isFormatSelectable() {
		int formatTypeCount = 0;
		
		boolean isPdf = contentSource.isPDFFormat();
		boolean isEpub = contentSource.isEpubFormat();
		boolean isIxvavel = contentSource.isIxvavelFormat();
		
		if(isPdf) formatTypeCount++;
		if(isEpub) formatTypeCount++;
		if(isIxvavel) formatTypeCount++;
		
		String activeFormat =  contentSource.getActiveFormat().toString();
		
		if (formatTypeCount > 1 && !TextUtils.isEmpty(activeFormat) && !activeFormat.equals(FileFormat.NONE.toString())) {						
			return true;
		} else {
			return false;
		}
	}
	
	private void buildMenu() {
		
		Resources resources = this.context.getResources();		
		
		this.menu = new ActionPopupMenu(context, 1, AppResources.Layout2.action_popup_menu);
		
		final List<ActionMenuItem> actionMenuItems = new ArrayList<ActionMenuItem>();
		
		menu.setCancelable(false);
		
		menu.setActionListener(menuListener);
		
		menu.setItems(actionMenuItems);
		
		menu.setAnchorView(anchorView);
		
		// The label defaults to the generic text and is swapped for audio or SKILLLANE content;
		// the subtitle shows the active format's display name.
		String changeFormatText = resources.getString(AppResources.StringIds.change_format);
		if (contentSource.getContentType() == ContentType.AUDIO) {
			changeFormatText = resources.getString(AppResources.StringIds.change_audio_format);
		} else if (contentSource.getContentType() == ContentType.SKILLLANE) {
			changeFormatText = resources.getString(AppResources.StringIds.change_skill_lane_format);
		}
		
		ActionMenuItem changeFormatItem = new ActionMenuItem(13, changeFormatText, null);
		changeFormatItem.setSubtitle(contentSource.getActiveFormat().getDisplayName());
		changeFormatItem.setIndicatorVisible(hasMultipleFormats(contentSource));
		changeFormatItem.setSelectable(isFormatSelectable());
				
		ActionMenuItem bookMarkItem = new ActionMenuItem(17, resources.getString(AppResources.StringIds.bookmark), null);
		
		ActionMenuItem downloadItem = new ActionMenuItem(16, resources.getString(AppResources.StringIds.download), null);	
		
		downloadItem.setIndicatorVisible(hasMultipleFormats(contentSource));
		
		actionMenuItems.add(changeFormatItem);		
			
		// Checked once here and used only in the multiple-format branch below.
		boolean isIssueDownloaded = StorageManager.getInstance().isComplete(contentSource); 
		// hasSameIssueInLibrary looks in the pending download queue, not in storage. Because this
		// swap requires a single format, the multiple-format branch below always adds the plain
		// download item with id 16.
		if(!hasMultipleFormats(contentSource) && hasSameIssueInLibrary((IssueInfo)contentSource)
				&& contentSource.getActiveFormat() != FileFormat.IXVAVEL) {
			// Replace the download item when the same issue is already listed
			ActionMenuItem deleteAndDownloadItem = new ActionMenuItem(20, (resources.getString(AppResources.StringIds.delete) + " " + resources.getString(AppResources.StringIds.download_again)), null);				
			deleteAndDownloadItem.setTextColor(resources.getColor(android.R.color.holo_red_light));
			downloadItem = deleteAndDownloadItem;
		}
		
		// With several formats, download is offered only while the issue is not complete. With one
		// format, it is hidden for IXVAVEL, SKILLLANE, or an issue already available in the
		// active format. Both cases require enabled.
		if(hasMultipleFormats(contentSource)) {
			// Offer the download only while it is not complete
			if(!isIssueDownloaded && enabled) {
				actionMenuItems.add(downloadItem);
			}
		} else if(contentSource.getActiveFormat() != FileFormat.IXVAVEL
				&& contentSource.getContentType() != ContentType.SKILLLANE
				&& !StorageManager.getInstance().isIssueAvailable(contentSource, contentSource.getActiveFormat())
				&& enabled) {
			actionMenuItems.add(downloadItem);
		}
		
		// The bookmark item is always added last, whatever enabled is.
		actionMenuItems.add(bookMarkItem);
		
	}
	
	/**
	 * Same count as isFormatSelectable but without the active-format check; it drives the
	 * indicator arrows and the choice of download branch.
	 */
	private boolean hasMultipleFormats(FormatSource contentSource) {
		int size = 0;
		
		boolean isPdf = contentSource.isPDFFormat();
		boolean isEpub = contentSource.isEpubFormat();
		boolean isIxvavel = contentSource.isIxvavelFormat();
		
		if(isPdf) size++;
		if(isEpub) size++;
		if(isIxvavel) size++;
		
		// True for two or more of PDF, EPUB and Ixvavel.
		return (size <= 1 ) ? false : true;
	}	
	
	/**
	 * Walks the pending download queue and returns true at the first item whose issue code equals
	 * this issue's code. Items with no issue or no code are skipped; an empty queue, or a null
	 * code on issueInfo, gives false.
	 */
	private boolean hasSameIssueInLibrary(IssueInfo issueInfo){
		boolean result = false;
		List<DownloadItem> items = DownloadQueue.getInstance().getPendingItems();
		for(DownloadItem item : items){
			if(item.getBook().getIssue() != null && item.getBook().getIssue().getIssueCode() != null){
				if(item.getBook().getIssue().getIssueCode().equals(issueInfo.getIssueCode())){
					return true;
				}
			}
		}		
		
		return result;
	}
}
