/*
 * Shows the result of a question round between two users: when correctNumber equals sum it shows a
 * match, and otherwise a near miss. That choice sets the titles, the image and what the main
 * button does. onCreateView reads the arguments, inflates the layout, binds the views in initView
 * and fills texts and listeners in initData. It then starts three profile loads, which put the
 * accessed user's face blurred behind the whole screen and in userIcon1, and the active user's
 * face in userIcon2. initData also decides whether to show bottom ads, using the current account's
 * age and the channel's transfer info. setConfigChange arranges the two halves side by side or
 * stacked, depending on orientation.
 */
package com.garmeren.module.cupid.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

public class PairFragment extends Fragment {
    private Long channelId;
    /**
     * Total number of questions; sum minus correctNumber is shown as the wrong count.
     */
    private int sum;
    private int correctNumber;
    private Long activeUserId;
    private Long accessedUserId;
    private LinearLayout containerLayout;
    private RelativeLayout infoLayout;
    private RelativeLayout chatLayout;
    private RoundedImageView userIcon1;
    private RoundedImageView userIcon2;
    private FontTextView title1;
    private FontTextView number1;
    private FontTextView title2;
    private FontTextView number2;
    private RoundedImageView backBtn;
    private Button chatBtn;
    private RoundedImageView pairImage;
    private LinearLayout adsLayout;

    /**
     * Created only when bottom ads are shown.
     */
    private AdsProxy adsProxy;
    private Matrix matrix = new Matrix();

    /**
     * The values are kept in the arguments Bundle, so they survive recreation; onCreateView reads
     * them into fields.
     */
    public static PairFragment newInstance(int sum, int correctNumber, Long activeUserId, Long accessedUserId, Long channelId) {
        // The Long ids are stored as Serializable values and cast back to Long in onCreateView.
        PairFragment fragment = new PairFragment();
        Bundle args = new Bundle();
        args.putInt("sum", sum);
        args.putInt("correctNumber", correctNumber);
        args.putSerializable("activeUserId", activeUserId);
        args.putSerializable("accessedUserId", accessedUserId);
        args.putSerializable("channelId", channelId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Requires the fragment to be built through newInstance; otherwise getArguments returns
        // null and this line throws.
        sum = args.getInt("sum");
        correctNumber = args.getInt("correctNumber");
        activeUserId = (Long) args.getSerializable("activeUserId");
        accessedUserId = (Long) args.getSerializable("accessedUserId");
        channelId = (Long) args.getSerializable("channelId");
        final View rootView = inflater.inflate(R.layout.fragment_pair, container, false);
        EventBus.getBus().register(this);
        // initView must run first, because initData writes to the views it binds.
        initView(rootView);
        initData();

        // The accessed user's face is loaded at screen width, blurred with parameter 200 and set
        // as the background of the whole root view.
        UserProxy.getInstance().getProfile(accessedUserId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        FaceLoader.load(getActivity(), event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), SystemUtil.getScreenWidth(getActivity()), new FaceLoader.FaceHandler() {
                            @Override
                            public void handleBitmap(Bitmap bitmap) {
                                Bitmap bgBmp = ImageUtil.blurImage(bitmap, 200, false);
                                // Checked again because the bitmap can arrive after the activity
                                // is gone.
                                if (getActivity() != null)
                                    rootView.setBackground(new BitmapDrawable(getActivity().getResources(), bgBmp));
                            }
                        });
                    }
                });
            }
        });

        // A second load of the same accessed user's profile, blurred with parameter 1 and shown in
        // userIcon1.
        UserProxy.getInstance().getProfile(accessedUserId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        FaceLoader.load(getActivity(), event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), SystemUtil.getScreenWidth(getActivity()), new FaceLoader.FaceHandler() {
                            @Override
                            public void handleBitmap(Bitmap bitmap) {
                                Bitmap bgBmp = ImageUtil.blurImage(bitmap, 1, false);
                                userIcon1.setImageBitmap(bgBmp);
                            }
                        });
                    }
                });
            }
        });

        // The active user's face goes into userIcon2, which the near-miss branch of initData
        // hides.
        UserProxy.getInstance().getProfile(activeUserId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        FaceLoader.load(getActivity(), event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), SystemUtil.getScreenWidth(getActivity()), new FaceLoader.FaceHandler() {
                            @Override
                            public void handleBitmap(Bitmap bitmap) {
                                Bitmap bgBmp = ImageUtil.blurImage(bitmap, 1, false);
                                userIcon2.setImageBitmap(bgBmp);
                            }
                        });
                    }
                });
            }
        });
        return rootView;
    }

    private void initData() {
        // Loads the current account's profile first, because an account created today never gets
        // bottom ads.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        // Returning here leaves adsLayout as the layout defines it, and the
                        // channel is never fetched.
                        if (DateUtil.isCreatToday(event.CreateTime))
                            return;
                        EventProxy.getInstance().getEvent(channelId, true, new EventCallback() {
                            @Override
                            public void callback(final Event event) {
                                super.callback(event);
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null) return;
                                        String bottomAdsInTransferinfo = event.getTransferInfo("bottomAds");
                                        // A bottomAds value of "0" in the channel's transfer info
                                        // hides ads and "1" shows them. Any other value leaves the
                                        // choice to the configured bottomAds. For example, "1"
                                        // with config 0 shows ads, "0" with config 1 does not, and
                                        // "2" with config 1 does.
                                        if (!"0".equals(bottomAdsInTransferinfo)) {
                                            if (AppConfiguration.get().bottomAds == 1 || "1".equals(bottomAdsInTransferinfo)) {
                                                adsLayout.setVisibility(View.VISIBLE);
                                                adsProxy = new AdsProxy();
                                                adsProxy.insertAds(getActivity(), adsLayout, 2);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
        // Equality decides the outcome, so sum 5 with correctNumber 5 is a match and correctNumber
        // 4 is a near miss.
        if (sum == correctNumber) {
            title1.setText("It's a match");
            title2.setText("It's a match");
            chatBtn.setText("Chat Now");
            pairImage.setImageResource(R.mipmap.icon_match);
        } else {
            title1.setText("Sorry, so close");
            title2.setText("Sorry, so close");
            chatBtn.setText("Keep Playing");
            // On a near miss, pairImage is moved to line up with the left edge of R.id.ll_1,
            // shifted 90dp right, at the parent's bottom, and the second face is hidden.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.ll_1);
            params.leftMargin = Util.dip2px(getActivity(), 90);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            pairImage.setLayoutParams(params);
            pairImage.setImageResource(R.mipmap.icon_sorry);
            userIcon2.setVisibility(View.GONE);
        }

        // For example, sum 5 and correctNumber 3 give "3 question right, 2 wrong". Both labels get
        // the same text because orientation decides which one is visible.
        number1.setText(correctNumber + " question right, " + (sum - correctNumber) + " wrong");
        number2.setText(correctNumber + " question right, " + (sum - correctNumber) + " wrong");

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the hosting activity.
                getActivity().finish();
            }
        });

        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sum == correctNumber) {
                    // On a match, sends a command to EVENT_CHAT carrying the accessed user's id.
                    // The room is opened only when the reply has ret 1 and at least one Like, and
                    // the first Like's ID is used as the room id; otherwise nothing happens.
                    EventProxy.getInstance().command(Event.EVENT_CHAT, ":?@" + accessedUserId, null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1 && null != likes && likes.size() > 0) {
                                final Like room = likes.get(0);
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null) return;
                                        RoomActivity.goActivity(getActivity(), room.ID);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // The near-miss button text is "Keep Playing", and it ends the screen the same
                    // way the back button does.
                    getActivity().finish();
                }
            }
        });

    }

    private void initView(View rootView) {
        infoLayout = (RelativeLayout) rootView.findViewById(R.id.pair_info_layout);
        chatLayout = (RelativeLayout) rootView.findViewById(R.id.pair_chat_layout);
        containerLayout = (LinearLayout) rootView.findViewById(R.id.pair_fragment_layout);
        title1 = (FontTextView) rootView.findViewById(R.id.pair_title_tv);
        number1 = (FontTextView) rootView.findViewById(R.id.pair_num_tv);
        title2 = (FontTextView) rootView.findViewById(R.id.pair_title_tv1);
        number2 = (FontTextView) rootView.findViewById(R.id.pair_num_tv1);
        backBtn = (RoundedImageView) rootView.findViewById(R.id.pair_back_btn);
        chatBtn = (Button) rootView.findViewById(R.id.pair_chat_btn);
        userIcon1 = (RoundedImageView) rootView.findViewById(R.id.user_icon1);
        userIcon2 = (RoundedImageView) rootView.findViewById(R.id.user_icon2);
        pairImage = (RoundedImageView) rootView.findViewById(R.id.pair_image);
        adsLayout = (LinearLayout) rootView.findViewById(R.id.bottom_ads_container);

        // Applies the layout for the current orientation as soon as the views are bound, because
        // setConfigChange uses them.
        setConfigChange(getActivity().getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called when the hosting activity keeps running through a configuration change, so the
        // layout is rearranged instead of rebuilt.
        setConfigChange(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    /**
     * In landscape the two halves sit side by side with weights 1 and 1, and the second title and
     * number are shown. In portrait they are stacked with weights 2 and 5, and the first pair is
     * shown. Both pairs carry the same text, so only which one is visible changes.
     */
    public void setConfigChange(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 当前为横屏
            containerLayout.setOrientation(LinearLayout.HORIZONTAL);
            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            chatLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            title1.setVisibility(View.GONE);
            number1.setVisibility(View.GONE);
            title2.setVisibility(View.VISIBLE);
            number2.setVisibility(View.VISIBLE);
        } else {
            // 当前为竖屏
            containerLayout.setOrientation(LinearLayout.VERTICAL);
            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 2));
            chatLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 5));
            title2.setVisibility(View.GONE);
            number2.setVisibility(View.GONE);
            title1.setVisibility(View.VISIBLE);
            number1.setVisibility(View.VISIBLE);
        }
    }
}
