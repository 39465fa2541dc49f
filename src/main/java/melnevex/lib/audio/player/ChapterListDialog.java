/*
 * Shows the chapter list as a dialog with player views and a blurred, darkened cover image behind
 * it. The constructor sets the content view, looks up all views, then wires listeners and the
 * ChapterListAdapter, in that order, since each step uses views found by the one before. An
 * Edit/Done toggle switches the adapter into selection mode. Row taps, deletes and download
 * requests are passed to the ChapterSelectListener. Once the dialog is attached, subclasses
 * receive the PlayerViews to fill.
 */
package melnevex.lib.audio.player;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.v3.audio.player.download.AudioDownload;

public abstract class ChapterListDialog extends Dialog {
	private RecyclerView recyclerView;
	private ImageView closeButton;
	private ImageView backgroundImage;
	private ChapterSelectListener listener;
	private boolean selectable = false;
	private MusicService service;
	private String imageUrl;
	private Context context;
	private PlayerViews views;
	private boolean optionEnabled = false;
	private TextView toggleButton;

	public ChapterListDialog(Context context, MusicService service,	ChapterSelectListener listener, String imageUrl) {
		super(context);
		this.context = context;
		this.service = service;
		this.listener = listener;
		this.imageUrl = imageUrl;
		// The title feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(AppResources.Layout2.chapter_list_dialog);
		this.setCancelable(true);
		bindViews();
		setupListeners();
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Subclasses get the views only after attachment, when every lookup result is already
		// stored.
		onViewsReady(views);
	}

	private void bindViews() {
		recyclerView = (RecyclerView) findViewById(AppResources.Id.chapter_list);
		closeButton = (ImageView) findViewById(AppResources.Id.close_button);
		backgroundImage = (ImageView) findViewById(AppResources.Id.background_image);
		toggleButton = (TextView) findViewById(AppResources.Id.toggle_button);
		views = new PlayerViews();
		views.titleView = (TextView) findViewById(AppResources.Id.title_text);
		views.subtitleView = (TextView) findViewById(AppResources.Id.subtitle_text);
		views.coverView = (ImageView) findViewById(AppResources.Id.cover_image);
		views.prevButton = (ImageView) findViewById(AppResources.Id.prev_button);
		views.nextButton = (ImageView) findViewById(AppResources.Id.next_button);
		views.playPauseButton = (ImageView) findViewById(AppResources.Id.play_pause_button);
		views.seekBar = (SeekBar) findViewById(AppResources.Id.seek_bar);
		views.currentTimeView = (TextView) findViewById(AppResources.Id.current_time);
		views.totalTimeView = (TextView) findViewById(AppResources.Id.total_time);
		views.controls = (RelativeLayout) findViewById(AppResources.Id.player_controls);
		views.prevButton.setSoundEffectsEnabled(false);
		views.nextButton.setSoundEffectsEnabled(false);
		views.coverView.setSoundEffectsEnabled(false);
	}

	private void setupListeners() {
		if (!TextUtils.isEmpty(imageUrl))
		{
			// Glide loads the cover with brightness lowered by 0.5 and a blur of radius 25; with
			// no URL the background stays as laid out.
			com.bumptech.glide.Glide.with(context).load(imageUrl)
					.bitmapTransform(new com.bumptech.glide.load.Transformation[]{new jp.wasabeef.glide.transformations.gpu.BrightnessFilterTransformation(context, -0.50f), new jp.wasabeef.glide.transformations.BlurTransformation(context, 25)})
					.into(backgroundImage);
		}
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		this.toggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flipping the flag also swaps the label between Edit and Done and passes the new
				// mode to the adapter.
				if (optionEnabled) {
					optionEnabled = false;
					toggleButton.setText(context.getString(AppResources.StringIds.label_edit));
				} else {
					optionEnabled = true;
					toggleButton.setText(context.getString(AppResources.StringIds.label_done));
				}
				if (views.adapter != null)
					views.adapter.setSelectionMode(optionEnabled);
			}
		});
		recyclerView.setSoundEffectsEnabled(false);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		// Change animations are turned off so frequent row rebinds, such as progress updates,
		// redraw in place without cross-fading.
		if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) recyclerView.getItemAnimator())
					.setSupportsChangeAnimations(false);
		}
		setupAdapter();
	}

	private void setupAdapter() {
		// The adapter is built once from the service's chapter list, and later calls only refresh
		// it; service must be non-null here.
		if (views.adapter == null) {
			views.adapter = new ChapterListAdapter(service, context,service.getChapterPlayers());
			views.adapter.setListener(new ChapterListAdapter.ChapterClickListener() {

				@Override
				public void onItemClick(View view, int index) {
					// Taps are ignored in edit mode, and also when the tapped chapter is the one
					// already playing.
					if (!optionEnabled) {
						try {
							List<AudioDownload> list = service.getChapterPlayers();
							if (index <= list.size() && index >= 0)
							{
								AudioDownload track = list.get(index);
								if (!(service.getChapterIndex() == index && service.isMediaPlaying()))
								{
									// A null track, or a fully downloaded one, is passed on; a
									// partly downloaded track is ignored. Any exception here is
									// logged.
									if (track == null || track.getEncryptedFile().length() >= track.getExpectedSize())
									{
										if (listener != null)
											listener.onChapterSelected(index);
									}
								}
							}
						} catch (Exception e) {
							Log.e("ChapterListDialog", "Chapter selection failed at index " + index, e);
						}
					}
				}

				@Override
				public void onDeleteClick(View view, int index) {
					if (listener != null)
						listener.onChapterDelete(index);
				}

				@Override
				public void onDownloadClick(View view, int index) {
					if (listener != null)
						listener.onChapterDownload(index);
				}
			});
			recyclerView.setAdapter(views.adapter);
		} else {
			views.adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void dismiss() {
		super.dismiss();
		// If the dialog is closed in edit mode, this clicks the toggle, so the next show starts in
		// normal mode with the Edit label.
		if (optionEnabled)
			this.toggleButton.performClick();
	}

	public abstract void onViewsReady(PlayerViews v);

	/**
	 * Views shared with subclasses through onViewsReady; the fields are package-visible, and
	 * setupAdapter fills adapter.
	 */
	public class PlayerViews {
		ChapterListAdapter adapter;
		ImageView coverView;
		SeekBar seekBar;
		TextView titleView;
		TextView subtitleView;
		TextView currentTimeView;
		TextView totalTimeView;
		ImageView prevButton;
		ImageView nextButton;
		ImageView playPauseButton;
		RelativeLayout controls;
	}
}
