/*
 * Plays a channel's entries in a vertical pager. Entries come from bus events, or, when no default
 * list is available, from cycling through categories whose chats are fetched one at a time.
 * whenSetListData and whenCategoryEntries ignore other channels and keep the latest event of each
 * kind in firstDefault and firstCategory. They call each other so that a non-empty default list
 * wins over categories. playCategory records currentCategory and requests its chats, and
 * handleItemInCategory feeds the response back into whenSetListData on the UI thread.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.EntryPageAdapter;
import com.garmeren.android.fragments.split.SelectCateroyEvent;
import com.garmeren.android.fragments.split.SetCategoryEntriesEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.widget.HVViewPager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class EntryPagerFragment extends Fragment implements ShowEntryListFragment {
    private final static String TAG = "EntryPagerFragment";
    private HVViewPager mPagerView;

    private EntryPageAdapter mPageAdapter;
    private Long mChannelId;
    private SetListDataEvent firstDefault;
    private SetCategoryEntriesEvent firstCategory;
    private List<Entry> categories = new ArrayList<>();

    private boolean isShowOnScreen = false;
    /**
     * The category whose chats were last requested; playInCategories finds the next category from
     * it, and starts at index 0 while it is null.
     */
    private Entry currentCategory = null;
    /**
     * Counts empty category results in a row; any non-empty result resets it to zero.
     */
    private int emptyCategoryCount = 0;

    /**
     * The channel id is what filters the bus events this fragment reacts to. It is stored on the
     * instance and in the arguments, so a recreated fragment gets it back.
     */
    public static EntryPagerFragment newInstance(Long mChannelId) {
        EntryPagerFragment fragment = new EntryPagerFragment();
        fragment.mChannelId = mChannelId;
        Bundle args = new Bundle();
        args.putSerializable("channelId", mChannelId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lets the host start or pause the current page as the fragment is shown or hidden. Before
     * onCreateView builds the adapter only the flag is kept, and onResume and startFirst read it
     * later.
     */
    public void setShowOnScreen(boolean isshow){
        isShowOnScreen = isshow;
        if(mPageAdapter != null){
            if(isShowOnScreen){
                mPageAdapter.start(mPagerView.getCurrentItem());
            }else{
                mPageAdapter.pause();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the id from the arguments when the system recreated the fragment without going
        // through newInstance.
        if (mChannelId == null && getArguments() != null) {
            mChannelId = (Long) getArguments().getSerializable("channelId");
        }
        // Paired with the unregister call in onDestroy, so the bus handlers below stay subscribed
        // for the fragment's whole life.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager_simple, container, false);
        mPagerView = (HVViewPager) view.findViewById(R.id.pager_view);
        mPagerView.setSwipeOrient(1);
        mPageAdapter = new EntryPageAdapter(getActivity(), mChannelId);
        mPageAdapter.setPagerRef(mPagerView);
        mPagerView.setAdapter(mPageAdapter);
        mPagerView.setOffscreenPageLimit(3);
        mPagerView.addOnPageChangeListener(new HVViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each newly selected page starts playing.
                mPageAdapter.start(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // When the adapter reports that playback reached the end, the next category is loaded and
        // played.
        mPageAdapter.setTobeEndListener(new EntryPageAdapter.OnPlayToEndListener() {
            @Override
            public void toBeEnd() {
                playInCategories();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only when the host has marked the fragment visible, so a hidden fragment stays
        // paused.
        if(mPageAdapter!=null&&isShowOnScreen)
            mPageAdapter.start(mPagerView.getCurrentItem());
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mPageAdapter!=null)
            mPageAdapter.pause();
    }

    @Override
    public void onDestroy() {

        EventBus.getBus().unregister(this);

        super.onDestroy();
    }

    @Override
    public void setDatas(List<Entry> datas) {
    }

    /**
     * Starts the first page after one second, and only if the fragment is still marked on screen
     * when the delay ends.
     */
    private void startFirst() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPageAdapter != null&&isShowOnScreen) {
                    mPageAdapter.start(0);
                }
            }
        }, 1000);
    }

    @Subscribe
    public void whenSetListData(SetListDataEvent ev) {
        // mChannelId is unboxed here, so it must already be set by newInstance or onCreate.
        if(ev.relativeChannelId.longValue() == mChannelId.longValue()) {
            firstDefault = ev;
            // An event that carries a category switches to that category instead of showing its
            // own list.
            if(ev.category != null){
                playCategory(ev.category);
            }else{
                if(firstDefault.datas.size()>0) {
                    mPageAdapter.setData(ev.datas);
                    mPagerView.setCurrentItem(0);
                    if (ev.datas != null && ev.datas.size() > 0) {
                        startFirst();
                    }
                    // Replacing the consumed list empties firstDefault.datas. Later calls from
                    // whenCategoryEntries then fall through to category playback instead of
                    // replaying the same list.
                    ev.datas = new ArrayList<>();
                }else{
                    // An empty list falls back to the last category event; with currentCategory
                    // already set, that advances to the next category.
                    if(firstCategory!=null){
                        whenCategoryEntries(firstCategory);
                    }
                }
            }
        }
    }

    @Subscribe
    public void whenCategoryEntries(SetCategoryEntriesEvent ev){
        if (ev.relativeChannelId.longValue() == mChannelId.longValue()) {
            firstCategory = ev;
            // A pending non-empty default list takes priority and is replayed; otherwise the new
            // category list replaces the stored one and playback moves on.
            if (firstDefault != null && firstDefault.datas.size() > 0) {
                whenSetListData(firstDefault);
            }else{
                categories.clear();
                categories.addAll(ev.datas);
                playInCategories();
            }
        }
    }

    /**
     * Example: with category ids 5, 8 and 9 and current id 9, category 5 plays next. If
     * currentCategory is not in the list, no category is played.
     */
    private void playInCategories(){
        if(currentCategory == null && categories.size() > 0){
            playCategory(categories.get(0));
        }else {
            // advance to the category after the current one, wrapping around
            for (int i = 0; i < categories.size(); i++) {
                Entry category = categories.get(i);
                if (category.getId().longValue() == currentCategory.getId().longValue()) {
                    if(i + 1 == categories.size()) {
                        playCategory(categories.get(0));
                    }else{
                        playCategory(categories.get(i+1));
                    }

                    break;
                }
            }
        }
    }

    private void playCategory(final Entry category){
        // Set before the request, so playInCategories can advance past this category even while
        // its chats are still loading.
        currentCategory = category;
        // Event ids reach handleItemInCategory negated and Like ids unchanged, so the two kinds
        // get opposite signs in t_RoomId; for example Event 42 gives -42.
        if(category instanceof Event){
            EventProxy.getInstance().command(category.getId(), ":", null, null, new CommandCallback() {

                @Override
                public void callback() {
                    handleItemInCategory(ret,chats,-category.getId(),error);
                }
            });
        }else if(category instanceof Like){
            LikeProxy.getInstance().getSpecialChats(category.getId(), 21, 0,new ChatCallback() {
                @Override
                public void callback(List<Chat> chats) {
                    handleItemInCategory(ret,chats,category.getId(),error);
                }
            });
        }
        // Posted right after the request is issued, without waiting for its response.
        EventBus.getBus().post(new SelectCateroyEvent(mChannelId,category));
    }

    private void handleItemInCategory(int ret,List<Chat> chats,Long t_id,String error){
        // Responses that arrive after the fragment is detached are dropped.
        if(getActivity() == null){
            return;
        }
        // Copied into final locals so the anonymous Runnable can capture them.
        final List<Chat> tmpchats = chats;
        final int tmpret = ret;
        final Long tmptid = t_id;
        final String tmperror = error;
        // The adapter and pager are only touched on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A ret of 1 is treated as success. Any other value shows the error as a toast;
                // concatenating with "" turns a null error into the text "null".
                if (tmpret == 1) {
                    // Pausing before the data is replaced stops the page that was playing.
                    mPageAdapter.pause();
                    List<Entry> datas = new ArrayList<Entry>();
                    for(Chat chat:tmpchats){
                        chat.t_RoomId = tmptid;
                        datas.add(chat);
                    }
                    tmpchats.clear();
                    if (datas.isEmpty()) {
                        // After a full round of empty categories, nothing more is requested.
                        if (++emptyCategoryCount >= categories.size()) {
                            emptyCategoryCount = 0;
                            return;
                        }
                    } else {
                        emptyCategoryCount = 0;
                    }
                    // An empty result goes through the fallback in whenSetListData to
                    // whenCategoryEntries. There currentCategory is set, so an empty category is
                    // skipped and the next one plays, until a full round has been empty.
                    whenSetListData(new SetListDataEvent(mChannelId, datas));
                } else {
                    Toast.makeText(getActivity(), "" + tmperror, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

}
