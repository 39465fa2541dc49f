/*
 * Shows the signed-in user's notifications in a dialog, pages more in from the service as the list
 * is scrolled, and keeps the main menu's unread badge in step. The list starts from the arguments
 * bundle or, if that holds none, from a JSON copy in shared preferences. Each loaded page is
 * appended to the same list, which the adapter reads directly. Scrolling marks visible items read
 * and decrements the badge, and reaching the bottom requests the next page using the last item's
 * id as a cursor. On scroll idle and on destroy the list is written back to preferences and
 * published to the main menu.
 */
package melnevex.lib.ookbeeme.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnevex.buffet.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.inbox.Notification2;
import melnevex.lib.ookbeeme.inbox.NotificationList;
import melnevex.lib.ookbeeme.inbox.NotificationListResponse;
import melnevex.lib.ookbeeme.inbox.UserInfoResponse;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.UserManager;

/**
 * The lint suppression is needed because the class has a constructor with arguments;
 * profileSettings arrives only through that constructor, not through the arguments bundle.
 */
@SuppressLint("ValidFragment")
public class NotificationDialog extends DialogFragment {
    private static final String KEY_LIST_NOTIFICATION_INFO = "list_notification_info";
    public static final int PAGE_SIZE = 25;
    private melnevex.lib.ookbeeme.utils.ProfileSettings profileSettings;

    private melnevex.lib.ookbeeme.ApiServiceManager serviceManager;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * True while a page request is in flight. It also stays true after an empty page or a failed
     * request, which stops any further paging for this dialog instance.
     */
    private boolean isLoading;
    /**
     * The visible range recorded at the end of the previous onScroll call; onScroll marks that
     * range read before overwriting it with the new one.
     */
    private int firstVisiblePosition;
    private int lastVisiblePosition = 0;
    /**
     * First visible position at the last scroll idle, used to find rows that were scrolled past
     * since then.
     */
    private int previousFirstVisiblePosition = 0;
    /**
     * Paging cursor sent with the next request. It is replaced by the last loaded item's id once
     * the list is non-empty, so this initial value is used only while nothing is loaded.
     */
    private String lastNotificationId = "n";
    private String sinceValue = "0";
    /**
     * Shared by the adapter, the scroll handlers and the load callbacks. It is replaced wholesale
     * in onCreate and on request failure, and appended to on success.
     */
    private List<Notification2> notifications = new ArrayList<>();
    private ArrayAdapter<Notification2> adapter;
    private ListView listView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout loadingLayout;
    private ImageView closeButton;

    public NotificationDialog() {
        serviceManager = new melnevex.lib.ookbeeme.ApiServiceManager();
    }

    public NotificationDialog(melnevex.lib.ookbeeme.utils.ProfileSettings settings) {
        serviceManager = new melnevex.lib.ookbeeme.ApiServiceManager();
        profileSettings = settings;
    }

    public static NotificationDialog newInstance(NotificationList list, melnevex.lib.ookbeeme.utils.ProfileSettings profileSettings) {
        NotificationDialog fragment = new NotificationDialog(profileSettings);
        Bundle args = new Bundle();
        args.putSerializable(KEY_LIST_NOTIFICATION_INFO, list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        serviceManager.start(getActivity());
        serviceManager.setServiceHolder(UserManager.getInstance().getSession());
    }

    @Override
    public void onStop() {
        serviceManager.release();
        super.onStop();
    }

    public void onResume() {
        super.onResume();
        imageLoader.resume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments bundle must be set, as newInstance does, before onCreate runs. A null list
        // in it falls back to the copy written by saveNotifications.
        NotificationList list = (NotificationList) getArguments().getSerializable(KEY_LIST_NOTIFICATION_INFO);
        if (list != null) {
            notifications = list.getList();
        } else {
            notifications = loadSavedNotifications();
        }
        // Retaining the instance keeps the fields set by the constructor, including
        // profileSettings and serviceManager, across configuration changes.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Serializes the whole list to JSON under one preference key, overwriting the previous copy;
     * apply() writes asynchronously.
     */
    private void saveNotifications(List<Notification2> notificationList) {
        SharedPreferences prefs = melnevex.lib.ookbeeme.AppPreferences.getAppPreferences(getActivity());
        Gson gson = new Gson();
        String json = gson.toJson(notificationList);
        AppLog.Logger.log("database", "save notification in dialog");
        prefs.edit().putString("key_offline_notification", json).apply();
    }

    /**
     * Returns an empty list when nothing was saved. If the stored JSON fails to parse, the
     * exception is printed and the empty list is still returned.
     */
    private List<Notification2> loadSavedNotifications() {
        SharedPreferences prefs = melnevex.lib.ookbeeme.AppPreferences.getAppPreferences(getActivity());
        String json = prefs.getString("key_offline_notification", "");
        List<Notification2> notificationList = new ArrayList<>();
        if (!json.isEmpty()) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<Notification2>>() {
            }.getType();
            try {
                notificationList = gson.fromJson(json, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLog.Logger.log("database", "get data from SharedPreferences in dialog");
        }
        return notificationList;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog's content is set, and that
        // happens only after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.NotificationDialogAnim;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.me_notifications_main, container);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.layout_loading);
        TextView txtTitle = (TextView) view.findViewById(R.id.txt_title_dialog);
        txtTitle.setText(getResources().getString(R.string.Notifications));
        listView = (ListView) view.findViewById(R.id.listview_message);
        listView.setBackgroundColor(Color.WHITE);
        closeButton = (ImageView) view.findViewById(R.id.close_notification);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_notification);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light);
        adapter = createAdapter();
        listView.setAdapter(adapter);

        // Pull-to-refresh only redraws the current rows and stops the spinner; it fetches nothing
        // new.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Marks the range that was visible at the previous callback, because the positions
                // are updated only at the end of this method. Example: if rows 0 to 6 were visible
                // last time, rows 0 to 6 are marked read now.
                for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                    if (notifications.size() > 0)
                        markNotificationRead(i);
                }
                // Reached the end of the list: load the next page
                if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    if (notifications.size() != 0) {
                        // Uses the id of the last loaded item as the cursor, so the service
                        // returns the page after it. With an empty list the previous cursor is
                        // kept.
                        lastNotificationId = String.valueOf(adapter.getItem(notifications.size() - 1).getNotificationId());
                    }
                    loadNotifications(lastNotificationId, sinceValue, PAGE_SIZE);
                    AppLog.Logger.log("scroll", "load");
                }
                // Hides the menu badge once the decrements from markNotificationRead have brought
                // its text to "0".
                if (melnevex.lib.ookbeeme.MainMenu.notificationCountView.getText().equals("0")) {
                    melnevex.lib.ookbeeme.MainMenu.notificationCountView.setVisibility(View.INVISIBLE);
                }
                firstVisiblePosition = firstVisibleItem;
                // Example: firstVisibleItem 10 and visibleItemCount 8 give lastVisiblePosition 17.
                lastVisiblePosition = firstVisibleItem + visibleItemCount - 1;
                AppLog.Logger.log("scroll", "mCurrentFirstVisiblePosition :" + firstVisiblePosition);
                AppLog.Logger.log("scroll", "mLastInScreenPosition :" + lastVisiblePosition);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // On idle, rows are marked only after a downward scroll since the last idle. It
                // marks first the rows scrolled past above the current top, then the visible rows
                // up to but not including lastVisiblePosition. Example: previous first 0, first 12
                // and last 19 mark rows 0 to 11, then 12 to 18.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (previousFirstVisiblePosition < firstVisiblePosition) {
                        for (int i = previousFirstVisiblePosition;
                             i < firstVisiblePosition; i++) {
                            markNotificationRead(i);
                        }
                        for (int i = firstVisiblePosition;
                             i < lastVisiblePosition; i++) {
                            markNotificationRead(i);
                        }
                    }
                    previousFirstVisiblePosition = firstVisiblePosition;
                    AppLog.Logger.log("scroll", "mPreviousFirstVisiblePosition :" + previousFirstVisiblePosition);
                    AppLog.Logger.log("scroll", "idle");
                    // Saving after each idle means the stored copy carries the read flags set
                    // above.
                    persistState();
                }
            }
        });

        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {

                        // runOnUiThread runs the block at once when it is called on the UI thread,
                        // where click callbacks run. The handler receives the clicked item's link,
                        // and the dialog closes after the handler is constructed.
                        if (melnevex.lib.ookbeeme.utils.ContentFiles.isNetworkAvailable(getActivity()))
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    new melnevex.lib.ookbeeme.SchemeUrlHandler(serviceManager, getActivity(),
                                            ((Notification2) parent.getItemAtPosition(position)).getLinkUrl(), profileSettings);
                                    dismiss();
                                }
                            });
                        else
                            Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
                    }
                }
        );

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Decrements the badge once per item, since an item that is already read is skipped. The badge
     * text must parse as an integer, or parseInt throws. Example: badge "5" and an unread item at
     * i mark the item read and set both the badge and notificationCount to "4".
     */
    private void markNotificationRead(int i) {
        if (!adapter.getItem(i).isRead()) {
            adapter.getItem(i).setRead(true);
            AppLog.Logger.log("scroll", "i " + i + " :" + adapter.getItem(i).isRead());
            int count = Integer.parseInt((String) melnevex.lib.ookbeeme.MainMenu.notificationCountView.getText());
            count--;
            melnevex.lib.ookbeeme.MainMenu.notificationCountView.setText("" + count);
            melnevex.lib.ookbeeme.MainMenu.notificationCount = "" + count;
        }
    }

    /**
     * Turns an ISO timestamp into a rough "ago" label from the duration parts between it and now,
     * reading element 0 as days, 1 as hours and 2 as minutes. It returns an empty string when
     * there are no parts. Examples: 800 days give "2 year ago", 400 give " Last year ", 75 give "2
     * month ago" (75/30 = 2), 45 give " Last month", 10 give "10 day ago", 0 days and 3 hours give
     * "3 hour ago", and 0 days, 0 hours and 5 minutes give "5 minute ago".
     */
    private String formatRelativeTime(String timeISO) {
        Calendar cal = Calendar.getInstance();
        String systemTime = melnevex.lib.util.DateUtils.isoFormat.format(cal.getTime());
        String str = "";
        System.out.print("\n" + systemTime + " time ");
        List<Long> times = melnevex.lib.util.DateUtils.getDurationParts(melnevex.lib.util.DateUtils.parseIsoToDate(timeISO), melnevex.lib.util.DateUtils.parseIsoToDate(systemTime));

        if (times.size() == 0) {
            return str;
        }
        System.out.print("\n" + times.get(0) / 30 + " month ");
        if (times.get(0) >= 365 && times.get(0) / 365 >= 2) {
            str = times.get(0) / 365 + " year ago";
        } else if (times.get(0) >= 365 && times.get(0) / 365 < 2) {
            str = " Last year ";
        } else if (times.get(0) / 30 >= 2) {
            str = times.get(0) / 30 + " month ago";
        } else if (times.get(0) / 30 < 2 && times.get(0) >= 30) {
            str = " Last month";
        } else if (times.get(0) != 0) {
            str = times.get(0) + " day ago";
        } else if (times.get(0) == 0 && times.get(1) != 0) {
            str = times.get(1) + " hour ago";
        } else if (times.get(1) == 0) {
            str = times.get(2) + " minute ago";
        }
        return str;
    }

    /**
     * The adapter is built with no backing array. getCount and getItem read the notifications
     * field at call time, so after notifyDataSetChanged the adapter follows any reassignment of
     * that field.
     */
    private ArrayAdapter<Notification2> createAdapter() {
        return new ArrayAdapter<Notification2>(getActivity(), 0) {
            public Notification2 getItem(int position) {
                return getNotification(position);
            }

            public View getView(int position, View convertView,
                                ViewGroup parent) {
                LayoutInflater mInflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new row is inflated on each call, and a sender-info request is started for
                // that row.
                View v = mInflater.inflate(R.layout.me_notification_item,
                        null);

                Notification2 notification = getNotification(position);
                TextView txtTitle;
                TextView txtDetail;
                TextView txtTime;
                boolean isTitleNull = false;
                ImageView imgpro;
                imgpro = (ImageView) v.findViewById(R.id.img_profile);
                txtTitle = (TextView) v.findViewById(R.id.txt_title);
                txtTitle.setText(notification.getTitle());

                txtDetail = (TextView) v.findViewById(R.id.txt_detail);
                txtDetail.setText(notification.getDetail());
                txtTime = (TextView) v.findViewById(R.id.txt_time);
                if (notification.getSendDate() != null) {
                    txtTime.setText(formatRelativeTime(notification.getSendDate()));
                }

                // A null title is flagged so that loadProfileImage can fill the title with the
                // sender's display name when it arrives.
                if (notification.getTitle() == null) {
                    isTitleNull = true;
                } else {
                    txtTitle.setText(notification.getTitle());
                }
                if (notification.getDetail() != null) {
                    txtDetail.setText(notification.getDetail());
                }
                loadProfileImage(notification.getSenderId(), imgpro, txtTitle, isTitleNull);
                return v;
            }

            public int getCount() {
                return notifications.size();
            }

            public Notification2 getNotification(int position) {
                return notifications.get(position);
            }
        };
    }

    /**
     * isLoading is set before the request so that onScroll does not fire a second request for the
     * same page.
     */
    private void loadNotifications(String id, String since, int pageSize) {
        isLoading = true;
        serviceManager.requestNotificationList(melnevex.lib.v3.app.AppConfig.getInstance().getAppId(), String.valueOf(UserManager.getInstance().getSession().getUser().getProfile().getUserId()),
                id, since, pageSize, new ResponseCallback<NotificationListResponse>() {
                    @Override
                    public void onSuccess(NotificationListResponse serviceResponse) {
                        // An empty page leaves isLoading true; this is how reaching the end of the
                        // list stops further requests.
                        if (((NotificationList) serviceResponse.getData()).getList().size() > 0) {
                            isLoading = false;
                        } else {
                            isLoading = true;
                        }
                        // The badge is set to the number of unread items in the loaded list.
                        int unread = 0;
                        for (Notification2 item : notifications) {
                            if (!item.isRead()) unread++;
                        }
                        // Both lists are counted before the new page is appended, so together they
                        // give the unread total of the merged list. Example: 3 unread already
                        // shown plus 2 in the new page set the badge to "5".
                        for (Notification2 item : ((NotificationList) serviceResponse.getData()).getList()) {
                            if (!item.isRead()) unread++;
                        }
                        melnevex.lib.ookbeeme.MainMenu.notificationCountView.setText("" + unread);
                        melnevex.lib.ookbeeme.MainMenu.notificationCount = "" + unread;
                        loadingLayout.setVisibility(View.GONE);
                        // The merged list is saved so that a later failure can restore it.
                        notifications.addAll(((NotificationList) serviceResponse.getData()).getList());
                        saveNotifications(notifications);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(melnevex.lib.ookbeeme.service.ServiceError error) {
                        // On failure the in-memory list is replaced by the last saved copy, and
                        // paging stops because isLoading stays true.
                        notifications = loadSavedNotifications();
                        adapter.notifyDataSetChanged();
                        isLoading = true;
                        loadingLayout.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * Looks up the sender to fill the avatar of the row that started the request. It sets that
     * row's title only when the notification had none, and a failure leaves the row as it is.
     */
    private void loadProfileImage(int userId, final ImageView imgpro, final TextView txtTitle, final boolean isTitleNull) {
        serviceManager.requestSenderInfo(String.valueOf(userId), new ResponseCallback<UserInfoResponse>() {
            @Override
            public void onFailure(melnevex.lib.ookbeeme.service.ServiceError error) {
            }

            @Override
            public void onSuccess(UserInfoResponse result) {
                if (result.getData() != null) {
                    String url = result.getData().getIconUrl();
                    String display_name = result.getData().getName();
                    if (url != null) {
                        imageLoader.displayImage(url, imgpro, melnevex.lib.v3.app.AppConfig.getInstance().getImageOptions().build());
                    }

                    if (isTitleNull && display_name != null) {
                        txtTitle.setText(display_name);
                    }
                }
            }
        });
    }

    /**
     * Publishes the current list to the main menu's static userAccount and writes it to
     * preferences. It is called on scroll idle and from onDestroy.
     */
    private void persistState() {
        NotificationList list = new NotificationList();
        list.setList(notifications);

        melnevex.lib.ookbeeme.MainMenu.userAccount = list;
        saveNotifications(notifications);
    }

    @Override
    public void onDestroy() {
        persistState();
        super.onDestroy();
    }

    /**
     * The frameless full-screen style is applied only outside tablet mode, and it must be set
     * before super.show creates the dialog. In tablet mode the default dialog style is used.
     */
    public int show(FragmentTransaction transaction, String tag) {
        if (!HomeActivity.isTabletMode()) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        }
        return super.show(transaction, tag);
    }

    /**
     * Same behaviour as the transaction variant, for callers that pass a FragmentManager.
     */
    public void show(FragmentManager manager, String tag) {
        if (!HomeActivity.isTabletMode()) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        }
        super.show(manager, tag);
    }
}
