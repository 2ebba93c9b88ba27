/*
 * Shows one expert's chat entry as a list row, and lets a permitted viewer approve or reject the
 * entry while it is pending. bindData fetches the chat's parent event in the background. setData
 * then picks a moderation type, sometimes after a second background group check. updata hides the
 * status icons, fills name, price, brief and avatar, and wires the three buttons. Both background
 * paths switch back to the UI thread and drop their result if the holder has since been bound to a
 * different chat, which mBoundChat records.
 */
package com.garmeren.module.sat;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.ama.AmaActivity;

import java.util.List;

public class SatExpertHolder extends BaseViewHolder<Chat> {

    private FontTextView tvName;

    private FontTextView tvPrice;

    private FontTextView tvBrief;

    private ImageView imageView;

    private ImageView imageNO;

    private ImageView imageOK;

    private ImageView imageMark;

    private Bitmap userIcom;

    /**
     * The chat most recently rendered by updata; onSingleClicked reads it to choose where to
     * navigate.
     */
    private Chat mchat;

    private Event mEvent;

    /**
     * The chat most recently passed to bindData. Background callbacks compare against it by
     * reference, so a recycled holder ignores replies meant for an earlier row.
     */
    private Chat mBoundChat;

    /**
     * The style value the creator passes to the constructor.
     */
    private int style_2 = 0;

    public SatExpertHolder(View itemView, int style) {
        super(itemView);
        style_2 = style;
        tvName = (FontTextView) itemView.findViewById(R.id.tv_expert_name);
        tvPrice = (FontTextView) itemView.findViewById(R.id.tv_expert_price);
        tvBrief = (FontTextView) itemView.findViewById(R.id.tv_expert_question_type);
        imageView = (ImageView) itemView.findViewById(R.id.image_expert);
        imageNO = (ImageView) itemView.findViewById(R.id.img_no);
        imageOK = (ImageView) itemView.findViewById(R.id.img_ok);
        imageMark = (ImageView) itemView.findViewById(R.id.img_mark);

    }

    @Override
    public void bindData(final Chat chat) {
        // Set before the request starts so that the callback's identity check compares against the
        // latest bind.
        mBoundChat = chat;
        EventProxy.getInstance().getEvent(chat.FollowingID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // Only status 1 leads to rendering; any other result leaves the row's views as
                // they were.
                if(ret == 1){
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The holder may have been rebound while the request was in flight; in
                            // that case this event belongs to another row and is dropped.
                            if (mBoundChat == chat) {
                                setData(event,chat);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void setTileWidth(int w) {

    }

    /**
     * Calls updata with type 1 when the viewer may moderate: they own the JFY event, or they
     * belong to its iGroup. Otherwise it uses type 0. If the group check does not return ret 1,
     * it uses type 0.
     */
    public void setData(final Event event,final Chat chat) {
        mEvent = event;
        // The comparison uses the absolute value, so a negative event AccountID still matches. For
        // example, an event with AccountID -42 seen by account 42 gets type 1 without a group
        // check.
        if (event.hasTransferInfo("JFY")) {
            if (Math.abs(event.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                updata(chat, 1);
            } else {
                if (event.hasTransferInfo("iGroup")) {
                    // The group id is stored as text and parsed here; text that is not a number
                    // makes Long.parseLong throw NumberFormatException.
                    ActivityHelper.isInGroup(mActivity, Long.parseLong(event.getTransferInfo("iGroup")), new BaseCallback() {
                        @Override
                        public void callback() {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This is the same stale-bind guard as in bindData, needed
                                    // again because the group check is a second background step.
                                    if (mBoundChat != chat) {
                                        return;
                                    }
                                    if (ret == 1) {
                                        updata(chat,1);
                                    } else {
                                        updata(chat,0);
                                    }
                                }
                            });

                        }
                    });
                } else {
                    updata(chat,0);
                }
            }
        } else {
            updata(chat,0);
        }
    }

    /**
     * Type 0 means view only and type 1 means the viewer may approve or reject. All three status
     * icons are hidden first so that a recycled row never keeps icons from its previous chat.
     */
    private void updata(Chat chat,int type) {
        mchat = chat;
        imageNO.setVisibility(View.GONE);
        imageOK.setVisibility(View.GONE);
        imageMark.setVisibility(View.GONE);
        String shortname = Util.getShortName(chat.m_FirstName, chat.m_LastName);
        tvName.setText(shortname);
        // A negative AccountID marks an entry that is still pending. Type 0 shows the pending mark
        // and type 1 shows the approve and reject buttons, and such rows never register the item
        // view through setOnMultiClick. Rows with a non-negative id show no status icon.
        if(chat.AccountID < 0){
            if(type == 0){
                imageMark.setVisibility(View.VISIBLE);
            } else if(type == 1){
                imageNO.setVisibility(View.VISIBLE);
                imageOK.setVisibility(View.VISIBLE);
            }
        } else{
            setOnMultiClick(itemView);
        }

        tvPrice.setText("Price：" + chat.CashPoints);

        tvBrief.setText(chat.Message);

        // The avatar is looked up by the absolute account id, so a pending (negative) entry gets
        // the same face as the approved one. The background colour uses the signed id, and the
        // bitmap is sized to the image view's layout width.
        FaceLoader.load(mActivity, Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName),
                Util.getBackgroundColor(chat.AccountID), imageView.getLayoutParams().width, new FaceLoader.FaceHandler() {
                    @Override
                    public void handleBitmap(final Bitmap bitmap) {
                        userIcom = bitmap;
                        imageView.setImageBitmap(bitmap);
                    }
                }
        );
        // Approving sends a fixed "Like it." comment, with photoid 0, against the chat's following
        // id and id. On status 1 it posts RefreshChatItemListEvent on the UI thread so that the
        // list reloads.
        imageOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("message","Like it."));
                params.add(new NameValue("photoid",0));
                CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(),6, 2, params,new CommentCallback(){
                    @Override
                    public void callback(final Comment comment) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(ret == 1){
                                    EventBus.getBus().post(new RefreshChatItemListEvent());
                                }
                            }
                        });
                    }
                });
            }
        });
        imageNO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rejecting deletes the item by the chat's ID, and on status 1 it posts the same
                // list refresh event.
                EventProxy.getInstance().deleteItem(chat.ID, 6, new BaseCallback(){
                    @Override
                    public void callback() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(ret == 1){
                                    EventBus.getBus().post(new RefreshChatItemListEvent());
                                }
                            }
                        });
                    }
                });
            }
        });
        // The pending mark only opens an information dialog that has no action besides dismissing
        // it.
        imageMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                        .setMessage("Not yet through the audit, please wait")
                        .setPositiveButton("OK", null)
                        .setCancelable(true)
                        .show();
            }
        });
    }

    @Override
    public void onSingleClicked(){
        // Pending entries open nothing. mchat is assigned in updata, so this handler relies on the
        // row having been rendered at least once.
        if (mchat.AccountID < 0) {
            return;
        }
        AmaActivity.goActivity(mActivity,16L,mchat.AccountID);
    }
}
