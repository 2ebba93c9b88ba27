/*
 * Builds and drives the custom top bar of an event screen: loadView finds the bar's views and
 * wires their clicks, and then configTopPanelUI and setSecondTop pick each button's action and
 * icon from the event's transfer info. The chosen action string is stored as the button's tag, and
 * onClick passes that tag, with the matching event, to ActivityHelper.executeActionCommand. The
 * left and right buttons use their selected flag to mark that they have been configured, and once
 * both are set the tab container's right margin is sized around them. A profile-icon change only
 * sets a flag, and onResume reloads the avatar; onDestroy unregisters from the event bus.
 */
package com.garmeren.android.fragments.helper;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.EventMenuPopup;
import com.garmeren.android.view.OptionListDialog;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.List;

public class EventActionBarHelper implements View.OnClickListener {

    private FragmentActivity mActivity;
    private RoundedImageView topRightBtn;
    /**
     * Event whose right-button settings came from setSecondTop; while it is non-null, clicks on
     * the right button act on it instead of mEvent.
     */
    private Event mSecondEvent;
    private RoundedImageView rightMenuBtn;
    private TextView topTitleView;
    private View tabLayout;
    private View mContentView;
    private ChangeProfileIconEventHandler changeProfileIconEventHandler;
    private ImageView profileIconView;
    /**
     * Set by the bus handler and cleared by onResume, so each change is reloaded once, on the next
     * resume rather than at once.
     */
    private boolean needRefreshProfileIcon = false;
    private RoundedImageView topLeftBtn;
    private View tabContainer;

    private Event mEvent;
    private ImageView menuBtn;

    public EventActionBarHelper(FragmentActivity act, Event event) {
        mActivity = act;
        mEvent = event;
    }

    /**
     * Every configuring method below reads views found here, so it needs this runnable to have run
     * first; runOnUiThread runs it at once on the UI thread and posts it otherwise.
     */
    public void loadView(final View contentView) {
        mContentView = contentView;
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getBus().register(EventActionBarHelper.this);
                    tabContainer = mContentView.findViewById(R.id.tabs_container);
                    menuBtn = (ImageView) mContentView.findViewById(R.id.menu_btn);
                    menuBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The activity type is checked before the tag, so outside MainActivity
                            // the popup opens even when an mtMenu id is set as the tag.
                            if (!(mActivity instanceof MainActivity)) {
                                new EventMenuPopup(mActivity, mEvent).popupMenu();
                            } else if (menuBtn.getTag() != null) {
                                showMtMenuDialog(menuBtn.getTag().toString());
                            }
                        }
                    });

                    topTitleView = (TextView) mContentView.findViewById(R.id.top_title);
                    topRightBtn = (RoundedImageView) mContentView.findViewById(R.id.top_right_btn);

                    rightMenuBtn = (RoundedImageView) mContentView.findViewById(R.id.right_menu_btn);

                    // The rtHidden info or a zero rtMenu setting hides this button, and its click
                    // opens the timeline for that rtMenu id.
                    if (!mEvent.hasTransferInfo("rtHidden") && AppConfiguration.get().rtMenu != 0) {
                        rightMenuBtn.setVisibility(View.VISIBLE);
                    } else {
                        rightMenuBtn.setVisibility(View.GONE);
                    }

                    rightMenuBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventTimelineActivity.goActivity(mActivity, AppConfiguration.get().rtMenu);
                        }
                    });

                    topRightBtn.setOnClickListener(EventActionBarHelper.this);

                    topLeftBtn = (RoundedImageView) mContentView.findViewById(R.id.top_left_btn);
                    topLeftBtn.setOnClickListener(EventActionBarHelper.this);

                    tabLayout = mContentView.findViewById(R.id.tabs);
                }
            });

        }
    }

    public void setTitle(String title) {
        topTitleView.setText(title);
    }

    public void setBackgroundColor(final int color) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((View) tabContainer.getParent()).setBackgroundColor(color);
            }
        });
    }

    /**
     * configRightBtn can clear mSecondEvent when it shows the button, so the assignment must come
     * after that call or the second event would be lost. Without rtAct the right button falls back
     * to mEvent, and that call clears any earlier second event once the button is shown.
     */
    public void setSecondTop(Event secondEvent) {
        if (secondEvent.hasTransferInfo("rtAct")) {
            configRightBtn(secondEvent);
            mSecondEvent = secondEvent;
        } else {
            configRightBtn(mEvent);
        }
        if (secondEvent.hasTransferInfo("mtMenu")) {
            configRightMenuBtn(secondEvent);
        } else {
            configRightMenuBtn(mEvent);
        }
    }

    public void configTopPanelUI(boolean hasTab) {
        if (tabLayout != null) {
            if (hasTab) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
        }
        // The title comes from DeviceName only when it is non-empty; the visibility set below
        // depends only on hasTab and applies after this branch.
        if (!TextUtils.isEmpty(mEvent.DeviceName)) {

            if ("poollive".equals(AppConfiguration.get().APP) && AppConfiguration.get().homeId.longValue() == mEvent.getId().longValue()) {
                topTitleView.setVisibility(View.GONE);
            } else {
                topTitleView.setText(mEvent.DeviceName);

            }
        }
        topTitleView.setVisibility(hasTab ? View.GONE : View.VISIBLE);
        configLeftBtn(mEvent);
        configRightBtn(mEvent);
        configRightMenuBtn(mEvent);
    }

    /**
     * Outside MainActivity the left button is always back. In MainActivity an rtID with the
     * navLogo icon gives the logo, and otherwise a positive ltMenu gives the drawer.
     */
    private void configLeftBtn(Event event) {
        String ltAct = event.getTransferInfo("ltAct");
        String ltIcon = event.getTransferInfo("ltIcon");
        String rtID = event.getTransferInfo("rtID");
        if (mActivity != null) {
            if (!(mActivity instanceof MainActivity)) {
                ltAct = "func://back";
                ltIcon = "icon_back";
            } else if (!TextUtils.isEmpty(rtID)) {
                if ("navLogo".equals(ltIcon)) {
                    ltAct = "logo://";
                    ltIcon = "icon_logo";
                }
            } else if (AppConfiguration.get().ltMenu > 0) {
                ltAct = "menu://drawer";
                ltIcon = "icon_menu";
            }
        }

        // This runs after the choice above, so any non-zero ltMenu in MainActivity forces the
        // drawer, even over the logo.
        if (AppConfiguration.get().ltMenu != 0 && mActivity instanceof MainActivity) {
            ltAct = "menu://drawer";
            ltIcon = "icon_menu";
        }

        configTopBtn(event, ltAct, ltIcon, topLeftBtn);
    }

    /**
     * Later steps override earlier ones: rtAct, then rtAction, then rtapi, then a place event,
     * then the rtID redirect, then myTeams. Last, premium or host checks can blank both values,
     * which hides the button.
     */
    public void configRightBtn(Event event) {
        String rtAct = event.getTransferInfo("rtAct");
        String rtIcon = event.getTransferInfo("rtIcon");
        String rtID = event.getTransferInfo("rtID");

        if (TextUtils.isEmpty(rtAct)) {
            rtAct = event.getTransferInfo("rtAction");
        }

        if (TextUtils.isEmpty(rtAct) && event.hasTransferInfo("rtapi")) {
            String rtapi = event.getTransferInfo("rtapi");
            rtAct = "api://" + rtapi;
            rtIcon = "icon_add";
        }

        if (event.isPlace()) {
            rtAct = "post://" + event.ID;
            rtIcon = "icon_camera";
        }

        if (!TextUtils.isEmpty(rtAct)) {
            if (rtAct.startsWith("menu://")) {
                rtAct = "right" + rtAct;
            }
        }

        if (mActivity != null) {
            // The rtID redirect applies only when the icon is not Voice.
            if ("Voice".equals(rtIcon)) {
                rtIcon = "icon_voice";
            } else if (!TextUtils.isEmpty(rtID)) {
                rtAct = "redirect://" + rtID;
                rtIcon = "icon_search";
            }
        }
        if (event.hasTransferInfo("myTeams")) {
            rtAct = "addTeam://";
            rtIcon = "icon_add";
        }

        Event host = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
        // Expired premium for the local profile, or an ihost event owned by another account,
        // blanks the action so configTopBtn hides the button.
        if ((event.hasTransferInfo("iPremium") && host.isExpired())
                || (event.hasTransferInfo("ihost") && event.AccountID.longValue() != AppConfiguration.get().ACCOUNT_ID.longValue())) {
            rtAct = "";
            rtIcon = "";
        }

        // A true result means the button was shown for this event right away, so a leftover second
        // event no longer owns the clicks.
        if (configTopBtn(event, rtAct, rtIcon, topRightBtn)) {
            mSecondEvent = null;
        }
    }

    /**
     * The middle menu button shows for events with mtMenu, using the down arrow and the mtMenu id
     * as its tag. Outside MainActivity it also shows the dots icon, unless rtHidden is set. The
     * tag is cleared in every other case, so the MainActivity click handler does nothing.
     */
    private void configRightMenuBtn(Event event) {
        if (event.hasTransferInfo("mtMenu") || !(mActivity instanceof MainActivity)) {
            menuBtn.setVisibility(View.VISIBLE);
            if (event.hasTransferInfo("mtMenu")) {
                menuBtn.setImageResource(R.mipmap.navbar_down);
                menuBtn.setTag(event.getTransferInfo("mtMenu"));
            } else {
                if (event.hasTransferInfo("rtHidden")) {
                    menuBtn.setVisibility(View.GONE);
                } else {
                    menuBtn.setImageResource(R.mipmap.dots_vertical);
                }
                menuBtn.setTag(null);
            }
        } else {
            menuBtn.setVisibility(View.GONE);
            menuBtn.setTag(null);
        }
    }

    /**
     * Returns true only when the button is shown at once. The result is false when the button is
     * hidden, and also when visibility waits on the asynchronous group check.
     */
    private boolean configTopBtn(final Event event, final String action, final String i, final RoundedImageView button) {
        boolean result = false;
        final String icon;
        if (!TextUtils.isEmpty(action)) {
            // Only a post action with no icon of its own takes this branch; a post action that has
            // an icon falls to the last branch and keeps it.
            if (action.startsWith("post://") && TextUtils.isEmpty(i)) {
                if (event.isPlace()) {
                    icon = "icon_camera";
                } else {
                    icon = "icon_add";
                }

                String iGroup = event.getTransferInfo("iGroup");

                // A numeric iGroup defers the decision to ActivityHelper.isInGroup; the button is
                // shown or hidden on the UI thread when the callback's ret is known.
                if (!TextUtils.isEmpty(iGroup) && Util.isLong(iGroup)) {
                    final Long groupId = Long.parseLong(iGroup);
                    final String resultIcon = icon;
                    ActivityHelper.isInGroup(mActivity, groupId, new BaseCallback() {

                        @Override
                        public void callback() {
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (ret == 1) {
                                        //is Allow Post in group
                                        configFinalResult(true, action, resultIcon, button);
                                    } else {
                                        //remove + icon
                                        configFinalResult(false, action, resultIcon, button);
                                    }

                                }
                            });
                        }
                    });

                } else {
                    configFinalResult(true, action, icon, button);
                    result = true;
                }
            } else if (action.startsWith("addMember://")) {
                // The account owner gets addMember with the given icon; anyone else gets the
                // action swapped for removeMember with the out icon.
                if (event.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    configFinalResult(true, action, i, button);
                } else {
                    configFinalResult(true, "removeMember://", "icon_out", button);
                }
                result = true;
            } else {
                if (action.contains("menu://")) {
                    icon = "icon_menu";
                } else {
                    icon = i;
                }

                configFinalResult(true, action, icon, button);
                result = true;
            }
        } else {
            icon = i;
            configFinalResult(false, action, icon, button);
        }
        return result;
    }

    /**
     * Marks the button selected as a configured flag, hides it or styles and shows it, and then
     * updates the tab container's right margin.
     */
    private synchronized void configFinalResult(boolean isShow, String action, String icon, RoundedImageView button) {
        button.setSelected(true);
        if (isShow) {
            setTopBtnStyle(action, icon, button);
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }

        // The margin is set only after both top buttons have been through here. With a right
        // button 48 px high, it is 96 when the menu and right buttons are both visible, and 48
        // otherwise.
        if (topLeftBtn.isSelected() && topRightBtn.isSelected()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tabContainer.getLayoutParams();
            if (menuBtn.getVisibility() == View.VISIBLE && topRightBtn.getVisibility() == View.VISIBLE) {
                layoutParams.rightMargin = topRightBtn.getLayoutParams().height * 2;
            } else {
                layoutParams.rightMargin = topRightBtn.getLayoutParams().height;
            }
        }
    }

    private void setTopBtnStyle(String act, String icon, RoundedImageView imageView) {
        // onClick reads this tag as the action to run.
        imageView.setTag(act);
        if (act.startsWith("me://")) {
            imageView.setOval(true);
            imageView.setBorderWidth((float) Util.dip2px(mActivity, 3));
            int padding = Util.dip2px(mActivity, 8);
            imageView.setPadding(padding, padding, padding, padding);

            User host = UserProxy.getInstance().getHostUser();
            FaceLoader.load(mActivity, Math.abs(host.ID), Util.getShortName(host.FirstName, host.LastName), Util.getBackgroundColor(host.ID), imageView.getLayoutParams().width, imageView);

            profileIconView = imageView;

            // Unregistering the previous handler before registering a new one keeps at most one
            // profile-icon handler on the bus.
            if (changeProfileIconEventHandler != null) {
                EventBus.getBus().unregister(changeProfileIconEventHandler);
            }
            changeProfileIconEventHandler = new ChangeProfileIconEventHandler();
            changeProfileIconEventHandler.imageView = imageView;
            EventBus.getBus().register(changeProfileIconEventHandler);

        } else if (act.startsWith("logo://")) {
            int marginTop = Util.dip2px(mActivity, 10);
            int marginLeft = Util.dip2px(mActivity, 5);
            // Logo buttons get wrap-content size with 5 dp left and 10 dp top, right and bottom
            // margins, and no padding, so the image keeps its own size.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(marginLeft, marginTop, marginTop, marginTop); // left, top, right, bottom
            imageView.setLayoutParams(params);
            imageView.setPadding(0, 0, 0, 0);
            imageView.setOval(false);
            getTopButtonRes(icon, imageView, act);
        } else {
            int padding = Util.dip2px(mActivity, 12);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setBorderWidth(0f);
            imageView.setOval(false);
            getTopButtonRes(icon, imageView, "");
        }
    }

    private void getTopButtonRes(String icon, RoundedImageView imageView, String act) {
        if (!TextUtils.isEmpty(icon)) {
            if (!icon.endsWith(".png")) {
                icon += ".png";
            }
            if (icon.startsWith("http://")) {
                Picasso.with(mActivity).load(icon).into(imageView);
            } else {
                Bitmap iconBmp = ImageUtil.loadAssetsImage(mActivity, icon);
                if (iconBmp != null) imageView.setImageBitmap(iconBmp);
                // In poollive, logo icons get no new tint, other icons get the poollive green, and
                // every other app tints with barFore.
                if ("poollive".equals(AppConfiguration.get().APP) && !act.startsWith("logo://")) {
                    imageView.setColorFilter(mActivity.getResources().getColor(R.color.poollive_green));
                } else if (!"poollive".equals(AppConfiguration.get().APP)) {
                    imageView.setColorFilter(mActivity.getResources().getColor(R.color.barFore));
                }
            }
        } else {
            // An empty icon falls back to the phone image, with the same tint rules.
            imageView.setImageResource(R.mipmap.phone);
            if ("poollive".equals(AppConfiguration.get().APP) && !act.startsWith("logo://")) {
                imageView.setColorFilter(mActivity.getResources().getColor(R.color.poollive_green));
            } else if (!"poollive".equals(AppConfiguration.get().APP)) {
                imageView.setColorFilter(mActivity.getResources().getColor(R.color.barFore));
            }
        }
    }

    /**
     * Taken from the right button's layout height, the same value used for the tab container
     * margin.
     */
    public int getActionBarSize() {
        return topRightBtn.getLayoutParams().height;
    }

    public class ChangeProfileIconEventHandler {
        public ImageView imageView;

        @Subscribe
        public void whenProfileIconChanged(ChangedHeadIconEvent ev) {
            needRefreshProfileIcon = true;
        }
    }

    public void onResume() {
        if (needRefreshProfileIcon && profileIconView != null) {
            User host = UserProxy.getInstance().getHostUser();
            FaceLoader.load(mActivity, Math.abs(host.ID), Util.getShortName(host.FirstName, host.LastName), Util.getBackgroundColor(host.ID), profileIconView.getLayoutParams().width, profileIconView);

            needRefreshProfileIcon = false;
        }
    }

    public void onDestroy() {
        try {
            // Otto throws IllegalArgumentException for an object that is not registered, e.g. when
            // loadView's runnable never ran; the catch keeps that from reaching the caller.
            EventBus.getBus().unregister(this);
            if (changeProfileIconEventHandler != null) {
                EventBus.getBus().unregister(changeProfileIconEventHandler);
                changeProfileIconEventHandler = null;
            }
        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons without a tag, such as a hidden button or one never configured, ignore clicks.
        if (v.getTag() != null) {
            final String action = v.getTag().toString();
            final Event event;
            // Only the right button can act on the second event; the left button always uses
            // mEvent.
            if (v.getId() == R.id.top_right_btn) {

                if (mSecondEvent != null) {
                    event = mSecondEvent;
                } else {
                    event = mEvent;
                }

            } else {
                event = mEvent;
            }

            ActivityHelper.executeActionCommand(mActivity, event, action);

        }
    }

    private void showMtMenuDialog(String mtMenuId) {
        // The list id is the mtMenu id with ".20" appended. The dialog opens only when the
        // callback's ret is 1, at least one event came back, and the activity is still set.
        EventProxy.getInstance().getList(mtMenuId + ".20", 3, false, new EventCallback() {
            @Override
            public void callback(final List<Event> events) {
                if (ret == 1 && events.size() > 0 && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final List<NameValue> options = NameValue.list();
                            // Option ids are indices into events, so a selection maps straight
                            // back to its event. "Switch" gets -1, outside that range, and picks nothing.
                            options.add(new NameValue("Switch", -1));
                            for (int i = 0; i < events.size(); i++) {
                                options.add(new NameValue(events.get(i).DeviceName, i));
                            }

                            OptionListDialog.show(mActivity, options, new OptionListDialog.OnOptionActionListener() {
                                @Override
                                public void onOptionSelected(int id) {
                                    if (id >= 0) {
                                        EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.MTMENU, events.get(id)));
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

    }
}
