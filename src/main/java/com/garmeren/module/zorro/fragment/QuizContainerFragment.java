/*
 * Hosts one child fragment in quiz_container and swaps it as the quiz moves through its stages.
 * The event, flag and chat travel as Gson JSON in the arguments and are decoded in onCreate,
 * before onCreateView picks the first child. That child is a countdown to the next hourly time
 * built from the event's show value, or the one-minute variant when a minute or less remains.
 * Later, PostEvent and QuizContinueEvent messages from the bus replace the child with a countdown,
 * a CardFragment or an EndPageFragment.
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.PostEvent;
import com.garmeren.android.fragments.CardFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.module.zorro.event.QuizContinueEvent;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

public class QuizContainerFragment extends Fragment {

    private Activity mActivity;
    private Event mEvent;
    private int flag;
    private Chat mChat;
    private String showNum;
    private Fragment contentFragment;
    private LinearLayout quizContianer;
    private boolean is = true;
    private boolean is1 = true;

    /**
     * The event, flag and chat are kept in the arguments bundle; the activity is the one it is added to.
     */
    public static QuizContainerFragment newInstance(Activity mActivity, Event mEvent, int flag, Chat mChat) {
        Bundle args = new Bundle();
        args.putString("event", new Gson().toJson(mEvent));
        args.putInt("flag", flag);
        args.putString("chat", new Gson().toJson(mChat));
        QuizContainerFragment fragment = new QuizContainerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // getArguments is non-null here because newInstance sets it; Gson builds new Event and
        // Chat objects from the stored JSON.
        mEvent = new Gson().fromJson(getArguments().getString("event"), Event.class);
        flag = getArguments().getInt("flag");
        mChat = new Gson().fromJson(getArguments().getString("chat"), Chat.class);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_quiz_container, container, false);
        EventBus.getBus().register(this);
        quizContianer = (LinearLayout)rootView.findViewById(R.id.quiz_container);
        initFragment();

        return rootView;
    }

    private void initFragment() {
        showNum = mEvent.getTransferInfo("show");
        // One time string per hour of the day, with hours below 10 zero-padded: with show value s,
        // hour 9 gives "09:" + s and hour 14 gives "14:" + s.
        String[] showTime = new String[24];
        for (int i = 0; i < 24; i++) {
            if(i<10)
                showTime[i] = "0" + i + ":" + showNum;
            else
                showTime[i] = i + ":" + showNum;
        }
        long[] time = new long[showTime.length];
        for (int i = 0; i < time.length; i++) {
            // Each string is turned into milliseconds by DateUtil.getStringToDate with the given
            // pattern, so it can be compared with System.currentTimeMillis.
            time[i] = DateUtil.getStringToDate(showTime[i], "yyyy-MM-dd HH:mm:ss");
        }
        // Picks the first of the 24 times not yet reached. If every time has passed, the regular
        // countdown runs to tomorrow's first time.
        for (int i = 0; i < time.length; i++) {
            if(System.currentTimeMillis() >= time[i]){
                continue;
            }else{
                long difference = time[i] - System.currentTimeMillis();
                long[] differTime = DateUtil.getTimeDifference(difference);

                // More than 60,000 ms left picks CountdownFragment, and 60,000 ms or less picks
                // CountdownOneMinFragment; for example, 45 s before a time gives the one-minute
                // fragment with differTime from DateUtil.getTimeDifference of about 45000.
                if((time[i] - System.currentTimeMillis()) > 60 * 1000){
                    contentFragment = CountdownFragment.newInstance(mActivity, mEvent, flag, differTime);
                }else {
                    contentFragment = CountdownOneMinFragment.newInstance(mActivity, mEvent, flag, differTime);
                }

                break;
            }
        }
        if (contentFragment == null) {
            contentFragment = CountdownFragment.newInstance(mActivity, mEvent, flag, null);
        }
        if (contentFragment != null) {
            // add is used here because the container starts empty; every later swap uses replace,
            // so only one child stays in the container.
            getChildFragmentManager().beginTransaction().add(R.id.quiz_container, (Fragment) contentFragment).show((Fragment) contentFragment).commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    /**
     * PostEvent flag 1 shows the one-minute countdown with no preset time, flag 2 shows the
     * regular countdown only when the event carries a chat, and flag 3 shows a CardFragment for
     * the event's ID and following id; any other value changes nothing.
     */
    @Subscribe
    public void whenCloseBtnClicked(PostEvent ev) {
        if(ev.flag == 1){
        CLog.i("","==================");
            contentFragment = CountdownOneMinFragment.newInstance(mActivity, mEvent, flag, null);
            if (contentFragment != null) {
                getChildFragmentManager().beginTransaction().replace(R.id.quiz_container, (Fragment) contentFragment).show((Fragment) contentFragment).commit();
            }
        }else if(ev.flag == 2){
            if(ev.chat != null){
                contentFragment = CountdownFragment.newInstance(mActivity, mEvent, flag, null);
                if (contentFragment != null) {
                    getChildFragmentManager().beginTransaction().replace(R.id.quiz_container, (Fragment) contentFragment).show((Fragment) contentFragment).commit();
                }
            }
        }else if(ev.flag == 3){
            // getFollowingId must not be null here, because longValue is called on it.
            contentFragment = CardFragment.newInstance(mActivity, mEvent.ID, mEvent.getFollowingId().longValue(), flag);
            if (contentFragment != null) {
                getChildFragmentManager().beginTransaction().replace(R.id.quiz_container, (Fragment) contentFragment).show((Fragment) contentFragment).commit();
            }
        }
    }

    @Subscribe
    public void whenMoveToNext(QuizContinueEvent ev) {
        // Only flag 2 moves on, replacing the child with an EndPageFragment built from the stored
        // event and chat; a null event or any other flag is ignored.
        if(ev!=null && ev.flag == 2){

            contentFragment = EndPageFragment.newInstance(mActivity, mEvent, mChat, 2, 0);
            if (contentFragment != null) {
                getChildFragmentManager().beginTransaction().replace(R.id.quiz_container, (Fragment) contentFragment).show((Fragment) contentFragment).commit();
            }
        }
    }


}
