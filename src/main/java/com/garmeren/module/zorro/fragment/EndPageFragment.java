/*
 * Shows the result screen after an answer, with fragmentFlag 0 to 3 picking the wrong, right,
 * give-up or success layout. The chat travels as JSON, and the flag and coin count as ints, in the
 * arguments; the activity and event are held only in fields. In the wrong case a revive offer runs
 * a timer and a progress bar together. A progress of 0 or the close button posts PostEvent(2,
 * mChat), while tapping the revive area or the continue button posts QuizContinueEvent(1).
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.PostEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CustomizeProgressbar;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.TimerTextView;
import com.garmeren.module.zorro.event.QuizContinueEvent;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class EndPageFragment extends Fragment {
    private static String TAG = EndPageFragment.class.getSimpleName();

    private Activity mActivity;
    private Event mEvent;
    private Chat mChat;

    private RoundedImageView iconImage;
    private FontTextView resultInfo;
    private FontTextView correctAnswer;
    private FontTextView particulars;

    private LinearLayout incomeLayout;
    private FontTextView coins;
    private FontTextView reviveBtn;
    private FontTextView shareBtn;
    private FontTextView continueBtn;
    private FontTextView closeBtn;

    private TimerTextView revireTimer;
    private CustomizeProgressbar reviveProgressBar;
    private RelativeLayout reviveLayout;

    /**
     * Loaded from the arguments in onCreate and shown only in the give-up case.
     */
    private int coinsNum;
    private int fragmentFlag;

    /**
     * Values compared with fragmentFlag in initFragment; any other value matches no branch,
     * leaving the layout defaults while still attaching every click listener.
     */
    private static int ENDING_PAGE_WRONG = 0;//错误事例输出
    private static int ENDING_PAGE_RIGHT = 1;//正确事例输出
    private static int ENDING_PAGE_GIVEUP = 2;//放弃事例 输出
    private static int ENDING_PAGE_SUCCESS = 3;//答案正确结束

    /**
     * @param coins        当前金币的收益
     */
    public static EndPageFragment newInstance(Activity mActivity, Event mEvent, Chat mChat, int fragmentFlag, int coins) {
        Bundle args = new Bundle();
        args.putString("chat", new Gson().toJson(mChat));
        args.putInt("fragmentFlag", fragmentFlag);
        args.putInt("coins", coins);
        EndPageFragment fragment = new EndPageFragment();
        fragment.setArguments(args);
        // Activity and event are not in the Bundle, so both are null in a fragment rebuilt by the
        // framework; chat, flag and coins come back from the arguments.
        fragment.mActivity = mActivity;
        fragment.mEvent = mEvent;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChat = new Gson().fromJson(getArguments().getString("chat"), Chat.class);
        fragmentFlag = getArguments().getInt("fragmentFlag");
        // Both reads rely on newInstance having set the keys; an absent int key reads as 0, which
        // would select the wrong-answer layout.
        coinsNum = getArguments().getInt("coins");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_end_page, container, false);
        EventBus.getBus().register(this);
        // initView must run first, since initFragment uses every view field it fills.
        initView(rootView);
        initFragment();
        return rootView;
    }

    private void initView(View rootView) {
        iconImage = rootView.findViewById(R.id.icon_image);
        resultInfo = rootView.findViewById(R.id.result_info_tv);
        correctAnswer = rootView.findViewById(R.id.correct_answer_tv);
        particulars = rootView.findViewById(R.id.particulars_tv);
        incomeLayout = rootView.findViewById(R.id.income_layout);
        coins = rootView.findViewById(R.id.coins_num);
        reviveBtn = rootView.findViewById(R.id.revive_btn);
        shareBtn = rootView.findViewById(R.id.share_btn);
        continueBtn = rootView.findViewById(R.id.continue_btn);
        closeBtn = rootView.findViewById(R.id.close_btn);
        reviveLayout = rootView.findViewById(R.id.revive_layout);
        reviveProgressBar = rootView.findViewById(R.id.revive_progress);
        revireTimer = rootView.findViewById(R.id.revive_timer_tv);
    }

    private void initFragment() {
        if (fragmentFlag == ENDING_PAGE_WRONG) {
            iconImage.setImageResource(R.mipmap.ending_wrong);
            resultInfo.setText("Sorry\nYou were Wrong");
            correctAnswer.setVisibility(View.VISIBLE);
            // PhotoID + "" turns the id into a String key for the chat's extra info, and
            // formatString URL-decodes the stored answer before it is shown.
            correctAnswer.setText("Correct Answer\n" + formatString(mChat.getExtraInfo(mChat.PhotoID + "")));
            reviveLayout.setVisibility(View.VISIBLE);
            closeBtn.setVisibility(View.VISIBLE);

            reviveProgressBar.setOutLineColor(0);
            reviveProgressBar.setInCircleColor(0);
            reviveProgressBar.setProgressColor(0);
            reviveProgressBar.setProgressLineWidth(0);
            reviveProgressBar.setOutLineWidth(0);
            // The bar gets 5 * 1000L = 5000 and the timer gets 5 in its last slot; the zero
            // setters above run first.
            reviveProgressBar.setTimeMillis(5 * 1000L);

            revireTimer.setTimes(2, new long[]{0, 0, 0, 5});

            // Both are started together, and only when the timer does not already report running.
            if (!revireTimer.isRun()) {
                reviveProgressBar.start();
                revireTimer.beginRun(true);
            }

            reviveProgressBar.setCountdownProgressListener(0, new CustomizeProgressbar.OnCountdownProgressListener() {
                @Override
                public void onProgress(int what, int progress) {
                    // A progress of 0 posts the same PostEvent(2, mChat) as the close button, so
                    // letting the bar run out sends what a close tap sends.
                    if (progress == 0) {
                        EventBus.getBus().post(new PostEvent(2, mChat));
                    }
                }
            });

        } else if (fragmentFlag == ENDING_PAGE_RIGHT) {
            iconImage.setImageResource(R.mipmap.ending_right);
            resultInfo.setText("Wow\nYou Are Right");
            shareBtn.setVisibility(View.VISIBLE);
            continueBtn.setVisibility(View.VISIBLE);


        } else if (fragmentFlag == ENDING_PAGE_GIVEUP) {
            iconImage.setImageResource(R.mipmap.ending_giveup);
            resultInfo.setText("没关系\n下次再战");

            incomeLayout.setVisibility(View.VISIBLE);
            shareBtn.setVisibility(View.VISIBLE);
            closeBtn.setVisibility(View.VISIBLE);

            // Adding "" converts the int coin count to text.
            coins.setText(coinsNum + "");

        } else if (fragmentFlag == ENDING_PAGE_SUCCESS) {
            // Only the text changes; icon and visibility keep their layout defaults.
            resultInfo.setText("You made it!");
        }

        // Attached for every flag, though only the wrong case makes this area visible; the timer
        // and bar are stopped before QuizContinueEvent(1) goes out.
        reviveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                revireTimer.beginRun(false);
                reviveProgressBar.stop();
                EventBus.getBus().post(new QuizContinueEvent(1));
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the revive countdown first, as the revive tap does, before posting
                // PostEvent(2, mChat).
                revireTimer.beginRun(false);
                reviveProgressBar.stop();
                EventBus.getBus().post(new PostEvent(2,mChat));
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the same QuizContinueEvent(1) as the revive tap without touching the
                // timer, which only the wrong case starts.
                EventBus.getBus().post(new QuizContinueEvent(1));
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register call in onCreateView.
        EventBus.getBus().unregister(this);
    }

    /**
     * 字符串进行解码
     */
    private String formatString(String currentString) {
        // Null and empty strings come back unchanged. For input such as "a%20b+c" the result is "a
        // b c". Malformed escapes like "%zz" throw IllegalArgumentException, which is printed and
        // leaves the original string as the result.
        if (currentString != null && currentString.length() > 0) {
            try {
                currentString = URLDecoder.decode(currentString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return currentString;
    }

}
