/*
 * Shows a vote landing screen that displays a number, with a back button that closes the host
 * activity and a share button that shares a chat. newInstance stores channelId, number and chatId
 * both in fields and in the argument Bundle, and onCreateView reads them back from the Bundle
 * before wiring the views. Ads come from a chain of async calls: the current account's profile is
 * fetched first, and only if it was not created today is the channel's event fetched to decide
 * whether to fill the ads container. Each callback checks getActivity() for null and switches to
 * the UI thread before touching views.
 */
package com.garmeren.module.zorro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.widget.FontTextView;

public class VoteLandingPageFragment extends Fragment {
    private FontTextView numberTv;
    private Button backBtn;
    private Button shareBtn;
    /**
     * Used as the event id when looking up the per-channel ads setting.
     */
    private Long channelId;
    private int number;
    /**
     * Identifies the chat loaded only when the share button is tapped.
     */
    private Long chatId;
    private LinearLayout adsContainer;
    /**
     * Created only when the ads decision succeeds; stays null otherwise.
     */
    private AdsProxy adsProxy;

    /**
     * Arguments are kept in a Bundle as well as in fields, so they are restored when the
     * system recreates the fragment.
     */
    public static VoteLandingPageFragment newInstance(Long channelId, int number, Long chatId) {
        VoteLandingPageFragment voteLandingPageFragment = new VoteLandingPageFragment();
        voteLandingPageFragment.channelId = channelId;
        voteLandingPageFragment.number = number;
        voteLandingPageFragment.chatId = chatId;
        Bundle args = new Bundle();
        // Longs go in through putSerializable so a null id survives the round trip and casts back
        // on read.
        args.putSerializable("channelId", channelId);
        args.putInt("number", number);
        args.putSerializable("chatId", chatId);
        voteLandingPageFragment.setArguments(args);
        return voteLandingPageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vote_landing_page, container, false);
        Bundle args = getArguments();
        // Arguments are null only if the fragment was built without newInstance; the fields then
        // keep whatever values they already hold.
        if (args != null) {
            channelId = (Long) args.getSerializable("channelId");
            number = args.getInt("number");
            chatId = (Long) args.getSerializable("chatId");
        }

        numberTv = view.findViewById(R.id.number_vote_landing);
        backBtn = view.findViewById(R.id.back_vote_landing);
        shareBtn = view.findViewById(R.id.share_vote_landing);
        adsContainer = view.findViewById(R.id.ads_container);

        // Concatenation turns the int into display text, e.g. 42 shows as "42".
        numberTv.setText(number + "");
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat is fetched at tap time rather than up front, so the share uses current
                // chat data.
                ChatProxy.getInstance().getChat(chatId, true, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat) {
                        // The callback can arrive after the fragment is detached, in which case
                        // nothing is shared.
                        final FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The title reads "From <account> (<app name>)", the text falls
                                // back from Title to Message when Title is empty, and the file URL
                                // is signed only when FileUrl is non-empty, otherwise null.
                                final ShareEntry entry = new ShareEntry(5, "From " + chat.getAccountName()
                                        + " (" + activity.getResources().getString(R.string.app_name) + ")",
                                        !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message,
                                        chat.getShareUrl(), !TextUtils.isEmpty(chat.FileUrl)
                                        ? TransferMgr.signUrl(chat.FileUrl) : null,
                                        chat.getAccountName(), "");

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShareHelper.sendShare(activity, entry);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });

        // The current account's profile creation time gates the whole ads lookup below.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (DateUtil.isCreatToday(event.CreateTime)) {
                            // no ads when the profile was created today
                        } else {
                            // The channel's event carries a "topAds" transfer value that can
                            // override the global setting.
                            EventProxy.getInstance().getEvent(channelId,true, new EventCallback() {
                                @Override
                                public void callback(final Event event) {
                                    final FragmentActivity currentActivity = getActivity();
                                    if (currentActivity == null) {
                                        return;
                                    }
                                    currentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String topAds = event.getTransferInfo("topAds");
                                            // The event value wins when set: "0" always hides, "1"
                                            // always shows, and anything else falls back to the
                                            // global topAds. For example, a null event value with
                                            // global 1 shows ads, "0" with global 1 hides them,
                                            // and "1" with global 0 shows them.
                                            if (!"0".equals(topAds) && (AppConfiguration.get().topAds == 1
                                                    || "1".equals(topAds))) {
                                                // The container is made visible before ads are
                                                // inserted into it.
                                                adsContainer.setVisibility(View.VISIBLE);
                                                adsProxy = new AdsProxy();
                                                adsProxy.insertAds(currentActivity, adsContainer, 2);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });

        // The view is returned at once; the share data and ads are filled in later by the async
        // callbacks.
        return view;
    }
}
