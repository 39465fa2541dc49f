/*
 * Shows app messages and, for logged-in users, personal inbox messages in a full-screen dialog, as
 * two paged lists in tabs that a ViewSwitcher flips between. Each list's scroll listener does two
 * jobs. It marks rows read as they pass on screen, and it asks the service for the next page when
 * the last row comes into view. Read marks go to the service at once when the network is up.
 * Otherwise they wait in offline id queues, which onDismiss writes to shared preferences and a
 * later onStart replays. In auto display mode the tabs are hidden, and pages of both kinds are
 * merged into one list sorted newest first. Fetched lists are stored as JSON in preferences, and
 * unread counts feed the tab badges and the main menu badge.
 */
package melnevex.lib.ookbeeme.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melnevex.buffet.R;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import AppLog.Logger;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.AppPreferences;
import melnevex.lib.ookbeeme.SchemeUrlHandler;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.inbox.Message2;
import melnevex.lib.ookbeeme.inbox.MessageImageLink;
import melnevex.lib.ookbeeme.inbox.MessageList;
import melnevex.lib.ookbeeme.inbox.MessageListResponse;
import melnevex.lib.ookbeeme.inbox.SimpleResultResponse;
import melnevex.lib.ookbeeme.inbox.UserInfoResponse;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ookbeeme.utils.ProfileSettings;
import melnevex.lib.util.DateUtils;
import melnevex.lib.v3.app.AppConfig;

public class MessageDialog extends DialogFragment  {
	/**
	 * Argument key for the auto display flag; newInstance stores it and onCreateDialog reads it
	 * back into autoDisplay.
	 */
	public static final String AUTO_DISPLAY_KEY = "auto_display"; 
	/**
	 * Page size for the auto display requests and the scroll handlers.
	 */
	public static final int PAGE_SIZE = 25 ;
	/**
	 * Started with the activity and session in onStart and released in onStop; every page request
	 * and read mark in this dialog goes through it.
	 */
	private ApiServiceManager 	messageService = new ApiServiceManager();
	/**
	 * Paused loading is resumed in onResume; the same loader fills row images, sender icons and
	 * display images.
	 */
	private ImageLoader 		imageLoader = ImageLoader.getInstance(); // Get singleton instance
	/**
	 * Built once per dialog and reused for each row's display image; loadSenderInfo builds its own
	 * options per call instead.
	 */
	private DisplayImageOptions displayOptions = AppConfig.getInstance().getImageOptions().build();
	//List of shown message list
	private List<Message2> 			messages = new ArrayList<Message2>();
	/**
	 * Backs the inbox adapter. The adapter reads this field on each call, so when requestInbox's
	 * failure path reassigns it to the cached list, the adapter shows the new list.
	 */
	private List<Message2> 			inboxMessages = new ArrayList<Message2>();
	protected SwipeRefreshLayout newsRefreshLayout;
	protected SwipeRefreshLayout inboxRefreshLayout;
	/**
	 * Created in onCreateView through createMessageAdapter and read by every mark-read helper, so
	 * those helpers need onCreateView to have run first.
	 */
	private ArrayAdapter<Message2> 	messageAdapter;
	private ListView 	messageList;
	private ListView 	inboxList;
	/**
	 * Shown when a message page request starts and hidden by each success and failure callback.
	 */
	private RelativeLayout messageLoadingLayout;
	// Messages collected page by page for the auto display dialog
	private List<Message2> 	userMessages = new ArrayList<Message2>();
	/**
	 * User messages collected page by page for auto display; mergeMessages joins them with
	 * userMessages, and its last id is the paging cursor for the next user page.
	 */
	private List<Message2> 	inboxMessagesBatch = new ArrayList<Message2>();
	// Flag to specific when end of message list reached
	private boolean			messageListEnded;
	// Flag to check that there is no further message in inbox
	private boolean			inboxListEnded;
	private RadioButton  	messageButton;
	private RadioButton  	inboxButton;
	private ViewSwitcher 	tabSwitcher;
	private RelativeLayout  inboxLoadingLayout;
	private TextView 		messageCountText;
	private TextView 		inboxCountText;
	private ImageView 	closeButton;
	/**
	 * When true, the tab buttons are hidden, the inbox adapter is not built, registered users page
	 * through loadInboxPage, and onDismiss skips saving the lists.
	 */
	private boolean			autoDisplay;
	/**
	 * Static, so each newInstance call replaces it for every instance; it is handed to
	 * SchemeUrlHandler when a link or hotspot is followed.
	 */
	private static ProfileSettings callback;
	/**
	 * True while the ViewSwitcher shows its first child. itemClickListener uses it to choose
	 * between the app-message and the user-message read call.
	 */
	private boolean 		isMessageTab = true;  // flag for checking previous tab
	/**
	 * Raised by one for each unread message in every fetched app page and lowered by each local
	 * mark; together with unreadInboxCount it is written to the main menu badge.
	 */
	private int 			unreadMessageCount = 0;
	private int 			unreadInboxCount = 0;
	/**
	 * Set by onScroll to first visible plus visible count minus one. Example: first 10 with 6
	 * visible gives 15.
	 */
	private int 			lastVisibleMessagePosition = 0;  // last position for shown messegeinfo
	/**
	 * Saved at each idle scroll state, so the next idle pass only covers rows passed since then.
	 */
	private int 			previousFirstMessagePosition = 0;
	/**
	 * Updated at the end of every onScroll call, so the next call's marking loop starts at the
	 * previous call's first visible row.
	 */
	private int 			currentFirstMessagePosition = 0;
	private int 			lastVisibleInboxPosition=0;
	private int 			previousFirstInboxPosition = 0;
	private int 			currentFirstInboxPosition = 0;
	/**
	 * Stays true until a message response with at least one item arrives, via updateEndFlag; while
	 * true, the scroll handler keeps asking for the first page with the id "n".
	 */
	private boolean			isFirstMessageLoad = true;  //flag for checking first load
	/**
	 * Same role for the inbox; requestInbox clears it itself once a non-empty page arrives.
	 */
	private boolean			isFirstInboxLoad = true;
	// flag to open the inbox tab when the dialog starts.
	private boolean openInboxOnStart;
	/**
	 * Ids of app messages marked read while offline; onDismiss saves them, and the next onStart
	 * that is online sends them.
	 */
	private List<Integer> 	offlineAppMessageIds = new ArrayList<Integer>();
	/**
	 * Same queue for user inbox messages, stored under its own preference key.
	 */
	private List<Integer> 	offlineUserMessageIds = new ArrayList<Integer>();
	/**
	 * Passed as the request id in every page request; nothing in this class reassigns it.
	 */
	private String lastRequestId = "0";
	/**
	 * Rebuilt by each sortByDateDesc call.
	 */
	private Comparator<Message2> sortComparator;
	/**
	 * The flag goes into the arguments bundle, so it survives fragment re-creation, while the
	 * callback goes into a static field outside the bundle.
	 */
	public static MessageDialog newInstance(boolean autoDisplay, ProfileSettings profileSettings){
		MessageDialog f = new MessageDialog();  
		Bundle args = new Bundle();
		args.putBoolean(AUTO_DISPLAY_KEY, autoDisplay);
		f.setArguments(args);
		callback = profileSettings;
		return f;
	}
	
	/**
	 * Read only in onStart, so it only takes effect if set before the dialog starts.
	 */
	public void setOpenInboxOnStart(boolean openInboxOnStart) {
		this.openInboxOnStart = openInboxOnStart;
	}
	
	/**
	 * Needs onCreateView to have run, because it may click inboxButton.
	 */
	@Override
	public void onStart() {
		super.onStart();
		messageService.start(getActivity());
		messageService.setServiceHolder(UserManager.getInstance().getSession());
		// Ids saved by onDismiss while offline are sent here when the dialog starts online, and
		// kept queued in this session while it is still offline.
		List<Integer> appMessageIds = loadOfflineAppIds();
		List<Integer> userMessageIds = loadOfflineUserIds();
		// Offline: stored ids not already queued join the session queue (removeAll then addAll, so
		// no duplicates), and the local lists are cleared so nothing is sent. Example: stored
		// [3,5] and queue [5] give queue [5,3].
		if(!ContentFiles.isNetworkAvailable(getActivity())){
			appMessageIds.removeAll(offlineAppMessageIds);
			offlineAppMessageIds.addAll(appMessageIds);
			userMessageIds.removeAll(offlineUserMessageIds);
			offlineUserMessageIds.addAll(userMessageIds);
			appMessageIds.clear();
			userMessageIds.clear();
		}else{
			// Online: queued ids already in preferences are dropped, the rest is written back, and
			// the stored ids are sent below. Example: stored [3,5] and queue [5,7] save [7] and
			// send 3 and 5.
			offlineAppMessageIds.removeAll(appMessageIds);
			offlineUserMessageIds.removeAll(userMessageIds);
			saveOfflineIds(offlineAppMessageIds, true);
			saveOfflineIds(offlineUserMessageIds, false);
		}
		if(appMessageIds.size()>0){
			for(Integer messageId : appMessageIds){
				markAppMessageRead(messageId);
			}
		}
		if(userMessageIds.size()>0){
			for(Integer messageId : userMessageIds){
				markUserMessageRead(messageId);
			}
		}
		//If setOpenInboxOnStart() is called, that is open inbox on start.
		if(openInboxOnStart){
			// Runs showInboxTab, which opens the inbox only for a registered user and otherwise
			// shows the login toast.
			inboxButton.callOnClick();
		}
	}
	@Override
	public void onStop() {
		// Released on every stop; onStart starts it again and reattaches the session.
		messageService.release();
		super.onStop();
	}
	@Override
	public void onResume() {
		super.onResume();
		imageLoader.resume(); // Resume asynchronous image loading
	}

	/**
	 * Reads autoDisplay here because onCreateDialog runs before onCreateView, which depends on the
	 * flag.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		autoDisplay = getArguments().getBoolean(AUTO_DISPLAY_KEY);
		// Window features must be requested before content is set, so this goes here and not in
		// onCreateView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		dialog.getWindow().getAttributes().windowAnimations = R.style.NotificationDialogAnim;
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.me_message_main, container);
		
		tabSwitcher = (ViewSwitcher) root.findViewById(R.id.viewSwitcher1);
		TextView textView = (TextView) root.findViewById(R.id.txt_title_dialog);  // title bar
		textView.setText(getResources().getString(R.string.Messages));
		// Initiate tab message and inbox
		messageLoadingLayout = (RelativeLayout) root.findViewById(R.id.layout_loading); // Loading indicator
		RelativeLayout groupButton = (RelativeLayout) root.findViewById(R.id.group_button); // Layout with message button and inbox button
		inboxLoadingLayout = (RelativeLayout) root.findViewById(R.id.layout_loading_inbox);
		messageCountText = (TextView) root.findViewById(R.id.txt_count_message);
		inboxCountText = (TextView) root.findViewById(R.id.txt_count_message_inbox);     
		messageList = (ListView) root.findViewById(R.id.listview_message); //message tab list
		inboxList = (ListView) root.findViewById(R.id.listview_message_inbox); //inbox tab list
		closeButton = (ImageView) root.findViewById(R.id.close_notification);
		inboxRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_inbox);
		inboxRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light);
		// Pull to refresh only redraws rows from the list already held; it sends no request.
		inboxRefreshLayout.setOnRefreshListener(new OnRefreshListener() {	
			@Override
			public void onRefresh() {
				inboxAdapter.notifyDataSetChanged();					
				inboxRefreshLayout.setRefreshing(false);
				
			}
		});
		newsRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_news);
		newsRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light);
		// Same redraw-only refresh for the message tab.
		newsRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				
				messageAdapter.notifyDataSetChanged();
				newsRefreshLayout.setRefreshing(false);
			}
		});
		// Auto display shows one merged list, so the tab buttons are hidden.
		if(autoDisplay){
			groupButton.setVisibility(View.GONE);
		}
		createMessageAdapter();
		messageList.setAdapter(messageAdapter);
		messageList.setOnItemClickListener(itemClickListener); // mark as read on click
		// Outside auto display only; in auto display inboxAdapter stays null.
		if(!autoDisplay){
			createInboxAdapter();
			inboxList.setAdapter(inboxAdapter);
			inboxList.setOnItemClickListener(itemClickListener); // mark as read on click
		}
		
		//Auto mark message as read
		messageList.setOnScrollListener(new OnScrollListener() { 
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// At idle, if the list moved down since the last idle, rows from the previous
				// first through the last visible row are marked. Scrolling up marks nothing here.
				// Example: previous 0, current 4, last 9 marks 0 to 9.
				if(scrollState == SCROLL_STATE_IDLE){
					if (previousFirstMessagePosition < currentFirstMessagePosition) {					
						for (int i = previousFirstMessagePosition; i < currentFirstMessagePosition; i++) {
							if(autoDisplay){
								autoMarkMessageRead(i);
							}else{
								markMessageReadAt(i);
							}
						}
						for (int i = currentFirstMessagePosition; i <=lastVisibleMessagePosition; i++) {
							if(autoDisplay){
								autoMarkMessageRead(i);
							}else{
								markMessageReadAt(i);
							}
						}	
					} 
					previousFirstMessagePosition = currentFirstMessagePosition;   // Save current first visible position
					Logger.debug("scroll", "mPreviousFirstVisiblePosition :"+previousFirstMessagePosition);
					Logger.debug("scroll","idle");
					// The whole list goes to the app-message key so the read flags persist.
					saveMessages(messages,true);
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				String lastMessageId = "n";  // If this is first call set lastMessageId = n otherwise find lastMessageId
				// After the first non-empty page, the id of the last loaded message becomes the
				// cursor for the next page.
				if(!isFirstMessageLoad){
					 if(messages.size()>0){
							Message2 info = (Message2)messageAdapter.getItem(messages.size()-1);
							lastMessageId = String.valueOf(info.getMessageId());
							Logger.debug("scroll", "FromID : "+ lastMessageId);
							// Runs through first plus visible count, one row past the last visible
							// one; the size check skips that index when it equals the list size.
							// Example: first 20, 5 visible, size 25 gives 20 to 24, with 25
							// skipped.
							for (int i = currentFirstMessagePosition; i <= firstVisibleItem+visibleItemCount; i++) {	
								if(i==messages.size()){
									continue;
								}else{
									if(autoDisplay){  // auto mark read message is just like normal dialog except auto make read
										//Check whether user is logged in or not if not mark read without auto mark read
										if(!UserManager.getInstance().getSession().isRegistered()){
											markMessageReadAt(i);
										}else{
											autoMarkMessageRead(i); 
										}
									}else{
										markMessageReadAt(i);
									}
								}
							}	
						}
				}else{
					if(messages.size()>0){  
						for (int i = currentFirstMessagePosition; i <= firstVisibleItem+visibleItemCount; i++) {		
							if(i==messages.size()){
								continue;
							}else{
								if(autoDisplay){
									//Check whether user is logged in or not if not mark read without auto mark read
									if(!UserManager.getInstance().getSession().isRegistered()){
										markMessageReadAt(i);
									}else{
										autoMarkMessageRead(i);
									}
								}else{
									markMessageReadAt(i);
								}
							}
						}	
					}
				}  
				// True at the bottom of the list, including an empty list where 0+0 equals 0, so a
				// scroll callback on the empty list asks for the first page.
				if((firstVisibleItem )+(visibleItemCount)==totalItemCount){   // if this is the last position of listview
					// Each request sets the end flag to true at its start, so repeated callbacks
					// while it is in flight send no second request; a non-empty page clears it
					// again.
					if(!messageListEnded){
						messageLoadingLayout.setVisibility(View.VISIBLE);
						// Registered users in auto display page both sources through
						// loadInboxPage; everyone else pages app messages only.
						if(autoDisplay && UserManager.getInstance().getSession().isRegistered()){  // Auto Display and already loged in
							loadInboxPage();
						}else{
							// load more message list
							requestMessages(lastMessageId,lastRequestId,PAGE_SIZE);
						}
						
						Logger.debug("scroll","load");
					}
				}
				currentFirstMessagePosition = firstVisibleItem;
				lastVisibleMessagePosition  = firstVisibleItem+visibleItemCount-1;
				Logger.debug("scroll", "mCurrentFirstVisiblePosition :"+currentFirstMessagePosition);
				Logger.debug("scroll", "mLastInScreenPosition :"+lastVisibleMessagePosition);
			}
		});
		//check scoll for mark read
		inboxList.setOnScrollListener(new OnScrollListener() {          
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == SCROLL_STATE_IDLE){
					// Same idle pass for the inbox, except the second loop stops before the last
					// visible row.
					if (previousFirstInboxPosition < currentFirstInboxPosition) {					
						for (int i = previousFirstInboxPosition; i < currentFirstInboxPosition; i++) {
							markInboxReadAt(i);
						}
						for (int i = currentFirstInboxPosition; i < lastVisibleInboxPosition; i++) {
							markInboxReadAt(i);
						}	
					} 
					previousFirstInboxPosition = currentFirstInboxPosition;   // Save current first visible position
					Logger.debug("scroll", "mPreviousFirstVisiblePositionInbox :"+previousFirstInboxPosition);
					Logger.debug("scroll","idle");
					saveMessages(inboxMessages,false);
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				String lastInboxId = "n";
				if(!isFirstInboxLoad){
					 if(inboxMessages.size()>0){
							// The last inbox item's id is the cursor for the next inbox page.
							Message2 info = (Message2)inboxAdapter.getItem(inboxMessages.size()-1);
							lastInboxId = String.valueOf(info.getMessageId());
							for (int i = currentFirstInboxPosition; i <= firstVisibleItem+visibleItemCount; i++) {		
								if(i==inboxMessages.size()){
									continue;
								}else{
									markInboxReadAt(i);
								}
							}	
						}
				}else{
					if(inboxMessages.size()>0){
						for (int i = currentFirstInboxPosition; i <= firstVisibleItem+visibleItemCount; i++) {		
							if(i==inboxMessages.size()){
								continue;
							}else{
								markInboxReadAt(i);
							}
						}	
					}
				}
				
				// The loading layout is shown at the bottom whenever the list has not ended, but a
				// request goes out only for a registered user outside auto display.
				if((firstVisibleItem )+(visibleItemCount)==totalItemCount ){   // if this is the last position of listview
					if(!inboxListEnded){		
						inboxLoadingLayout.setVisibility(View.VISIBLE);
						if(UserManager.getInstance().getSession().isRegistered()){
							// With autoDisplay set, this tab's loading layout stays visible,
							// because no request runs whose callback would hide it.
							if(!autoDisplay) requestInbox(lastInboxId,lastRequestId,PAGE_SIZE);
							Logger.debug("scroll", "loadInbox");
						}
					}
				}
				currentFirstInboxPosition = firstVisibleItem;
				lastVisibleInboxPosition  = firstVisibleItem+visibleItemCount-1;
				Logger.debug("scroll", "mCurrentFirstVisiblePositionInbox :"+currentFirstInboxPosition);
				Logger.debug("scroll", "mLastInScreenPositionInbox :"+lastVisibleInboxPosition);
			}
		});
		
		
		messageButton = (RadioButton) root.findViewById(R.id.btn_message);  //Message tab button
		inboxButton = (RadioButton) root.findViewById(R.id.btn_inbox);      //Inbox tab button
		// The message tab starts as the selected tab, so its label starts white.
		messageButton.setTextColor(getResources().getColor(R.color.white));  
		messageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tab labels are restyled first, then the switcher flips back if the inbox is
				// showing.
				selectMessageTab();
				showMessageTab();			
			}
		});
		inboxButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A guest stays on the message tab; see showInboxTab.
				showInboxTab();
			}
		});
		// Add action to anchor on each tab
		messageList.setOnItemClickListener(messageClickListener);
		inboxList.setOnItemClickListener(messageClickListener);
		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Dismissing triggers onDismiss, which saves the offline queues and, outside auto
				// display, the lists.
				dismiss();
			}
		});
		return root;
	}
	
	
	//When click on message tab still showing inbox tab this method for clearing text.
	private void selectMessageTab(){
		// White label marks the selected tab; the other tab gets the inactive tab color.
		messageButton.setTextColor(getResources().getColor(android.R.color.white));  
		messageButton.setChecked(true);
		inboxButton.setChecked(false);
		inboxButton.setTextColor(getResources().getColor(R.color.text_tab_bar_message));
	}
	// When click on inbox tab still showing message tab this method for clearing text.
	private void selectInboxTab(){
		messageButton.setTextColor(getResources().getColor(R.color.text_tab_bar_message));  
		messageButton.setChecked(false);
		inboxButton.setChecked(true);
		inboxButton.setTextColor(getResources().getColor(android.R.color.white));
	}
	//Switches back to the message tab unless it is already shown.
	private void showMessageTab(){if(!isMessageTab){tabSwitcher.showPrevious();isMessageTab = true;}}
	//If the message tab is shown, switches to the inbox tab for a logged-in user;
	//otherwise keeps the message tab selected and asks the user to log in.
	private void showInboxTab(){
		// Does nothing while the inbox already shows; a guest gets the message tab re-selected,
		// because the radio button may already have checked itself.
		if(isMessageTab){    // previous shown tab was message tab 
			if(!UserManager.getInstance().getSession().isRegistered()){  //Check whether user is logged in or not if not can't view inbox
				selectMessageTab();
				Toast.makeText(getActivity(), "Please login for this action.", Toast.LENGTH_SHORT).show();
			}else{
				selectInboxTab();
				tabSwitcher.showNext();
				isMessageTab = false;
			}
			
		}
	}
	//Decrements the unread count badge of the main menu.
	private void decrementUnreadBadge(){
		// The main menu badge text must parse as an integer, or this throws NumberFormatException.
		// Example: "3" becomes "2", and "1" becomes "0", which hides the badge.
		int unread = Integer.parseInt((String)MainMenu.messageCountView.getText());
		MainMenu.messageCountView.setText(""+(unread - 1));
		MainMenu.messageCount = ""+(unread - 1);
		if (MainMenu.messageCountView.getText().equals("0"))
			MainMenu.messageCountView.setVisibility(View.GONE);
	}
	//Method for change read flag of App message
	private void markMessageReadAt(final int position){
		// Only an unread row changes: its local flag, the tab count, the main menu badge, and a
		// send or queue. A second call for the same row does nothing.
		Logger.debug("scrollpos", "Pos : "+ ""+position + "\nID : " + ""+messageAdapter.getItem(position).getMessageId());
		boolean isRead = messageAdapter.getItem(position).isRead();
		if(!isRead){			
			messageAdapter.getItem(position).setRead(true);			
			Logger.debug("scroll", "app "+ position +" :" + messageAdapter.getItem(position).isRead());
			unreadMessageCount--;
			messageCountText.setText(""+unreadMessageCount);
			// Zero hides the tab count entirely; a count above zero is shown again.
			if(unreadMessageCount==0){ 
				messageCountText.setVisibility(View.GONE);
			}else{
				messageCountText.setVisibility(View.VISIBLE);
			}
			decrementUnreadBadge();	
			// When offline, the id is queued instead of sent. The queue reaches preferences
			// through onDismiss.
			if(!ContentFiles.isNetworkAvailable(getActivity())){
				offlineAppMessageIds.add(messageAdapter.getItem(position).getMessageId());		
			}else{
				markAppMessageRead(messageAdapter.getItem(position).getMessageId());
			}
		}
	}
	//Method for change read flag of inbox message
	private void markInboxReadAt(final int position){
		// Inbox version of markMessageReadAt; needs inboxAdapter, so it applies only outside auto
		// display.
		boolean isRead = inboxAdapter.getItem(position).isRead();
		if(!isRead){			
			inboxAdapter.getItem(position).setRead(true);
			Logger.debug("scroll", "inbox "+ position +" :" + inboxAdapter.getItem(position).isRead());
			// Same bookkeeping as the message tab, on the inbox count.
			unreadInboxCount--;
			inboxCountText.setText(""+unreadInboxCount); 
			if(unreadInboxCount==0){
				inboxCountText.setVisibility(View.GONE);
			}else{
				inboxCountText.setVisibility(View.VISIBLE);
			}
			decrementUnreadBadge();
			if(!ContentFiles.isNetworkAvailable(getActivity())){
				offlineUserMessageIds.add(inboxAdapter.getItem(position).getMessageId());
			}else{
				markUserMessageRead(inboxAdapter.getItem(position).getMessageId());
			}
		}		
	}
	// method for auto mark read of message in auto display of dialog 
	private void autoMarkMessageRead(final int position){
		// Auto display path: sets the flag and lowers the main menu badge, but leaves
		// unreadMessageCount and the tab count text alone.
		int messageId = messageAdapter.getItem(position).getMessageId();
		boolean isRead = messageAdapter.getItem(position).isRead();
			if(!isRead){								
				messageAdapter.getItem(position).setRead(true);	
				decrementUnreadBadge();
				Logger.debug("scroll", "Auto msg read "+ position +" :" + isRead);
				// userMessages is the batch loadInboxPage fills from requestMessageList.
				// Membership there routes the read mark to the app-message call; anything else is
				// treated as a user message. Each branch re-saves its whole batch under the
				// matching preference key.
				if(userMessages.contains(messageAdapter.getItem(position))){  // App Message
					saveMessages(userMessages,true); 
					if(!ContentFiles.isNetworkAvailable(getActivity())){
						offlineAppMessageIds.add(messageId);	
					}else{
						markAppMessageRead(messageId);
					}
				}else{  //User Message
					saveMessages(inboxMessagesBatch,false);
					if(!ContentFiles.isNetworkAvailable(getActivity())){
						offlineUserMessageIds.add(messageId);
					}else{
						markUserMessageRead(messageId);
					}
				}
			}	
	}
	//Method for load sender info.
	private void loadSenderInfo(int senderId,final ImageView profileImageView,final TextView titleView){
		// The request is asynchronous and fills the views when it succeeds; a failure leaves the
		// placeholder image and an empty title.
		messageService.requestSenderInfo(String.valueOf(senderId), new ResponseCallback<UserInfoResponse>() {
			@Override
			public void onSuccess(UserInfoResponse response) {
				// A null image URL or name leaves that view as it was.
				if(response.getData()!=null){
					String imageUrl = response.getData().getIconUrl();
					if(imageUrl!=null)
					imageLoader.displayImage(imageUrl, profileImageView, AppConfig.getInstance().getImageOptions().build());
					String displayname = response.getData().getName();
					if(displayname!=null)titleView.setText(displayname);
				}
				
			}
			
			@Override
			public void onFailure(ServiceError error) {
			}
		});
	}
	
	/**
	 * Built empty with resource 0; getCount, getItem and getView read the messages field directly,
	 * so the adapter's own storage goes unused and callers must notify after changing the list.
	 */
	private void createMessageAdapter() {
		messageAdapter = new ArrayAdapter<Message2>(getActivity(), 0) {

			@Override
			public Message2 getItem(int position) {
				
				return getMessage(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View itemView = convertView;
	        	
	            // Reuses the recycled row when one is given, and inflates a new one only
	            // otherwise.
	            if (itemView == null) {
	                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
	                                                          Context.LAYOUT_INFLATER_SERVICE);
	                itemView = vi.inflate(R.layout.me_message_item, null);
	            }
	            
	            Message2 m = getMessage(position);
	            bindMessageView(itemView, m);
				return itemView;
			}

			@Override
			public int getCount() {
				return messages.size();
			}
			
			public Message2 getMessage(int index) {
	        	return messages.get(index);
	        }
		};		
	}
	/**
	 * Bind data to the message view
	 */
	private void bindMessageView(View itemView, final Message2 m) {
		
		// A message with an image URL shows the display image and hotspots; one without shows the
		// profile image, with sender info fetched only when the title is null.
		final ImageView imgDisplay = (ImageView) itemView.findViewById(R.id.img_display);
		final FrameLayout hotspotFrame = (FrameLayout) itemView.findViewById(R.id.framelayout_messagedialog_displayimage);
		ImageView imgUserProfile = (ImageView) itemView.findViewById(R.id.img_profile);
		TextView txtTitle = (TextView) itemView.findViewById(R.id.txt_title);
		TextView txtSubtitle = (TextView) itemView.findViewById(R.id.txt_subtitle);
		TextView txtMessage = (TextView) itemView.findViewById(R.id.txt_message);
		TextView txtTime = (TextView) itemView.findViewById(R.id.txt_date_time);
		
		// The profile image is hidden while the display image shows, so both never show in the
		// same row.
		if(m.getImageUrl() != null){
			imgDisplay.setVisibility(View.VISIBLE);
			imgUserProfile.setVisibility(View.GONE);
			if(m.getTitle() != null){   // If it has title and display image
				txtTitle.setText(m.getTitle());
			}else{
				// Cleared explicitly because rows are recycled and could otherwise show an earlier
				// message's title.
				txtTitle.setText("");
			}
			imageLoader.displayImage(m.getImageUrl(), imgDisplay, displayOptions, 
					new ImageLoadingListener() {
				
				final Message2 message = m;
				
				@Override
				public void onLoadingStarted(String imageUri, View view) { }
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) { 
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					final Bitmap bitmap = loadedImage;
					final View loadedView = view;
					
					// Keeps the aspect ratio, using the view width or, before layout, the decor
					// view width. Example: width 1080 and a 600x400 bitmap give height 720.
					if(loadedImage != null && loadedImage.getWidth() != 0) {
						int width = view.getWidth();
						float height = (float)(width == 0 ? getActivity().getWindow().getDecorView().getWidth() : width) / bitmap.getWidth() * bitmap.getHeight(); 
						view.getLayoutParams().height = (int)height;
						view.invalidate();
						
						//generate hotspot
						if(message != null && message.getImageLinks() != null && message.getImageLinks().size() >= 0) {
							ViewTreeObserver vto = view.getViewTreeObserver();  
					        if (vto != null) {  
					            // Hotspots wait for the measure that follows the height change;
					            // the listener removes itself so it runs once, and a zero measured
					            // size skips the layout.
					            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {  
				
					                public boolean onPreDraw() {  
					                	ViewTreeObserver obs = loadedView.getViewTreeObserver();
					                    obs.removeOnPreDrawListener(this);  
					                    int finalHeight = loadedView.getMeasuredHeight();  
					                    int finalWidth = loadedView.getMeasuredWidth();  
					                    if(finalHeight > 0 && finalWidth > 0) {
					                    	layoutHotspots(bitmap, loadedView.getMeasuredHeight(), loadedView.getMeasuredWidth(), hotspotFrame, imgDisplay, message);
					                    }
					                    return true;  
					                }  
					            });  
					        }
						}
					}
				}
				
				@Override public void onLoadingCancelled(String imageUri, View view) { }
			});
			
		} else{
			imgDisplay.setVisibility(View.GONE);
			imgUserProfile.setVisibility(View.VISIBLE);
			if(m.getTitle() == null){   //If mas doesn't have title and no display image
				loadSenderInfo(m.getSenderId(),imgUserProfile,txtTitle);
			}else{
				txtTitle.setText(m.getTitle());
			}
			
		}
		
		// Cleared and hidden when empty, for the same recycling reason.
		if(m.getSubTitle()!=null && !m.getSubTitle().isEmpty()){ 
			txtSubtitle.setVisibility(View.VISIBLE);
			txtSubtitle.setText(m.getSubTitle());
		}else{
			txtSubtitle.setVisibility(View.GONE);
		}
		
		
		if(m.getBody() != null) txtMessage.setText(m.getBody());
		else txtMessage.setText("");
		// A missing date leaves the time blank, not text from an earlier row.
		if(m.getDate() != null) 
			txtTime.setText(DateUtils.convertFormat(DateUtils.dateTimeFormat, m.getDate()));
		else txtTime.setText("");
	}
	/**
	 * Rebuilds the frame as the image plus invisible click areas scaled from bitmap pixels to view
	 * pixels.
	 */
	private void layoutHotspots(Bitmap bitmap, int viewHeight, int viewWidth, FrameLayout container, ImageView displayImage, Message2 info){
		// Clearing first stops a recycled row from keeping an earlier message's hotspots.
		container.removeAllViews();
		container.addView(displayImage);
		
		float originalWidth = bitmap.getWidth();
		float originalHeight = bitmap.getHeight();
		
		// Example: a 600 px bitmap shown 1080 px wide gives ratio 1.8, so a link at left 100 with
		// width 50 lands at x 180 with width 90.
		float ratioW = viewWidth / originalWidth;
		float ratioH = viewHeight / originalHeight;
		
		for (final MessageImageLink link : info.getImageLinks()) {
			View hotspot = new View(getActivity());
			
			float hotspotWidth = link.getWidth();
			float hotspotHeight = link.getHeight();
			
			hotspot.setVisibility(View.VISIBLE);
			// Alpha 0 hides the area but keeps it clickable.
			hotspot.setAlpha(0.0f);
			hotspot.setLayoutParams(new FrameLayout.LayoutParams((int)(hotspotWidth * ratioW), (int)(hotspotHeight * ratioH)));
			hotspot.setX(ratioW * link.getLeft());
			hotspot.setY(ratioH * link.getTop());
			hotspot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							// The handler is built with the link and the static callback, then the
							// dialog closes.
							new SchemeUrlHandler(messageService,getActivity(),link.getLinkUrl(),callback);
							dismiss();
						}
					});					
					
				}
			});
			
			container.addView(hotspot);
			
		}
	}
	
	// For inbox
	private ArrayAdapter<Message2> inboxAdapter;
	/**
	 * Mirrors createMessageAdapter over inboxMessages, with the same row binding.
	 */
	private void createInboxAdapter() {
		
		inboxAdapter = new ArrayAdapter<Message2>(getActivity(), 0) {

			@Override
			public Message2 getItem(int position) {
				
				return getMessage(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View itemView = convertView;
	        	
	            if (itemView == null) {
	                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
	                                                          Context.LAYOUT_INFLATER_SERVICE);
	                itemView = vi.inflate(R.layout.me_message_item, null);
	            }
	            
	            Message2 m = getMessage(position);
	            bindMessageView(itemView, m);
				return itemView;
			}

			@Override
			public int getCount() {
				return inboxMessages.size();
			}
			
			public Message2 getMessage(int index) {
	        	return inboxMessages.get(index);
	        }
		};

	}
	//====================================================================================
			private List<Message2> loadCachedUserMessages(){
				// An empty or missing key gives an empty list; a parse error is printed and the
				// empty list is returned.
				List<Message2> messages = new ArrayList<Message2>();
				
				// User messages live in the app preferences, app messages in the settings
				// preferences.
				final SharedPreferences prefs = AppPreferences.getAppPreferences(getActivity());
				String jsonMessages = prefs.getString("key_user_message","");
				if(!jsonMessages.isEmpty()){
					Gson gson = new Gson();
					Type collectionType = new TypeToken<List<Message2>>(){}.getType();
					try {
						messages = gson.fromJson(jsonMessages, collectionType);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Logger.debug("database", "get user message from SharedPreferences in dialog");
				}
				return messages;
			}
			
			private List<Message2> loadCachedAppMessages(){
				List<Message2> messages = new ArrayList<Message2>();
				
				// App messages are read from the settings preferences under the key saveMessages
				// writes for app messages.
				final SharedPreferences prefs = AppPreferences.getSettingsPreferences(getActivity());
				String jsonMessages = prefs.getString("key_app_message","");
				if(!jsonMessages.isEmpty()){
					Gson gson = new Gson();
					Type collectionType = new TypeToken<List<Message2>>(){}.getType();
					try {
						messages = gson.fromJson(jsonMessages, collectionType);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Logger.debug("database", "get app message from SharedPreferences in dialog");
				}
				return messages;
			}
			
			/**
			 * Offline app ids are kept in the settings preferences, next to the cached app
			 * messages.
			 */
			private List<Integer> loadOfflineAppIds(){
				List<Integer> appMessageIds = new ArrayList<Integer>();
				final SharedPreferences prefs = AppPreferences.getSettingsPreferences(getActivity());
				String jsonIds = prefs.getString("key_offline_app_message","");
				if(!jsonIds.isEmpty()){
					Gson gson = new Gson();
					Type collectionType = new TypeToken<List<Integer>>(){}.getType();
					try {
						appMessageIds = gson.fromJson(jsonIds, collectionType);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Logger.debug("database", "get offline app message from SharedPreferences in dialog");
				}
				return appMessageIds;
			}
			
			/**
			 * Offline user ids are kept in the app preferences, next to the cached user messages.
			 */
			private List<Integer> loadOfflineUserIds(){
				List<Integer> userMessageIds = new ArrayList<Integer>();
				
				final SharedPreferences prefs = AppPreferences.getAppPreferences(getActivity());
				String jsonIds = prefs.getString("key_offline_user_message","");
				if(!jsonIds.isEmpty()){
					Gson gson = new Gson();
					Type collectionType = new TypeToken<List<Integer>>(){}.getType();
					try {
						userMessageIds = gson.fromJson(jsonIds, collectionType);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Logger.debug("database", "get offline user message from SharedPreferences in dialog");
				}
				return userMessageIds;
			}
			
			/**
			 * Keeps the messages that have no expiry date or that expire after today.
			 */
			private  List<Message2> filterDisplayable(List<Message2> cachedMessages){
				// The 'Z' is a quoted literal, not a zone pattern, so the parser's zone is set to
				// UTC explicitly.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Taken once, so every message is compared with the same moment.
				Date todayDate = Calendar.getInstance().getTime();
				List<Message2> filterMessages = new ArrayList<Message2>();
				for (int i = 0; i < cachedMessages.size(); i++) {
					Message2 m = cachedMessages.get(i);
					// Finds the first entry with the same id and then tests m itself, so each
					// entry is kept or dropped once and duplicate ids are judged separately.
					message: for (int j = 0; j < cachedMessages.size(); j++) {
						Message2 cm = cachedMessages.get(j);
						if (m.getMessageId() == cm.getMessageId()) {						
							// A message with no expiry date is always kept.
							if (TextUtils.isEmpty(m.getExpiredDate())) {
								filterMessages.add(m);
							} else {
								try {
									Date expiredDate = sdf.parse(m.getExpiredDate());
									Calendar cal1 = Calendar.getInstance();
									Calendar cal2 = Calendar.getInstance();
									cal1.setTime(expiredDate);
									cal2.setTime(todayDate);
									
									// Compared in the default time zone after UTC parsing, so an
									// expiry that falls on today's local date drops the message.
									boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)&&
											cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
									
									// Example: expiry tomorrow is kept, while expiry today or
									// yesterday is dropped.
									if (!sameDay && expiredDate.after(todayDate)) {
										filterMessages.add(m);
									}
								} catch (Exception ex) {
									// show it in case of wrong format
									filterMessages.add(m);
								}
							}
							break message;
						}
					}
				}
				return filterMessages;
			}
			
			/**
			 * Asks the service for a page of app messages and appends it to the shown list, saving
			 * the result.
			 */
			private void requestMessages(String lastMessageId,String requestId ,int pageSize){  //Load message list
				// Set before sending so further scroll callbacks send no duplicate request.
				messageListEnded = true;	 	
				messageService.requestMessageList(AppConfig.getInstance().getAppId(), lastMessageId,requestId, pageSize, autoDisplay, new ResponseCallback<MessageListResponse>() {	
					
					@Override
					public void onSuccess(MessageListResponse response) {
						messageLoadingLayout.setVisibility(View.GONE);					
						updateEndFlag(response);	
						List<Message2> cachedMessages = ((MessageList)(response.getData())).getList();
						// An empty page ends paging; a non-empty one lets the next bottom scroll
						// load more.
						if(cachedMessages.size()>0){
							messageListEnded = false;
						}else{
							messageListEnded = true;
						}
						for(Message2 cm : cachedMessages){
							if(!cm.isRead()){
								unreadMessageCount+=1;
							}
						}
						List<Message2>cachedMessagesFromLocal = loadCachedAppMessages();  //get cached message
						if(cachedMessagesFromLocal != null && cachedMessagesFromLocal.size() > 0){  //Check whether cached message is null or not 
							// The cache only decides whether to filter; filtering runs on the
							// fetched page. Example: on a first run the cache is empty, so the
							// page is added unfiltered and then saved, and later pages are
							// filtered.
							messages.addAll(filterDisplayable(cachedMessages));  // if not null filter expired messages
						}else{
							messages.addAll(cachedMessages);  // if null add to messages
						}
						if(cachedMessages.size()>0){
							messageAdapter.notifyDataSetChanged();
						}
						messageCountText.setText(""+unreadMessageCount); // Showing unread message count
						if(unreadMessageCount ==0){
							messageCountText.setVisibility(View.INVISIBLE);
						}else{
							messageCountText.setVisibility(View.VISIBLE);
						} 
						// The menu badge is set to the sum of both counts, replacing what
						// decrementUnreadBadge left there.
						MainMenu.messageCountView.setText(""+(unreadMessageCount+unreadInboxCount)); // Set unread count to main menu
						MainMenu.messageCount = ""+(unreadMessageCount+unreadInboxCount);
						saveMessages(messages,true);
					}
					@Override
					public void onFailure(ServiceError error) {
						Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
						// Replaces the shown list with the last saved one and stops paging until
						// something clears the flag.
						messages = loadCachedAppMessages();
						messageAdapter.notifyDataSetChanged();
						messageListEnded = true;
						messageLoadingLayout.setVisibility(View.GONE);
					}
				});
			}
			/**
			 * Inbox counterpart of requestMessages, keyed by the session user's id; it also clears
			 * isFirstInboxLoad itself.
			 */
			private void requestInbox(String lastMessageId,String requestId,int pageSize){	
				inboxListEnded = true;		       
		        messageService.requestUserMessageList(AppConfig.getInstance().getAppId(),String.valueOf(UserManager.getInstance().getSession().getUser().getProfile().getUserId()), lastMessageId,requestId, pageSize,autoDisplay, new ResponseCallback<MessageListResponse>() {				
							
					@Override
					public void onSuccess(MessageListResponse response) {	
						inboxLoadingLayout.setVisibility(View.GONE);	
						if(isFirstInboxLoad){ 
							if(response.getData()!=null){
								if(((MessageList)(response.getData())).getList().size()>0)isFirstInboxLoad = false; //Check if there is any first item then set first load is false.
							}						
						}
						List<Message2> cachedMessages = ((MessageList)(response.getData())).getList(); // get message list from response
						if(cachedMessages.size()>0){
							inboxListEnded = false;
						}else{
							inboxListEnded = true;
						}
						for(Message2 cm : cachedMessages){
							if(!cm.isRead()){
								unreadInboxCount+=1;
							}
						}
						List<Message2> cachedMessagesFromLocal = loadCachedUserMessages();		
						if(cachedMessagesFromLocal!=null && cachedMessagesFromLocal.size()>0){
							inboxMessages.addAll(filterDisplayable(cachedMessages));
						}else{
							inboxMessages.addAll(cachedMessages);
						}
						// Saved before the adapter is notified, under the user-message key.
						saveMessages(inboxMessages,false); // save cached Inbox(User) message
						if(((MessageList)(response.getData())).getList().size()>0){
							inboxAdapter.notifyDataSetChanged();
						}
						
						MainMenu.messageCountView.setText(""+(unreadMessageCount+unreadInboxCount)); // set unread count to menu
						MainMenu.messageCount = ""+(unreadMessageCount+unreadInboxCount);
						inboxCountText.setText(""+unreadInboxCount);
						if(unreadInboxCount ==0){
							inboxCountText.setVisibility(View.INVISIBLE);
						}else{
							inboxCountText.setVisibility(View.VISIBLE);
						} 
					}
					
					@Override
					public void onFailure(ServiceError error) {
						Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
						// Reassigning the field is enough, because the inbox adapter reads it on
						// each call.
						inboxMessages = loadCachedUserMessages();
						inboxAdapter.notifyDataSetChanged();
						inboxListEnded = true;
						inboxLoadingLayout.setVisibility(View.GONE);
						}
					});

		 	}
		
		/**
		 * Only clears isFirstMessageLoad, once a response carries at least one item; after that,
		 * scrolling uses the last loaded id as the cursor.
		 */
		private void updateEndFlag(MessageListResponse response){
			if(isFirstMessageLoad){
				if(response.getData() != null) {
					if(((MessageList)(response.getData())).getList().size()>0) isFirstMessageLoad = false;
				}
			}
		}
		/**
		 * Rebuilds the shown list from both batches each time, so each call holds every page
		 * loaded so far in date order.
		 */
		private void mergeMessages(){
			messages.clear();
			messages.addAll(userMessages);
			messages.addAll(inboxMessagesBatch);
			sortByDateDesc(messages);
			messageLoadingLayout.setVisibility(View.GONE);
		}
		
		/**
		 * Loads the next page of app messages and then of user messages
		 * for the auto display dialog and merges them into one list.
		 */
		private void loadInboxPage(){
			// Chains two requests: the app page first, then the user page only if the app page
			// succeeds. The merge runs only after both arrive.
			String lastMessageId;
			if(userMessages.size() == 0)
			{
				lastMessageId = "n";
			}
			else
			{
			Message2 info = userMessages.get(userMessages.size()-1);
			 lastMessageId = String.valueOf(info.getMessageId());
			}
			 messageListEnded = true;	 	
				messageService.requestMessageList(AppConfig.getInstance().getAppId(), lastMessageId,lastRequestId, PAGE_SIZE, autoDisplay, new ResponseCallback<MessageListResponse>() {
					
					@Override
					public void onSuccess(MessageListResponse response) {						
						for(Message2 cm : ((MessageList)(response.getData())).getList()){
							if(!cm.isRead()){
								unreadMessageCount+=1;
							}
						}
						userMessages.addAll(((MessageList)(response.getData())).getList());
						// Captured as final so the inner callback can keep paging alive when only
						// the app page had items.
						final int appPageSize = ((MessageList)(response.getData())).getList().size();
						
						String lastInboxId;
						if(inboxMessagesBatch.size() == 0)
						{
							lastInboxId = "n";
						}
						else
						{ 
						Message2 info = inboxMessagesBatch.get(inboxMessagesBatch.size()-1);
						lastInboxId = String.valueOf(info.getMessageId());
						}
						messageService.requestUserMessageList(AppConfig.getInstance().getAppId(),String.valueOf(UserManager.getInstance().getSession().getUser().getProfile().getUserId()), lastInboxId,lastRequestId, PAGE_SIZE,autoDisplay, new ResponseCallback<MessageListResponse>() {
									
							@Override
							public void onSuccess(MessageListResponse response) {	
								updateEndFlag(response);
								List<Message2> cachedMessages = ((MessageList)(response.getData())).getList();
								// Paging continues if either source returned items. Example: 0
								// user messages and 25 app messages leaves it open.
								if(cachedMessages.size()>0 || appPageSize>0){
									messageListEnded = false;
								}else{
									messageListEnded = true;
								}
								for(Message2 cm : ((MessageList)(response.getData())).getList()){
									if(!cm.isRead()){
										unreadInboxCount+=1;
									}
								}
								inboxMessagesBatch.addAll(((MessageList)(response.getData())).getList());
								
								mergeMessages();
							}	
							@Override
							public void onFailure(ServiceError error) {
								Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
								messageLoadingLayout.setVisibility(View.GONE);
								// A failure clears the end flag, so the next bottom scroll tries
								// again.
								messageListEnded = false;
								}
							});

					}
					@Override
					public void onFailure(ServiceError error) {
						Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
						messageLoadingLayout.setVisibility(View.GONE);
						messageListEnded = false;
						}
				});
		}
			  
		  /**
		   * Compares the second message's date with the first's, which orders newest first; the
		   * shown list is sorted in place.
		   */
		  private void sortByDateDesc(List<Message2> list) {
			  sortComparator = new Comparator<Message2>() {
		        	public int compare(Message2 object1, Message2 object2) {
		    	    	return compareMessages(object1, object2);
		        	}
		        	public int compareMessages(Message2 s1, Message2 s2) {
		        		return s2.getDate().compareTo(s1.getDate());
		        	}        	
			  };
			  Collections.sort(list, sortComparator);
			  // Invalidated rather than changed, so the list redraws every row after the reorder.
			  messageAdapter.notifyDataSetInvalidated();
		  }
		  /**
		   * Sends one read mark; success does nothing, and a failure only shows a toast without
		   * queueing the id again.
		   */
		  private void markAppMessageRead(int messageId){
				messageService.requestReadAppMessage(AppConfig.getInstance().getAppId(), messageId, new ResponseCallback<SimpleResultResponse>(){
					@Override
					public void onSuccess(SimpleResultResponse response) {
					}
					@Override
					public void onFailure(ServiceError error) {
						Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
					}				
				});
			}
			private void markUserMessageRead(int messageId){
				// User marks need the session user's id, so a logged-in session is required here.
				messageService.requestReadMessage(AppConfig.getInstance().getAppId(), String.valueOf(UserManager.getInstance().getSession().getUser().getProfile().getUserId()), messageId, new ResponseCallback<SimpleResultResponse>(){
					@Override
					public void onSuccess(SimpleResultResponse response) {
					}
					@Override
					public void onFailure(ServiceError error) {
						Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
					}				
				});
			}
			//	 Save messageInfo to local SharedPreferences for appID and UserID
			private void saveMessages(List<Message2> messages,boolean isAppMessage){			
			    // Writes the whole list as one JSON string; the write goes through apply, so it is
			    // asynchronous.
			    Gson gson = new Gson();
			    FragmentActivity activity = MessageDialog.this.getActivity();
			    // A detached fragment falls back to the activity HomeActivity.checkLocaleChange
			    // returns; if that is null too, nothing is saved.
			    if (activity == null) {
			    	activity = HomeActivity.checkLocaleChange();
			    	if (activity == null)
			    		return;
			    }
			    String json = gson.toJson(messages);
			    if(isAppMessage){
			    	final SharedPreferences.Editor editor  = AppPreferences.getSettingsPreferences(activity).edit();
				    editor.putString("key_app_message", json);
				    editor.apply();
			    }else{
			    	final SharedPreferences.Editor editor = AppPreferences.getAppPreferences(activity).edit();
				    editor.putString("key_user_message", json);
				    editor.apply();
			    }
				Logger.debug("database", "save messageInfo in dialog");
			}
		//	 Save offline messageId to local SharedPreferences for appID and UserID
			private void saveOfflineIds(List<Integer> ids,boolean isAppMessage){			
			    // Same fallback and key split as saveMessages, for the offline id queues.
			    Gson gson = new Gson();
			    FragmentActivity activity = MessageDialog.this.getActivity();
			    if (activity == null) {
			    	activity = HomeActivity.checkLocaleChange();
			    	if (activity == null)
			    		return;
			    }
			    String json = gson.toJson(ids);
			    if(isAppMessage){  // offline of app must be kept in settingpreference
			    	final SharedPreferences.Editor editor  = AppPreferences.getSettingsPreferences(activity).edit();
				    editor.putString("key_offline_app_message", json);
				    editor.apply();
			    }else{ // offline of user must be kept in profilepreference
			    	final SharedPreferences.Editor editor = AppPreferences.getAppPreferences(activity).edit();
				    editor.putString("key_offline_user_message", json);
				    editor.apply();
			    }
				Logger.debug("database", "save offline id message in dialog");
			}

	 /**
	  * Runs on close button taps and on link taps, since both call dismiss.
	  */
	 @Override
	 public void onDismiss(DialogInterface dialog) {
		 Logger.debug("msg_dissmiss", "dismiss");
		// Lists are saved only outside auto display; the offline queues are saved in both modes.
		saveOfflineIds(offlineAppMessageIds, true);
		saveOfflineIds(offlineUserMessageIds, false);
		if (!autoDisplay) {
			saveMessages(messages,true);
			saveMessages(inboxMessages,false);
		}
		super.onDismiss(dialog);
	}
	 /**
	  * setStyle must come before the dialog is created, so it is applied here, only when
	  * HomeActivity.notifyLanguageChanged returns false.
	  */
	 @Override
	public int show(FragmentTransaction transaction, String tag) {
		if(!HomeActivity.notifyLanguageChanged())
			setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_NoActionBar_Fullscreen);
		return super.show(transaction, tag);
	}
	 
	 	/**
	 	 * Same style rule for the FragmentManager overload.
	 	 */
	 	@Override
	 	public void show(FragmentManager manager, String tag) {
		 	if(!HomeActivity.notifyLanguageChanged())
		 		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_NoActionBar_Fullscreen);
		 	super.show(manager, tag);
	 }

	/**
	 * Follows the tapped message's link and closes the dialog; a null link does nothing, and the
	 * tap does not mark the message read.
	 */
	private OnItemClickListener messageClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Message2 message = (Message2)parent.getItemAtPosition(position);
			final String code = message.getLinkUrl();

			if(code != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						new SchemeUrlHandler(messageService, getActivity(), code, callback);
						dismiss();
					}
				});
			}
		}
	};
	/**
	 * Sends a read mark for an unread message without changing its local flag or counts; the tab
	 * in view decides which call is made. onCreateView replaces it with messageClickListener on
	 * both lists.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Message2 message = (Message2) parent.getItemAtPosition(position);
			if (!message.isRead()) {
				if (isMessageTab) {
					markAppMessageRead(message.getMessageId());
				} else {
					markUserMessageRead(message.getMessageId());
				}

			}
		}
	};
}
