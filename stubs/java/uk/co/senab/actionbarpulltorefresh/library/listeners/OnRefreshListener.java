package uk.co.senab.actionbarpulltorefresh.library.listeners;

// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh; only an old apklib
// with another API is served), written from the project's calls.

import android.view.View;

public interface OnRefreshListener {

    void onRefreshStarted(View view);
}
