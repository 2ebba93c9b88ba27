package com.garmeren.module.cupid.view;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the card deck: a card that leaves fades out, and a card that is rebound is not
 * cross-faded, so the deck does not flicker when the data is reloaded.
 */
public class CardItemAnimator extends DefaultItemAnimator {

    public CardItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
