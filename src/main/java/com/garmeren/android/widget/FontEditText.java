/*
 * Gives an EditText the shared MuseoSans faces: each constructor runs init, which picks the bold
 * or regular asset from the typeface set by the attributes and loads it through FontTextView's
 * cache.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText in the same MuseoSans face as FontTextView (default typeface when the font is missing).
 */
public class FontEditText extends EditText {

    public FontEditText(Context context) {
        super(context);
        init();
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A null typeface, or one that is not bold, gets the regular face; the old typeface's
        // italic style is not carried over.
        boolean bold = getTypeface() != null && getTypeface().isBold();
        Typeface face = FontTextView.loadFace(getContext(), bold ? FontTextView.FONT_BOLD : FontTextView.FONT_REGULAR);
        // A null face means the asset could not be loaded, so the typeface from the attributes
        // stays.
        if (face != null) {
            setTypeface(face);
        }
    }
}
