/*
 * Gives a TextView the MuseoSans faces through a process-wide cache, which loadFace fills the
 * first time each asset name is asked for and which FontEditText also reads. Construction picks
 * bold or regular from the typeface set by the attributes. setFontTypeFace can later switch to any
 * asset and keeps the current typeface when loading fails.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garmeren.android.utils.CLog;

import java.util.HashMap;
import java.util.Map;

/**
 * TextView in the app's MuseoSans face: 700 for bold text, 500 otherwise. A font missing from the
 * assets leaves the default typeface.
 */
public class FontTextView extends TextView {
    private static final String TAG = "FontTextView";
    static final String FONT_REGULAR = "MuseoSans-500.otf";
    static final String FONT_BOLD = "MuseoSans-700.otf";

    // Typefaces are loaded once per asset; a missing asset is remembered as null.
    private static final Map<String, Typeface> FACES = new HashMap<>();

    public FontTextView(Context context) {
        super(context);
        init();
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        boolean bold = getTypeface() != null && getTypeface().isBold();
        setFontTypeFace(bold ? FONT_BOLD : FONT_REGULAR);
    }

    public void setFontTypeFace(String assetName) {
        Typeface face = loadFace(getContext(), assetName);
        if (face != null) {
            setTypeface(face);
        }
    }

    /**
     * Lookup and loading happen under one lock on FACES, so two threads can't both create the same
     * face. containsKey, not get, is what separates a remembered failure (null) from a name never
     * tried, so a failing asset is attempted only once per process.
     */
    static Typeface loadFace(Context context, String assetName) {
        synchronized (FACES) {
            if (!FACES.containsKey(assetName)) {
                Typeface face = null;
                try {
                    // createFromAsset can throw a RuntimeException when the asset can't be read;
                    // the null face is then cached.
                    face = Typeface.createFromAsset(context.getAssets(), assetName);
                } catch (RuntimeException e) {
                    CLog.i(TAG, "no font asset " + assetName + ", default typeface kept");
                }
                FACES.put(assetName, face);
            }
            return FACES.get(assetName);
        }
    }
}
