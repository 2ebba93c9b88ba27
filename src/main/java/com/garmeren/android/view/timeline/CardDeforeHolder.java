package com.garmeren.android.view.timeline;

import android.support.v7.widget.CardView;

import com.garmeren.android.model.Chat;

/**
 * Base of the cards of the card pager (GramPageAdapter). A card is one CardView that carries its
 * holder as its tag, so the adapter can start, pause and release the card on that page. The
 * default steps do nothing; a card overrides those it needs.
 */
public abstract class CardDeforeHolder {

    public abstract CardView getView();

    public void bindData(Chat chat) {
    }

    /**
     * The card's page became the current one.
     */
    public void start() {
    }

    /**
     * The card's page is no longer the current one.
     */
    public void pause() {
    }

    /**
     * The card's page was destroyed.
     */
    public void release() {
    }

    /**
     * Opens what the chat of a tapped card leads to.
     */
    public void forChat(Chat chat) {
    }

    /**
     * Adapts the text sizes after the screen turned.
     */
    public void setTextSize() {
    }

    public void initView() {
    }
}
