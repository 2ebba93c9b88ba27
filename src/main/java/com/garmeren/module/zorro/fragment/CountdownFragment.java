/*
 * Counts down to the next daily show time and signals by posting PostEvent(1, null) on the bus.
 * The event travels as JSON in the arguments and is parsed in onCreate. onCreateView uses the
 * supplied times or derives them from the event, then starts the timer. A background thread polls
 * the timer text and, at "00:01:00", messages the handler, which on the UI thread clears run and
 * posts. A long press posts the same event and stops the timer, and onDestroy unregisters from the
 * bus and clears run.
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
import android.widget.LinearLayout;

import com.activeandroid.util.Log;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.PostEvent;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.TimerTextView;
import com.google.gson.Gson;

public class CountdownFragment extends Fragment {
    private static String TAG = CountdownFragment.class.getSimpleName();

    private Activity mActivity;
    private Event mEvent;
    /**
     * Set only by newInstance, so a fragment rebuilt by the framework sees 0 here.
     */
    private int flag;
    private LinearLayout countLayout;
    private String showTimes;
    private long[] times;
    private TimerTextView timerTextView;
    /**
     * Volatile because the poll thread reads it while the UI thread writes it in the handler and
     * in onDestroy.
     */
    private volatile boolean run = true;

    /**
     * The event is kept in the arguments Bundle; times only in a field. If times is null, as in a
     * recreated fragment, onCreateView works out the countdown from the event's "show" transfer info.
     */
    public static CountdownFragment newInstance(Activity mActivity, Event mEvent, int flag, long[] times) {
        Bundle args = new Bundle();
        args.putString("event", new Gson().toJson(mEvent));
        CountdownFragment fragment = new CountdownFragment();
        fragment.setArguments(args);
        fragment.flag = flag;
        fragment.times = times;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Reads back the JSON written by newInstance, which always sets the arguments Bundle this
        // call depends on.
        mEvent = new Gson().fromJson(getArguments().getString("event"), Event.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_countdown, container, false);
        EventBus.getBus().register(this);

        timerTextView = rootView.findViewById(R.id.count_down_tv);
        countLayout = rootView.findViewById(R.id.count_layout);
        
        countLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                EventBus.getBus().post(new PostEvent(1, null));
                timerTextView.beginRun(false);
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        if (times == null) {
            showTimes = mEvent.getTransferInfo("show");
            // Builds 24 candidates, one per hour: the two-digit hour, a colon, then the show
            // value, so i = 7 gives "07:" followed by it.
            String[] showTime = new String[24];
            for (int i = 0; i < showTime.length; i++) {
                if (i < 10) {
                    showTime[i] = "0" + i + ":" + showTimes;
                } else {
                    showTime[i] = i + ":" + showTimes;
                }
            }

            long[] time = new long[showTime.length];

            for (int i = 0; i < time.length; i++) {
                // Each candidate becomes a long timestamp through DateUtil, later compared with
                // System.currentTimeMillis().
                time[i] = DateUtil.getStringToDate(showTime[i], "yyyy-MM-dd HH:mm:ss");
            }

            // The first candidate later than now is used, converted into the timer's array. If
            // none is later, the first show time tomorrow is used.
            for (int i = 0; i < time.length; i++) {
                if (System.currentTimeMillis() < time[i]) {
                    times = DateUtil.getTimeDifference(time[i] - System.currentTimeMillis());
                    break;
                }
            }
            if (times == null) {
                // 24L * 60 * 60 * 1000 is 86,400,000, one day added to the hour-00 candidate; the
                // L keeps the sum in long arithmetic.
                times = DateUtil.getTimeDifference(time[0] + 24L * 60 * 60 * 1000 - System.currentTimeMillis());
            }
        }

        timerTextView.setTimes(1, times);

        // beginRun(true) is skipped when the timer already reports that it is running.
        if (!timerTextView.isRun()) {
            timerTextView.beginRun(true);
        }

        // Polls the displayed text until run is false. One message is sent when it reads
        // "00:01:00", then the poll ends.
        new Thread() {
            public void run() {
                while (run) {
                    CLog.i(TAG, timerTextView.getText().toString());
                    String timerText = timerTextView.getText().toString();
                    if ("00:01:00".equals(timerText)) {
                        Message msg = Message.obtain();
                        CLog.i(TAG, msg.toString());
                        // The Message carries no data because the handler only needs to know the
                        // mark was reached; the break ends this thread after one send.
                        handler.sendMessage(msg);
                        break;
                    }
                }
            }

            ;
        }.start();

        return rootView;
    }

    /**
     * Built with the no-argument constructor, so it handles messages on the Looper of the thread
     * that constructs the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e("AAA", "=handleMessage=>" + Thread.currentThread().getName());
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CLog.i(TAG, "==============");
                    // Clears the shared flag on the UI thread before posting the same PostEvent(1,
                    // null) that the long press sends.
                    run = false;
                    EventBus.getBus().post(new PostEvent(1, null));
                }
            });
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register call in onCreateView; clearing run stops a poll thread still
        // waiting for the mark.
        EventBus.getBus().unregister(this);
        run = false;
    }

}
