package com.garmeren.module.zorro.holder;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.view.timeline.CardDeforeHolder;

/**
 * Card of a text poll or quiz (Type 50, no picture) in a channel that is neither a text-vote
 * channel nor a live show: the question, its options and, once the user has answered, the result
 * bars, as ItemTextViewHolder draws them in the card.
 */
public class TextCardHolder extends CardDeforeHolder {
    private final CardView cardView;
    private final View yesOrNoLayout;
    private final ItemTextViewHolder itemHolder;

    public TextCardHolder(Activity activity, ViewGroup parent, Long channelId, Chat chat) {
        View view = LayoutInflater.from(activity).inflate(R.layout.text_card_item_view, parent, false);
        cardView = (CardView) view.findViewById(R.id.text_card_view);
        // The adapter gets this holder back through the card's tag.
        cardView.setTag(this);
        yesOrNoLayout = view.findViewById(R.id.ll_yes_or_no);
        itemHolder = new ItemTextViewHolder(view);
        itemHolder.setActivity(activity);
    }

    @Override
    public CardView getView() {
        return cardView;
    }

    @Override
    public void bindData(Chat chat) {
        // SubType 1 is a yes/no poll; its Yes and No bars sit in their own row.
        yesOrNoLayout.setVisibility(chat.SubType != null && chat.SubType == 1 ? View.VISIBLE : View.GONE);
        itemHolder.bindData(chat);
    }
}
