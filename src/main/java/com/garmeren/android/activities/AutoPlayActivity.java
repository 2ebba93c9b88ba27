/*
 * Plays a list of chats full screen, one page at a time, and moves on by itself. goPlay packs chat
 * ids, and optionally a nag id, into the intent. onCreate hands them to AutoPlayAdapter, which
 * inserts ad slots and picks a media, gift or ad fragment for each page. Each page reports through
 * stateCallback: progress goes to the overlay AutoPlayUIFragment, and onFinished calls nextItem,
 * which moves the pager on or closes the activity. fragmentMap is shared by the adapter, the page
 * listener and the activity, and is how they reach live pages; event-bus subscribers toggle the
 * overlay or exit.
 */
package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.autoplay.ExitEvent;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.fragments.autoplay.AbstractAutoplayFragment;
import com.garmeren.android.fragments.autoplay.AutoPlayUIFragment;
import com.garmeren.android.fragments.autoplay.AutoplayADFragment;
import com.garmeren.android.fragments.autoplay.AutoplayGiftFragment;
import com.garmeren.android.fragments.autoplay.AutoplayMediaFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.nag.NagDao;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoPlayActivity extends DefaultActivity {
    private static final String TAG = "AutoPlayActivity";

    private AutoPlayAdapter pagerAdapter;
    private ViewPager pagerView;
    private AutoPlayUIFragment uiFragment;
    /**
     * Raw ids from the intent; the adapter's list adds ad slots, so pager positions do not index
     * this array.
     */
    private long[] originalDatas;
    /**
     * Reads 0 when the intent has no NAG_ID; a positive value makes getItem load chats through
     * NagDao instead of ChatProxy.
     */
    private Long nagId;
    /**
     * The chat grid popup, set by popupChatGridWindow and set back to null on each dismissal, so
     * later isShowing checks skip it.
     */
    private PopupWindow popupWindow;
    private Handler handler;

    /**
     * Starts playback without a nag id, so nagId reads 0 and every chat is looked up through
     * ChatProxy.
     */
    public static void goPlay(Context context, long[] chatIds) {
        Intent intent = new Intent(context, AutoPlayActivity.class);
        intent.putExtra("CHAT_IDS", chatIds);
        context.startActivity(intent);
    }
    public static void goPlay(Context context, Long nagId, long[] chatIds) {
        Intent intent = new Intent(context, AutoPlayActivity.class);
        intent.putExtra("NAG_ID", nagId);
        intent.putExtra("CHAT_IDS", chatIds);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtil.hideSystemStatusBar(this);
        // Playback can run for a long time with no touch input, so the screen is kept on while
        // this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_auto_play);

        // The overlay sits in its own container above the pager and gets uiCallback, through which
        // it opens the chat grid.
        uiFragment = AutoPlayUIFragment.newInstance(uiCallback);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.ui_fragment_layout, uiFragment, "ui")
                .show(uiFragment)
                .commit();
        pagerView = (ViewPager) findViewById(R.id.pager_view);
        // Keeps five pages on each side alive, so fragmentMap can hold up to eleven fragments and
        // nearby media is ready before it is swiped to.
        pagerView.setOffscreenPageLimit(5);
        pagerView.addOnPageChangeListener(new AutoPlayListener());
        pagerAdapter = new AutoPlayAdapter(getSupportFragmentManager());
        originalDatas = getIntent().getLongArrayExtra("CHAT_IDS");
        nagId = getIntent().getLongExtra("NAG_ID", 0l);
        // Fills the list before setAdapter, so the count the pager first reads does not change
        // later without a data-change notice.
        pagerAdapter.setData(originalDatas);
        pagerView.setAdapter(pagerAdapter);
        // Subscribes whenFullScreen and whenExit; onDestroy unregisters, so the pair must stay
        // balanced.
        EventBus.getBus().register(this);
    }

    @Override
    public void onPostCreate(Bundle saveIntentBundle) {
        super.onPostCreate(saveIntentBundle);
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Page fragments are created only when the pager lays out, so the start in
                // onResume can find no entry on first launch; one second later this starts page 0,
                // but only if the user is still on it.
                if (pagerAdapter.chatIds.size() > 0 && pagerView.getCurrentItem() == 0) {
                    AbstractAutoplayFragment startAutoPlayfragment = pagerAdapter.getFragment(0);
                    if (startAutoPlayfragment != null) {
                        startAutoPlayfragment.start();
                    }
                }
            }
        };
        handler.sendEmptyMessageDelayed(0, 1000);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Restarts the current page each time the activity comes back to the foreground, for
        // example after the player opened from the grid returns.
        if (pagerAdapter != null && uiFragment != null) {
            AbstractAutoplayFragment startAutoPlayfragment = pagerAdapter.getFragment(pagerView.getCurrentItem());
            if (startAutoPlayfragment != null) {
                startAutoPlayfragment.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Dropping pending messages stops the delayed start from reaching fragments after
            // teardown.
            handler.removeCallbacksAndMessages(null);
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // Disposes pages the adapter still holds; pages removed earlier were already disposed in
        // destroyItem.
        for (AbstractAutoplayFragment autoplayFragment : pagerAdapter.fragmentMap.values()){
            autoplayFragment.dispose();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    public AutoPlayUIFragment.AutoplayUICallback uiCallback = new AutoPlayUIFragment.AutoplayUICallback() {
        @Override
        public void showGridLayout() {
            // Builds the grid from the pager's list, keeping only chats found locally with one of
            // the four type codes that getItem also sends to AutoplayMediaFragment; no popup opens
            // when none match.
            if (pagerAdapter.chatIds != null) {
                List<Chat> chatList = new ArrayList<>();
                Chat chat;
                for (Long chatId : pagerAdapter.chatIds){
                    chat = ChatProxy.getInstance().getLocalChat(chatId);
                    if (chat != null
                            && (chat.Type.intValue() == 14 || chat.Type.intValue() == 11 || chat.Type.intValue() == 51
                            || chat.Type.intValue() == 70)){
                        chatList.add(chat);
                    }
                }
                if (chatList.size() > 0)
                    popupChatGridWindow(chatList);
            }
        }
    };
    public AbstractAutoplayFragment.PlayStateCallback stateCallback = new AbstractAutoplayFragment.PlayStateCallback() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onFinished() {
            // A page ending, ad slots included, advances the pager; on the last page the activity
            // finishes.
            nextItem();
        }

        @Override
        public void onProgress(final int progress) {
            // Progress may arrive off the main thread, so the overlay update is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uiFragment.updateProgress(progress);
                }
            });
        }
    };
    @Subscribe
    public void whenFullScreen(FullScreenEvent ev) {
        // Each FullScreenEvent flips the overlay between hidden and shown, so two events in a row
        // restore the original state.
        if (uiFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction()
                    .hide(uiFragment)
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .show(uiFragment)
                    .commit();
        }
    }
    @Subscribe
    public void whenExit(ExitEvent ev) {
        finish();
    }

    private class AutoPlayListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Pauses every live page, the newly selected one included, then starts only the page
            // at the new position.
            for (AbstractAutoplayFragment autoplayFragment : pagerAdapter.fragmentMap.values()){
                autoplayFragment.pause();
            }
            AbstractAutoplayFragment playFragment = pagerAdapter.getFragment(position);
            playFragment.start();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private class AutoPlayAdapter extends FragmentPagerAdapter {
        /**
         * chatIds holds real ids plus 0 entries for ad slots; fragmentMap maps pager position to
         * the live fragment for that position.
         */
        private List<Long> chatIds = new ArrayList<>();
        private Map<Integer, AbstractAutoplayFragment> fragmentMap = new HashMap<>();

        public AutoPlayAdapter(FragmentManager fm) {
            super(fm);
        }

        // an ad slot (id 0) is inserted after every fifth item
        public void setData(long chatIds[]) {
            // Example: seven ids give id0..id5, 0, id6. The check fires when i reaches 5, after
            // the sixth id, and again at 10, 15 and so on, so fewer than six ids add no slot.
            int i = 0;
            for (long id : chatIds) {
                this.chatIds.add(new Long(id));
                if (i > 0 && i % 5 == 0) {
                    this.chatIds.add(new Long(0l));
                }
                i+=1;
            }
        }

        @Override
        public int getCount() {
            return chatIds.size();
        }

        public AbstractAutoplayFragment getFragment(int position) {
            return fragmentMap.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment the FragmentManager already holds for this position, so
            // the map is filled for reused pages as well as new ones.
            Object obj = super.instantiateItem(container, position);
            fragmentMap.put(position, (AbstractAutoplayFragment) obj);
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Disposes the page as soon as it leaves the offscreen window, so its playback does
            // not outlive the pager's hold on it.
            AbstractAutoplayFragment playerFragment = fragmentMap.remove(position);
            if (playerFragment != null) {
                playerFragment.dispose();
            }
        }

        @Override
        public Fragment getItem(int position) {
            AbstractAutoplayFragment autoplayFragment;
            // Id 0 marks an inserted ad slot. Positive ids load a chat, and a chat that cannot be
            // loaded also falls back to an ad page.
            if (chatIds.get(position) > 0l) {
                Chat chat = null;
                if (nagId != null && nagId > 0l) {
                    chat = NagDao.getItem(AutoPlayActivity.this, chatIds.get(position));
                } else {
                    chat = ChatProxy.getInstance().getLocalChat(chatIds.get(position));
                }

                if (chat != null) {
                    // These four type codes play as media; type 1 with positive CashPoints shows
                    // as a gift. Any other chat becomes an ad page.
                    if (chat.Type.intValue() == 14 || chat.Type.intValue() == 11
                            || chat.Type.intValue() == 51 || chat.Type.intValue() == 70) {
                        autoplayFragment = AutoplayMediaFragment.newInstance(nagId, chat);
                    } else if (chat.Type.intValue() == 1 && chat.CashPoints.intValue() > 0){
                        autoplayFragment = AutoplayGiftFragment.newInstance(nagId, chat);
                    } else {
                        autoplayFragment = AutoplayADFragment.newInstance();
                    }
                } else {
                    autoplayFragment = AutoplayADFragment.newInstance();
                }
            } else {
                autoplayFragment = AutoplayADFragment.newInstance();
            }
            // Every page gets the state callback, so an ad page also moves on through onFinished.
            autoplayFragment.setPlayStateCallback(stateCallback);
            return autoplayFragment;
        }
    }


    public void nextItem() {
        // Example: with 8 pages, position 6 moves to 7, and finishing at position 7 closes the
        // activity.
        if (pagerView.getCurrentItem() < pagerAdapter.getCount() - 1) {
            pagerView.setCurrentItem(pagerView.getCurrentItem() + 1);
        } else {
            finish();
        }
    }

    public void popupChatGridWindow(List<Chat> chats) {
        View gridLayout = LayoutInflater.from(this).inflate(R.layout.auto_play_grid_list, null, false);
        TextView titleView = (TextView) gridLayout.findViewById(R.id.title_view);
        titleView.setText(chats.size() + " Streams");
        View closeBtn = gridLayout.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        });
        RecyclerView listView = (RecyclerView) gridLayout.findViewById(R.id.list_view);
        // Two columns in portrait, three in landscape. Each tile is screen width divided by the
        // column count, e.g. 1080 / 2 = 540 pixels.
        int column = 2;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            column = 3;
        }
        listView.setLayoutManager(new GridLayoutManager(this, column));
        listView.setAdapter(new ChatItemListAdapter(chats, SystemUtil.getScreenWidth(this) / column));
        popupWindow = new PopupWindow(gridLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // With focus, outside touches and the background drawable set below, a tap outside or the
        // back key dismisses the popup; the close button and a tile tap also dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // 设置背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
    public class ChatItemListAdapter extends RecyclerView.Adapter<ChatItemViewHolder>{
        private List<Chat> items;
        private int width;

        public ChatItemListAdapter(List<Chat> items, int w){
            this.items = items;
            width = w;
        }

        @Override
        public ChatItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passes the column width, which the holder uses for both tile height and image size.
            return new ChatItemViewHolder(LayoutInflater.from(AutoPlayActivity.this).inflate(R.layout.chat_tile_brief, parent, false), width);
        }

        @Override
        public void onBindViewHolder(ChatItemViewHolder holder, int position) {
            holder.bindData(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
    public class ChatItemViewHolder extends RecyclerView.ViewHolder{
        private Chat item;
        private int width;

        private View maskView;
        private View actionLayout;
        private TextView nameView;
        private TextView actionView;
        private TextView distanceView;
        private TextView viewerView;
        private ImageView themeView;
        private ImageView distanceIcon;
        private ImageView viewerIcon;

        public ChatItemViewHolder(View itemView, int width){
            super(itemView);
            this.width = width;
            maskView = itemView.findViewById(R.id.mask_view);
            nameView = (TextView) itemView.findViewById(R.id.user_name_view);
            actionView = (TextView) itemView.findViewById(R.id.action_view);
            distanceView = (TextView) itemView.findViewById(R.id.location_distance_view);
            viewerView = (TextView) itemView.findViewById(R.id.viewer_count_view);
            themeView = (ImageView) itemView.findViewById(R.id.theme_view);
            distanceIcon = (ImageView)itemView.findViewById(R.id.location_distance_icon);
            viewerIcon = (ImageView) itemView.findViewById(R.id.viewer_count_icon);
            // Setting the height to the column width makes each tile square; the mask covers its
            // lower half.
            itemView.getLayoutParams().height = width;
            maskView.getLayoutParams().height = width/2;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the tapped chat in HLSPlayerActivity and closes the grid; when the
                    // player returns, onResume restarts the current page.
                    HLSPlayerActivity.play(AutoPlayActivity.this, item.FollowingID, item.ID, null, null, null);
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            });
        }

        public void bindData(Chat chat){
            this.item = chat;
            // Chats with a file get their signed image, cropped to the square tile and animated
            // once loaded. The others get a face built from the account's short name and a colour
            // derived from its id.
            if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
                Picasso.with(themeView.getContext())
                        .load(TransferMgr.signUrl(chat.FileUrl))
                        .resize(width, width)
                        .centerCrop()
                        .into(themeView, new Callback() {
                            @Override
                            public void onSuccess() {
                                new ImageScaleAnimation(themeView).start();
                            }

                            @Override
                            public void onError() {

                            }
                        });
            } else {
                FaceLoader.load(AutoPlayActivity.this, item.AccountID, Util.getShortName(item.m_FirstName, item.m_LastName), Util.getBackgroundColor(item.AccountID), width, themeView);
            }

            nameView.setText(chat.getAccountName());
            // The distance is measured from the app's stored position; without a valid chat
            // location, the distance row is hidden.
            if (Util.validateLocation(chat.Lat, chat.Log)) {
                Double distance = Util.distance(
                        AppConfiguration.get().lat,
                        AppConfiguration.get().lng,
                        chat.Lat,
                        chat.Log);
                distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
                distanceView.setVisibility(View.VISIBLE);
                distanceIcon.setVisibility(View.VISIBLE);
            } else {
                distanceView.setText(R.string.unknow_planet);
                distanceView.setVisibility(View.GONE);
                distanceIcon.setVisibility(View.GONE);
            }
            // A null or zero viewer count hides the count and its icon.
            if (chat.ViewerCount != null && chat.ViewerCount > 0) {
                viewerView.setText(chat.ViewerCount + "");
                viewerView.setVisibility(View.VISIBLE);
                viewerIcon.setVisibility(View.VISIBLE);
            } else {
                viewerView.setVisibility(View.GONE);
                viewerIcon.setVisibility(View.GONE);
            }
            // The action label is hidden on every tile in this grid.
            actionView.setVisibility(View.GONE);
        }
    }
}
