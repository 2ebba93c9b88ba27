package com.garmeren.module.cupid.event;

/**
 * The quiz match ended; the container shows the pair page with these numbers.
 */
public class ShowPairEvent {
    /**
     * Questions answered.
     */
    public final int sum;

    public final int correctNumber;

    public final Long activeUserId;

    public final Long accessedUserId;

    public final Long channelId;

    public ShowPairEvent(int sum, int correctNumber, Long activeUserId, Long accessedUserId, Long channelId) {
        this.sum = sum;
        this.correctNumber = correctNumber;
        this.activeUserId = activeUserId;
        this.accessedUserId = accessedUserId;
        this.channelId = channelId;
    }
}
