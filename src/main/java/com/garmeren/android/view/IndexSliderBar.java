/*
 * Draws 26 letters in equal vertical cells and maps a touch's y coordinate to a cell index.
 * onTouchEvent stores that index in touchedIndex, and onDraw uses it to tint the background and
 * highlight the letter. While the finger is down, the listener hears only changes of letter; on
 * lift or cancel it hears once more with false, and the highlight clears.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.garmeren.android.R;

/**
 * Vertical A-Z strip beside an alphabetical list. Touching or sliding over it reports the letter
 * under the finger (isTouched true); lifting the finger reports the last letter with false.
 */
public class IndexSliderBar extends View {
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The preferred height of one cell, used only by onMeasure. Drawing and touch divide the real
     * height instead.
     */
    private final float letterHeight;
    private OnTouchLetterChangeListenner listener;
    /**
     * -1 means no finger is down; any other value is the index of the highlighted letter.
     */
    private int touchedIndex = -1;

    public IndexSliderBar(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getResources().getDimension(R.dimen.widget_index_text_size));
        // A cell is 1.5 times the text size. For example, a text size of 20 gives 30.
        letterHeight = paint.getTextSize() * 1.5f;
    }

    public void setOnTouchLetterChangeListenner(OnTouchLetterChangeListenner listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is 1.5 cells, so a 30 px cell gives a 45 px wish. The height is 26 cells plus
        // padding, 780 px in that example.
        int width = resolveSize((int) (letterHeight * 1.5f), widthMeasureSpec);
        int height = resolveSize((int) (letterHeight * LETTERS.length) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (touchedIndex >= 0) {
            canvas.drawColor(getResources().getColor(R.color.widget_index_touched_back));
        }
        // The cell height comes from the actual height, so the letters spread out when the view is
        // laid out taller than it asked for.
        float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(getResources().getColor(i == touchedIndex ? R.color.widget_progress_ring : R.color.widget_index_text));
            // Centers each glyph in its cell. ascent is negative, so subtracting half of (ascent +
            // descent) lowers the baseline by about half the glyph height.
            float baseline = getPaddingTop() + cell * i + cell / 2 - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(LETTERS[i], getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
        // Example: a content height of 260 gives 10 px cells, so y = 35 maps to index 3 (D). A y
        // above the strip truncates toward 0.
        int index = (int) ((event.getY() - getPaddingTop()) / cell);
        // Touches beyond either end clamp to the first or last letter. For example, y = 300 gives
        // 30, clamped to 25 (Z), so sliding past the strip keeps reporting the edge letter.
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Moves within the same cell neither redraw nor notify the listener.
                if (index != touchedIndex) {
                    touchedIndex = index;
                    invalidate();
                    if (listener != null) {
                        listener.onTouchLetterChange(true, LETTERS[index]);
                    }
                }
                // Returning true for DOWN keeps the rest of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Falls back to the cell under the finger when no letter was recorded.
                int last = touchedIndex >= 0 ? touchedIndex : index;
                touchedIndex = -1;
                invalidate();
                if (listener != null) {
                    listener.onTouchLetterChange(false, LETTERS[last]);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    public interface OnTouchLetterChangeListenner {
        void onTouchLetterChange(boolean isTouched, String s);
    }
}
