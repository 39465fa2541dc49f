/*
 * Adds a play/pause sample control to a shop feature item. After content is bound,
 * togglePlaySample sets the icon and cover transparency from the magazine's active-sample flag,
 * and a sample listener is registered on actionHandler. Both a button tap and a handler sample
 * event hand the magazine to the subclass's onPlayPauseSample, which decides what playing does.
 */
package melnevex.lib.ookbeeme.item;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import butterknife.Bind;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.melnevex.buffet.R;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.custom.MagazineActionHandler;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;

/**
 * Item view with a play/pause sample button, and subclasses decide what playing means. Only items
 * whose content type equals ContentType.AUDIO's int value react.
 */
public abstract class AudioDiscoverItemView
        extends ShopFeatureItemView {

    @Bind(R.id.play_pause_imageView)
    ImageView mPlayPauseImageView;

    public AudioDiscoverItemView(final Context context,
                                 final DisplayImageOptions options, int contentType) {
        super(context, options, contentType);
    }

    @Override
    public MagazineInfo getItem() {
        // Narrows the base item to MagazineInfo through performAction's cast, which throws
        // ClassCastException if the stored item is of another type.
        return performAction();
    }

    public MagazineInfo performAction() {
        return (MagazineInfo) super.getItem();
    }

    public abstract void onPlayPauseSample(MagazineInfo info);


    /**
     * Puts the item in the stopped state: flag false, play icon and a fully opaque cover.
     */
    private Runnable stopSampleRunnable = new Runnable() {
        @Override
        public void run() {
            magazine.setIsActivePlaySample(false);
            mPlayPauseImageView.setImageResource(R.drawable.ic_play_audio);
            setCoverAlpha(1f);
        }
    };

    /**
     * Puts the item in the playing state: flag true, pause icon and the cover at half opacity.
     */
    private Runnable playSampleRunnable = new Runnable() {
        @Override
        public void run() {
            magazine.setIsActivePlaySample(true);
            mPlayPauseImageView.setImageResource(R.drawable.ic_pause_audio);
            setCoverAlpha(0.5f);
        }
    };


    private void togglePlaySample() {
        // Makes the views match the flag without changing it: flag false leads to the play icon
        // and alpha 1, flag true to the pause icon and alpha 0.5. Non-audio items or a null
        // magazine are left as they are.
        if (contentType == ContentType.AUDIO.getIntValue() && magazine != null) {
            if (!magazine.isActivePlaySample())
                stopSampleRunnable.run();
            else
                playSampleRunnable.run();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Looks the view up directly when binding did not fill the field.
        if (mPlayPauseImageView == null) {
            mPlayPauseImageView = (ImageView) findViewById(R.id.play_pause_imageView);
        }

        mPlayPauseImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicks are ignored while actionListener is null and for non-audio content types.
                if (actionListener != null && contentType == ContentType.AUDIO.getIntValue()) {
                    onPlayPauseSample(magazine);
                }
            }
        });

        // Default state for a freshly built view; onContentBound corrects it once the magazine is
        // known.
        mPlayPauseImageView.setImageResource(R.drawable.ic_play_audio);
        mPlayPauseImageView.setVisibility(View.VISIBLE);
    }

    private void registerCoverListener(){
        // Sample events from the cover handler reach onPlayPauseSample directly, without the
        // actionListener and content-type checks the button tap applies.
        actionHandler.setSampleListener(new MagazineActionHandler.SampleListener() {
            @Override
            public void onSampleAction(String event, MagazineInfo info) {
                onPlayPauseSample(info);
            }
        });
    }


    @Override
    protected void onContentBound() {
        super.onContentBound();
        // Runs on every bind, so a recycled view takes the playing state of its new magazine.
        togglePlaySample();
        registerCoverListener();
    }

}
