/*
 * Binds the play/pause image of AudioDiscoverItemView: bind looks up R.id.play_pause_imageView in
 * the source, which ButterKnife's findRequiredView requires to exist, and casts it into the field,
 * and unbind sets that field back to null.
 */
package melnevex.lib.ookbeeme.item;

import android.view.View;

import butterknife.ButterKnife;

import com.melnevex.buffet.R;

public class AudioDiscoverItemView$$ViewBinder<T extends melnevex.lib.ookbeeme.item.AudioDiscoverItemView> implements butterknife.ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.play_pause_imageView, "field 'mPlayPauseImageView'");
        target.mPlayPauseImageView = finder.castView(view, R.id.play_pause_imageView, "field 'mPlayPauseImageView'");
    }

    @Override
    public void unbind(T target) {
        target.mPlayPauseImageView = null;

    }
}
