/*
 * Shows one room, identified by the channel and room ids in the launching intent, by resolving its
 * Like record and hosting a fragment for it. init reads the extras, both on creation and in
 * onNewIntent. loadRoom takes the Like from the LikeProxy cache or fetches it, checkRoom refetches
 * it for some room types, and loadFragment swaps in a SplitChannelFragment or a RoomFragment
 * variant on the UI thread. A static instance field exposes the live activity so isSame can tell
 * whether a given room is on screen. Bus subscriptions close the screen or toggle between split
 * and normal fragments, and static goActivity, call and receive build the launching intents.
 */
package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SwitchRoomModeEvent;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.fragments.RoomFragment;
import com.garmeren.android.fragments.SplitChannelFragment;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.module.gram.Gram2Event;
import com.squareup.otto.Subscribe;

public class RoomActivity extends DefaultActivity {

    private static final String TAG = "RoomActivity";
    private Long channelId;
    /**
     * Set by each onCreate and set back to null by onDestroy, so it holds the last activity
     * created.
     */
    private static RoomActivity instance;
    private Long roomId;
    /**
     * Reset to null in init and set once checkRoom has resolved the room, so it is null while the
     * room is loading.
     */
    private Like mLike;
    private int cashPoint;
    /**
     * A value of -1 means no call; any value above -1 makes loadFragment build a call fragment.
     */
    private int callId;
    /**
     * Same convention as callId, but it selects the reception fragment, and only when callId is
     * -1.
     */
    private int receptId;

    /**
     * The fragment currently in room_container_layout. loadFragment and whenClickChat replace it,
     * and back presses, menu preparation and activity results are forwarded to it.
     */
    private Fragment currentFragment;

    public static RoomActivity getInstance() {
        return instance;
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_room);

        // Paired with the unregister in onDestroy; whenClose and whenClickChat only receive events
        // while the activity is registered.
        EventBus.getBus().register(this);
        init(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A reused activity reloads the room and replaces its fragment for the new intent.
        init(intent);
    }

    private void init(Intent i) {
        mLike = null;
        if(!i.hasExtra("roomid")){
            finish();
        }
        if(!i.hasExtra("channelid")){
            finish();
        }
        // Missing extras default to 0 for the ids and cash and to -1 for the call and reception
        // ids, which loadFragment treats as absent.
        channelId = i.getLongExtra("channelid", 0L);
        roomId = i.getLongExtra("roomid", 0L);
        cashPoint = i.getIntExtra("cash", 0);
        callId = i.getIntExtra("callId", -1);
        receptId = i.getIntExtra("receptId", -1);

        loadRoom();
        // Clears the unread count of the room being opened.
        LikeProxy.getInstance().resetLikeUnread(roomId);

        // postStyle is parsed as an integer; style 1 selects the split layout and shows the right
        // action button.
        if(!TextUtils.isEmpty(AppConfiguration.get().postStyle)&&(Integer.parseInt(AppConfiguration.get().postStyle) == 1)){
            actionRightBtn.setVisibility(View.VISIBLE);
            actionRightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    private void loadRoom() {
        // A cached record is used at once; otherwise it is fetched, and the callback moves to the
        // UI thread before calling checkRoom.
        Like like = LikeProxy.getInstance().getLikeInCache(roomId);
        if (like != null) {
            checkRoom(like);
        } else {
            LikeProxy.getInstance().getLike(channelId, roomId, new LikeCallback() {
                @Override
                public void callback(Like like) {
                    if (ret == 1 && like != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkRoom(like);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The ownership test compares AccountID with the negated OriginalID: AccountID 7 with
     * OriginalID -7 matches, but OriginalID 7 does not. A non-matching record is used as it is.
     */
    private void checkRoom(final Like like) {
        // Call and reception rooms owned by the current account need a full reload first
        if ((like.Type.intValue() == 65
                || like.Type.intValue() == 64
                || like.Type.intValue() == 68
                || like.Type.intValue() == 69)
                && like.AccountID == (-like.OriginalID)) {
            // The refetched record replaces the cached one as mLike before the fragment is built.
            LikeProxy.getInstance().getLike(channelId, like.ID, ":+", true, new LikeCallback() {
                @Override
                public void callback(Like like) {
                    if (ret == 1) {
                        mLike = like;
                        loadFragment();
                    }
                }
            });
        } else {
            mLike = like;
            loadFragment();
        }
    }

    /**
     * Runs on the UI thread because it can be reached from fetch callbacks. The old fragment is
     * hidden and removed in the same transaction that adds the new one, so the container holds a
     * single room fragment.
     */
    private void loadFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment removeFragment = null;
                if(currentFragment!=null)
                {
                    removeFragment = currentFragment;
                }
                if(!TextUtils.isEmpty(AppConfiguration.get().postStyle)&&(Integer.parseInt(AppConfiguration.get().postStyle) == 1)){
                    setActionBarTitle(mLike.getTitle());
                    currentFragment = SplitChannelFragment.newInstance(RoomActivity.this, mLike.ID, mLike.getTitle(), 1, channelId);
                }else {
                    // A call takes precedence over a reception: callId 3 with receptId 5 opens a
                    // call instance, and both at -1 opens a normal instance with cashPoint.
                    if(callId>-1) {
                        currentFragment = RoomFragment.newCallInstance(channelId, mLike.ID,callId);
                    }else if(receptId>-1) {
                        currentFragment = RoomFragment.newReceptInstance(channelId, mLike.ID,receptId);
                    }else{
                        currentFragment = RoomFragment.newNormalInstance(channelId, mLike.ID, cashPoint);
                    }
                }
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if(removeFragment !=null)
                {
                    ft.hide(removeFragment);
                    ft.remove(removeFragment);
                }
                ft.add(R.id.room_container_layout, currentFragment);
                ft.show(currentFragment);
                ft.commit();
            }
        });
    }


    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public static boolean isSame(Long rid) {
        // Compares by long value rather than by Long identity, so equal ids in separate boxed
        // objects still match. Returns false when no activity is live or its room id is unset.
        if (instance != null && instance.roomId != null && instance.roomId.longValue() == rid)
            return true;
        return false;
    }

    /**
     * Lets the current fragment decide on back navigation; returning true lets the activity carry
     * out the back press.
     */
    public interface OnBackPress {
        boolean onBackPress();
    }

    @Override
    public void onBackPressed() {
        // The back press only reaches the default handling when the fragment implements
        // OnBackPress and agrees; in every other case it is swallowed.
        if (currentFragment != null && currentFragment instanceof OnBackPress) {
            if (((OnBackPress) currentFragment).onBackPress()) {
                super.onBackPressed();
            }
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        instance = null;
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Gives the fragment a chance to change the menu before the activity's own preparation.
        if (currentFragment != null )
            currentFragment.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_option) {
            // For SubType 12 the options screen opens with FromID. Otherwise it uses mLike.ID, or
            // the intent's roomId while the record is not yet loaded.
            if(mLike != null && mLike.SubType == 12) {
                ContainerActivity.go(this, 8, mLike.FromID);
            }else {
                ContainerActivity.go(this, 8, mLike != null ? mLike.ID : roomId);
            }
        } else if (item.getItemId() == R.id.action_cancel) {
            EventBus.getBus().post(new SwitchRoomModeEvent(0));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are forwarded to the fragment; canceled or failed ones stop
        // here.
        if (resultCode == RESULT_OK && currentFragment != null) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Puts in the two extras init checks for; an intent missing "roomid" or "channelid" makes init
     * call finish.
     */
    public static void goActivity(final Context context, final Long channelId, final Long roomId) {

        Intent intent = new Intent(context, RoomActivity.class);
        intent.putExtra("roomid", roomId);
        intent.putExtra("channelid", channelId);
        context.startActivity(intent);

    }

    public static void goActivity(final Context context, final Long roomid) {
        // Uses Event.EVENT_CHAT as the channel.
        goActivity(context, Event.EVENT_CHAT, roomid);
    }

    /**
     * The "cash" extra becomes cashPoint, which is passed to the normal RoomFragment.
     */
    public static void goActivity(final Context context, final Long id, final Integer cashPoints) {
        Intent intent = new Intent(context, RoomActivity.class);
        intent.putExtra("channelid", Event.EVENT_CHAT);
        intent.putExtra("roomid", id);
        intent.putExtra("cash", cashPoints);
        context.startActivity(intent);
    }

    /**
     * The "callId" extra makes loadFragment build a call instance instead of a normal one.
     */
    public static void call(final Context context, int callId, Long roomId) {
        Intent call = new Intent(context, RoomActivity.class);
        call.putExtra("channelid", Event.EVENT_CHAT);
        call.putExtra("roomid", roomId);
        call.putExtra("callId", callId);
        context.startActivity(call);
    }
    public static void receive(final Context context,int receptId, Long roomId) {
        Intent reception = new Intent(context, RoomActivity.class);
        reception.putExtra("channelid", Event.EVENT_CHAT);
        reception.putExtra("roomid", roomId);
        reception.putExtra("receptId", receptId);
        // Started from a push receiver's context, so it needs its own task.
        reception.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(reception);
    }

    @Subscribe
    public void whenClose(CloseBtnActionEvent ev) {
        // Only the instance whose hashCode equals the event's hashId closes, so other open room
        // screens ignore the event.
        if(ev.hashId == hashCode()) {
            finish();
        }
    }

    @Subscribe
    public void whenClickChat(Gram2Event ev) {
        if(ev.a){
            Fragment roomFragment = RoomFragment.newNormalInstance(channelId, mLike.ID, cashPoint);
            this.getSupportFragmentManager().beginTransaction().remove(currentFragment).add(R.id.room_container_layout, roomFragment).show(roomFragment).commit();
            currentFragment = roomFragment;
        }else{
            setActionBarTitle(mLike.getTitle());
            Fragment upDownFragment = SplitChannelFragment.newInstance(RoomActivity.this, mLike.ID, mLike.getTitle(), 1, mLike.FollowingID);
            this.getSupportFragmentManager().beginTransaction().remove(currentFragment).add(R.id.room_container_layout, upDownFragment).show(upDownFragment).commit();
            currentFragment = upDownFragment;
        }
    }

}
