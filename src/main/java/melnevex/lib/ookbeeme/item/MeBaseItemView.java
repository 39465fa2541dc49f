/*
 * Base layout for items that hold a value of type T and show a cover image with a permission
 * ribbon. setItem stores the item, then calls onBindItem and onRefreshItem in that order.
 * Subclasses must call findCoverImageView before any image load, because loading and overlay
 * updates use the cover view directly. Images load through Glide with an optional placeholder from
 * the DisplayImageOptions and a fade-in, and updateCoverOverlay then picks a ribbon from the
 * item's permission, the user's level and the paid flag.
 */
package melnevex.lib.ookbeeme.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.melnevex.buffet.R;

import melnevex.lib.ookbeeme.custom.MeMagazineImageView;
import melnevex.lib.ookbeeme.service.UserManager;

public abstract class MeBaseItemView<T> extends LinearLayout {

    private T item;
    private MeMagazineImageView coverImageView;
    private DisplayImageOptions imageOptions;

    /**
     * imageOptions is set only here or by setImageOptions; views built from an AttributeSet start
     * with null options and load without a placeholder.
     */
    public MeBaseItemView(final Context context, final DisplayImageOptions options) {
        super(context);
        imageOptions = options;
    }

    protected abstract void onBindItem(T item);

    protected abstract void onRefreshItem(T item);

    protected abstract void initViews();

    public void setImageOptions(DisplayImageOptions options) {
        this.imageOptions = options;
    }

    public MeBaseItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }



    /**
     * The item is stored before the hooks run, so getItem already returns it inside onBindItem and
     * onRefreshItem.
     */
    public void setItem(final T item) {
        this.item = item;
        onBindItem(item);
        onRefreshItem(item);
    }




    public T getItem() {
        return item;
    }

    protected void findCoverImageView(int viewId) {
        coverImageView = (MeMagazineImageView) findViewById(viewId);
    }

    /**
     * Does nothing until findCoverImageView has found a cover view.
     */
    public void setCoverAlpha(float alpha) {
        if (coverImageView != null) {
            coverImageView.setAlpha(alpha);
        }
    }

    /**
     * Starts the load into the cover view and updates the ribbon right away, without waiting for
     * the image to arrive.
     */
    private void loadImageAtLevel(String imageUrl, int permission, int userLevel, boolean isDisney) {

        com.bumptech.glide.BitmapRequestBuilder glideRequest = (Glide
                .with(getContext())
                .load(imageUrl)
                .asBitmap());

        if (imageOptions != null && imageOptions.getImageOnLoading(getResources()) != null) {
            glideRequest.placeholder(imageOptions.getImageOnLoading(getResources()));
        }
        glideRequest.animate(fadeInListener);
        glideRequest.into(coverImageView);
        updateCoverOverlay(permission, userLevel, isDisney);
    }

    /**
     * One animator shared by all instances; it fades each loaded bitmap in with the abc_fade_in
     * animation.
     */
    private static final com.bumptech.glide.request.animation.ViewPropertyAnimation.Animator fadeInListener = new com.bumptech.glide.request.animation.ViewPropertyAnimation.Animator() {
        @Override
        public void animate(View view) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.abc_fade_in));
        }
    };


    public void loadImage(final String imageUrl, final int permission, boolean isDisney) {
        int userPermission;
        // Any null along the session chain gives level -1, which is below every magazine
        // permission from 0 to 3, so a guest sees the ribbon of the content's level.
        try {
            userPermission = UserManager.getInstance().getSession().getUser().getSessionListener().getPermissionLevel();
        } catch (NullPointerException npe) {
            userPermission = -1;
        }

        loadImageAtLevel(imageUrl, permission, userPermission, isDisney);
    }


    // Shows the ribbon that matches the magazine's permission against the user's level
    protected void updateCoverOverlay(int magazinePermission, int userPermission, boolean isDisney) {
        boolean paidUser;
        try {
            // With no session the user counts as unpaid.
            paidUser = UserManager.getInstance().getSession().getUser().getSessionListener().isPaid();
        } catch (NullPointerException npe) {
            paidUser = false;
        }
        // Example: magazine 2 and user 1, without isDisney, shows the basic ribbon; magazine 1 and
        // user 3 hides all ribbons. When isDisney is set, the result is the same in both branches:
        // paid users see no ribbon and others see showDisney, whatever the levels.
        if (magazinePermission <= userPermission) {
            if (isDisney) {
                if (paidUser) {
                    coverImageView.hideRibbons();
                } else {
                    coverImageView.showDisney();
                }
            } else {
                coverImageView.hideRibbons();
            }
        } else {

            if (isDisney) {
                if (paidUser) {
                    coverImageView.hideRibbons();
                } else {
                    coverImageView.showDisney();
                }
            } else {
                // Levels 1 and 2 share the basic ribbon; a level outside 0 to 3 shows no ribbon.
                switch (magazinePermission) {
                    case 0:
                        coverImageView.showFree();
                        break;
                    case 1:
                        coverImageView.showBasic();
                        break;
                    case 2:
                        coverImageView.showBasic();
                        break;
                    case 3:
                        coverImageView.showPremium();
                        break;
                    default:
                        coverImageView.hideRibbons();
                        break;
                }
            }
        }
    }

    /**
     * Same outcome as loadImage: starts the image load, then reads the user's level and updates
     * the overlay.
     */
    protected void loadRibbonImage(String imageUrl, int permission, boolean isDisney) {
        loadImageForUser(imageUrl, permission, isDisney);
    }

    private void loadImageForUser(final String imageUrl, final int permission, boolean isDisney) {

        com.bumptech.glide.BitmapRequestBuilder glideRequest = (Glide
                .with(getContext())
                .load(imageUrl)
                .asBitmap());
        if (imageOptions != null && imageOptions.getImageOnLoading(getResources()) != null) {
            glideRequest.placeholder(imageOptions.getImageOnLoading(getResources()));
        }
        glideRequest.animate(fadeInListener);
        glideRequest.into(coverImageView);
        int currentLevel;
        try {
            // Read after the load starts; any null along the session chain gives -1, as in
            // loadImage.
            currentLevel = UserManager.getInstance().getSession().getUser().getSessionListener().getPermissionLevel();
        } catch (NullPointerException npe) {
            currentLevel = -1;
        }
        updateCoverOverlay(permission, currentLevel, isDisney);
    }
}
