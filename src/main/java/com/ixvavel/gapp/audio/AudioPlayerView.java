/*
 * Lays a play/pause button and seek bar over one audio spot inside a WebView page and keeps them
 * in step with the shared PlayerManager. start() runs prepare() to place the view over the spot's
 * bounds, then play() to hand the spot's URL to the player, then setActive(true) to start a 500 ms
 * ticker on the main thread. The ticker copies the player's duration, position and playing state
 * into the bar and the button icon. Call setActivity() before play() if the player should get the
 * screen title.
 */
package com.ixvavel.gapp.audio;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ixvavel.gapp.model.AudioSpot;
import com.ixvavel.gapp.services.PlayerManager;

/**
 * A small player (play/pause button and seek bar) laid over an audio or video spot of a section
 * page, in place of the spot's button ("1111" + spot id); its own id is "2222" + spot id. It plays
 * the spot's URL through PlayerManager.
 */
@SuppressWarnings("deprecation")
public class AudioPlayerView extends LinearLayout {

    private final PlayerManager player;
    private final WebView webView;
    private final String isbn;
    private AudioSpot spot;
    private Activity activity;
    private final ImageButton button;
    private final SeekBar seekBar;
    /**
     * Gates the ticker: once this is false, the ticker stops posting itself again.
     */
    private boolean active;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (active) {
                // The maximum is read again on every tick, so the bar follows the duration the
                // player currently reports.
                seekBar.setMax(player.getDuration());
                seekBar.setProgress(player.getPosition());
                button.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                // Reschedules itself every 500 ms for as long as the view stays active.
                handler.postDelayed(this, 500);
            }
        }
    };

    public AudioPlayerView(PlayerManager player, WebView webView, String isbn, AudioSpot spot) {
        super(webView.getContext());
        this.player = player;
        this.webView = webView;
        this.isbn = isbn;
        this.spot = spot;
        Context context = webView.getContext();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xCC222222);

        button = new ImageButton(context);
        button.setImageResource(android.R.drawable.ic_media_play);
        button.setContentDescription("Play");
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AudioPlayerView.this.player.isPlaying()) {
                    AudioPlayerView.this.player.pause();
                } else {
                    AudioPlayerView.this.player.resume();
                }
            }
        });
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The fromUser check drops the setProgress calls made by the ticker; without it
                // each tick would seek to the position it had just read. Drags made while the
                // player is paused are ignored.
                if (fromUser && AudioPlayerView.this.player.isPlaying()) {
                    AudioPlayerView.this.player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setSpot(AudioSpot spot) {
        this.spot = spot;
    }

    /** Places the player over its spot in the page, hiding the spot's button. */
    public void start() {
        prepare();
        play();
        setActive(true);
    }

    public void prepare() {
        // The id is built by decimal concatenation: spot id 5 gives 22225. parseInt throws
        // NumberFormatException when the result passes Integer.MAX_VALUE. For example, spot id
        // 123456 gives 2222123456, which is over 2147483647.
        int id = Integer.parseInt("2222" + spot.getId());
        View old = webView.findViewById(id);
        // A different view already holding this id, such as an earlier player for the same spot,
        // is deactivated so its ticker stops, and is then removed. If that view is this one, it
        // stays where it is.
        if (old != null && old != this) {
            if (old instanceof AudioPlayerView) {
                ((AudioPlayerView) old).setActive(false);
            }
            webView.removeView(old);
        }
        setId(id);
        // The view is added only once. Calling prepare() again keeps it at its first position and
        // size.
        if (getParent() == null) {
            // A spot narrower than 200 px still gets a 200 px wide player.
            int width = Math.max(spot.bounds.getWidth(), 200);
            webView.addView(this, new AbsoluteLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT,
                    spot.bounds.getX(), spot.bounds.getY()));
        }
        // If the spot has no button with the matching id, nothing is hidden.
        View spotButton = webView.findViewById(Integer.parseInt("1111" + spot.getId()));
        if (spotButton != null) {
            spotButton.setVisibility(View.GONE);
        }
    }

    public void play() {
        // Uses an empty title when setActivity() was never called.
        String title = activity != null ? String.valueOf(activity.getTitle()) : "";
        player.play(spot.getUrl(), title, isbn);
    }

    public void setActive(boolean active) {
        this.active = active;
        // The pending tick is removed before a new one is posted, so calling setActive(true) twice
        // still runs a single ticker and not two in parallel.
        handler.removeCallbacks(ticker);
        if (active) {
            handler.post(ticker);
        }
    }
}
