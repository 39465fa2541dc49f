/*
 * Drives a screen that shows one lane's sections as a horizontally scrolling, centered card list
 * over a blurred cover image, and leaves urls, permissions, download paths and several actions to
 * subclasses through abstract hooks. onCreate binds the views and inputs, then loadLaneInformation
 * either uses the lane stored in DataStore or fetches it remotely; both paths end in setupLane.
 * setupLane loads the index, builds the adapter, restores the last read position and starts
 * background sync and manifest tasks. Centering waits for the first global layout pass, download
 * progress reaches the views through a main-looper handler, and the search view filters the
 * adapter's sections by title.
 */
package com.ixvavel.gapp.ui;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ProgressBarCircularIndetermininate;
import com.ixvavel.gapp.AppConstants;
import com.ixvavel.gapp.AppResources;
import com.ixvavel.gapp.AppResources.AnimIds;
import com.ixvavel.gapp.AppResources.DimenIds;
import com.ixvavel.gapp.AppResources.DrawableIds;
import com.ixvavel.gapp.AppResources.IdRes;
import com.ixvavel.gapp.AppResources.LayoutIds;
import com.ixvavel.gapp.AppResources.StringIds;
import com.ixvavel.gapp.ResponseHolder;
import com.ixvavel.gapp.adapter.ItemListAdapter;
import com.ixvavel.gapp.concurrent.BackgroundExecutor;
import com.ixvavel.gapp.app.AppContainer;
import com.ixvavel.gapp.database.DataStore;
import com.ixvavel.gapp.database.FileManager;
import com.ixvavel.gapp.download.DownloadManager;
import com.ixvavel.gapp.download.LaneDownload;
import com.ixvavel.gapp.model.Bookmark;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.LaneIndex;
import com.ixvavel.gapp.model.Progress;
import com.ixvavel.gapp.model.Section;
import com.ixvavel.gapp.offline.LaneSyncTask;
import com.ixvavel.gapp.offline.ManifestDownloadTask;
import com.ixvavel.gapp.offline.RemoteLaneLoader;
import com.ixvavel.gapp.offline.SectionSubtitleTracker;
import com.ixvavel.gapp.storage.BookmarkStore;
import com.ixvavel.gapp.ui.widget.ProgressWheel;
import com.ixvavel.gapp.m.Analytics;
import com.ixvavel.gapp.m.BlurTransform;
import com.ixvavel.gapp.m.CommonUtils;
import com.ixvavel.gapp.m.FileUtils2;
import com.ixvavel.gapp.m.Logger;
import com.ixvavel.gapp.m.ProgressCallback;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.commons.io.FileUtils;

/**
 * Subclasses supply the lane identity and urls and answer the access, permission and private url
 * hooks. The callbacks passed to those hooks update views and lane state directly when invoked.
 */
public abstract class LaneActivity extends BaseActivity implements
		SearchView.OnQueryTextListener, ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Passed to BlurTransform when the cover image is loaded into the background view.
	 */
	private static final int BACKGROUND_BLUR = 16;
	private static final float BACKGROUND_OPACITY = 0.9f;
	private static final String TAG = Logger.makeLogTag(LaneActivity.class);
	/**
	 * Reported to Analytics each time the activity is created.
	 */
	private static final String SCREEN_NAME = "Preview Screen";
	private SearchView mSearchView;

	protected abstract void onLaneDownloadDone(String path);

	protected abstract String getLaneIsbn();

	protected abstract String getLaneUrl();

	protected abstract Class getArticleActivity();

	protected abstract Class getBookmarkActivity();

	protected abstract boolean getSubscribeVisibility();

	protected abstract void onSubscribe();
	
	protected abstract void startDownloadToDevice();
	
	protected abstract String getDownloadPath();
	
	protected abstract String getUserRecentPath();
	
	protected abstract void onShare();

	/**
	 * The answer sets a stored lane's access level to 1 or 0 before setup, or becomes the
	 * accessible flag given to RemoteLaneLoader.
	 */
	protected abstract void getLaneAccessable(String url, LaneAccessCallback callback);

	/**
	 * The result either stores the returned code on the lane or clears its access to 0; the lane
	 * is saved to DataStore in both cases.
	 */
	protected abstract void getLanePermission(String isbn, LanePermissionCallback callback);

	/**
	 * Called by the downloader installed in downloadToDevice, where the isbn argument receives a
	 * section name; the url handed back goes straight to the download listener's onSuccess.
	 */
	protected abstract void getPrivateUrl(String isbn, PrivateUrlCallback urlCallback);

	public interface LanePermissionCallback {
		void onPermissionResult(boolean isGranted, String permissionCode);
	}

	public interface LaneAccessCallback {
		void onAccessChecked(boolean isAccessible);
	}

	public interface PrivateUrlCallback {
		void onUrlReceived(String url);
	}

	private HListView mListView;
	private View mListHeader;
	private ItemListAdapter mLaneAdapter;
	private ImageView mBackgroundImage;
	private RelativeLayout mLayout;
	/**
	 * Read once from getLaneIsbn, copied onto the lane during setup and used as the key for
	 * downloads, trackers and reading progress.
	 */
	private String isbn;

	private ProgressWheel mProgressWheel;

	/**
	 * When set before setupLane runs, names a section to open as soon as the index is loaded; it
	 * is cleared after one use.
	 */
	private String mSectionName;
	private View mDownloadBtnContainer;
	private ButtonFlat mDownloadButton;
	private ProgressBarCircularIndetermininate mDownloadProgress;
	private LinearLayout mInfoContainer;
	private TextView mSubtitleTextView;


	/**
	 * Stays null until a stored or remote lane is found, so most actions check it before use.
	 */
	private Lane mLaneInfo;
	/**
	 * Read from index.json in the lane's local directory, unless a remote load has already
	 * published one.
	 */
	private LaneIndex mLaneIndex;

	private TextView mTitleTextView;
	/**
	 * Download directory normalized to end in "/" with the isbn appended, e.g. "/lanes" and isbn
	 * "123" give "/lanes/123".
	 */
	private String mDownloadPath;
	/**
	 * Always ends in "/" because it passes through formatUrl.
	 */
	private String mBaseUrl;
	/**
	 * Reading positions keyed by isbn; reread from and written back to the user's recent path on
	 * every scroll restore, and passed to the article screen.
	 */
	private Map<String, Progress> recentMap;
	/**
	 * Keeps the reach-limit dialog from appearing more than once when a download reports a pause.
	 */
	boolean membershipRestrictionShowed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.activity_lane);
		
		Analytics.trackScreen(SCREEN_NAME);
		AppContainer.getInstance().init(getApplicationContext());

		// Views and inputs must be bound before loadLaneInformation, which reads mBaseUrl and isbn
		// and whose callbacks write to the text views.
		initialize();

		loadLaneInformation();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Update the toolbar
		Toolbar toolbar = getActionBarToolbar();
		// The lane title is shown in the layout's own title view, not in the toolbar.
		toolbar.setTitle("");
		toolbar.setNavigationIcon(DrawableIds.ic_navigation_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

	}

	/**
	 * Calls endsWith directly, so a null url throws NullPointerException; "a/b" becomes "a/b/" and
	 * "a/b/" is returned unchanged.
	 */
	private String formatUrl(String url) {
		// Ensure that the url contains trailing "/"
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * Does nothing unless both the base url and isbn are known. A lane already in DataStore is set
	 * up after its access is rechecked; otherwise it is fetched remotely, and that path runs its
	 * own access check.
	 */
	private void loadLaneInformation() {
		if (mBaseUrl != null && isbn != null) {

			mLaneInfo = DataStore.getInstance().getLaneByIsbn(isbn);

			if (mLaneInfo == null) {
				loadRemoteLane();
			} else {

				getLaneAccessable(mBaseUrl, new LaneAccessCallback() {
					@Override
					public void onAccessChecked(boolean isAccessible) {
						if (isAccessible) {
							// The stored access level is overwritten by the latest check: 1 when
							// accessible, 0 otherwise.
							mLaneInfo.setAccess(1, null);
						} else {
							mLaneInfo.setAccess(0, null);
						}
						setupLane(mLaneInfo);
					}
				});
			}
		}
	}

	private void initialize() {
		
		// The download views are bound first because initializeOldDownloading and downloadToDevice
		// toggle them later.
		mDownloadProgress = (ProgressBarCircularIndetermininate) this
				.findViewById(IdRes.download_progress);
		
		mDownloadButton = (ButtonFlat) this
				.findViewById(IdRes.download_button);
		mDownloadBtnContainer =  this
				.findViewById(IdRes.download_button_container);
		// Same action as the menu's download item.
		mDownloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadToDevice();
			}
		});

		// Must run before loadLaneInformation, which does nothing until mBaseUrl and isbn are
		// filled in here.
		initializeInputFromMelnevex();
		initializeWindow();
		initializeActionBar();
		initializeLayout();
		initializeBackgroundImageView();
		initializeInfoContainerView();
		initializeHListView();
		initializeTitleTextView();
		initializeSubtitleTextView();
		initializeSearchView();
	}

	/**
	 * getDownloadPath is normalized to end with "/" before the isbn is appended.
	 */
	private void initializeInputFromMelnevex() {
		mBaseUrl = formatUrl(getLaneUrl());

		isbn = getLaneIsbn();

		mDownloadPath = formatUrl(getDownloadPath()) + isbn;
	}

	/**
	 * Restores the download UI when the screen opens: an active LaneDownload for this isbn gets
	 * its listeners reattached and the spinner shown; otherwise the button reads downloaded or
	 * download to device depending on whether FileManager finds the lane's files.
	 */
	private void initializeOldDownloading() {
		if (mLaneInfo == null || mLaneInfo.isbn == null) {
			return;
		}

		LaneDownload laneDownload = DownloadManager.getInstance()
				.getLane(mLaneInfo.isbn);

		if (laneDownload != null) {
			initializeForDownloading();

			mDownloadBtnContainer.setVisibility(View.GONE);
			mDownloadProgress.setVisibility(View.VISIBLE);
		} else {
			mDownloadProgress.setVisibility(View.GONE);

			if (new FileManager(getApplicationContext())
					.isFreeLaneDownloaded(mLaneInfo)) {
				mDownloadButton.setText(getResources()
						.getString(StringIds.downloaded));
			} else {
				mDownloadButton.setText(getResources().getString(
						StringIds.download_to_device));
			}

		}
	}

	private void initializeSubtitleTextView() {
		mSubtitleTextView = (TextView) this.findViewById(IdRes.subtitle_text);
	}

	private void initializeTitleTextView() {
		mTitleTextView = (TextView) this.findViewById(IdRes.title_text);
	}

	private void initializeInfoContainerView() {
		mInfoContainer = (LinearLayout) this
				.findViewById(IdRes.info_container);
	}

	private void initializeBackgroundImageView() {
		mBackgroundImage = (ImageView) this
				.findViewById(IdRes.background_image);
	}

	private void initializeLayout() {
		mLayout = (RelativeLayout) this
				.findViewById(IdRes.lane_layout);
	}

	private void initializeWindow() {
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * The empty header and footer get their width in layoutUI. The header shifts every adapter
	 * position by one, which is why clicks subtract one and selections add one.
	 */
	private void initializeHListView() {
		mListView = (HListView) this
				.findViewById(IdRes.section_list);
		mListHeader = new View(this);
		mListView.addHeaderView(mListHeader, null, false);
		mListView.addFooterView(mListHeader, null, false);
		mListView.setOnTouchListener(
				new SwipeDismissTouchListener(mListView));
	}

	/**
	 * Applies the same fullscreen window flags as initializeWindow; the toolbar itself is set up
	 * in onPostCreate.
	 */
	private void initializeActionBar() {
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void initializeSearchView() {

		// getSupportActionBar must be non-null here, or the themed context lookup throws.
		mSearchView = new SearchView(getSupportActionBar()
				.getThemedContext());

		// Assumes current activity is the searchable activity
		SearchManager searchManager = (SearchManager) this
				.getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo searchableInfo = searchManager
				.getSearchableInfo(getComponentName());
		mSearchView.setSearchableInfo(searchableInfo);

		// Text changes go to onQueryTextChange, which filters the section list.
		mSearchView.setOnQueryTextListener(this);

		// Disable suggestion feature
		mSearchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// Reports a separate analytics screen each time the search field gains focus.
		mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Analytics.trackScreen("Lane Search Screen");
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		Crashlytics.log("Starting LaneActivity, mBaseUrl=" + mBaseUrl);

		// Centering needs real dimensions; when the layout has not been measured yet, layoutUI is
		// deferred until onGlobalLayout.
		if (mLayout != null) {
			if (mLayout.getWidth() > 0 && mLayout.getHeight() > 0) {
				layoutUI();
			} else {
				mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		Crashlytics.log("Stopping LaneActivity, mBaseUrl=" + mBaseUrl);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the adapter from the list when the activity is destroyed.
		mListView.setAdapter(null);
	}

	/**
	 * Removes itself first so layoutUI runs once per registration; onStart or a configuration
	 * change registers it again. The removal method was renamed in API 16, hence the version
	 * branch.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onGlobalLayout() {
		// Remove listener
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		} else {
			mLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
		layoutUI();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A rotation changes the layout width, so centering is redone after the next layout pass.
		mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	/**
	 * Reached for stored lanes and after each remote load. Binds lane data to the views, installs
	 * the adapter, restores the scroll position, starts ManifestDownloadTask and a LaneSyncTask,
	 * refreshes permissions, and finally opens a pending section if one was requested.
	 */
	private void setupLane(Lane lane) {
		Logger.log(TAG, "Setup lane...");

		String indexFilePath = lane.localDir + "/index.json";

		// Without a local index.json the lane must be refetched; with no network the title shows
		// ":(" with a no-connection message and setup stops here.
		if (!FileUtils2.exists(indexFilePath)) {
			Logger.log(TAG, "File does not exist, fetching from remote...");

			if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
				mTitleTextView.setText(":(");
				mSubtitleTextView
						.setText(StringIds.no_network_connection);
				return;
			}

			// loadRemoteLane runs asynchronously, so execution continues below with the current
			// lane; the remote load calls setupLane again when it completes.
			loadRemoteLane();
		}

		mLaneInfo = lane;
		// An index already published by a remote load is kept instead of rereading the file.
		if (mLaneIndex == null) {
			mLaneIndex = LaneIndex.load(indexFilePath);
		}

		Analytics.trackEvent("", "OPEN_HOME_LANE", mLaneInfo.title);
		initializeOldDownloading();

		// The isbn from getLaneIsbn replaces whatever isbn the stored lane carried.
		if (isbn != null) {
			mLaneInfo.isbn = isbn;
		}

		mDownloadBtnContainer.setVisibility(View.VISIBLE);
		mTitleTextView.setText(lane.title);

		String coverPathname = lane.localDir + "/" + lane.coverFileName;
		// Only an existing cover file is drawn; skipMemoryCache makes Picasso decode and blur it
		// fresh each time.
		if (new File(coverPathname).isFile()) {
			Picasso.with(this)
					.load("file://" + coverPathname)
					.skipMemoryCache()
					.transform(new BlurTransform(BACKGROUND_BLUR)).into(mBackgroundImage);
	
		}

		mLaneAdapter = new ItemListAdapter(this, mLaneInfo, mLaneIndex);
		mListView.setAdapter(mLaneAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Adapter positions count the header view, so position 1 is section 0.
				onSectionItemClick(view, position - 1);
			}
		});

		scrollToCurrentPosition();

		ManifestDownloadTask manifestDownloadTask = new ManifestDownloadTask(
				mLaneInfo, mLaneIndex);
		manifestDownloadTask.start();

		// A tracker registered for this isbn means sections are still being fetched. The subtitle
		// shows the downloading string plus completed/total, e.g. "... 3/10", until progress
		// reaches the section count, and then reverts to the lane subtitle.
		if (mLaneInfo.isbn != null && SectionSubtitleTracker.trackers.containsKey(mLaneInfo.isbn)) {
			SectionSubtitleTracker tracker = SectionSubtitleTracker.trackers.get(mLaneInfo.isbn);

			String updatingProgress = getString(StringIds.downloading) + "... ";
			updatingProgress += tracker.getCompletedCount() + "/"
					+ mLaneIndex.sections.size();
			mSubtitleTextView.setText(updatingProgress);

			tracker.addProgressCallback(new ProgressCallback<Integer> () {

				@Override
				public void onProgress(Integer progress) {
					if (progress < mLaneIndex.sections.size()) {
						String updatingProgress = getString(StringIds.downloading) + "... ";
						updatingProgress += progress + "/" + mLaneIndex.sections.size();
						mSubtitleTextView.setText(updatingProgress);
					} else {
						mSubtitleTextView.setText(mLaneInfo.subtitle);
					}
				}
			});
			
			tracker.addStateCallback(new SectionSubtitleTracker.StateCallback() {

				@Override
				public void onReachLimit() {
					DialogFactory.showReachLimitDialog(LaneActivity.this);
				}

				@Override
				public void onRestricted() {
					DialogFactory.showRestrictedDialog(LaneActivity.this);
				}
			});
		} else {
			mSubtitleTextView.setText(lane.subtitle);
		}

		// A new BackgroundExecutor is created on every setupLane call to run the LaneSyncTask.
		BackgroundExecutor executor = new BackgroundExecutor(1, 1, 1L, TimeUnit.SECONDS);
		executor.submit(new LaneSyncTask(getApplicationContext(), mBaseUrl, false, mLaneInfo, mLaneIndex));
		checkForLanePermissionUpdate(mLaneInfo);

		// Cleared before opening so the pending section opens only once; a negative position is
		// ignored.
		if (mSectionName != null) {

			int sectionPosition = mLaneIndex.indexOfSection(mSectionName);
			mSectionName = null;

			if (sectionPosition >= 0)
				openSection(sectionPosition);
		}
	}

	/**
	 * Runs after every setup. The lane is saved to DataStore with the returned permission code, or
	 * with access cleared to 0 when permission is denied.
	 */
	private void checkForLanePermissionUpdate(final Lane lane) {

		getLanePermission(getLaneIsbn(), new LanePermissionCallback() {
			@Override
			public void onPermissionResult(boolean hasPermission, String accessPermission) {
				if (hasPermission) {
					lane.setPermissionCode(accessPermission);				
				} else {
					lane.setAccess(0, null);
				}
				
				DataStore.getInstance().saveLane(lane);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setBackgroundOpacity(float alpha) {
		// View.setAlpha exists only from API 11, so older devices keep the image fully opaque.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mBackgroundImage.setAlpha(alpha);
		}
	}

	/**
	 * Checks access first, then shows a progress wheel and starts a RemoteLaneLoader with the
	 * access flag, isbn and download path. The loader may publish the index through progress
	 * updates before delivering the lane; on completion the lane is set up or an error is shown,
	 * and the wheel is removed in both cases.
	 */
	private void loadRemoteLane() {
		getLaneAccessable(mBaseUrl, new LaneAccessCallback() {
			@Override
			public void onAccessChecked(boolean isAccessible) {
				Logger.log(TAG, "loading remote lane...");

				mProgressWheel = DialogFactory
						.createProgressWheel(getApplicationContext());
				RelativeLayout layout = (RelativeLayout) findViewById(IdRes.lane_layout);
				layout.addView(mProgressWheel);

				mSubtitleTextView.setText(StringIds.loading);

				RemoteLaneLoader remoteLaneLoader = new RemoteLaneLoader(
						LaneActivity.this, mBaseUrl, isAccessible, isbn, mDownloadPath) {

					@Override
					protected void onPostExecute(Lane result) {
						onLaneLoaded(result);
					}

					@Override
					protected void onProgressUpdate(LaneIndex[] values) {
						updateIndex(values);
					}

					protected void onLaneLoaded(Lane lane) {

						if (lane == null) {
							mTitleTextView.setText(":(");
							mSubtitleTextView
									.setText(StringIds.lane_load_failed);
						} else {

							// A first load adopts the remote lane and stamps the isbn on it; a
							// refresh keeps the current lane object and only takes the new local
							// directory.
							if (mLaneInfo == null) {
								mLaneInfo = lane;
								if (isbn != null)
									mLaneInfo.isbn = isbn;
							} else {
								mLaneInfo.localDir = lane.localDir;
							}
							setupLane(mLaneInfo);

						}

						RelativeLayout layout = (RelativeLayout) findViewById(IdRes.lane_layout);
						layout.removeView(mProgressWheel);
					}

					// onProgressUpdate routes here so mLaneIndex is set before onPostExecute calls
					// setupLane; only the first published index is kept.
					protected void updateIndex(LaneIndex... values) {
						super.onProgressUpdate(values);
						mLaneIndex = values[0];
					};
				};
				remoteLaneLoader.start();
			}
		});
	}

	/**
	 * Centers the saved section: padding is half the space left beside one item, e.g. a 1080 px
	 * layout and 600 px item give 240 px. Stored positions are zero-based, so one is added for the
	 * header; a lane with no entry gets position 0 recorded and the first section selected. The
	 * map is written back every time.
	 */
	private void scrollToCurrentPosition() {
		if (mLaneInfo != null) {
			int paddingPixels = (mLayout.getWidth() - getResources()
					.getDimensionPixelSize(DimenIds.section_item_width)) / 2;

			recentMap = BookmarkStore.readProgress(getUserRecentPath());
			if (recentMap.containsKey(mLaneInfo.isbn)) {
				mListView.setSelectionFromLeft(recentMap.get(mLaneInfo.isbn).getPosition() + 1,
						paddingPixels);
			} else{
				recentMap.put(mLaneInfo.isbn, new Progress(0, ""));
				mListView.setSelectionFromLeft(1, paddingPixels);
			}
			BookmarkStore.writeProgress(this.recentMap, getUserRecentPath());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the bookmark result acts on RESULT_OK; returning from the article screen with any
		// other result refreshes permission and scroll position.
		if (resultCode == RESULT_OK) {
			if (requestCode == AppConstants.REQUEST_CODE_100) {
				// nothing to update
			} else if (requestCode == AppConstants.REQUEST_CODE_107) {
				// nothing to update
			} else if (requestCode == AppConstants.REQUEST_CODE_111) {
				// The bookmark arrives as an extra; findSectionPosition falls back to 0 for an
				// unknown section name.
				final Bookmark bookmark = (Bookmark) data.getExtras().get(
						"bookmark");
				Logger.log(TAG, "Bookmark resulted: " + bookmark);
				final int sectionPosition = findSectionPosition(bookmark
						.getSectionName());

				// The article screen is launched 500 ms later on the main looper rather than
				// directly inside this callback.
				Handler handler = new Handler(getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent articleIntent = new Intent(LaneActivity.this,
								getArticleActivity());
						articleIntent.putExtra("laneInfo",
								mLaneInfo);
						articleIntent.putExtra("laneIndex",
								mLaneIndex);
						articleIntent.putExtra("position", sectionPosition);
						articleIntent.putExtra("startElementId",
								bookmark.getElementId());
						startActivity(articleIntent);

						overridePendingTransition(AnimIds.activity_open_enter,
								AnimIds.activity_open_exit);

					}
				}, 500);

			}

		} else if (requestCode == AppConstants.REQUEST_CODE_106 && mLaneInfo != null) {
			
			// Reloads the lane DataStore holds for this isbn to pick up permission changes made
			// while the article screen was open.
			Lane remoteLane = DataStore.getInstance().getLaneByIsbn(isbn);
			
			//UPDATE acess level
			if (remoteLane != null) {
				mLaneInfo.permission = remoteLane.permission;
			}
			
			scrollToCurrentPosition();

			// Runs when the current lane has no access and DataStore either has no lane or shows a
			// nonzero level; a stored lane's level and code are copied, then the adapter and menu
			// are refreshed so section availability and the subscribe item update.
			if (mLaneInfo.getAccessLevel() <= 0 && (remoteLane == null || remoteLane.getAccessLevel() != 0)) {
				if (remoteLane != null) {
					mLaneInfo.setAccess(remoteLane.getAccessLevel(), remoteLane.getPermissionCode());
				}
				mLaneAdapter.notifyDataSetChanged();
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Matches by section fileName, not title. Assert throws AssertionFailedError on a null name,
	 * and no match returns 0.
	 */
	private int findSectionPosition(String sectionName) {
		Assert.assertNotNull(sectionName);

		for (int i = 0; i < mLaneIndex.sections.size(); i++) {
			if (mLaneIndex.sections.get(i).fileName.equals(sectionName)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Sizes the header spacer so the first card can sit centered, hides the info block when it is
	 * taller than the list's top offset, then restores the saved scroll position.
	 */
	private void layoutUI() {

		// Padding on each side to center the middle section
		int paddingPixels = (mLayout.getWidth() - getResources()
				.getDimensionPixelSize(DimenIds.section_item_width)) / 2;
		AbsHListView.LayoutParams layoutParams = new AbsHListView.LayoutParams(
				paddingPixels, ViewGroup.LayoutParams.MATCH_PARENT);
		mListHeader.setLayoutParams(layoutParams);

		// Hiding widget that overlaps with HListView.
		int widgetOverlapThreshold = mListView.getTop();

		if (mInfoContainer.getHeight() > widgetOverlapThreshold) {
			mInfoContainer.setVisibility(View.GONE);
		} else {
			mInfoContainer.setVisibility(View.VISIBLE);
		}

		scrollToCurrentPosition();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(AppResources.MenuIds.lane_menu, menu);

		MenuItem searchItem = menu.findItem(IdRes.action_search);
		// The same SearchView instance is reused each time the menu is created, and a view can
		// have only one parent, so it is detached first.
		if (mSearchView.getParent() != null)
			((ViewGroup) mSearchView.getParent()).removeView(mSearchView);
		MenuItemCompat.setActionView(searchItem, mSearchView);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs again on each supportInvalidateOptionsMenu, so the subscribe item follows
	 * getSubscribeVisibility after access changes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subscribeItem = menu
				.findItem(AppResources.IdRes.action_subscribe);

		if (getSubscribeVisibility()) {
			subscribeItem.setVisible(true);
		} else {
			subscribeItem.setVisible(false);
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item except home is ignored until both lane and index are loaded; the event is
		// reported handled either way.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (mLaneIndex != null && mLaneInfo != null) {
			
			if (item.getItemId() == AppResources.IdRes.action_subscribe) {
				onSubscribe();
			} else if (item.getItemId() == IdRes.action_download) {
				downloadToDevice();
			} else if (item.getItemId() == AppResources.IdRes.action_remove) {
				removeFromDevice();
			} else if (item.getItemId() == AppResources.IdRes.action_refresh) {
				doRefresh();
			} else if (item.getItemId() == AppResources.IdRes.action_share) {
				onShare();
			} else if (item.getItemId() == AppResources.IdRes.action_bookmark) {
				openBookmark();
			}
			
		
		}

		return true;
	}

	/**
	 * Opened for result so a chosen bookmark returns through REQUEST_CODE_111. Extras here use the
	 * keys "LaneInfo" and "LaneIndex", unlike the article screen's "laneInfo" and "laneIndex".
	 */
	private void openBookmark() {
		if (mLaneInfo != null && mLaneIndex != null) {
			Analytics.trackScreen("Recently Reading Screen");
			Intent intent = new Intent(this, getBookmarkActivity());
			intent.putExtra("LaneInfo",
					mLaneInfo);
			intent.putExtra("LaneIndex",
					mLaneIndex);

			startActivityForResult(intent, AppConstants.REQUEST_CODE_111);
			overridePendingTransition(AnimIds.activity_open_enter,
					AnimIds.activity_open_exit);
		}
	}

	/**
	 * Builds a plain-text share intent with the lane title as subject and a store link containing
	 * the isbn; the chooser opens only if some app can handle the intent.
	 */
	private void doSharing() {
		if (mLaneIndex != null && mLaneInfo != null) {

			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");

			String shareBody = "http://shop.example/store/view.php?i="
					+ mLaneInfo.isbn;

			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					mLaneInfo.title);
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

			if (sendIntent.resolveActivity(getPackageManager()) != null) {
				startActivity(Intent.createChooser(sendIntent, "Share via"));
			}

		}
	}

	/**
	 * position arrives already shifted past the header. While a search filter is active the
	 * adapter holds fewer items than the index, so the tapped section is mapped back to its index
	 * position by file name.
	 */
	private void onSectionItemClick(final View view, int position) {

		if (mLaneAdapter.getCount() < mLaneIndex.sections.size()) {
			Section shownSection = (Section) mLaneAdapter.getItem(position);
			position = mLaneIndex.indexOfSection(shownSection.fileName);
		}

		if (position < 0 || position >= mLaneIndex.sections.size()) {
			return;
		}

		final Section section = mLaneIndex.sections.get(position);

		// Sections open when the lane has any access or the section is marked public; otherwise
		// nothing opens, and without network a dialog is shown.
		if (mLaneInfo.getAccessLevel() > 0 || section.access.equalsIgnoreCase("public")) {
			openSection(position);
		} else if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showNetworkDialog(this);
			return;
		}

		// A card left with a vertical translation is moved back to 0 after 200 ms.
		long duration = 200;
		if ((int) com.nineoldandroids.view.ViewHelper.getTranslationY(view) != 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					com.nineoldandroids.view.ViewHelper.setTranslationY(view, 0);
				}
			}, duration);
		}

	}

	/**
	 * Started for result with REQUEST_CODE_106 so onActivityResult can refresh access and position
	 * on return; recentMap travels as a Serializable extra.
	 */
	private void openSection(int position) {
		Intent articleIntent = new Intent(this,
				getArticleActivity());
		articleIntent.putExtra("laneInfo",
				mLaneInfo);
		articleIntent.putExtra("laneIndex",
				mLaneIndex);
		articleIntent.putExtra("position", position);
		articleIntent.putExtra("recentMap", (Serializable) recentMap);
		startActivityForResult(articleIntent, AppConstants.REQUEST_CODE_106);
		overridePendingTransition(AnimIds.activity_open_enter,
				AnimIds.activity_open_exit);
	}

	/**
	 * Deletes the lane's local directory, printing rather than surfacing an IOException, then
	 * removes the record from DataStore and leaves the screen.
	 */
	private void removeFromDevice() {

		File file = new File(mLaneInfo.localDir);
		if (file.isDirectory()) {
			try {
				FileUtils.deleteDirectory(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		DataStore.getInstance().deleteLane(mLaneInfo);

		onBackPressed();
	}

	private void downloadToDevice() {
		// With no network a CODE_FAILED response is passed to handleAPIError, which shows the
		// network-unavailable alert.
		if (!CommonUtils.isNetworkAvailable(this)) {
			handleAPIError(new ResponseHolder(ResponseHolder.CODE_FAILED));
			return;
		}

		// Nothing can be downloaded until the lane, its isbn and the index are all loaded.
		if (mLaneInfo == null || mLaneInfo.isbn == null || mLaneIndex == null) {
			return;
		}

		mSubtitleTextView
				.setText(getString(StringIds.downloading) + "...");

		mDownloadBtnContainer.setVisibility(View.GONE);
		mDownloadProgress.setVisibility(View.VISIBLE);

		startDownloadToDevice();

		LaneDownload laneDownload = DownloadManager
				.getInstance().getLane(mLaneInfo.isbn);

		// Concurrency and downloader are set on the shared DownloadManager before startDownload,
		// so every section fetch resolves its url through getPrivateUrl.
		DownloadManager.getInstance().setConcurrency(1);
		DownloadManager.getInstance().setDownloader(
				new DownloadManager.Downloader() {
					@Override
					public void download(String sectionName,
							final DownloadManager.DownloadListener listener) {

						getPrivateUrl(sectionName, new PrivateUrlCallback() {
							@Override
							public void onUrlReceived(String url) {
								listener.onSuccess(url);
							}
						});
					}
				});

		// A new download starts only when none exists for this isbn; either way the progress
		// listeners are attached below.
		if (laneDownload == null) {
			DownloadManager.getInstance().startDownload(this, mLaneInfo, mLaneIndex);
		}

		initializeForDownloading();
	}

	/**
	 * CODE_FAILED maps to the network-unavailable text; any other code gets the generic error text
	 * with the status code appended, e.g. "Status code 500".
	 */
	private void handleAPIError(ResponseHolder response) {
		String msg;
		switch (response.statusCode) {
		case ResponseHolder.CODE_FAILED:
			msg = getString(StringIds.network_unavailable);
			break;
		default:
			Log.i(TAG, "Error, APIResponse status code: "
					+ response.statusCode);
			msg = getString(StringIds.network_error);
			msg += " " + "Status code " + response.statusCode;
		}

		DialogFactory.showAlert(this, "Network Error", msg, null);
	}

	/**
	 * Attaches to the active download for this isbn: its scroll listener goes on the list, and
	 * progress and pause events are posted to a main-looper handler so the view updates run on the
	 * UI thread.
	 */
	private void initializeForDownloading() {
		LaneDownload laneDownload = DownloadManager
				.getInstance().getLane(mLaneInfo.isbn);

		if (laneDownload != null) {
			mListView.setOnScrollListener(laneDownload.getScrollListener());

			mSubtitleTextView.setText(getString(StringIds.downloading) + "... ");
		} else {
			return;
		}

		laneDownload.addListener(new LaneDownload.LaneStateListener() {

			@Override
			public void onStateChanged(int state) {
				Logger.log(TAG, "download " + String.valueOf(state));
			}

			@Override
			public void onProgressChanged(float progress) {
				new DownloadProgressHandler().obtainMessage(
						DownloadProgressHandler.PROGRESS, progress)
						.sendToTarget();
			}

			@Override
			public void onResumed() {
				// A resume shows the restricted dialog straight from the listener.
				DialogFactory.showRestrictedDialog(LaneActivity.this);
			}

			@Override
			public void onPaused() {
				new DownloadProgressHandler().obtainMessage(
						DownloadProgressHandler.MEMBERSHIP_RESTRICTED)
						.sendToTarget();
			}
		});
	}

	/**
	 * Each instance binds to the main looper, so messages sent from any thread are handled on the
	 * UI thread. Completion is signaled by a PROGRESS value of 100 or more.
	 */
	class DownloadProgressHandler extends Handler {
		public static final int MEMBERSHIP_RESTRICTED = -1;
		public static final int PROGRESS = 1;
		public static final int COMPLETE = 2;

		public DownloadProgressHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case PROGRESS:
				float progress = ((Float) msg.obj).floatValue();
				Logger.log(TAG, " handleMessage at: " + progress);

				// Progress is a percentage turned into a finished section count, e.g. 45 with 20
				// sections gives (int)(0.45 * 20) = 9, shown as "9/20". At 100 or above the lane
				// subtitle returns, the button reads downloaded and onLaneDownloadDone receives
				// the download path.
				if (progress < 100) {

					int progressInSec = (int) (progress / 100 * mLaneIndex.sections
							.size());

					String updatingProgress = getString(StringIds.downloading)
							+ "... ";
					updatingProgress += progressInSec + "/"
							+ mLaneIndex.sections.size();
					mSubtitleTextView.setText(updatingProgress);
				} else {
					mSubtitleTextView.setText(mLaneInfo.subtitle);
					mDownloadButton
							.setText(getResources().getString(
									StringIds.downloaded));

					mDownloadProgress.setVisibility(View.GONE);
					mDownloadBtnContainer.setVisibility(View.VISIBLE);

					onLaneDownloadDone(mDownloadPath);
				}

				break;

			case MEMBERSHIP_RESTRICTED:				
				// Shown once per activity instance, however many pause messages arrive.
				if (!membershipRestrictionShowed) {
					membershipRestrictionShowed = true;
					DialogFactory.showReachLimitDialog(LaneActivity.this);
				}
				break;

			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Refresh reuses the remote load; since mLaneInfo is already set, only its local directory is
	 * replaced before setup runs again.
	 */
	private void doRefresh() {
		loadRemoteLane();
	}

	/**
	 * Nothing extra happens on submit, because filtering already follows each text change.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return true;
	}

	@Override
	public boolean onQueryTextChange(String queryText) {
		// With no sections loaded there is nothing to filter.
		if (mLaneIndex == null || mLaneIndex.sections == null
				|| mLaneIndex.sections.size() == 0) {
			return true;
		}

		if (queryText == null || queryText.trim().length() == 0) {
			// Empty query: show list of all rows
			if (mLaneAdapter.getCount() != mLaneIndex.sections.size()) {
				this.mLaneAdapter.setItems(this.mLaneIndex.sections);
				this.mLaneAdapter.notifyDataSetChanged();
			}
		} else {
			ArrayList<Section> matchingSections = doSearch(queryText);
			mLaneAdapter.setItems(matchingSections);
			mLaneAdapter.notifyDataSetChanged();
		}

		return true;
	}

	/**
	 * Both the query and each title pass through CommonUtils.removeDiacritics and lowercasing
	 * before a substring test, and the query is also trimmed; matches keep index order, e.g. " War
	 * " becomes "war" and matches "Post-war years".
	 */
	private ArrayList<Section> doSearch(String queryText) {
		ArrayList<Section> matchingSections = new ArrayList<Section>();
		queryText = CommonUtils.removeDiacritics(queryText).toLowerCase()
				.trim();
		for (Section section : mLaneIndex.sections) {
			String titleNoDiacritics = CommonUtils
					.removeDiacritics(section.title).toLowerCase();
			if (titleNoDiacritics.contains(queryText)) {
				matchingSections.add(section);
			}
		}
		return matchingSections;
	}

}
