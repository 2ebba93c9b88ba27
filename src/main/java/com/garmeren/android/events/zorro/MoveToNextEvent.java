package com.garmeren.android.events.zorro;

/**
 * A card was answered (or timed out); the card pager scores it and moves on.
 */
public class MoveToNextEvent {
    /**
     * A primitive, so subscribers comparing it with a Long id compare values.
     */
    public final long chatId;

    /**
     * The chosen option, 1 to 4; 0 for none.
     */
    public final int selectLocation;

    public final boolean correctAnswer;

    /**
     * The chosen option's extra info from the chat, or null.
     */
    public final String extraInfo;

    public MoveToNextEvent(long chatId, int selectLocation, boolean correctAnswer, String extraInfo) {
        this.chatId = chatId;
        this.selectLocation = selectLocation;
        this.correctAnswer = correctAnswer;
        this.extraInfo = extraInfo;
    }
}
