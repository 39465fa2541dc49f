/*
 * Main-thread side of lazy image and audio display in an article web view. Background tasks post
 * messages that carry ArticleElement or AudioSpot data, and handleMessage routes each code to a
 * method that adds, moves, updates or removes child views of the web view. Views are found again
 * by ids made of a digit prefix plus the element id: "55555" for wheels, "1111" for audio buttons
 * and "2222" for audio players. The code that creates a view and the code that looks it up later
 * must use the same prefix.
 */
package com.ixvavel.gapp.offline;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.ixvavel.gapp.AppResources;
import com.ixvavel.gapp.audio.AudioPlayerView;
import com.ixvavel.gapp.model.ArticleElement;
import com.ixvavel.gapp.model.AudioSpot;
import com.ixvavel.gapp.ui.views.ArticleWebView;
import com.ixvavel.gapp.ui.widget.ProgressWheel;
import com.ixvavel.gapp.ui.widget.ViewPager;
import com.ixvavel.gapp.m.Logger;

import java.util.ArrayList;

/**
 * Handler on the main looper that shows image download progress
 * and audio buttons in the web view.
 */
public class ImageProgressHandler extends Handler {

	/**
	 * Senders put the element or spot array in obj. For MSG_UPDATE_WHEEL they also put the
	 * progress, in degrees 0..360, in arg1.
	 */
	public static final int 
	MSG_ADD_WHEEL = 0, MSG_UPDATE_WHEEL = 1, MSG_REPLACE_IMAGE = 2, MSG_AUDIO_ARRAY = 3, MSG_WHEEL_LIST = 4;
	/**
	 * Receives audio button clicks; while it is null, a click only logs.
	 */
	private ArticleWebView.ArticleWebViewListener listener;
	
	ProgressWheel wheel;
	Context context;
	WebView webView;
	public static ArrayList<ArticleElement> pendingImages;
	
	public ImageProgressHandler(Context context, WebView webView) {
		// Binding to the main looper lets background threads build this handler and post to it,
		// while every view change runs on the UI thread.
		super(Looper.getMainLooper());
		this.context = context;
		this.webView = webView;
	}
	public void setListener(ArticleWebView.ArticleWebViewListener listener) {
        this.listener = listener;
    }
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_ADD_WHEEL:
				addWheel((ArticleElement) msg.obj);
				break;
			case MSG_UPDATE_WHEEL:
				updateWheelProgress(msg.arg1, (ArticleElement) msg.obj);
				break;
			case MSG_REPLACE_IMAGE:
				replaceLazyImage((ArticleElement) msg.obj);
				break;
			case MSG_AUDIO_ARRAY:
				// Places or rebinds the buttons first, then starts any players already present for
				// these spots.
				AudioSpot[] spots = (AudioSpot[]) msg.obj;
				addAudioButtons(spots);
				startAudio(spots);
				break;
			case MSG_WHEEL_LIST:
				addWheels((ArrayList<ArticleElement>) msg.obj);
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	private void replaceLazyImage(ArticleElement svg) {
		if (this.webView != null) {
			// The JavaScript id drops the ".___.svg" suffix and the "Images/" folder, so
			// "Images/a.png.___.svg" calls app.replaceLazyImage('a.png', 0).
			String id = svg.getSrc().replace(".___.svg", "");
			id = id.replace("Images/", "");
			this.webView.loadUrl("javascript:app.replaceLazyImage('" + id + "', 0);");
		}
	}
	
	private void updateWheelProgress(final int progress, final ArticleElement svg) {
		// A null web view, or a wheel that was never added because the image was 60 or less on a
		// side, makes this a no-op. The id "55555" + "12" parses to 5555512; ids that push the
		// number past the int range make parseInt throw.
		ProgressWheel wheel = webView == null ? null : (ProgressWheel) webView.findViewById(
				Integer.parseInt("55555" + svg.getId()));
		if (wheel != null && webView != null)
		{
			wheel.setProgress(360 * progress / 360);
			int fraction = 360 * progress / 360;
			// At a full 360 degrees the download is done, so the wheel is taken out of the web
			// view.
			if ( fraction == 360 ) {
				webView.removeView(wheel);
				wheel = null;
			}
		}
	}
	
	/**
	 * Only moves wheels that already exist and creates none. Elements 60 or less on either side
	 * are skipped, as in addWheel.
	 */
	public void addWheels(ArrayList<ArticleElement> svgList) {
		if (svgList == null || svgList.size()<1) return;
		int w, h; 
		for (ArticleElement svg: svgList) {
			if (svg.getWidth() > 60 && svg.getHeight() > 60) {
				int wheelSize = 60;
				final ProgressWheel wheel = (ProgressWheel) webView.findViewById(
						Integer.parseInt("55555" + svg.getId()));
				if (wheel != null) {
					DisplayMetrics metrics = context.getResources().getDisplayMetrics();
					float offsetX = svg.getX() * metrics.density;
					int integerX = (int) offsetX;
					float offsetY = svg.getY() * metrics.density;
					int integerY = (int) offsetY;
					//Specify the wheel dimension and offset
					w = (int) (svg.getWidth() * metrics.density / 2);
					h = (int) (svg.getHeight() * metrics.density / 2);
					wheelSize = (int) (wheelSize * metrics.density);
					int wheelPx = wheelSize/2;
					int left, top;
					left = integerX + w - wheelPx; //Move to the middle
					top = integerY + h - wheelPx;	//Move to the middle
					AbsoluteLayout.LayoutParams params = 
							new AbsoluteLayout.LayoutParams(wheelSize, wheelSize, left, top);
					wheel.setLayoutParams(params);
				}
			}
		}
	}
	
	private void addWheel(ArticleElement svg) {
		// Images 60 or less on a side get no wheel, so later updates for them find nothing.
		if (svg.getWidth() > 60 && svg.getHeight() > 60) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Radius and bar width are given in dp and scaled by the screen density.
			int radius = (int) (4.5f * metrics.density);
			wheel = new ProgressWheel(context, null);
			wheel.setId(Integer.parseInt("55555" + svg.getId()));
			wheel.setBarColor(context.getResources().getColor(AppResources.ColorIds.wheelBarColor));
			wheel.setCircleRadius(radius);
			wheel.setRimColor(context.getResources().getColor(AppResources.ColorIds.wheelRimColor));
			float barSize = 0.75f * metrics.density;
			int barWidth = (int) barSize;
			wheel.setBarWidth(barWidth);
			float offsetX = svg.getX() * metrics.density;
			int integerX = (int) offsetX;
			float offsetY = svg.getY() * metrics.density;
			int integerY = (int) offsetY;
			//Specify the wheel dimension and offset
			int w, h;
			w = (int) (svg.getWidth() * metrics.density / 2);
			h = (int) (svg.getHeight() * metrics.density / 2);
			int wheelSize = 60;
			wheelSize = (int) (wheelSize * metrics.density);
			int wheelPx = wheelSize/2;
			int left, top;
			left = integerX + w - wheelPx; //Move to the middle
			top = integerY + h - wheelPx;	//Move to the middle
			AbsoluteLayout.LayoutParams params = 
					new AbsoluteLayout.LayoutParams(wheelSize, wheelSize, left, top);
			wheel.setLayoutParams(params);
			// The id set above lets updateWheelProgress and addWheels find this wheel later.
			webView.addView(wheel);
		}
	}
	
	/**
	 * Spot bounds are used as given, without density scaling, while the button is 60 dp. Bounds
	 * x=10, y=20, 100 by 80 at density 2 give a 120-pixel square at left 0, top 0.
	 */
	private AbsoluteLayout.LayoutParams buildLayoutParams(AudioSpot spot) {
		int w, h;
		DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
		int wheelSize = 60;
		wheelSize = (int) (wheelSize * dm.density);
		int wheelPx = wheelSize/2;
		w = spot.bounds.getWidth()/2;
		h = spot.bounds.getHeight()/2;
		int left, top;
		left = w + (spot.bounds.getX() - wheelPx); //Move to the middle
		top = h + (spot.bounds.getY() - wheelPx);	//Move to the middle
		return new AbsoluteLayout.LayoutParams(wheelSize, wheelSize, left, top);
	}
	/**
	 * Spots without a URL get no button. An existing button with the same id is reused, so a
	 * repeated message rebinds its click handler and position instead of adding a duplicate.
	 */
	private void addAudioButtons(final AudioSpot[] spots) {
		if (spots == null) return;
		for (int i = 0; i < spots.length; i++) {
			if (spots[i].getUrl() == null || spots[i].getUrl().equals("")) continue;
			final AudioSpot spot = spots[i];
			ImageView audioView = (ImageView) this.webView.findViewById(
					Integer.parseInt("1111" + spots[i].getId()));
            if (audioView == null) {
				audioView = new ImageView(this.context);
				audioView.setId(Integer.parseInt("1111" + spots[i].getId()));
				audioView.setImageResource(AppResources.DrawableIds.audioButton);
				audioView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Logger.log("123", "You touch on image view1");
						if (listener!= null)
						{
							// Before the spot's URL goes to the listener, a player for another
							// spot is removed and that spot's button is shown again.
							stopOtherAudio(spots, spot);
							listener.onOverrideUrlLoading(webView, spot.getUrl(), spot);
						}
					}
				});
				
				audioView.setLayoutParams(buildLayoutParams(spot));
				this.webView.addView(audioView);
			}
			else {
				audioView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Logger.log("123", "You touch on image view1");
						if (listener!= null)
						{
							stopOtherAudio(spots, spot);
							listener.onOverrideUrlLoading(webView, spot.getUrl(), spot);
						}
					}
				});
				audioView.setLayoutParams(buildLayoutParams(spot));
			}
		}
	}

	/**
	 * Loads nothing. It finds the pages on either side of the pager's current item and removes
	 * their audio players, checking the first and last positions so it never asks for a page
	 * beyond either end.
	 */
	private void preloadAdjacentPages() {
		Activity activity = ((ArticleWebView) this.webView).getActivity();
		if (activity == null) return;
		ViewPager pager = (ViewPager) (activity.findViewById(AppResources.IdRes.view_pager));
		if (pager != null) {
			if (pager.getCurrentItem() > 0) {
				ArticleWebView prevPageView = findPageView(pager, pager.getCurrentItem() - 1);
				removeAudioPlayers(prevPageView);
			}
			if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
				ArticleWebView nextPageView = findPageView(pager, pager.getCurrentItem() + 1);
				removeAudioPlayers(nextPageView);
			}
		}
	}
	
	private ArticleWebView findPageView(ViewPager pager, int index) {
		// Pages are found by a tag equal to their integer position.
		View pageView = pager.findViewWithTag(index);
		if (pageView != null) {
			return (ArticleWebView) pageView.findViewById(AppResources.IdRes.article_web_view);
		}
		return null;
	}
	
	private void removeAudioPlayers(ArticleWebView pageView) {
		if (pageView == null) return;
		// Shows each removed player's button again, so the spot can be played later.
		AudioSpot[] spots = pageView.getLazyElements();
		for (int i = 0; i < spots.length; i++) {
			if (spots[i].getUrl() == null || spots[i].getUrl().equals("")) continue;
			AudioPlayerView player = (AudioPlayerView) pageView.findViewById(
					Integer.parseInt("2222" + spots[i].getId()));
			if (player != null) {
				//Remove audio player from parent view
				pageView.removeView(player);
				//Show the audio button again
				ImageView audioView = (ImageView) pageView.findViewById(
						Integer.parseInt("1111" + spots[i].getId()));
				if (audioView != null) {
					audioView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Ignores spots without a URL and stops at the first player it removes, so each call closes at
	 * most one other player.
	 */
	private void stopOtherAudio(AudioSpot[] spots, AudioSpot exceptThis) {
		for (int i = 0; i < spots.length; i++) {
			if (spots[i].getUrl() == null || spots[i].getUrl().equals("")) continue;
			if (spots[i].getUrl() != exceptThis.getUrl()) {
				AudioPlayerView player = (AudioPlayerView) this.webView.findViewById(
						Integer.parseInt("2222" + spots[i].getId()));
				if (player != null) {
					//Remove audio player from parent view
					this.webView.removeView(player);
					//Show the audio button again
					ImageView audioView = (ImageView) this.webView.findViewById(
							Integer.parseInt("1111" + spots[i].getId()));
					if (audioView != null) {
						audioView.setVisibility(View.VISIBLE);
					}
					break;
				}
			}
		}
	}
	
	private void startAudio(AudioSpot[] spots) {
		if (spots == null) return;
		for (int i = 0; i < spots.length; i++) {
			// Only starts spots that already have a player view; this method creates none.
			AudioPlayerView player = (AudioPlayerView) this.webView.findViewById(
					Integer.parseInt("2222" + spots[i].getId()));
			if (player != null) {
				
				player.setSpot(spots[i]);
				player.prepare();
				player.play();
				player.setActive(true);
				
				// nudge the scroll position so the web view redraws
				webView.scrollTo(webView.getScrollX() + 1, webView.getScrollY() + 1);
				webView.scrollTo(webView.getScrollX() - 1, webView.getScrollY() - 1);
			}
		}
	}
}
