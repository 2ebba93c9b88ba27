/*
 * Binds one Event into a shop item card showing its title, rich-text description, an image pager,
 * the seller's name, avatar and distance, and its prices. The constructor copies the comment list
 * it is given, and bindData builds the pager's URLs from the event cover plus qualifying comments
 * in that copy. The plus and minus buttons keep the quantity shown in the text view between 1 and
 * 999 and post every change on the app EventBus as a ChangedQuantityEvent. bindData also
 * re-fetches the event through EventProxy, and when that returns null it shows a Snackbar and
 * finishes the host activity.
 */
package com.garmeren.module.shop;

import android.graphics.Paint;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.ChangedQuantityEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.forum.TopForumViewPager;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

class ItemShopUsViewHolder extends BaseViewHolder<Event> {
    private TextView messageContentView;
    private TextView msgTitleView;
    private final TextView tvPriceView;
    private final TextView pirceOutView;
    private final TextView userName;
    private final TextView userLocation;
    private final RelativeLayout imageContainerView;
    private final RoundedImageView userIcon;
    private final TextView addQuantity;
    private final TextView reducequantity;
    private final TextView edtQuantity;
    /**
     * Filled once in the constructor by addAll, so later changes to the caller's list do not reach
     * this holder.
     */
    private final List<Comment> comments = new ArrayList<>();
    /**
     * Set by bindData to the most recently bound event; the avatar click listener reads its
     * account id.
     */
    public Event event;
    /**
     * Holds the event returned by the server re-fetch in bindData, or null when that fetch
     * returned none.
     */
    private Event mEvent;


    ItemShopUsViewHolder(View itemView, List<Comment> comment) {
        super(itemView);
        if (comment.size() != 0)
            comments.addAll(comment);
        messageContentView = itemView.findViewById(R.id.description_view);
        msgTitleView = itemView.findViewById(R.id.msg_title_view);
        tvPriceView = itemView.findViewById(R.id.tv_price_view);
        pirceOutView = itemView.findViewById(R.id.price_out_view);
        // OR-ing the strike-through flag into the existing flags draws the old price crossed out
        // without dropping any other paint flags.
        pirceOutView.setPaintFlags(pirceOutView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        userName = itemView.findViewById(R.id.user_name);
        userLocation = itemView.findViewById(R.id.user_location);
        imageContainerView = itemView.findViewById(R.id.image_container_view);
        userIcon = itemView.findViewById(R.id.icon);
        addQuantity = itemView.findViewById(R.id.add_quantity);
        reducequantity = itemView.findViewById(R.id.reduce_quantity);
        edtQuantity = itemView.findViewById(R.id.edt_quantity);
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile is opened with the absolute value of the account id, so a negative
                // id opens the same profile as its positive counterpart.
                ActivityHelper.goProfile(v.getContext(), Math.abs(event.getAccountId()));
            }
        });
        addQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s = edtQuantity.getText().toString().trim();
                // The displayed text is the only store of the count; the holder keeps no separate
                // counter and re-reads it on each click.
                int quantity = Integer.parseInt(s);
                quantity += 1;
                // Caps the count, e.g. 998 becomes 999, and 999 becomes 1000 and is then clamped
                // back to 999.
                if (quantity >= 999)
                    quantity = 999;
                edtQuantity.setText(quantity + "");
                // Posted even when the value was clamped, so subscribers receive 999 again on each
                // press at the cap.
                EventBus.getBus().post(new ChangedQuantityEvent(quantity));
            }
        });
        reducequantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s = edtQuantity.getText().toString().trim();
                int quantity = Integer.parseInt(s);
                quantity -= 1;
                // Floors the count, e.g. 1 becomes 0 and is then raised back to 1, so the quantity
                // never drops below one.
                if (quantity < 1)
                    quantity = 1;
                edtQuantity.setText(quantity + "");
                EventBus.getBus().post(new ChangedQuantityEvent(quantity));
            }
        });

    }

    @Override
    public void bindData(Event ev) {
        event = ev;
        // Collects signed image URLs in display order: the cover first, then comment pages in the
        // order of the copied comment list.
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(event.getTitle())) {
            msgTitleView.setText(event.getTitle());
            msgTitleView.setVisibility(View.VISIBLE);
        } else
            msgTitleView.setVisibility(View.GONE);

        // Empty content falls back to a fixed "nothing" string instead of leaving the previous
        // binding's text in place.
        if (!TextUtils.isEmpty(event.getContent()))
            Util.setRichText(messageContentView, event.getContent());
        else
            messageContentView.setText(mActivity.getString(R.string.info_nothing));
        if (!TextUtils.isEmpty(event.CoverUrl))
            list.add(TransferMgr.signUrl(event.CoverUrl));
        for (int i = 0; i < comments.size(); i++) {
            Comment comment = comments.get(i);
            // Only comments whose CommentType equals 48 and that have a non-empty PageUrl add a
            // page.
            if (comment.CommentType == 48) {
                if (!TextUtils.isEmpty(comment.PageUrl))
                    list.add(TransferMgr.signUrl(comment.PageUrl));
            }
        }

        if (list.size() > 0) {
            imageContainerView.setVisibility(View.VISIBLE);
            // The pager is sized to the shorter screen side, e.g. 1080 on a 1080x1920 screen, so
            // it fits in either orientation.
            TopForumViewPager topViewPager = new TopForumViewPager(mActivity,
                    Math.min(SystemUtil.getScreenWidth(mActivity), SystemUtil.getScreenHeight(mActivity)));
            topViewPager.getContentView();
            View contentView = topViewPager.getContentView();
            topViewPager.setData(list);
            // Clearing the container first means a rebind replaces the earlier pager rather than
            // stacking a second one.
            imageContainerView.removeAllViews();
            imageContainerView.addView(contentView);
        } else {
            imageContainerView.setVisibility(View.GONE);
        }
        userName.setText(event.getAccountName());
        FaceLoader.load(userIcon.getContext(), Math.abs(event.AccountID), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), userIcon.getLayoutParams().width, userIcon);
        // Distance is measured from the location held in AppConfiguration to the event's Lat/Log,
        // and is shown only when the event's coordinates pass validation.
        if (Util.validateLocation(event.Lat, event.Log)) {
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, event.Lat, event.Log);
            userLocation.setText(Util.convertDistance(mActivity, distance));
        } else {
            userLocation.setText(mActivity.getString(R.string.unknow_planet));
        }
        // Points is shown as the crossed-out old price, e.g. 20 gives the outPrice string followed
        // by "$20"; a zero or negative value leaves it blank.
        pirceOutView.setText(event.Points > 0 ? mActivity.getString(R.string.outPrice) + "$" + event.Points : "");
        if (event.CashPoints > 0) {
            tvPriceView.setText("$" + event.CashPoints);
        } else {
            tvPriceView.setText("");
        }
        // The callback's work is posted to the UI thread before it touches mEvent, the Snackbar or
        // the activity.
        EventProxy.getInstance().getEvent(event.getId(), true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEvent = event;
                        if (event == null) {
                            Snackbar.make(msgTitleView, R.string.null_message, Snackbar.LENGTH_SHORT).show();
                            mActivity.finish();
                        }

                    }
                });
            }
        });
    }

    /**
     * The tile width has no effect on this layout.
     */
    @Override
    public void setTileWidth(int tileWidth) {
    }
}
