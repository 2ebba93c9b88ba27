package com.garmeren.android.fragments.split;

/**
 * Shows or hides the split channel's float list.
 */
public class SetFloatListVisibleEvent {
    public final boolean isVisible;

    public SetFloatListVisibleEvent(boolean isVisible) {
        this.isVisible = isVisible;
    }
}
