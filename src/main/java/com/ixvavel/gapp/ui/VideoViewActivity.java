/*
 * Plays a full-screen video whose file path and isbn come in as intent extras, and starts playback
 * as soon as the player is prepared. A path ending in ".private" is not handed to the player
 * directly. Instead a StreamingProxy is built over the file with a key from
 * XorCipher.encodeValue(isbn), started, and its URL given to the VideoView. The proxy is stopped
 * only in onDestroy.
 */
package com.ixvavel.gapp.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.ixvavel.gapp.R;
import com.ixvavel.gapp.storage.XorCipher;
import com.ixvavel.gapp.stream.StreamingProxy;

import java.io.File;

public class VideoViewActivity extends ActionBarActivity implements MediaPlayer.OnPreparedListener {

	private VideoView mVideoView;
	private String mVideoFilePath;
	
	private MediaController mMediaController;
	private StreamingProxy streamingProxy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_video_view);
		// mVideoView is null on each new instance, so this setup runs once per onCreate.
		if (mVideoView == null) {
			mVideoView = ((VideoView) findViewById(R.id.video_view));
			mMediaController = new MediaController(this, false);
			mVideoView.setMediaController(mMediaController);
			mVideoView.setOnPreparedListener(this);
			
			String filePath = getIntent().getStringExtra("path");
			String isbn = getIntent().getStringExtra("isbn");
			// If either extra is missing, no video source is set and the view stays empty.
			if (isbn == null || filePath == null) {
				return;
			}
			
			// protected files are played through a local streaming proxy
			if (filePath.endsWith(".private")) {				
				File videoFile = new File(filePath);
				streamingProxy = new StreamingProxy(videoFile, XorCipher.encodeValue(isbn));
				streamingProxy.start();
				String proxyUrl = streamingProxy.getUrl();
				mVideoView.setVideoURI(Uri.parse(proxyUrl));
			} else {
				mVideoFilePath = filePath;
				mVideoView.setVideoPath(mVideoFilePath);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		Crashlytics.log("Stopping " + VideoViewActivity.class.getSimpleName());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (streamingProxy != null) {
			// Stopping only here keeps the proxy running across onStop and onStart.
			streamingProxy.stop();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback starts automatically once the media is ready, and the MediaController gives
		// pause and seek.
		mp.start();
		
	}
}
