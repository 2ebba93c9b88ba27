/*
 * Shows a short countdown and posts PostEvent(3, null) when it ends or on a long press. Without
 * supplied times it uses {0, 0, 0, 60}, handed to the timer with mode 3. A background thread polls
 * the timer text until it reads "00", then messages the handler, which on the UI thread clears run
 * and posts. The long press also stops the timer and clears run, and onDestroy unregisters from
 * the bus and clears run.
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.util.Log;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.PostEvent;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.TimerTextView;

public class CountdownOneMinFragment extends Fragment {
    private static String TAG = CountdownOneMinFragment.class.getSimpleName();

    private Activity mActivity;
    private Event mEvent;
    private int flag;
    private TimerTextView timerTextView;
    private volatile boolean run = true;
    private long[] times = null;

    public static CountdownOneMinFragment newInstance(Activity mActivity, Event mEvent, int flag, long[] times) {
        Bundle args = new Bundle();
        CountdownOneMinFragment fragment = new CountdownOneMinFragment();
        fragment.setArguments(args);
        // Event, flag and times live only in fields and the Bundle stays empty, so a rebuilt
        // fragment has a null event, flag 0 and the default times.
        fragment.mEvent = mEvent;
        fragment.flag = flag;
        fragment.times = times;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_countdown_one_min, container, false);
        EventBus.getBus().register(this);

        timerTextView = rootView.findViewById(R.id.one_min_countdown);

        if (times == null) {
            // Same four-slot shape that the other countdowns pass, here with 60 in the last slot.
            times = new long[]{0, 0, 0, 60};
        }

        timerTextView.setTimes(3, times);

        if (!timerTextView.isRun()) {
            timerTextView.beginRun(true);
        }

        // Polls the displayed text until run is false. One message is sent when it reads "00", then
        // the poll ends.
        new Thread() {
            public void run() {
                while (run) {
                    CLog.i(TAG, timerTextView.getText().toString());
                    String timerText = timerTextView.getText().toString();
                    // Exact two-character match; the break ends this thread after a single
                    // message.
                    if ("00".equals(timerText)) {
                        Message msg = Message.obtain();
                        CLog.i(TAG, msg.toString());
                        handler.sendMessage(msg);
                        break;
                    }
                }
            }

            ;
        }.start();

        rootView.findViewById(R.id.one_min_layout).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                EventBus.getBus().post(new PostEvent(3, null));
                timerTextView.beginRun(false);
                // Clearing run ends the poll loop at its next check, so it will not post a second
                // PostEvent(3) through the handler.
                run=false;
                return false;
            }
        });

        return rootView;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e("AAA", "=handleMessage=>" + Thread.currentThread().getName());
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CLog.i(TAG, "==============");
                    // run goes false before the post, matching the long-press path.
                    run = false;
                    EventBus.getBus().post(new PostEvent(3, null));
                }
            });
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register in onCreateView; clearing run stops a poll thread still running.
        EventBus.getBus().unregister(this);
        run = false;
    }

}
