package com.garmeren.android.view.timeline.animation;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * Slow zoom in and out of a loaded picture around its centre (a Ken Burns effect), repeated until
 * the view clears its animation.
 */
public class ImageScaleAnimation {
    private static final float ZOOM = 1.15f;
    private static final long DURATION = 8000;

    private final ImageView mImageView;

    public ImageScaleAnimation(ImageView imageView) {
        mImageView = imageView;
    }

    public void start() {
        ScaleAnimation animation = new ScaleAnimation(1f, ZOOM, 1f, ZOOM,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(DURATION);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());
        mImageView.startAnimation(animation);
    }
}
