package com.garmeren.android.common.player;

/**
 * The player UI shows (switchFlag true) or hides the comments.
 */
public class SwitchCommentEventFromPlayerUI {
    public boolean switchFlag;
}
