/*
 * Turns each tap into a floating emoji. The touch handler claims the gesture on touch down, so the
 * matching touch up also reaches this view. floatEmoji then adds a TextView with a randomly chosen
 * emoji at the release point, animates it upward while it fades, and removes it when the animation
 * ends.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Random;

/**
 * Reaction layer of a live broadcast: each tap releases an emoji that floats up from the tap
 * point and fades out.
 */
public class EmojiLayout extends FrameLayout {
    /**
     * Pool that floatEmoji picks from uniformly; the random index is bounded by the array length,
     * so entries can be added without other changes.
     */
    private static final String[] EMOJIS = {"\u2764\uFE0F", "\uD83D\uDC4D", "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83D\uDC4F"};
    private final Random random = new Random();

    public EmojiLayout(Context context) {
        super(context);
    }

    public EmojiLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on touch down is what makes the rest of the gesture, including touch up,
        // come to this view; without it no emoji would appear.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The emoji appears where the finger lifts, so a drag still counts as one tap at its
            // end point.
            floatEmoji(event.getX(), event.getY());
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void floatEmoji(float x, float y) {
        final TextView emoji = new TextView(getContext());
        emoji.setText(EMOJIS[random.nextInt(EMOJIS.length)]);
        emoji.setTextSize(24);
        addView(emoji, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // setX and setY place the view's top-left corner, not its centre, at the touch point.
        emoji.setX(x);
        emoji.setY(y);
        // Rises by half of this layout's height while fading to alpha 0 over 1.5 s; for example,
        // on an 800 px tall layout the emoji moves up 400 px.
        emoji.animate().translationYBy(-getHeight() / 2f).alpha(0).setDuration(1500)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Removing the view in the end action keeps finished emojis from piling up
                        // as children.
                        removeView(emoji);
                    }
                }).start();
    }
}
