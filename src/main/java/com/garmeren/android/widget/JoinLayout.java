package com.garmeren.android.widget;

/**
 * Rules of a joined group face (several member faces in one icon): how many faces it holds.
 */
public class JoinLayout {
    private static final int MAX_FACES = 5;

    private JoinLayout() {
    }

    public static int max() {
        return MAX_FACES;
    }
}
