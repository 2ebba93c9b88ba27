/*
 * Hosts a bottom tab bar of up to five slots, each backed by a child fragment, and switches the
 * whole set between a default channel set from AppConfiguration and the channels of one selected
 * team event. switchDefault and switchTeam build the ordered list of channel ids. loadChannels
 * fills the tab labels from events fetched asynchronously, and switchUI swaps the child fragments
 * in one transaction; after that, onClick only shows and hides them. The chosen team id is kept in
 * CacheMap so onViewCreated can reopen it, while bus events and activity results drive later
 * switches and refreshes. The five-element view and fragment arrays are shared by index, so
 * mFragments[i] belongs to tab button i.
 */
package com.garmeren.module.team;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.events.ResetDrawerMenuEvent;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.fragments.UserInfoFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.CustomeProfileFactory;
import com.garmeren.android.view.AddContentDialog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fragment is its own click listener, so one onClick serves all five tab buttons and tells
 * them apart by the Integer tag set in onCreateView.
 */
public class MainTeamFragment extends android.support.v4.app.Fragment implements View.OnClickListener{

    private static final String TAG = "MainTeamFragment";


    /**
     * No arguments are set here; the channel set is chosen later in onViewCreated from the saved
     * team id.
     */
    public  static  MainTeamFragment newInstance(){
        MainTeamFragment fragment = new MainTeamFragment();
        return  fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate until onDestroy, and the @Subscribe methods below
        // receive bus events during that whole span.
        EventBus.getBus().register(this);
    }

    private View contentView;

    private View postBtn;

    private View bottomBar;
    private View seperator;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_main_team,container,false);

        postBtn = contentView.findViewById(R.id.add_button);

        bottomBar = contentView.findViewById(R.id.fragment_bottom_container);
        seperator = contentView.findViewById(R.id.separetor_line);

        // Home styles 201 and 203 keep the bottom bar and separator hidden, and loadChannels
        // checks the same two values so it never shows them again.
        if(AppConfiguration.get().homeStyle == 201||AppConfiguration.get().homeStyle == 203){
            bottomBar.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
        }

        mImageTabs[0] = contentView.findViewById(R.id.channel_image_1);
        mImageTabs[1] = contentView.findViewById(R.id.channel_image_2);
        mImageTabs[2] = contentView.findViewById(R.id.channel_image_3);
        mImageTabs[3] = contentView.findViewById(R.id.channel_image_4);
        mImageTabs[4] = contentView.findViewById(R.id.profile_image);

        mTextTabs[0] = contentView.findViewById(R.id.channel_text_1);
        mTextTabs[1] = contentView.findViewById(R.id.channel_text_2);
        mTextTabs[2] = contentView.findViewById(R.id.channel_text_3);
        mTextTabs[3] = contentView.findViewById(R.id.channel_text_4);
        mTextTabs[4] = contentView.findViewById(R.id.profile_text);

        mTabBtns[0] = contentView.findViewById(R.id.channel_btn_1);
        mTabBtns[1] = contentView.findViewById(R.id.channel_btn_2);
        mTabBtns[2] = contentView.findViewById(R.id.channel_btn_3);
        mTabBtns[3] = contentView.findViewById(R.id.channel_btn_4);
        mTabBtns[4] = contentView.findViewById(R.id.profile_btn);
        // Each tab gets its index as its tag for onClick. Its layout label is saved before any
        // fetched DeviceName overwrites it, so the account slot can restore it later.
        for(int i=0;i<5;i++){
            View mTab = mTabBtns[i];
            mTab.setTag(new Integer(i));
            mTabTexts[i] = mTextTabs[i].getText();
            mImageTabs[i].setColorFilter(getResources().getColor(R.color.tabForeLight));
            mTextTabs[i].setTextColor(getResources().getColor(R.color.tabForeLight));
            mTab.setOnClickListener(this);

        }
        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post button acts only when UserProxy reports the host as not fresh and the
                // API level is at least JELLY_BEAN_MR2; otherwise the click does nothing.
                if(!UserProxy.getInstance().isHostFresh()&&android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // goPost opens only when the check's callback reports true, and it receives
                    // the Event that the check returned.
                    ActivityHelper.checkEventCanPost(getActivity(), AppConfiguration.get().postId,new AddContentDialog.AddCallback() {
                        @Override
                        public void callback(boolean ret, Event eventResult) {
                            if(ret){
                                ActivityHelper.goPost(getActivity(),eventResult);
                            }
                        }
                    });

                }
            }
        });
        return  contentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        long preTeamId = CacheMap.getPreTeamId(getContext());
        // A saved id of 0 marks default mode, which is the value switchDefault writes.
        if(preTeamId==0L){
            switchDefault(true);
        }else{
            // Only the in-memory event cache is consulted; if the team event is no longer cached,
            // the fragment falls back to the default channels.
            Event teamEvent = EventProxy.getInstance().getEventInCache(preTeamId);
            if(teamEvent!=null){
                switchTeam(teamEvent,true);
            }else{
                switchDefault(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }





// event bus 相应方法--
    @Subscribe
    public void whenKickOutMember(KickOutMemberEvent ev){
        // In team mode slot 0 holds the team event itself, because switchTeam always puts event.ID
        // first.
        TabFragment teamFragment = (TabFragment)mFragments[0];
        teamFragment.scrollTopRefresh();
    }

    @Subscribe
    public void whenLeaveTeam(LeaveTeamEvent ev){
        EventBus.getBus().post(new ResetDrawerMenuEvent());
        switchDefault(true);
    }

    @Subscribe
    public void whenDrawerMenuItemSelected(DrawerMenuItemSelectedEvent ev){
        if(ev.event!=null){
            // The choice is saved only when it comes from LTMENU, so selections from other sources
            // switch the tabs without changing the team reopened on the next start.
            switchTeam(ev.event,ev.from != DrawerMenuItemSelectedEvent.From.LTMENU?false:true);
        }else{
            switchDefault(ev.from== DrawerMenuItemSelectedEvent.From.LTMENU?true:false);
        }


    }
    /**
     * The currently selected team, or null in default mode; request 41 does nothing while it is
     * null.
     */
    private Event mTeam;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if(resultCode != Activity.RESULT_OK)
            return;

        if(requestCode == 41){
            if(data.hasExtra("profileIds")&&mTeam!=null) {
                long[]profileids = data.getLongArrayExtra("profileIds");
                long[]accountids = data.getLongArrayExtra("accountIds");
                String[]accountNames = data.getStringArrayExtra("accountNames");
                // Only the first selected profile id is sent to the current team, as ":+" followed
                // by the id; for example, profileIds {57, 90} sends ":+57". Slot 0 is refreshed
                // only when the command's ret is 1.
                EventProxy.getInstance().command(mTeam.ID, ":+" + profileids[0], null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(ret ==1){
                                    TabFragment teamFragment = (TabFragment)mFragments[0];
                                    teamFragment.scrollTopRefresh();
                                }
                            }
                        });

                    }
                });

            }
        }else if(requestCode == 40||requestCode == 43){
            // The "extra" string holds an event id in decimal form, which is used both as the like
            // target and as referenceid; Long.parseLong throws if the string is not numeric.
            Long toEventId = Long.parseLong(data.getStringExtra("extra"));
            List<NameValue> paras = NameValue.list();
            paras.add(new NameValue("title",data.getStringExtra("text")));
            // Request 43 sends type 65 and request 40 sends type 69.
            if(requestCode == 43){
                paras.add(new NameValue("type", 65));
            }else {
                paras.add(new NameValue("type", 69));
            }

            paras.add(new NameValue("referenceid",data.getStringExtra("extra")));
            LikeProxy.getInstance().likeApi(toEventId,null,paras, new LikeCallback() {
                @Override
                public void callback(Like like) {
                    // Success requires ret 1, a non-null like and an attached activity. It then
                    // announces the followed event and opens RoomActivity for like.ID. Any other
                    // outcome falls through to showResultMessage(false), which does nothing when
                    // the fragment is detached.
                    if(ret ==1&&like!=null&&getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getBus().post(new NewRoomEvent(like.FollowingID));
                                RoomActivity.goActivity(getContext(),like.ID);
                            }
                        });
                    }else{
                        showResultMessage(false);
                    }
                }
            });
        }else if(requestCode == 1){
            // Request 1 is forwarded to slot 0 only.
            mFragments[0].onActivityResult(requestCode, resultCode, data);
        }else if(requestCode == 30){
            // Request 30 (a saved profile edit) goes to the profile slot, which loads the profile again.
            for(Fragment fragment : mFragments){
                if(fragment instanceof UserInfoFragment){
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

    }
    /**
     * Shows the result toast on the UI thread, and only while the fragment is attached; within
     * this class it is called only with false.
     */
    private  void showResultMessage(boolean ret){
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(ret){
                        Toast.makeText(getContext(), "Create Success", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getContext(), "Create failed", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
    }

    /**
     * Builds the default channel list from the home, discover, action and activity ids that are
     * set, in that order, and then adds the more or account slot. For example, with only homeId
     * and discoverId set and moreId null, the list is [homeId, discoverId, ACCOUNT_ID], three tabs
     * show, and the post button is hidden.
     */
    private void switchDefault(boolean shouldSave) {
        mTeam = null;
        List<Long> channelIdList = new ArrayList<>();
        if(AppConfiguration.get().homeId!=null){
            channelIdList.add(AppConfiguration.get().homeId);
        }
        if(AppConfiguration.get().discoverId!=null){
            channelIdList.add(AppConfiguration.get().discoverId);
        }
        if(AppConfiguration.get().actionId!=null){
            channelIdList.add(AppConfiguration.get().actionId);
            // The post button is visible only when actionId is 0 or 1, and it is hidden when
            // actionId is null or has any other value.
            if(AppConfiguration.get().actionId == 0||AppConfiguration.get().actionId == 1)
            {
                postBtn.setVisibility(View.VISIBLE);
            }else {
                postBtn.setVisibility(View.GONE);
            }
        }else{
            postBtn.setVisibility(View.GONE);
        }
        if(AppConfiguration.get().activityId!=null){
            channelIdList.add(AppConfiguration.get().activityId);
        }
        // Without moreId, the account profile slot is added only when there are already two or
        // more channels, so a single channel gets no tab bar. A configured moreId is always
        // appended.
        if(AppConfiguration.get().moreId ==null){
            if(channelIdList.size()>1){
                channelIdList.add(AppConfiguration.get().ACCOUNT_ID);
            }
        }else{
            channelIdList.add(AppConfiguration.get().moreId);
        }
        loadChannels(channelIdList.toArray(new Long[channelIdList.size()]));
        if(shouldSave) {
            CacheMap.setPreTeamId(getContext(), 0L);
        }
    }


    /**
     * Shows the team event's own channel first, then the chat, bot and stream channels named in
     * its transfer info, then the more or account slot. The list therefore has at most five
     * entries.
     */
    private void switchTeam(Event event,boolean shouldSave) {
        mTeam = event;
        List<Long> channelIdList = new ArrayList<>();
        channelIdList.add(event.ID);
        if(event.hasTransferInfo("TeamChatId")){
            // Each transfer-info value must be a decimal id; Long.parseLong throws on anything
            // else.
            channelIdList.add(Long.parseLong(event.getTransferInfo("TeamChatId")));
        }
        if(event.hasTransferInfo("TeamBotId")){
            channelIdList.add(Long.parseLong(event.getTransferInfo("TeamBotId")));
        }
        if(event.hasTransferInfo("TeamStreamId")){
            channelIdList.add(Long.parseLong(event.getTransferInfo("TeamStreamId")));
        }

        // The more and account rule matches switchDefault, so a team without extra channels shows
        // a single tab and no bar.
        if(AppConfiguration.get().moreId ==null){
            if(channelIdList.size()>1){
                channelIdList.add(AppConfiguration.get().ACCOUNT_ID);
            }
        }else{
            channelIdList.add(AppConfiguration.get().moreId);
        }
        if(AppConfiguration.get().actionId!=null){
            if(AppConfiguration.get().actionId == 0||AppConfiguration.get().actionId == 1)
            {
                postBtn.setVisibility(View.VISIBLE);
            }else {
                postBtn.setVisibility(View.GONE);
            }
        }else{
            postBtn.setVisibility(View.GONE);
        }
        loadChannels(channelIdList.toArray(new Long[channelIdList.size()]));
        if(shouldSave) {
            CacheMap.setPreTeamId(getContext(), event.ID);
        }
        // Every switch to a team sends the ":!" command for that team, using a plain
        // CommandCallback whose callback is not overridden here.
        EventProxy.getInstance().command( event.ID,":!",null,null,new CommandCallback());
    }
    private void   loadChannels(final Long[] ids ){

        // With one channel or none, no tab bar is shown, since a single tab has nothing to switch
        // between.
        if(ids.length<=1){
            bottomBar.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
        }else {
            if(AppConfiguration.get().homeStyle != 201&&AppConfiguration.get().homeStyle != 203) {
                bottomBar.setVisibility(View.VISIBLE);
                seperator.setVisibility(View.VISIBLE);
            }
        }

        // Each call takes a new generation number. A reply that arrives after a later switch sees
        // a different mLoadGeneration and is dropped. For example, switching to A (generation 1)
        // and then quickly to B (generation 2) means A's late replies never overwrite B's labels.
        final int generation = ++mLoadGeneration;
        for (int i=0;i<ids.length;i++){
            final int index = i;
            // The ACCOUNT_ID slot is not fetched, so its label is set back to the layout text. Other labels
            // are filled in later with each event's DeviceName, and index fixes which slot each
            // reply updates.
            if(ids[i].longValue() != AppConfiguration.get().ACCOUNT_ID.longValue()){
                EventProxy.getInstance().getEvent(ids[i], new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The label is set only when ret is 1 and the event is
                                    // non-null; otherwise the slot keeps whatever text it had
                                    // before.
                                    if(ret ==1&&event!=null&&generation == mLoadGeneration){
                                        mTextTabs[index].setText(event.DeviceName);

                                    }
                                }
                            });
                        }
                    }
                });
            }else{
                mTextTabs[i].setText(mTabTexts[i]);
            }
        }
        // The fragments are swapped right away, without waiting for any label fetch.
        switchUI(ids);
    }
    /**
     * Removes the fragments of all slots, then adds new ones in a single transaction. Slot 0 is
     * shown and highlighted and the rest are added hidden.
     */
    private void switchUI(Long[] ids) {

        // All removals and additions go into one transaction, so the old and new sets are never
        // shown together.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        int i;

        // Tab fragments restored by the child manager after recreation are not in mFragments.
        List<Fragment> restored = getChildFragmentManager().getFragments();
        if (restored != null) {
            for (Fragment f : restored) {
                if (f != null && f.getId() == R.id.fragment_timeline_container && !Arrays.asList(mFragments).contains(f)) {
                    ft.remove(f);
                }
            }
        }

        // Every slot is cleared and only the used ones keep their tab, so a shorter set leaves
        // nothing of the previous one behind.
        for (i=0;i<mFragments.length;i++){
            if (mFragments[i] != null) {
                ft.remove(mFragments[i]);
                mFragments[i] = null;
            }
            // Buttons for unused slots are GONE, so onClick can only receive indices that have a
            // fragment.
            mTabBtns[i].setVisibility(i < ids.length ? View.VISIBLE : View.GONE);
        }
        // ids never has more than five entries, because both list builders stop at five, which
        // matches the arrays.
        for (i=0;i<ids.length;i++){
            if(ids[i].longValue() != AppConfiguration.get().ACCOUNT_ID.longValue()) {
                mFragments[i] = TabFragment.getInstance(ids[i]);
            }else{
                // The ACCOUNT_ID slot gets a profile fragment rather than a channel timeline.
                mFragments[i] = CustomeProfileFactory.newInstance();
            }
            mImageTabs[i].setVisibility(View.VISIBLE);
            ft.add(R.id.fragment_timeline_container, mFragments[i]);

            // Every switch resets the selection to slot 0, with the same highlight colors that
            // onClick uses.
            if(i==0){
                mImageTabs[0].setColorFilter(getResources().getColor(R.color.tabFore));
                mTextTabs[0].setTextColor(getResources().getColor(R.color.tabFore));
                ft.show(mFragments[0]);;
            }else{
                mImageTabs[i].setColorFilter(getResources().getColor(R.color.tabForeLight));
                mTextTabs[i].setTextColor(getResources().getColor(R.color.tabForeLight));
                ft.hide(mFragments[i]);
            }
        }
        // commit schedules the transaction rather than running it immediately.
        ft.commit();
    }


    /**
     * Tab button views by slot, tagged with their own index in onCreateView.
     */
    private View[] mTabBtns = new View[5];

    private ImageView[] mImageTabs = new ImageView[5];
    private TextView[] mTextTabs = new TextView[5];
    /**
     * The labels from the layout, kept so the account slot can be reset after fetched names have
     * replaced them.
     */
    private CharSequence[] mTabTexts = new CharSequence[5];
    /**
     * Incremented by each loadChannels call; async label replies compare their captured value
     * against it.
     */
    private int mLoadGeneration;

    /**
     * Child fragment per slot, or null for slots that the current channel set does not use.
     */
    private Fragment[] mFragments = new Fragment[]{null,null,null,null,null};




    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        EventBus.getBus().unregister(this);
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        int i =0;

        // All five tabs are dimmed first, including hidden ones, so exactly one tab ends up
        // highlighted.
        for(i=0;i<mTabBtns.length;i++){

            mTextTabs[i].setTextColor(getResources().getColor(R.color.tabForeLight));
            mImageTabs[i].setColorFilter(getResources().getColor(R.color.tabForeLight));
        }
        // The tag is the Integer slot index set in onCreateView.
        int index = (int)v.getTag();

        mImageTabs[index].setColorFilter(getResources().getColor(R.color.tabFore));
        mTextTabs[index].setTextColor(getResources().getColor(R.color.tabFore));

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for( i=0;i<5;i++){

            // Null slots are skipped, and of the rest only the clicked slot is shown.
            if(mFragments[i] != null) {
                if(i == index) {
                    ft.show(mFragments[i]);
                }else{
                    ft.hide(mFragments[i]);
                }
            }

        }
        ft.commit();
    }
}
