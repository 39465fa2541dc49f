/*
 * Builds and places an anchored popup used in two settings: reader panels for color, font size and
 * brightness, and a catalog action menu whose two list views sit in a ViewSwitcher, one listing
 * actions and one listing share targets. The constructors choose the layout and look up the child
 * views that later methods rely on, so a setter only works on the views its constructor found. Row
 * clicks become either share intents built from the magazineInfo field and shareType, or calls on
 * the MagazineItemListener callback, with a content-warning dialog in front of mature titles.
 * show2 measures the popup, places it above or below the anchor, aims the arrow and picks an
 * animation style.
 */
package melnevex.lib.ookbeeme.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.melnevex.buffet.R;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.analytic.AnalyticEvent;
import melnevex.lib.analytic.AnalyticsObservable;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineIssueInfo;
import melnevex.lib.ookbeeme.utils.MagazineItemListener;
import melnevex.lib.ui.EPUBActivity;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.ui.chooser.QuickActionBase;
import melnevex.lib.ui.chooser.QuickActionItem;
import melnevex.lib.ui.touch.TouchCallback;
import melnevex.lib.v3.storage.AppSettings;

/**
 * Popup state lives in fields set by one of four constructors; members that belong to another
 * popup kind stay null, for example viewSwitcher is assigned only for the discover layout.
 */
public class ActionPopupMenu extends QuickActionBase
{
	/**
	 * layoutid is matched against MODE_COLOR (0), MODE_BRIGHTNESS (1) and MODE_FONT (2); any other
	 * value falls back to the generic popup layout, which gets no dismiss listener. The inflated
	 * layout must hold a scroller view, because scroller is used right after to find tracks and
	 * the user id text. For example layoutid 1 inflates the brightness panel, and dismissing it
	 * calls touchCallback.onPopupDismissed.
	 */
	public ActionPopupMenu(View view,int layoutid,TouchCallback touchCallback) {
		super(view);
		// Stored before applyDefaultDismissListener runs, since the default listener forwards
		// dismissals to it.
		this.touchCallback = touchCallback;
		items 		   = new ArrayList<QuickActionItem>();
		context 	   = view.getContext();
		inflater	   = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(layoutid==MODE_COLOR) {
			popupView      = (ViewGroup) inflater.inflate(R.layout.epub_popupwindow_colormode, null);
			
			applyDefaultDismissListener();			
		}else if(layoutid==MODE_FONT) {
			popupView      = (ViewGroup) inflater.inflate(R.layout.epub_popupwindow_fontmode, null);
			
			applyDefaultDismissListener();
		}else if(layoutid==MODE_BRIGHTNESS){
			popupView      = (ViewGroup) inflater.inflate(R.layout.epub_popupwindow_brightness, null);
			
			applyDefaultDismissListener();
		}else{
			popupView      = (ViewGroup) inflater.inflate(R.layout.popup, null);
		}	
		// The arrows are looked up after the layout choice so setArrowMargin in show2 can move
		// whichever ones the chosen layout holds.
		arrowDown = (ImageView) popupView.findViewById(R.id.arrow_down);
		arrowUp   = (ImageView) popupView.findViewById(R.id.arrow_up);
		
		// The inflated view becomes the popup's content here; later lookups search this same tree.
		setContentView(popupView);
		
		scroller     = (ScrollView) popupView.findViewById(R.id.scroller);
		tracksLayout = (ViewGroup) scroller.findViewById(R.id.tracks);
		userIdText   = (TextView) scroller.findViewById(R.id.txtUserID);
		
		// MODE_ITEM_PREVIEW makes applyAnimationStyle pick the style from the anchor's horizontal
		// position.
		animationMode = MODE_ITEM_PREVIEW;			
	}
	
	/**
	 * Generic constructor: any layout resource is inflated, showArrowItems decides whether
	 * setArrowMargin changes arrow visibility, and action_type becomes shareType, which selects
	 * the kind of share address and text. Only me_action_discover gets further wiring through
	 * initFromLayout.
	 */
	public ActionPopupMenu(final View anchor,final int layout_res,final boolean showArrowItems,final int action_type) {
		super(anchor);
		arrowsEnabled = showArrowItems;
		anchorView = anchor;
		shareType  = action_type;
		items 		   = new ArrayList<QuickActionItem>();
		context 	   = anchor.getContext();
		inflater	   = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupView      = (ViewGroup) inflater.inflate(layout_res, null);
		setContentView(popupView);
		animationMode = MODE_ITEM_PREVIEW;
		// Must run after setContentView, since it looks up children of popupView and changes the
		// anchor's icon.
		initFromLayout(layout_res);
	}
	/**
	 * Builds a list popup from me_menu_share that shows the caller's adapter; click handling is
	 * attached later through setItemClickListener.
	 */
	public ActionPopupMenu(final View anchor,final ArrayAdapter<QuickActionItem> adapter) {
		super(anchor);
		anchorView = anchor;
		items 		   = new ArrayList<QuickActionItem>();
		context 	   = anchor.getContext();
		inflater	   = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupView      = (ViewGroup) inflater.inflate(R.layout.me_menu_share, null);
		setContentView(popupView);
		animationMode = MODE_ITEM_PREVIEW;
		initListViews(adapter);
	}
	/**
	 * Binds the adapter to listView; actionListView is the view setItemClickListener later uses.
	 */
	private void initListViews(final ArrayAdapter<QuickActionItem> adapter){
		arrowDown = popupView.findViewById(R.id.arrow_down);
		arrowUp   = popupView.findViewById(R.id.arrow_up);		
		actionListView  = (ListView) popupView.findViewById(R.id.listView);
		actionListView.setAdapter(adapter);
	}
	/**
	 * Precondition: actionListView must already be found, which the adapter constructor and the
	 * discover layout do.
	 */
	public void setItemClickListener(final AdapterView.OnItemClickListener listener){
		actionListView.setOnItemClickListener(listener);
	}
	/**
	 * magazineInfo feeds the share text, the share key and every callback call; set it before the
	 * rows can be clicked.
	 */
	public void setMagazineInfo(final MagazineInfo mag_info){
		this.magazineInfo = mag_info;
	}
	/**
	 * callback receives subscribe, library, read and preview requests and answers isInLibrary and
	 * isSubscribed while rows are drawn; while it is null, rows are drawn without those checks.
	 */
	public void setCallback(MagazineItemListener eventcallback){
		callback = eventcallback;
	}
	/**
	 * Wires the discover layout: listView1 (shareListView) and listView2 (actionListView) sit in
	 * viewSwitcher. The anchor must be an ImageView; it shows the active icon while the popup is
	 * open, and the dismiss listener restores the normal icon. The slide-left animations are what
	 * showNext and showPrevious play when moving between the two lists. Other layouts pass through
	 * untouched.
	 */
	private void initFromLayout(final int layout_res){
		if (layout_res == R.layout.me_action_discover){
			viewSwitcher  = (ViewSwitcher) popupView.findViewById(R.id.viewSwitcher1);			
			arrowDown = popupView.findViewById(R.id.arrow_down);
			arrowUp   = popupView.findViewById(R.id.arrow_up);
			shareListView  = (ListView) popupView.findViewById(R.id.listView1);
			actionListView  = (ListView) popupView.findViewById(R.id.listView2);
			shareIcon = (ImageView)anchorView;
			shareIcon.setImageResource(R.drawable.ic_action_active);
			setDismissListener(new PopupWindow.OnDismissListener() {					
				public void onDismiss() {
					shareIcon.setImageResource(R.drawable.ic_action);
				}
			});
			Animation in =AnimationUtils.loadAnimation(context, R.anim.me_slide_in_from_left); 
			Animation out =AnimationUtils.loadAnimation(context, R.anim.me_slide_out_to_left); 
			viewSwitcher.setInAnimation(in);
			viewSwitcher.setOutAnimation(out);
		}
	}
	// share type 1 links to a book, share type 3 to an audio title
	private String buildShareUrl(final String key){
		String link = "http://books.example/magazine/issue/"+key;
		if (shareType == 1) {
			link = "https://books.example/book/"+key;
		}
		if (shareType == 3) {
			link = "https://books.example/audio/"+key;
		}
		return link;
	}
	
	/**
	 * Sends the share address as plain text through ACTION_SEND with no target package, so the
	 * system offers every app that accepts text. When no app can take it, startActivity throws
	 * ActivityNotFoundException and an alert asks the user to install an email app; its OK button
	 * only closes the dialog.
	 */
	public void shareByEmail( final String key){
		Intent i = new Intent(android.content.Intent.ACTION_SEND);   
		i.putExtra(android.content.Intent.EXTRA_TITLE, "Book Reader");
		i.putExtra(android.content.Intent.EXTRA_TEXT, buildShareUrl(key));
		i.setType("text/plain");
		try{
			context.startActivity(i);
		}catch(ActivityNotFoundException ex ){
			new AlertDialog.Builder(context)
		    .setTitle(Html.fromHtml("<font color='#000000'>You don't have email application!</font>"))
		    .setMessage("Please install some application email..")					    
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

		        public void onClick(DialogInterface dialog, int which) {
		        	
		            dialog.dismiss();
		        }
		     }).create().show();
		}
	}
	/**
	 * Shares to one fixed app package: the text is an intro line (share_detail_part1, or
	 * share_detail_part1_1 when shareType is 1; shareType 3 keeps the default here) with the title
	 * and app name, then the share address. If that package is not installed, startActivity throws
	 * and a browser opens a web share page, with the encoded intro and address joined as the text
	 * parameter and the encoded code as t.
	 */
	private void shareToTwitter(final String key){
		String intro_txt = context.getResources().getString(R.string.share_detail_part1)+" "+magazineInfo.getTitle()+" "+
				context.getResources().getString(R.string.share_detail_part2)+context.getResources().getString(R.string.app_name)+"\n";
		
		if (shareType == 1) {
			intro_txt = context.getResources().getString(R.string.share_detail_part1_1)+" "+magazineInfo.getTitle()+" "+
					context.getResources().getString(R.string.share_detail_part2)+context.getResources().getString(R.string.app_name)+"\n";
		}
		Intent i = new Intent(android.content.Intent.ACTION_SEND);   
		i.putExtra(android.content.Intent.EXTRA_TITLE, buildShareUrl(key));
		i.putExtra(android.content.Intent.EXTRA_TEXT,intro_txt+buildShareUrl(key) );
		i.setType("text/plain");
		// Restricting the package is what makes a missing app raise ActivityNotFoundException and
		// reach the web path.
		i.setPackage("com.twitter.android");
		Intent sendIntent =null; 
		
		try{
			context.startActivity(i);
		}catch(ActivityNotFoundException ex){
			try {
				// URLEncoder escapes the spaces, the newline and the address so they survive as
				// query values; the two encoded parts are joined with nothing between them beyond
				// the intro's trailing newline.
				sendIntent = new Intent(Intent.ACTION_VIEW,
				        Uri.parse("https://twitter.com/intent/tweet?text=" +
				            URLEncoder.encode(intro_txt, "UTF-8") +
				          URLEncoder.encode(buildShareUrl(key), "UTF-8") +"&t="+ 
				            URLEncoder.encode(magazineInfo.getCode(), "UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			context.startActivity(sendIntent);
		}
	}
	/**
	 * Same flow as shareToTwitter with another app package and another web share page, where the
	 * encoded intro and address go into the u parameter and the code into t.
	 */
	private void shareToFacebook(final String key){
		String intro_txt = context.getResources().getString(R.string.share_detail_part1)+" "+magazineInfo.getTitle()+" "+
				context.getResources().getString(R.string.share_detail_part2)+context.getResources().getString(R.string.app_name)+"\n";
		
		if (shareType == 1) {
			intro_txt = context.getResources().getString(R.string.share_detail_part1_1)+" "+magazineInfo.getTitle()+" "+
					context.getResources().getString(R.string.share_detail_part2)+context.getResources().getString(R.string.app_name)+"\n";
		}
		Intent i = new Intent(android.content.Intent.ACTION_SEND);   
		i.putExtra(android.content.Intent.EXTRA_TITLE, buildShareUrl(key));
		i.putExtra(android.content.Intent.EXTRA_TEXT, intro_txt+buildShareUrl(key));
		i.setType("text/plain");
		i.setPackage("com.facebook.katana");
		Intent sendIntent =null; 
		
		try{
			context.startActivity(i);
		}catch(ActivityNotFoundException ex){
			try {
				sendIntent = new Intent(Intent.ACTION_VIEW,
				        Uri.parse("http://www.facebook.com/sharer.php?u=" +
				            URLEncoder.encode(intro_txt, "UTF-8") +
				          URLEncoder.encode(buildShareUrl(key), "UTF-8") +"&t="+ 
				            URLEncoder.encode(magazineInfo.getCode(), "UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			context.startActivity(sendIntent);
		}
	}
	/**
	 * Turns an in-app scheme link into the id that follows its kind marker. The cut point is the
	 * marker length plus the prefix length, so the marker is expected directly after the prefix.
	 * Example: with a 12-character prefix followed by "b/9876", contains("b/") matches and
	 * substring(14) returns "9876".
	 */
	private String extractIssueId(final String scheme_url){
		if (scheme_url != null) {
			// A link shorter than HomeActivity.schemeUrlPrefix counts as a wrong prefix. On a
			// wrong prefix, an unknown kind or null, an error dialog is shown (none for null) and
			// "" is returned.
			if (!scheme_url.startsWith(HomeActivity.schemeUrlPrefix)) {
				// The context is cast to Activity for the dialog, so this path needs the popup to
				// be anchored in an Activity.
				MainMenu.showConfirmDialog((Activity)context, false,
						context.getResources().getString(R.string.Error), 
						context.getResources().getString(R.string.Invalid_scheme_url)+" ("+HomeActivity.schemeUrlPrefix+") ", 
						context.getResources().getString(R.string.OK), null, null, null);
				
				return "";
			}
			// Markers are tried in the order mi/, b/, au/, and the first one found anywhere in the
			// link decides the cut length.
			if (scheme_url.contains("mi/")) {
				return scheme_url.substring("mi/".length()+HomeActivity.schemeUrlPrefix.length(), scheme_url.length());
			}
			if (scheme_url.contains("b/")) {
				return scheme_url.substring("b/".length()+HomeActivity.schemeUrlPrefix.length(), scheme_url.length());
			}
			if (scheme_url.contains("au/")) {
				return scheme_url.substring("au/".length()+HomeActivity.schemeUrlPrefix.length(), scheme_url.length());
			}
			MainMenu.showConfirmDialog((Activity)context, false,
					context.getResources().getString(R.string.Error), 
					context.getResources().getString(R.string.Invalid_scheme_url), 
					context.getResources().getString(R.string.OK), null, null, null);
		}
		return "";
	}
	/**
	 * Opens the messaging app through an sms: VIEW intent with the share message in the sms_body
	 * extra. Any exception, including no app to handle it, is caught and shown as a Not_Supported
	 * error dialog.
	 */
	private void shareBySms( final MagazineInfo magazine){
		try{
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setData(Uri.parse("sms:"));
			sendIntent.putExtra("sms_body", buildShareMessage(magazine)); 
			context.startActivity(sendIntent);
		}catch(Exception e){
			MainMenu.showConfirmDialog((Activity)context, false,
					context.getResources().getString(R.string.Error), 
					context.getResources().getString(R.string.Not_Supported), 
					context.getResources().getString(R.string.OK), null, null, null);
			e.printStackTrace();
		}
	}

	/**
	 * Sends the share message as text to one fixed app package; when that app is missing,
	 * startActivity throws ActivityNotFoundException, which is caught here and shown as a
	 * Not_Supported error.
	 */
	private void shareByLine( final MagazineInfo magazine){
		try{
			Intent i = new Intent(android.content.Intent.ACTION_SEND); 
			i.putExtra(android.content.Intent.EXTRA_TEXT, buildShareMessage(magazine));
			i.setType("text/plain");
			i.setPackage("jp.naver.line.android");
			context.startActivity(i);
		}catch(Exception e){
			MainMenu.showConfirmDialog((Activity)context, false,
					context.getResources().getString(R.string.Error), 
					context.getResources().getString(R.string.Not_Supported), 
					context.getResources().getString(R.string.OK), null, null, null);
			e.printStackTrace();
		}
	}	
	/**
	 * Builds the full share text with its address. The title comes from the magazineInfo field,
	 * while the id comes from the argument: the issue id from its link by default, its code for
	 * shareType 1 and its audio id for shareType 3. The default text, including the extractIssueId
	 * call and any dialog it raises, is built first and then replaced when shareType is 1 or 3.
	 */
	private String buildShareMessage(final MagazineInfo magazine){
		String intro_txt =  context.getResources().getString(R.string.share_detail_part1)+" "+magazineInfo.getTitle()+" "+
				context.getResources().getString(R.string.share_detail_part2)+context.getResources().getString(R.string.app_name)+
				"\n"+"http://books.example/magazine/issue/"+extractIssueId(magazine.getLink());
		if (shareType == 1) {
			intro_txt = context.getResources().getString(R.string.share_detail_part1_1)+" "+magazineInfo.getTitle()+" "+
					context.getResources().getString(R.string.share_detail_part2)+context.getResources().getString(R.string.app_name)+
					"\n"+"https://books.example/book/"+magazine.getCode();
		}
		if (shareType == 3) {
			intro_txt = context.getResources().getString(R.string.share_detail_part1_audio_book)+" "+magazineInfo.getTitle()+" "+
					context.getResources().getString(R.string.share_detail_part2)+context.getResources().getString(R.string.app_name)+
					"\n"+"https://books.example/audio/"+magazine.getAudioId();
		}
		return intro_txt;
	}
	/**
	 * The list is stored in bottomItems and shown in actionListView through
	 * createItemAdapter(false), the share-target list of the discover layout. Clicks are
	 * dispatched by position, so the list must be ordered as back, the two app-package shares,
	 * email, SMS and the last app-package share; positions past 5 only dismiss. Position 0 slides
	 * back to the action list and keeps the popup open, and every other position dismisses after
	 * its share call.
	 */
	public void setTopItems(List<QuickActionItem> topItems){
		bottomItems = topItems;
		actionListView.setAdapter(createItemAdapter(false));
		actionListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					viewSwitcher.showPrevious();
					break;
				case 1:
					
					// Share keys come from the current magazineInfo link; an invalid link gives an
					// empty key plus an error dialog, and the share still goes ahead with that
					// key.
					shareToFacebook(extractIssueId(magazineInfo.getLink()));
					dismiss();
					break;
				case 2:
					shareToTwitter(extractIssueId(magazineInfo.getLink()));
					dismiss();
					break;
				case 3:
					shareByEmail(extractIssueId(magazineInfo.getLink()));
					dismiss();
					break;
				case 4:
					shareBySms(magazineInfo);
					dismiss();
					break;
				case 5:
					shareByLine(magazineInfo);
					dismiss();
					break;
				default:
					dismiss();
					break;
				}
			}});
	}
	/**
	 * The list is stored in topItems and shown in shareListView through createItemAdapter(true),
	 * so these rows get the library and subscription checks. Clicks are matched by title rather
	 * than position: Share slides to the share list, Subscribed and added go straight to the
	 * callback, and every other title goes through onActionSelected and its content check.
	 * createItemAdapter rewrites these titles while drawing, so a click follows the state last
	 * drawn for that row.
	 */
	public void setBottomItems(List<QuickActionItem> bottomItems){
		this.topItems = bottomItems;
		shareListView.setAdapter(createItemAdapter(true));
		shareListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Titles are compared with localized resources, so item titles must come from the
				// same string resources to match any branch.
				String item_str = topItems.get(position).getTitle();
				if (item_str.equals(context.getResources().getString(R.string.Share))) {
					viewSwitcher.showNext();
				}else if (item_str.equals(context.getResources().getString(R.string.Subscribed))) {
					callback.subscribe(magazineInfo);
					dismiss();
				}else if (item_str.equals(context.getResources().getString(R.string.added))) {
					callback.addToLibrary(magazineInfo,shareType);
					dismiss();
				}else{
					onActionSelected(item_str);
					dismiss();
				}
			}
			
		});
	}
	
	/**
	 * Gates an action on mature content. A null magazineInfo shows a short toast and does nothing;
	 * a non-mature title, or a mature one while the warning flag reads false, runs the action at
	 * once. Otherwise a two-button warning dialog decides, and the action then runs only from the
	 * first listener.
	 */
	private void onActionSelected(final String action) {
		if( magazineInfo == null) {
			Toast.makeText(context, "null data", Toast.LENGTH_SHORT).show();
			return;
		}
		if( !magazineInfo.isMatureContent()) {// not mature content
			performAction(action);
			return;
		}
		
		if( !AppSettings.isContentWarningShown(context) ) {
			performAction(action);
			return;
		}
		
		Resources resources = context.getResources();
		// The first listener runs the action whatever the answer and, on confirm, clears the
		// warning flag through acknowledgeMatureContent so later mature titles skip this dialog.
		// The second listener does not run the action; it turns on parental control and publishes
		// PARENTAL_CONTROL_ENABLED, clearing the flag too when confirm is true.
		DialogHelper.showTwoButtonDialog(context, true, 
				resources.getString(R.string.content_warning),
				resources.getString(R.string.content_warning_detail),
				resources.getString(R.string.I_understand),
				resources.getString(R.string.don_want_to_see),
				new DialogHelper.OnAnswerListener() {
					
					@Override
					public void onAnswer(boolean confirm) {
						if( confirm ) {
							acknowledgeMatureContent(context);
						}
						performAction(action);
					}
				}, 
				new DialogHelper.OnConfirmResultListener() { //prevent from seeing mature content
					
					@Override
					public void onResult(boolean confirm) {
						if( confirm ) {
							acknowledgeMatureContent(context);
						}
						AppSettings.setParentalControl(context, true);
						AnalyticsObservable.getInstance().publish(new AnalyticEvent(AnalyticEvent.PARENTAL_CONTROL_ENABLED, null));
					}
				});
	}
	
	/**
	 * Writes false to the content-warning flag, the value onActionSelected takes as run without
	 * asking.
	 */
	private void acknowledgeMatureContent(Context context) {
		AppSettings.setContentWarningShown(context,false);
	}
	
	/**
	 * Maps the localized title to one callback call; a title matching none of the four strings
	 * does nothing. Needs callback set, since it is called without a null check.
	 */
	private void performAction(final String action) {
		if (action.equals(context.getResources().getString(R.string.Read_Now))) {
			callback.readNow(magazineInfo,shareType);
		}else if (action.equals(context.getResources().getString(R.string.addto_lib))) {
			callback.addToLibrary(magazineInfo,shareType);
		}else if (action.equals(context.getResources().getString(R.string.Subscribe))) {
			callback.subscribe(magazineInfo);
		}else if (action.equals(context.getResources().getString(R.string.Preview))) {
			callback.preview(magazineInfo);
		}
	}
	/**
	 * Holds the last adapter built by createItemAdapter; each call replaces it.
	 */
	private ArrayAdapter<QuickActionItem> itemAdapter;
	private ImageView shareIcon;
	private ViewSwitcher viewSwitcher;
	private MagazineIssueInfo magazineIssueInfo;
	private MagazineInfo magazineInfo;
	private MagazineItemListener callback;
	/**
	 * 1 selects book texts and addresses, 3 audio ones, anything else magazine issue ones; it is
	 * also passed on to the callback's library and read calls.
	 */
	private int shareType;
	/**
	 * Animation modes read by applyAnimationStyle; the constructors all start in
	 * MODE_ITEM_PREVIEW.
	 */
	protected static final int MODE_ITEM_SHARE      = 1;
	protected static final int MODE_ITEM_LIBRARY    = 2;
	protected static final int MODE_ITEM_SUBSCRIBE  = 3;
	protected static final int MODE_ITEM_READ       = 4;
	protected static final int MODE_ITEM_PREVIEW    = 5;
	
	/**
	 * Layout selectors compared with the first constructor's layoutid.
	 */
	private static int MODE_COLOR      = 0;
	private static int MODE_BRIGHTNESS = 1;
	private static int MODE_FONT       = 2;
	
	/**
	 * Builds an adapter whose count and rows come from topItems when topList is true and from
	 * bottomItems otherwise, ignoring the ArrayAdapter's own storage. The list field is read at
	 * call time, so reassigning it changes what the adapter shows. Each getView inflates a fresh
	 * action_item_list row instead of reusing convertView.
	 */
	private ListAdapter createItemAdapter(final boolean topList) {
		itemAdapter  = new ArrayAdapter(context, 0)
		{
             // Serves getItem, so item lookups hit the same list as the drawn rows.
             public QuickActionItem getAction(final int position) {
           	  if(topList){
           		return topItems.get(position);
               }
           	  return bottomItems.get(position);
             }
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                
	     			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     			View item_view = inflater.inflate(R.layout.action_item_list, null);
		     		TextView txtTitle  = (TextView) item_view.findViewById(R.id.textView1);
		     		ImageView imgTitle = (ImageView) item_view.findViewById(R.id.imageView1);
		     		ImageView rightArrow = (ImageView) item_view.findViewById(R.id.img_arrow_right);
		     		QuickActionItem quickActionItem = null;
		     		if(topList){
		     			quickActionItem  = topItems.get(position);
		     		}else{
		     			quickActionItem  = bottomItems.get(position);
		     		}
		     		txtTitle.setText(quickActionItem.getTitle());
		     		imgTitle.setImageResource(quickActionItem.getIconResId());
		     		// Read Now rows get the large bold text; rows of the list built with topList
		     		// false also get the filled background and light text.
		     		if (quickActionItem.getTitle().equals(context.getResources().getString(R.string.Read_Now))) {
		     			
						txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.action_item_big_textsize));
						txtTitle.setTypeface(txtTitle.getTypeface(), Typeface.BOLD);
						if ((!topList)) {
							item_view.setBackgroundColor(getContext().getResources().getColor(R.color.bg_melnevex_me));
							txtTitle.setTextColor(context.getResources().getColor(R.color.text_white_gray_selector));
						}
					}else if (quickActionItem.getTitle().equals(context.getResources().getString(R.string.addto_lib)) || quickActionItem.getTitle().equals(context.getResources().getString(R.string.added))) {
						if (topList && (callback != null)) {
							if (callback.isInLibrary(magazineInfo,shareType))  {
									quickActionItem.setTitle(context.getResources().getString(R.string.added));
									txtTitle.setTextColor(context.getResources().getColorStateList(R.color.text_greenwhite_selector));
									txtTitle.setText(context.getResources().getString(R.string.added));
									imgTitle.setImageResource(R.drawable.me_action_addtolib_already_selector);
							}else {
								txtTitle.setText(context.getResources().getString(R.string.addto_lib));
								quickActionItem.setTitle(context.getResources().getString(R.string.addto_lib));
								txtTitle.setTextColor(context.getResources().getColorStateList(R.color.text_bluewhite_selector));
								imgTitle.setImageResource(R.drawable.me_action_addtolib_selector);
							}
						}
					}else if (quickActionItem.getTitle().equals(context.getResources().getString(R.string.Subscribe)) || quickActionItem.getTitle().equals(context.getResources().getString(R.string.Subscribed))) {
						if (topList && (callback != null)) {
							if (callback.isSubscribed(magazineInfo))  {
								txtTitle.setText(context.getResources().getString(R.string.Subscribed));
								quickActionItem.setTitle(context.getResources().getString(R.string.Subscribed));
								txtTitle.setTextColor(context.getResources().getColorStateList(R.color.text_orangewhite_selector));
								imgTitle.setImageResource(R.drawable.me_action_fav_already_selector);
							}else {
								txtTitle.setText(context.getResources().getString(R.string.Subscribe));
								quickActionItem.setTitle(context.getResources().getString(R.string.Subscribe));
								txtTitle.setTextColor(context.getResources().getColorStateList(R.color.text_bluewhite_selector));
								imgTitle.setImageResource(R.drawable.me_action_fav_selector);
							}
						}
					}else if(position == getCount()-1){
						if(topList){
							rightArrow.setVisibility(ImageView.VISIBLE);
						}else{
							rightArrow.setVisibility(ImageView.GONE);
						}
					}
					return item_view;
            }
			@Override
			public int getCount() {
				int size = 0;
				if(topList){
					size = topItems.size();
				}else{
					size = bottomItems.size();
				}
				return size;
			}
			
			@Override
			public Object getItem(int position) {
				return getAction(position);
			}
         };
        return itemAdapter;
	}
	
	
    private final int ITEM_TOP = 0;
    private final int ITEM_UP	= 1;
    private final int ITEM_DOWN = 2;
    private final int ITEM_LEFT = 3;
    private final int ITEM_RIGHT = 4;
    
    private final int ANIM_LEFT = 0;
    private final int ANIM_RIGHT = 1;
    private final int ANIM_CENTER = 2;
    private final int ANIM_REFLECT = 3;
    private final int ANIM_FOURTH = 4;
    private final int ANIM_FIFTH = 5;
	private final View popupView;
	private int animationMode;
    private final Context context;
    private final LayoutInflater inflater;  
  
    private View arrowUp;
    private View arrowDown;
    
    private TextView userIdText;
    
    private ArrayList<QuickActionItem> items;
    private ViewGroup tracksLayout;
    private ScrollView scroller;
    private View anchorView;
    /**
     * Forwards dismissals to touchCallback; the first constructor, the one that stores
     * touchCallback, is the only one that registers it.
     */
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            touchCallback.onPopupDismissed();
        }
    };

    private final boolean showArrows = true;
    private final boolean hideArrows = false;
    /**
     * When false, setArrowMargin still moves the arrow but leaves both arrows' visibility as the
     * layout set it.
     */
    private boolean arrowsEnabled = true;
    private TouchCallback touchCallback;

	private Window window;
	private int aboveAnchor;
	
	private SeekBar brightnessBar;
	private ContentResolver cResolver;

	private ListView shareListView;

	private ListView actionListView;

	private List<QuickActionItem> topItems = new ArrayList<QuickActionItem>();

	private List<QuickActionItem> bottomItems = new ArrayList<QuickActionItem>();

	/**
	 * Radio button id to check in the font panel, kept in step with the chosen size by
	 * setFontSizeSelection and the change listener.
	 */
	private int fontSizeId;
	
    /**
     * Builds the me_menu_share popup around its scroller and tracks container, which addItemViews
     * fills; unlike the adapter constructor it does not look up the list view.
     */
    public ActionPopupMenu(final View anchor) {
        super(anchor);
        anchorView = anchor;
        items 		   = new ArrayList<QuickActionItem>();
		context 	   = anchor.getContext();
		inflater	   = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupView      = (ViewGroup) inflater.inflate(R.layout.me_menu_share, null);
		arrowDown = (ImageView) popupView.findViewById(R.id.arrow_down);
		arrowUp   = (ImageView) popupView.findViewById(R.id.arrow_up);		
		setContentView(popupView);
		scroller     = (ScrollView) popupView.findViewById(R.id.scroller);
		tracksLayout = (ViewGroup) scroller.findViewById(R.id.tracks);
		userIdText   = (TextView) scroller.findViewById(R.id.txtUserID);
		animationMode = MODE_ITEM_PREVIEW;		
		
    }

    /**
     * Maps a point size to its radio button: 14 small, 16 medium, 18 large, 20 the _ll button, 22
     * xl, 24 xxl. Any other size leaves fontSizeId as it was, so the previous choice stays
     * checked. Call it before setupFontSizeControls, which reads the id.
     */
    public void setFontSizeSelection(int fontSize)
    {
    	Log.i("Quickaction curFontsize", ""+fontSize);
    	switch(fontSize)
    	{
    	case 14:
    		fontSizeId = R.id.radiobtn_fontsize_s;
    		break;
    	case 16:
    		fontSizeId = R.id.radiobtn_fontsize_m;
    		break;
    	case 18:
    		fontSizeId = R.id.radiobtn_fontsize_l;
    		break;
    	case 20:
    		fontSizeId = R.id.radiobtn_fontsize_ll;
    		break;
    	case 22:
    		fontSizeId = R.id.radiobtn_fontsize_xl;
    		break;
    	case 24:
    		fontSizeId = R.id.radiobtn_fontsize_xxl;
    		break;
    	}
    }
    
    /**
     * Checks the stored button and listens for changes; each new choice calls changeFontSize on
     * the context cast to EPUBActivity, so this panel needs that activity, and records the id so a
     * later setup restores it. The group comparison ignores events from any other group.
     */
    public void setupFontSizeControls()
    {
    	final SegmentedGroup segmentText = (SegmentedGroup) popupView.findViewById(R.id.segment_text_epubpopup);
    	// Checking before the listener is attached keeps the initial selection from calling
    	// changeFontSize.
    	segmentText.check(fontSizeId);
    	segmentText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		
    		@Override
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
    			
    			if(group == segmentText)
    			{
	    			if(checkedId == R.id.radiobtn_fontsize_s)
	    			{
	    				((EPUBActivity)context).changeFontSize(14);
	    				fontSizeId = R.id.radiobtn_fontsize_s;
	    			}
	    			else if(checkedId == R.id.radiobtn_fontsize_m)
	    			{
	    				((EPUBActivity)context).changeFontSize(16);
	    				fontSizeId = R.id.radiobtn_fontsize_m;
	    			}
	    			else if(checkedId == R.id.radiobtn_fontsize_l)
	    			{
	    				((EPUBActivity)context).changeFontSize(18);
	    				fontSizeId = R.id.radiobtn_fontsize_l;
	    			}
	    			else if(checkedId == R.id.radiobtn_fontsize_ll)
	    			{
	    				((EPUBActivity)context).changeFontSize(20);
	    				fontSizeId = R.id.radiobtn_fontsize_ll;
	    			}
	    			else if(checkedId == R.id.radiobtn_fontsize_xl)
	    			{
	    				((EPUBActivity)context).changeFontSize(22);
	    				fontSizeId = R.id.radiobtn_fontsize_xl;
	    			}
	    			else if(checkedId == R.id.radiobtn_fontsize_xxl)
	    			{
	    				((EPUBActivity)context).changeFontSize(24);
	    				fontSizeId = R.id.radiobtn_fontsize_xxl;
	    			}
	    		}
    		}
    	});
    }
    
    private int brightness;
    private boolean autoBrightness;
    /**
     * Binds the seek bar to the system screen brightness, on the same 0 to 255 scale as the
     * setting. It reads the current level and whether automatic mode is on; if a setting is
     * missing, the exception is printed and any field not yet read keeps its earlier value (0 and
     * false at first).
     */
    public void setupBrightnessControls()
    {
    	brightnessBar = (SeekBar) popupView.findViewById(R.id.seekbar_epub_brightness);
        cResolver = context.getContentResolver();
        
        brightnessBar.getProgressDrawable().setColorFilter(Color.parseColor("#22000000"), PorterDuff.Mode.SRC_IN);
        
        brightnessBar.setMax(255);
    	try {
			brightness = android.provider.Settings.System.getInt(
					  cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS);
			
			if( android.provider.Settings.System.getInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
				autoBrightness = true;
			else
				autoBrightness=false;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
        brightnessBar.setProgress(brightness);
        
        brightnessBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener (){
            // On release the final value is written, covering levels between the steps written
            // while dragging.
            public void onStopTrackingTouch (SeekBar seekBar) {
            	seekBar.setProgress(brightness);
	            android.provider.Settings.System.putInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, brightness);
            }
            public void onStartTrackingTouch (SeekBar seekBar) {
            	// Automatic mode would override manual writes, so each touch switches the system
            	// to manual; autoBrightness is not cleared, so later touches write manual mode
            	// again.
            	if(autoBrightness)
                {
	                android.provider.Settings.System.putInt(
	                		cResolver,android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
	                		android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
            }
            
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
            	
            	// While dragging, only multiples of 15 are written to the system, for example 30
            	// and 45 but not 37; brightness still tracks every value, so release writes the
            	// exact one.
            	if(progress % 15 ==0)
            		android.provider.Settings.System.putInt( cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, progress);
            	
            	brightness = progress;
            }
        });
    }
    
  
	
    /**
     * A later call replaces the listener set earlier on the inherited popupWindow.
     */
    private void setDismissListener(PopupWindow.OnDismissListener popupListener){
    	popupWindow.setOnDismissListener(popupListener);
    }
    
    private void applyDefaultDismissListener(){
    	setDismissListener(dismissListener);
	}

    /**
     * pos should be one of the MODE_ITEM_* values; any other value makes applyAnimationStyle set
     * no style.
     */
    public void setAnimationMode(int pos)
    {
    	animationMode = pos;
    }

    /**
     * Items are only stored here; addItemViews is what turns them into rows.
     */
    public void addItem(final QuickActionItem item) {
        items.add(item);    
    }

    /**
     * Places the popup next to the anchor in screen coordinates. The anchor's rectangle and the
     * popup's measured size decide the x position, the side with more room decides above or below,
     * and the scroller is shrunk when the popup is taller than that room. It then aims the arrow,
     * chooses the animation style and shows the window at the computed corner.
     */
    public void show2() {
        preShow();

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0],
        							location[1],
        							location[0] + anchor.getWidth(),
        							location[1] + anchor.getHeight());

    	popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        popupView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootHeight  = popupView.getMeasuredHeight();
        int rootWidth   = popupView.getMeasuredWidth();
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        
        // Example: screen 1080 wide, anchor at left 900 and 100 wide, popup 400 wide: 1300 > 1080,
        // so xpos = 900 - 300 = 600 and the popup's right edge lines up with the anchor's at 1000.
        // An anchor wider than the popup gets the popup centered on it; otherwise both left edges
        // match.
        int xpos;
        
        // Adjust X pos.
        if (anchorRect.left + rootWidth > screenWidth) {
        	xpos = anchorRect.left - (rootWidth-anchor.getWidth());
        } else {
        	if (anchor.getWidth() > rootWidth) {
        		xpos = anchorRect.centerX() - (rootWidth/2);
        	} else {
        		xpos = anchorRect.left;
        	}
        }

        // Arrow position measured from the popup's left edge; in the example above 950 - 600 =
        // 350.
        int arrowPos = anchorRect.centerX()-xpos;
        
        int dyTop = anchorRect.top;
        int dyBottom = screenHeight - anchorRect.bottom;
        
        // Ties go below, since above needs strictly more room above than below.
        boolean showArrowAbove = dyTop > dyBottom;

        int ypos;
        if (showArrowAbove) {
        	// Too tall for the space above: the scroller is cut to that space minus one anchor
        	// height and the popup is pinned 15 pixels from the top.
        	if (rootHeight > dyTop) {
        		scroller.getLayoutParams().height = dyTop - anchor.getHeight();
        		ypos            = 15;
        	} else {
        		ypos = anchorRect.top - rootHeight;
        	}
        } else {
    		// Below the anchor the popup starts at its bottom edge, and the scroller is capped to
    		// the space left under it.
    		ypos = anchorRect.bottom;

    		if (rootHeight > dyBottom) {
    			scroller.getLayoutParams().height = dyBottom;
    		}
       }
        // Above the anchor the popup shows its down arrow, below it the up arrow.
        setArrowMargin(((showArrowAbove) ? R.id.arrow_down : R.id.arrow_up), arrowPos);
        applyAnimationStyle(screenWidth, anchorRect.centerX(), showArrowAbove);

        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xpos, ypos);
    }

    /**
     * Picks the enter and exit animation: popups above the anchor get PopUp styles, those below
     * get PopDown styles. In MODE_ITEM_PREVIEW, popupWidth holds the anchor center minus half the
     * arrow width and is compared with quarters of the screen. Example: screen 1080 (quarter 270),
     * anchor center 950, arrow 20 wide: 940 is not below 810, so Right is used; 500 would give
     * Center and 200 Left.
     */
    private void applyAnimationStyle(int screenWidth, int anchorX, boolean showArrowAbove) {
    	int arrowWidth = arrowUp.getMeasuredWidth();
    	int popupWidth = anchorX - (arrowWidth/2);
        switch(animationMode)
        {
	        case MODE_ITEM_SHARE:
	        	popupWindow.setAnimationStyle((showArrowAbove) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
				break;
	        case MODE_ITEM_LIBRARY:
	        	popupWindow.setAnimationStyle((showArrowAbove) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
				break;
	        case MODE_ITEM_SUBSCRIBE:
	        	popupWindow.setAnimationStyle((showArrowAbove) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
				break;
	        case MODE_ITEM_READ:
	        	popupWindow.setAnimationStyle((showArrowAbove) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
				break;
	        case MODE_ITEM_PREVIEW:
	        	if(popupWidth <= screenWidth/4)
	        	{
	        		popupWindow.setAnimationStyle((showArrowAbove) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
	        	}
	        	else if(popupWidth > screenWidth/4 && popupWidth < (screenWidth/4)*3)
	        	{
	        		popupWindow.setAnimationStyle((showArrowAbove) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
	        	}
	        	else
	        	{
	        		popupWindow.setAnimationStyle((showArrowAbove) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
	        	}
				
			break;
			default:break;
        }
    }

    /**
     * Inflates one focusable, clickable row per stored item, in insertion order, and appends it to
     * tracksLayout when that container exists. Each item's getColor value is passed on as the text
     * color.
     */
    private void addItemViews() {

        String title 		    = null;
        Drawable icon		    = null;
		View.OnClickListener listener = null;
		
        int actionId 			= -1;
		
    	for (int i = 0; i < items.size(); i++) {
			title 		= items.get(i).getTitle();
            actionId    = items.get(i).getColor();
			icon        = items.get(i).getIcon();
			
			listener    = items.get(i).getClickListener();
			
			View container = createItemView(title, icon,actionId,listener);

            container.setFocusable(true);
            container.setClickable(true);

            if (tracksLayout != null) {
            	tracksLayout.addView(container);
            }
        }

    }
    /**
     * viewStatus is applied directly as a text color value; the text reads the localized User_ID
     * label, a colon and the given id. Needs txtUserID inside the scroller of the inflated layout.
     */
    public void setUserId(final String text,final int viewStatus){
    	userIdText.setTextColor(viewStatus);
    	userIdText.setText(context.getResources().getString(R.string.User_ID)+" : "+text);
    }
    /**
     * Inflates one me_action_item row and fills only what is given, so a null icon or title leaves
     * the layout's own. Titles naming a font family, compared without case, are drawn in that
     * family so the row previews it, and a non-null listener makes the whole row respond to
     * clicks.
     */
    private View createItemView(final String title, final Drawable icon,final int color, View.OnClickListener listener) {
        LinearLayout container =   (LinearLayout) inflater.inflate(R.layout.me_action_item, null);

        ImageView img     = (ImageView) container.findViewById(R.id.icon);
        TextView text     = (TextView) container.findViewById(R.id.title);

        if (icon != null) 	img.setImageDrawable(icon);
        
        if (title != null) {
        	text.setText(title);
        	if(title.equalsIgnoreCase("Sans-Serif"))
        	{
        		text.setTypeface(Typeface.SANS_SERIF);
        	}
        	else if(title.equalsIgnoreCase("Sans-Serif-Light"))
        	{
        		text.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        	}
        	else if(title.equalsIgnoreCase("Serif"))
        	{
        		text.setTypeface(Typeface.SERIF);
        	}
        }
		// -1 keeps the layout's default text color
		if (color != -1) 	text.setTextColor(color);        

        if (listener != null)	container.setOnClickListener(listener);

        return container;
    }

    /**
     * Moves the chosen arrow so its center sits at requestedX inside the popup: the left margin is
     * requestedX minus half the up arrow's width, used for both arrows. Example: requestedX 350
     * with a 20-pixel arrow gives a margin of 340. With arrowsEnabled the chosen arrow is shown
     * and the other made invisible, which keeps its space in the layout.
     */
    private void setArrowMargin(final int whichArrow, final int requestedX) {
		int arrowPos = (requestedX) - arrowUp.getMeasuredWidth()/2;
		View showArrow = (whichArrow == R.id.arrow_up) ? arrowUp : arrowDown;
		if (arrowsEnabled) showArrow.setVisibility(View.VISIBLE);
		
		final int hideArrow  = (whichArrow == R.id.arrow_up) ? R.id.arrow_down : R.id.arrow_up;
		View hideArrowView = (hideArrow == R.id.arrow_up) ? arrowUp : arrowDown;
		
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
		params.leftMargin = arrowPos;
		if (arrowsEnabled) hideArrowView.setVisibility(View.INVISIBLE);
    }

}
