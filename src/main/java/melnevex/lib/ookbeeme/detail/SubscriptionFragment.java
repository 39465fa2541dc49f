/*
 * Lists the signed-in user's magazine subscriptions, lets each one be switched on or off, and lets
 * the user unsubscribe. Each onStart starts the service manager on the current session and, when a
 * network is available, requests the list. The result is stored on the user and in subscriptions,
 * and each item is marked active when its id is a key in the preferences file named after the user
 * id. The switch writes or removes that key, the unsubscribe dialog sends the request and removes
 * the row on success, and the edit button opens or closes all swipe rows. onStop releases the
 * manager.
 */
package melnevex.lib.ookbeeme.detail;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.util.Attributes;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import melnevex.lib.SharedPrefsHelper;
import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.adapter.SubscribeAdapter;
import melnevex.lib.ookbeeme.dialog.QuickSettingFragment;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.subscription.MagazineSubscriptionListCore;
import melnevex.lib.ookbeeme.service.userapi.subscription.SubscriptionItem;
import melnevex.lib.ookbeeme.service.userapi.subscription.SubscriptionList;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ookbeeme.utils.NetworkErrorHelper;

public class SubscriptionFragment extends BaseFragment {

    public static SubscriptionFragment newInstance() {
        return new SubscriptionFragment();
    }

    private ProgressBar progressBar;
    private TextView emptyText;
    private TextView editButton;

    /**
     * Made by createAdapter only after a non-empty load. The edit button and the unsubscribe
     * handler check it for null because it may not exist yet.
     */
    private SubscribeAdapter subscriptionAdapter;

    private List<SubscriptionItem> subscriptions = new ArrayList<>();
    private FrameLayout rootLayout;

    private ListView listView;
    private ArrayAdapter<SubscriptionItem> adapter;
    private View dialogView;
    /**
     * Row index of the subscription being unsubscribed, saved from the adapter callback; -1 after
     * a successful removal means no row is pending.
     */
    private int selectedPosition;

    /**
     * Started in each onStart and released in onStop.
     */
    private ApiServiceManager sessionTracker = new ApiServiceManager();

    @Override
    protected void reloadContent() {
    }

    @Override
    protected String getScreenName() {
        return "subscribed-magazines";
    }

    @Override
    public void onStart() {
        super.onStart();
        setupTracking();
        getPageAnalytics().trackEvent("My Subscription Viewed");

        // The manager is started and given the session before any request is sent.
        sessionTracker.start(getActivity());
        sessionTracker.setServiceHolder(UserManager.getInstance().getSession());
        // Without a network only the dialog is shown; no request is made and the progress bar is
        // left as it is.
        if (!ContentFiles.isNetworkAvailable(getActivity())) {
            NetworkErrorHelper.showNoConnectionDialog(getActivity());
        } else {
            sessionTracker.requestLibraryOwner(new ResponseCallback<MagazineSubscriptionListCore>() {
                @Override
                public void onSuccess(MagazineSubscriptionListCore response) {
                    // The response list is saved on the session's user and then kept for this
                    // screen; both use getList on the same response data.
                    UserManager.getInstance().getSession().getUser().setEntries(((SubscriptionList) response.getData()).getList());
                    subscriptions = ((SubscriptionList) response.getData()).getList();

                    // One preferences file per user, named by the user id as a string. A key's
                    // presence marks that subscription active, and the switch handler stores the
                    // time it was turned on as the value.
                    SharedPreferences activeSubsPrefs = SharedPrefsHelper.getPreferences(getActivity(), UserManager.getInstance().getSession().getUser().getProfile().getUserId() + "");
                    if (subscriptions != null) {
                        for (SubscriptionItem item : subscriptions) {
                            item.setActive(activeSubsPrefs.contains(item.getId()));
                        }
                    }

                    // A null or empty list shows the empty text. Otherwise the adapter is set, and
                    // createAdapter hides the progress bar.
                    if (subscriptions == null || subscriptions.size() == 0) {
                        progressBar.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        listView.setAdapter(createAdapter(subscriptions));
                    }
                }

                @Override
                public void onFailure(ServiceError error) {
                    progressBar.setVisibility(View.GONE);
                    // After a failure the empty text appears only when no earlier load left
                    // subscriptions behind. The error message gets a retry hint in a toast.
                    if (subscriptions == null || subscriptions.isEmpty()) {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(getActivity(), error.getMessage() + " please try again later.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onStop() {
        sessionTracker.release();
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A bundle is made when there is none, so the entry false under
        // QuickSettingFragment.retainTag is always passed to the base onCreate.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean(QuickSettingFragment.retainTag, false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrameLayout root;
        // The view tree is built once and kept in rootLayout; later calls return the same layout
        // without inflating again or rereading the login state.
        if (rootLayout == null) {
            dialogView = inflater.inflate(R.layout.me_custom_subscribe_dialog, container, false);
            setupViews();
            rootLayout = new FrameLayout(getActivity());
            rootLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootLayout.addView(dialogView);
            root = rootLayout;
        } else {
            root = rootLayout;
        }
        return root;
    }

    private void setupViews() {
        RelativeLayout layoutLogin = (RelativeLayout) dialogView.findViewById(R.id.layout_login);
        RelativeLayout layoutNotLogin = (RelativeLayout) dialogView.findViewById(R.id.layout_not_login);
        // Registered users see the login layout and others the not-login layout; the other one is
        // hidden.
        if (UserManager.getInstance().getSession().isRegistered()) {
            layoutLogin.setVisibility(View.VISIBLE);
            layoutNotLogin.setVisibility(View.GONE);
        } else {
            layoutLogin.setVisibility(View.GONE);
            layoutNotLogin.setVisibility(View.VISIBLE);
        }

        progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar1);
        listView = (ListView) dialogView.findViewById(R.id.list_subscribe);
        emptyText = (TextView) dialogView.findViewById(R.id.txt_null_subscription);

        editButton = (TextView) dialogView.findViewById(R.id.edit_subscribe_textView);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles only when rows exist. While the label reads Edit, a press switches it to
                // Done, closes all rows and turns swiping off. Otherwise it goes back to Edit,
                // opens all rows and turns swiping on.
                if (subscriptionAdapter != null && subscriptionAdapter.getCount() > 0) {
                    if (editButton.getText().toString().equalsIgnoreCase(getString(R.string.Edit_upper))) {
                        editButton.setText(getString(R.string.Done_upper));
                        subscriptionAdapter.closeAll();
                        subscriptionAdapter.setSwipeEnabled(false);
                    } else {
                        editButton.setText(getString(R.string.Edit_upper));
                        subscriptionAdapter.openAll();
                        subscriptionAdapter.setSwipeEnabled(true);
                    }
                }
            }
        });
    }

    private SubscribeAdapter createAdapter(List<SubscriptionItem> items) {
        // Shadows the field; when called from onSuccess it is the same list the field holds.
        final List<SubscriptionItem> subscriptions = items;
        if (!subscriptions.isEmpty()) {
            progressBar.setVisibility(View.GONE);
        }
        subscriptionAdapter = new SubscribeAdapter(getActivity(), subscriptions, new SubscribeAdapter.SubscribeListener() {
            @Override
            public void onUnsubscribe(final SubscriptionItem subscription, int position) {
                confirmUnsubscribe(subscription);
                // The dialog is only shown here, so the position is saved before the user answers
                // and is ready for the success callback.
                selectedPosition = position;
            }

            @Override
            public void onSwitchChanged(SubscriptionItem item, boolean isActive, int position) {
                SharedPreferences subsPrefs = SharedPrefsHelper.getPreferences(getActivity(), UserManager.getInstance().getSession().getUser().getProfile().getUserId() + "");
                // Turning off removes the key; turning on stores the current time under the
                // subscription id.
                if (!isActive) {//remove
                    subsPrefs.edit().remove(item.getId()).apply();
                } else {
                    subsPrefs.edit().putLong(item.getId(), System.currentTimeMillis()).apply();
                }
            }
        });
        // Multiple mode lets several swipe rows stay open at once, which openAll from the edit
        // button needs.
        subscriptionAdapter.setMode(Attributes.Mode.Multiple);
        return subscriptionAdapter;
    }

    private void confirmUnsubscribe(final SubscriptionItem subscription) {
        MainMenu.showConfirmDialog(getActivity(), true,
                getResources().getString(R.string.Confirm),
                getResources().getString(R.string.Stop_receiving_future_issues_of) +
                        subscription.getName() +
                        getResources().getString(R.string.magazinewith_question_symbol),
                getResources().getString(R.string.Unsubscribe),
                getResources().getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // The request carries the subscription id. The list is changed only in
                        // onSuccess, once the server has answered.
                        sessionTracker.addLibraryItem(subscription.getId(),
                                new ResponseCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(final Boolean s) {

                                        // The item is dropped from the field's list, the user's
                                        // entry is removed by name, and the adapter row is removed
                                        // by the saved position, which is then cleared.
                                        subscriptions.remove(subscription);
                                        UserManager.getInstance().getSession().getUser().removeEntry(subscription.getName());
                                        if (subscriptionAdapter != null && selectedPosition != -1) {
                                            subscriptionAdapter.removeItem(selectedPosition);
                                            subscriptionAdapter.notifyDataSetChanged();
                                            selectedPosition = -1;
                                        }
                                        // The empty text follows the size of the remaining list.
                                        if (subscriptions.size() == 0) {
                                            emptyText.setVisibility(View.VISIBLE);
                                        } else {
                                            emptyText.setVisibility(View.GONE);
                                        }

                                    }

                                    @Override
                                    public void onFailure(final ServiceError error) {
                                        Toast.makeText(getActivity(), error.getMessage() + " please try again later.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                        // The active key is removed right after sending, without waiting for the
                        // answer.
                        SharedPreferences subsPrefs = SharedPrefsHelper.getPreferences(getActivity(), UserManager.getInstance().getSession().getUser().getProfile().getUserId() + "");
                        subsPrefs.edit().remove(subscription.getId()).apply();
                        // Checked when the dialog button is pressed, before the request's answer
                        // arrives; the label goes back to Edit when the adapter has no rows at
                        // that moment.
                        if (subscriptionAdapter != null && subscriptionAdapter.getCount() <= 0) {
                            editButton.setText(getString(R.string.Edit_upper));
                        }
                    }
                }, null);
    }

    @Override
    public void update(Observable observable, Object data) {

    }
}
