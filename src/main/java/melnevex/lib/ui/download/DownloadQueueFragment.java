/*
 * Shows the download queue in a fragment or dialog, as an expandable, draggable RecyclerView fed
 * by DownloadExpandableAdapter. A queue listener and a background polling task both reload the
 * adapter from the download queue; polling does so about three times a second, skipping reloads
 * during a drag. Header buttons ask for confirmation before clearing or restarting the queue, and
 * the edit toggle stops the current download while items are reordered. Views and wrappers are
 * built in onViewCreated. onStart registers the listener and runs polling; onStop undoes both and
 * restarts pending downloads; onDestroy releases the wrappers.
 */
package melnevex.lib.ui.download;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.Observable;

import melnevex.lib.AppResources;
import melnevex.lib.AppUtils;
import melnevex.lib.DownloadQueue;
import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.ui.touch.OnItemClickListener;

/**
 * Lint is told to accept a fragment whose only constructor takes arguments.
 */
@SuppressLint("ValidFragment")
public class DownloadQueueFragment extends BaseFragment {
    //region header-views
    private TextView titleView;
    private TextView restartButton;
    private TextView statusView;

    //endregion
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    private RecyclerView.Adapter adapter;
    private RecyclerViewExpandableItemManager expandableItemManager;
    private RecyclerViewDragDropManager wrapperManager;
    private RecyclerViewTouchActionGuardManager swipeManager;
    private DownloadExpandableAdapter expandableAdapter;
    private ProgressPollTask downloadTask;
    private DownloadItemAdapter itemAdapter;
    /**
     * Handles only the queue edit button: it toggles edit mode and then redraws the rows.
     */
    private OnItemClickListener toggleListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view) {

            if (view.getId() == AppResources.Id.queueEditButton) {
                toggleEditMode();
                refreshAdapter();
            }
        }
    };
    private static final String EXPANDABLE_STATE_KEY = "RecyclerViewExpandableItemManager";
    private final boolean isDialog;
    private final boolean showHeader;
    /**
     * Each queue change rebuilds the groups from the queue before the rows are redrawn.
     */
    private DownloadQueue.QueueListener queueListener = new DownloadQueue.QueueListener() {
        @Override
        public void onQueueChanged() {
            expandableAdapter.loadData();
            refreshAdapter();

        }
    };
    /**
     * -1 keeps the layout's own header colour; the colour is read only in initViews, so
     * setHeaderColor must be called before the view is created.
     */
    private int headerColor = -1;

    public DownloadQueueFragment(boolean isDialog, boolean showHeader) {
        this.isDialog = isDialog;
        this.showHeader = showHeader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.Layout2.downloadQueue, container, false);

    }

    private void setupButtons() {

        // Despite its name, titleView is the clear button. The queue is cleared in the
        // negative-click callback; the positive callback does nothing.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showActionDialog(getActivity(), true, getString(AppResources.StringIds.clearQueueTitle), getString(AppResources.StringIds.clearQueueMessage),
                        getString(AppResources.StringIds.dialogCancel), getString(AppResources.StringIds.dialogConfirm), true, false, new DialogHelper.OnPositiveClickListener() {
                            @Override
                            public void onPositiveClick() {

                            }
                        }, new DialogHelper.OnNegativeClickListener() {
                            @Override
                            public void onNegativeClick() {
                                DownloadQueue.getInstance().clearAll();
                            }
                        });
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showActionDialog(getActivity(), true, getString(AppResources.StringIds.restartQueueTitle), getString(AppResources.StringIds.restartQueueMessage),
                        getString(AppResources.StringIds.dialogCancel), getString(AppResources.StringIds.dialogConfirm), true, false, new DialogHelper.OnPositiveClickListener() {
                            @Override
                            public void onPositiveClick() {

                            }
                        }, new DialogHelper.OnNegativeClickListener() {
                            @Override
                            public void onNegativeClick() {
                                // The restart is wired like clear: restartAll runs in the
                                // negative-click callback.
                                DownloadQueue.getInstance().restartAll();
                            }
                        });
            }
        });
        // setupButtons runs on every onStart; the null check starts only the first poll task, and
        // onStart replaces a stopped one.
        if (downloadTask == null) {
            downloadTask = new ProgressPollTask();
            downloadTask.execute(new Void[0]);
        }

    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(savedInstanceState);
    }

    private void initViews(Bundle savedInstanceState) {
        // statusView is the edit toggle, and its text also records the current mode.
        titleView = (TextView) getView().findViewById(AppResources.Id.queueClearButton);
        restartButton = (TextView) getView().findViewById(AppResources.Id.queueRestartButton);

        statusView = (TextView) getView().findViewById(AppResources.Id.queueEditButton);
        statusView.setOnClickListener(toggleListener);

        recyclerView = (RecyclerView) getView().findViewById(AppResources.Id.queueRecyclerView);

        layoutManager = new LinearLayoutManager(getActivity());
        // Restores which groups were expanded, from the state saved in onSaveInstanceState.
        Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable(EXPANDABLE_STATE_KEY) : null;
        expandableItemManager = new RecyclerViewExpandableItemManager(eimSavedState);
        swipeManager = new RecyclerViewTouchActionGuardManager();
        swipeManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        swipeManager.setEnabled(true);
        wrapperManager = new RecyclerViewDragDropManager();
        expandableAdapter = new DownloadExpandableAdapter();
        itemAdapter = new DownloadItemAdapter(getActivity(), expandableItemManager, expandableAdapter);
        // The item adapter is wrapped first by the expandable manager and then by the drag-drop
        // manager; the outermost wrapper is what the RecyclerView is given.
        adapter = expandableItemManager.createWrappedAdapter(itemAdapter);
        adapter = wrapperManager.createWrappedAdapter(adapter);
        SwipeDismissItemAnimator animator = new SwipeDismissItemAnimator();


        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(animator);
        recyclerView.setHasFixedSize(false);
        // All three managers must be attached after the adapter is set on the RecyclerView.
        swipeManager.attachRecyclerView(recyclerView);
        wrapperManager.attachRecyclerView(recyclerView);
        expandableItemManager.attachRecyclerView(recyclerView);
        TextView headerView = (TextView) getView().findViewById(AppResources.Id.queueHeader);

        if (showHeader) {
            if (headerColor != -1) {
                headerView.setBackgroundColor(headerColor);
            }

            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }


        // Every group starts expanded.
        for (int i = 0; i < expandableAdapter.getGroupCount(); i++) {
            expandableItemManager.expandGroup(i);

        }

    }


    private void toggleEditMode() {
        // Edit mode is inferred from the button label: showing the queueEdit text means not
        // editing, so a click turns editing on.
        if (getString(AppResources.StringIds.queueEdit).equals(statusView.getText())) {
            enableEditMode();
        } else {
            disableEditMode();
        }
    }

    private void enableEditMode() {
        // The current download stops so the queue can be reordered without it running;
        // disableEditMode starts downloading again.
        DownloadQueue.getInstance().stopCurrent();
        statusView.setText(getActivity().getResources().getString(AppResources.StringIds.queueEditDone));
        itemAdapter.editMode = true;
    }

    private void disableEditMode() {
        statusView.setText(getActivity().getResources().getString(AppResources.StringIds.queueEdit));
        itemAdapter.editMode = false;
        DownloadQueue.getInstance().startDownloading();

    }

    private void resumeDownloads() {
        // Downloading restarts only when pending items remain.
        if (DownloadQueue.getInstance().getPendingCount() > 0) {
            DownloadQueue.getInstance().startDownloading();
        }
    }

    public void refreshAdapter() {
        if (itemAdapter != null) {
            itemAdapter.notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog's content is set, so it is done
        // here as the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Has no effect yet, since getDialog is still null here; onActivityCreated and
        // onConfigurationChanged apply the size later.
        updateDialogSize();
        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDialogSize();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateDialogSize();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The manager is null before the view exists or after onDestroy, and then nothing is
        // saved.
        if (expandableItemManager != null) {
            outState.putParcelable(EXPANDABLE_STATE_KEY, expandableItemManager.getSavedState());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // downloadTask is non-null here because onStart has already run setupButtons.
        DownloadQueue.getInstance().removeQueueListener(queueListener);
        if (downloadTask.running) {
            downloadTask.stopPolling();
        }
        // Leaving the screen restarts any pending downloads, including after edit mode stopped the
        // current one.
        resumeDownloads();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        trackScreen();
        setupButtons();

        DownloadQueue.getInstance().addQueueListener(queueListener);
        // A task stopped by onStop cannot be run again, so a new one is started when the fragment
        // returns.
        if (downloadTask != null && !downloadTask.running) {
            downloadTask = new ProgressPollTask();
            downloadTask.execute(new Void[0]);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the polling loop before the managers, RecyclerView and adapters it reloads are
        // released and nulled.
        downloadTask.stopPolling();
        if (wrapperManager != null) {
            wrapperManager.release();
            wrapperManager = null;
        }
        if (swipeManager != null) {
            swipeManager.release();
            swipeManager = null;
        }

        if (expandableItemManager != null) {
            expandableItemManager.release();
            expandableItemManager = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (adapter != null) {
            // Releases every adapter in the wrapper chain, down to the item adapter.
            WrapperAdapterUtils.releaseAll(adapter);
            adapter = null;
        }
        itemAdapter = null;
        layoutManager = null;

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Before Honeycomb, a frameless plain dialog theme is used; later versions go frameless
        // Holo Light unless the fragment is a dialog with a header, which keeps the default style.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        } else if (!showHeader || !isDialog) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
        super.show(manager, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Same style choice as the FragmentManager overload, for shows done through a transaction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        } else if (!showHeader || !isDialog) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
        return super.show(transaction, tag);
    }

    @Override
    protected void refreshContent() {

    }

    @Override
    protected String getScreenName() {
        return "download-queue";
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;

    }

    private void updateDialogSize() {
        if (isDialog && getDialog() != null) {
            // The dialog takes 98% of the screen width and 90% of its height in dp, converted to
            // pixels; a 400 dp wide screen gives 392 dp.
            int width = AppUtils.dpToPx((int) (AppUtils.getScreenWidthDp(getActivity()) * 0.98F), getActivity());
            int height = AppUtils.dpToPx((int) (AppUtils.getScreenHeightDp((Context) getActivity()) * 0.9F), getActivity());
            getDialog().getWindow().setLayout(width, height);
        }
    }

    /**
     * Loops in the background while running is true, publishing a progress tick every 300 ms; each
     * tick reloads the adapter on the main thread.
     */
    private class ProgressPollTask extends AsyncTask {
        boolean running = true;


        @Override
        protected Object doInBackground(Object[] params) {
            return pollProgress((Void[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            refreshProgress((Void[]) values);
        }

        public void stopPolling() {
            // Only clears the flag, so the loop ends after its current sleep.
            running = false;
        }


        protected Void pollProgress(Void... voids) {
            while (running) {
                publishProgress(new Void[0]);
                try {
                    // A 300 ms sleep gives about three refreshes a second; an interrupt is printed
                    // and the loop goes on.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void refreshProgress(Void... voids) {
            super.onProgressUpdate(new Void[0]);
            // The reload is skipped after teardown, when wrapperManager is null, and while it
            // reports a drag in progress.
            if (wrapperManager != null && !wrapperManager.isDragging()) {

                // Reloading here rebuilds every group from the queue, so row ids restart from 1 in
                // each group.
                expandableAdapter.loadData();
                refreshAdapter();
            }

        }
    }
}
