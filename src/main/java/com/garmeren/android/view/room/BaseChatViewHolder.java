package com.garmeren.android.view.room;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.view.OptionListDialog;

import java.util.List;

/**
 * Base of a chat row in a room. A tap runs executeClick (by default the item opens); the go
 * button opens the item; a long press offers the row's extra actions (getExtraAction), where
 * ACTION_DETAIL opens the item. Subclasses wire their own views in configClick, which runs on
 * every bind, after the subclass has looked its views up.
 */
public class BaseChatViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {

    public static final int ACTION_DETAIL = 6;

    protected Chat chat;
    protected boolean owner;
    protected View goItemBtn;
    protected View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            executeClick();
        }
    };

    public BaseChatViewHolder(View itemView, boolean owner) {
        super(itemView);
        this.owner = owner;
        goItemBtn = itemView.findViewById(R.id.go_item_btn);
        goItemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goItem();
            }
        });
    }

    public void bindData(Chat chat) {
        this.chat = chat;
        configClick();
    }

    protected void configClick() {
        itemView.setOnClickListener(itemClickListener);
        itemView.setOnLongClickListener(this);
    }

    protected void executeClick() {
        goItem();
    }

    protected List<NameValue> getExtraAction() {
        return NameValue.list();
    }

    @Override
    public boolean onLongClick(View v) {
        List<NameValue> actions = getExtraAction();
        if (chat == null || actions.isEmpty()) {
            return false;
        }
        OptionListDialog.show((Activity) itemView.getContext(), actions, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int id) {
                if (id == ACTION_DETAIL) {
                    goItem();
                }
            }
        });
        return true;
    }

    private void goItem() {
        if (chat != null) {
            ItemActivity.goActivity((Activity) itemView.getContext(), chat.FollowingID, chat.ID);
        }
    }
}
