/*
 * Chooses which timeline card holder to build for a chat: Type 50 chats go to one of the vote or
 * answer holders, and a null chat or any other type gets a GramCardHolder.
 */
package com.garmeren.android.utils.factory;

import android.app.Activity;
import android.view.ViewGroup;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.module.cupid.holder.TextVoteHolder;
import com.garmeren.module.gram.GramCardHolder;
import com.garmeren.module.zorro.holder.HeaderAnswerHolder;
import com.garmeren.module.zorro.holder.TextCardHolder;
import com.garmeren.module.zorro.holder.VotePhotoHolder;

public class CardHolderFactory {

    /**
     * Holds only the most recently built holder; each getHolder call overwrites it.
     */
    private CardDeforeHolder holder = null;

    /**
     * Within Type 50, a nonzero Radius gives VotePhotoHolder; with Radius 0 the event's transfer
     * info decides: textVoteStyle parsing to 1 gives TextVoteHolder, otherwise a present show key
     * gives HeaderAnswerHolder, otherwise TextCardHolder. For example Radius 0, textVoteStyle "2"
     * and show present yields HeaderAnswerHolder. A non-numeric textVoteStyle makes
     * Integer.parseInt throw.
     */
    public CardDeforeHolder getHolder(Chat mChat, Activity mActivity, ViewGroup container, Long mChannelId, Event mEvent) {
        if (mChat != null && mChat.Type == 50) {
            if (mChat.Radius == 0) {
                if (mEvent.hasTransferInfo("textVoteStyle") && Integer.parseInt(mEvent.getTransferInfo("textVoteStyle")) == 1) {
                    holder = new TextVoteHolder(mActivity, container, mChannelId, mChat);
                } else if (mEvent.hasTransferInfo("show")) {
                    holder = new HeaderAnswerHolder(mActivity, container, mChannelId, mChat);
                } else {
                    holder = new TextCardHolder(mActivity, container, mChannelId, mChat);
                }
            } else {
                holder = new VotePhotoHolder(mActivity, container, mChannelId, mChat);
            }
        } else {
            holder = new GramCardHolder(mActivity, container, mChannelId, mChat);
        }

        return holder;
    }


}
