package com.garmeren.android.common.player;

/**
 * The player UI's "more" button was tapped. It carries nothing beyond its type.
 */
public class ClickMoreEventFromPlayerUI {
}
