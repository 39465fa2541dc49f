/*
 * Shows the account's registered devices in a full-screen dialog and lets the user delete any
 * device except the one the app runs on. onStart checks the network, picks a session (the shared
 * one from UserManager, or one built around the AuthSession given to setUser) and asks
 * ApiServiceManager for the list, whose callbacks fill the views that setupViews looked up. A
 * delete drops the row at once and sends a remove request through the same manager; a success sets
 * deviceRemoved, which onDismiss hands to the DeviceRemovedListener. The manager is started in
 * onStart and released in onStop.
 */
package melnevex.lib.ookbeeme.detail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevex.buffet.R;

import java.util.List;
import java.util.Observable;

import AppLog.Logger;
import melnevex.lib.AnalyticsApplication;
import melnevex.lib.AppUtils2;
import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.dialog.QuickSettingFragment;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceLocator;
import melnevex.lib.ookbeeme.service.SessionState;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.UserSession;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.device.Device;
import melnevex.lib.ookbeeme.service.userapi.device.ListResponse;
import melnevex.lib.ookbeeme.utils.NetworkErrorHelper;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.StorageUtils;

public class DeviceManagerDialogFragment extends BaseFragment {
	
	/**
	 * Static, so every instance shares it: setupViews reads the value the most recent onCreate
	 * copied from its arguments.
	 */
	private static boolean enableTitleBar;
	/**
	 * Called once per dismiss with true if at least one delete was reported successful while the
	 * dialog was open.
	 */
	public interface DeviceRemovedListener{
		public void onResult(boolean removed);
	}
	
	private static final String ENABLE_TITLE_BAR_KEY = "ENABLE_TITLE_BAR";
	
	private ProgressBar progressBar;
	private ListView deviceList;
	private View rootView;
	private ImageView closeButton;
	private TextView emptyText;
	private FrameLayout container;
	/**
	 * Set only through setUser, together with hasUser; when present, both the listing and
	 * removeDevice use this session in place of UserManager's token.
	 */
	private AuthSession user;	
	/**
	 * Becomes true after the first delete the server reports as successful and is never set back
	 * to false.
	 */
	private boolean deviceRemoved;
	private boolean hasUser;
	private DeviceRemovedListener dismissListener;
	/**
	 * The same list object the adapter reads from, so removeDevice's failure handler can put a row
	 * back and refresh the list.
	 */
	private List<Device> shownDevices;
	
	/**
	 * The flag travels in the arguments Bundle and is read back in onCreate.
	 */
	public static DeviceManagerDialogFragment newInstance(boolean enableTitleBar) {

		DeviceManagerDialogFragment f = new DeviceManagerDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean(ENABLE_TITLE_BAR_KEY, enableTitleBar);
		f.setArguments(args);
		return f;
	}
	
	public void setDismissListener(DeviceRemovedListener listener){
		this.dismissListener = listener;
	}
	
	/**
	 * Must be called before the fragment's views are created and before onStart, since setupViews
	 * and onStart both branch on hasUser.
	 */
	public void setUser(AuthSession user){
		
		this.user = user;
		hasUser = true;
	}
	
	/**
	 * Started in onStart and released in onStop; removeDevice also sends its request through its
	 * inner spice manager.
	 */
	private ApiServiceManager spiceManager = new ApiServiceManager();
	
	@Override
	public void onStart() {
		super.onStart();
		// initialize analytics
		getPageAnalytics();
		getPageAnalytics().trackScreen("My Devices Viewed");
		spiceManager.start(getActivity());
		// Offline, only the no-connection dialog appears and no list is requested.
		if (!StorageUtils.isNetworkAvailable(getActivity())) {
			NetworkErrorHelper.showNoConnectionDialog(getActivity());
		} else {					
			SessionState<ServiceLocator> sessionState = UserManager.getInstance().getSession();
			
			// A separate UserSession wraps the supplied AuthSession: the request code -2 and
			// reset() are applied to it before it becomes that session's token, and the new state
			// takes the current API's copy() as its data.
			if(hasUser){
				user.setRequestCode(-2);
				UserSession userSession = new UserSession("ManageUser");
				sessionState = new SessionState<>(userSession,user);
				sessionState.setData(UserManager.getInstance().getApi().copy());
				user.reset();
				userSession.setToken(user);
			}
			spiceManager.setServiceHolder(sessionState);
			spiceManager.requestOwnedItems(new ResponseCallback<ListResponse>() {

				@Override
				public void onSuccess(ListResponse result) {
					// A null or empty list shows the empty text; the adapter is still set, and its
					// getCount returns 0 for a null list.
					if(result.getData().getList() == null || result.getData().getList().size() == 0){
						progressBar.setVisibility(View.GONE);
						emptyText.setVisibility(View.VISIBLE);
					}
					deviceList.setAdapter(createDeviceAdapter(result.getData().getList()));
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onFailure(ServiceError error) {
					// On failure the list is left without an adapter and only a short toast is
					// shown.
					progressBar.setVisibility(View.GONE);
					Toast.makeText(getActivity(), "Could not load devices.", Toast.LENGTH_SHORT).show();
				}
			});
		}

	}
	
	@Override
	public void onStop() {
		// Released before super.onStop, pairing with the start in onStart so each visible period
		// has its own running manager.
		spiceManager.release();
		super.onStop();
	}


	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
		// Both branches slide in from the bottom; only the second uses the fragment's own theme
		// and asks for no title, which must be requested before any content is set.
		Dialog dialog = null;
		
		if (!HomeActivity.notifyLanguageChanged()) {

			dialog = new Dialog(getActivity(),R.style.OkkbeeAppBaseTheme);
			dialog.getWindow().getAttributes().windowAnimations = R.style.SlideWindowAnimationFormBottom;
		} else {
			dialog = new Dialog(getActivity(),getTheme());
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().getAttributes().windowAnimations = R.style.SlideWindowAnimationFormBottom;
		}
		return dialog;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The bundle is created when null so the retain flag can always be written before
		// super.onCreate receives it.
		if(savedInstanceState == null)savedInstanceState = new Bundle();
		savedInstanceState.putBoolean(QuickSettingFragment.retainTag, false);
		super.onCreate(savedInstanceState);
		enableTitleBar = getArguments().getBoolean(ENABLE_TITLE_BAR_KEY);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, 
			Bundle savedInstanceState) {
		// The view tree is built once and cached in container; later calls return the same
		// FrameLayout, which wraps rootView and fills its parent.
		if (this.container == null) {
			rootView = inflater.inflate(R.layout.me_custom_notification_dialog, container, false);
			setupViews();
			this.container = new FrameLayout(getActivity());
			this.container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			this.container.addView(rootView);
			return this.container;
		} else {
			return this.container;
		}
	}
	
	private void setupViews() {
		RelativeLayout layoutLogin = (RelativeLayout) rootView.findViewById(R.id.layout_login);
		RelativeLayout layoutNotLogin = (RelativeLayout) rootView.findViewById(R.id.layout_not_login);
		RelativeLayout titleBar = (RelativeLayout) rootView.findViewById(R.id.manage_devices_title);
		
		// The logged-in layout shows when either setUser supplied a user or the shared session is
		// registered; otherwise the not-logged-in layout replaces it.
		boolean isRegistered = UserManager.getInstance().getSession().isRegistered();
		// The title bar is only ever made visible here, and only for the logged-in layout.
		if (hasUser || isRegistered) {
			if(enableTitleBar){
				titleBar.setVisibility(View.VISIBLE);
			}
			layoutLogin.setVisibility(View.VISIBLE);
			layoutNotLogin.setVisibility(View.GONE);
		} else {
			layoutLogin.setVisibility(View.GONE);
			layoutNotLogin.setVisibility(View.VISIBLE);
		}
		deviceList = (ListView) rootView.findViewById(R.id.list_notification);
		deviceList.setSelector(android.R.color.transparent);
		emptyText = (TextView) rootView.findViewById(R.id.txt_null_device);
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
		closeButton = (ImageView) rootView.findViewById(R.id.close_notification);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	/**
	 * Resource id 0 leaves ArrayAdapter's own row inflation unused: getView inflates
	 * me_mydevice_item itself, and getCount and getItem read the devices list directly instead of
	 * the adapter's internal storage, so changing the list and calling notifyDataSetChanged is
	 * enough to refresh.
	 */
	private ArrayAdapter<Device> createDeviceAdapter(final List<Device> devices) {
		shownDevices = devices;
		ArrayAdapter<Device> adapter = new ArrayAdapter<Device>(getActivity(),0) {
			@Override
			public Device getItem(int position) {
				return getDevice(position);
			}
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Recycled rows keep their layout; every field and the delete listener are rebound
				// below for the new position.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.me_mydevice_item, null);
				}
				final Device device = getDevice(position);

				TextView txt_platform = (TextView) convertView.findViewById(R.id.txt_platform);
				TextView txt_date = (TextView) convertView.findViewById(R.id.txt_date);
				TextView txt_time = (TextView) convertView.findViewById(R.id.txt_time);
				TextView txt_deviceId = (TextView) convertView.findViewById(R.id.txt_device_id);

				txt_platform.setText(device.getPlatform());
				// Date and time are hidden, leaving platform and device id as the only visible
				// text.
				txt_date.setVisibility(View.INVISIBLE);
				txt_time.setVisibility(View.INVISIBLE);
				txt_deviceId.setText(device.getDeviceId());
				
				ImageView delete = (ImageView) convertView.findViewById(R.id.btn_delete);
				
				Logger.log("ID","localID " + device.getDeviceId());
				Logger.log("ID","MatchineID " + StorageManager.storageLabel);
				// the current device cannot remove itself (it signs in as the device agent, "deva/" + its id)
				if(device.getDeviceId().equals(AppUtils2.getDeviceAgent())){
					delete.setVisibility(View.GONE);
				} else{
					delete.setVisibility(View.VISIBLE);
				}
				
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogInterface.OnClickListener onClickOK = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The row leaves the list at once, before the server replies, and
								// a failed call puts it back.
								devices.remove(device);
								removeDevice(device);
								// Removing the last row shows the empty text; a later failure in
								// removeDevice hides it again.
								if (devices.size() == 0) {
									emptyText.setVisibility(View.VISIBLE);
								}
								notifyDataSetChanged();
							}
						};
						MainMenu.showConfirmDialog(getActivity(),true, "Delete", "Are you sure to delete this device?",
								"OK", "Cancel",onClickOK,null);
						
					}
				});
				
				return convertView;
			}

			@Override
			public int getCount() {
				return devices == null ? 0 : devices.size();
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}

			public Device getDevice(int position) {
				return devices.get(position);
			}

		};


		// A no-op listener: tapping a row does nothing, only the delete button acts.
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		return adapter;
	}
	
	/**
	 * The token comes from the shared session unless setUser supplied one, but the request itself
	 * is always built from the shared session's history API.
	 */
	private void removeDevice(final Device device) {
		AuthSession authSession = UserManager.getInstance().getSession()
				.getUser().getToken();
		if(hasUser){
			authSession = user;
		}
		
		com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest removeRequest = UserManager.getInstance().getSession()
				.getData().getHistoryApi().removeDevice(authSession,
				authSession.getUserId(), device.getDeviceKey(),
				device.getDeviceSecret(),AppConfig.getInstance().getAppId());

		spiceManager.getSpiceManager().execute(removeRequest,
				new com.octo.android.robospice.request.listener.RequestListener() {
					@Override
					public void onRequestSuccess(Object result) {
						// A false result leaves the row removed and deviceRemoved unchanged.
						handleRemoveResult((Boolean)result);
					}

					@Override
					public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException exception) {
						// The device goes back at the end of the list, not at its old position.
						shownDevices.add(device);
						emptyText.setVisibility(View.GONE);
						((ArrayAdapter<?>) deviceList.getAdapter()).notifyDataSetChanged();
						Toast.makeText(getActivity(), "Could not delete this device.", Toast.LENGTH_SHORT).show();
					}
					public void handleRemoveResult(Boolean success){
						// Success also sends a "remove-device" analytics event labelled with the
						// device's name.
						if(success){
							deviceRemoved = true;
							((AnalyticsApplication) AppConfig.getInstance().getAppContext())
							.trackEvent("registered-devices",
									"remove-device", device.getDeviceName());
						}
						
					}
				});
	}
	
	@Override
	protected void onViewReady() {
	}

	@Override
	protected String getScreenName() {
		return "registered-devices";
	}

	@Override
	public void update(Observable observable, Object data) {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs after super.onDismiss; without a listener the result is dropped.
		if(dismissListener != null){
			dismissListener.onResult(deviceRemoved);
		}
	}

}
