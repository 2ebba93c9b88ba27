/*
 * Hosts a channel screen split into an upper, a lower and a floating child-fragment container,
 * plus top, center and bottom ad slots. After the view exists it fetches the channel event
 * asynchronously, and configLayout then picks the child fragments. When flag is 0 or 1, two
 * further fetches fill the upper slot with a card or map and the lower slot with a posting
 * fragment. Otherwise the channel's "Style" and "kMenuChannelMenuStyle" transfer info choose an
 * entry pager with a section list, an entry list with a map, translation with speech recognition,
 * or a lone section. Registration on the event bus spans onCreate to onDestroy so the fragment can
 * toggle the float list and swap in a voice post fragment, and orientation changes rearrange the
 * split and re-place the ads.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.fragments.livebot.AutomaticSpeechRecognitionFragment;
import com.garmeren.android.fragments.livebot.TranslateFragment;
import com.garmeren.android.fragments.split.SetFloatListVisibleEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.module.gram.Gram1Event;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class SplitChannelFragment extends Fragment {

    /**
     * Channel event from the onViewCreated fetch; configLayout and configAds read it, and
     * onConfigurationChanged rebuilds ads only once it is non-null.
     */
    private Event mChannel;
    private Long mChannelId;
    /**
     * Fallback command for MapChannelFragment when the channel's "iCMD" transfer info is empty;
     * only the first factory sets it.
     */
    private String command;
    private String name;
    /**
     * Set by configUnderContainner's fetch; whenClickVoice reads its following id, so that handler
     * relies on the fetch having completed.
     */
    private Event mEvent;
    /**
     * Set only by the second factory; configUpContainner and configUnderContainner post their UI
     * work to this activity's thread.
     */
    private Activity mActivity;
    private Long followingId;
    /**
     * Child that receives forwarded onActivityResult calls; in configLayout only the speech
     * recognition branch assigns this field, while the other branches use a local variable of the
     * same name and leave it unchanged.
     */
    private Fragment sectionFragment;
    /**
     * Upper child built by configUpContainner in flag 0 or 1 mode.
     */
    private Fragment currentFragment1;
    /**
     * Lower child in flag 0 or 1 mode; whenClickVoice replaces it, and onActivityResult forwards
     * results to it.
     */
    private Fragment currentFragment2;
    private AdsProxy adsProxy;

    private EventFragment mUpperFragment;
    /**
     * Stays -1 unless "kMenuChannelMenuStyle" parses as an integer; the value 4 selects the pager
     * layout and the weighted resize on rotation.
     */
    private int kmenuChannelStyle = -1;
    private int flag = 100; //check will show card or SendCommentsFragment，0：show card or SendCommentsFragment；1：show GramPostFragment
    /**
     * Origin codes passed to CardFragment and GramPostFragment; flag 0 pairs with FROM_MAP and
     * flag 1 with FROM_CHAT.
     */
    private static final int FROM_MAP = 0;
    private static final int FROM_CHAT = 1;
    /**
     * Created only in the kMenu style 4 branch, so checkIsShown does nothing in every other
     * layout.
     */
    private EntryPagerFragment entryPagerFragment;
    private Long roomId;
    private LinearLayout upDownLayout;
    private ViewGroup upContainer;
    private ViewGroup downContainer;
    private ViewGroup floatContainer;
    private LinearLayout topAd;
    private LinearLayout centerAd;
    private LinearLayout bottomAd;

    /**
     * Leaves flag at 100, so configLayout takes the style-driven path; mUpperFragment from here is
     * what the kMenu style 4 branch asks for the current event.
     */
    public static SplitChannelFragment newInstance(Long channelId, String cmd, EventFragment upperfragment) {
        SplitChannelFragment fragment = new SplitChannelFragment();
        fragment.mChannelId = channelId;
        fragment.command = cmd;
        fragment.mUpperFragment = upperfragment;
        return fragment;
    }

    /**
     * The arguments Bundle stays empty; the activity, id, flag and following id are carried only
     * by instance fields, and flag 0 or 1 routes configLayout to the card and post containers.
     */
    public static SplitChannelFragment newInstance(Activity mActivity, Long eventId, String name, int flag, long followingId) {
        Bundle args = new Bundle();
        SplitChannelFragment fragment = new SplitChannelFragment();
        fragment.setArguments(args);
        fragment.mActivity = mActivity;
        fragment.mChannelId = eventId;
        fragment.name = name;
        fragment.flag = flag;
        fragment.followingId = followingId;
        return fragment;
    }

    /**
     * Compares by long value because == on two Long objects compares references; for example event
     * ID 42 against channel id 42 tells the pager it is on screen.
     */
    public void checkIsShown(Event event) {
        if (entryPagerFragment != null) {
            entryPagerFragment.setShowOnScreen(event.ID.longValue() == mChannelId.longValue());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the two @Subscribe handlers to receive events; onDestroy undoes it.
        EventBus.getBus().register(this);
        adsProxy = new AdsProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_split_channel, container, false);
        upDownLayout = (LinearLayout) view.findViewById(R.id.up_down_layout);
        upContainer = (ViewGroup) view.findViewById(R.id.up_fragment_container);
        downContainer = (ViewGroup) view.findViewById(R.id.down_fragment_container);
        floatContainer = (ViewGroup) view.findViewById(R.id.float_fragment_container);
        topAd = (LinearLayout) view.findViewById(R.id.ad_top_container);
        centerAd = (LinearLayout) view.findViewById(R.id.ad_center_container);
        bottomAd = (LinearLayout) view.findViewById(R.id.ad_bottom_container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The callback's ret of 1 marks success, and a null getActivity means the fragment is
        // detached, so no layout is built; configLayout runs via runOnUiThread so its view and
        // transaction work happens on the UI thread.
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null && getActivity() != null) {
                    mChannel = event;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            configLayout();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // These weights mirror those in configLayout, so after a rotation the kMenu style 4 split
        // matches what the first layout would give in that orientation: 0.3 and 0.5 side by side
        // in landscape, 0.5 and 0.5 stacked in portrait.
        if (kmenuChannelStyle == 4) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                upContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.3f));
                downContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
                upDownLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                upContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
                downContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
                upDownLayout.setOrientation(LinearLayout.VERTICAL);
            }
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                upDownLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                upDownLayout.setOrientation(LinearLayout.VERTICAL);
            }
        }
        // configAds reads the channel's ad flags, so it is skipped until the channel fetch has
        // stored mChannel.
        if (mChannel != null) {
            configAds(newConfig.orientation);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        super.onDestroy();
    }

    /**
     * Clears and hides all three slots first, so repeated calls such as one per rotation do not
     * stack ads. Each visible slot then gets one insertAds call. In landscape a top-and-middle
     * channel inserts into the top slot twice, while in portrait the middle ad uses the center
     * slot.
     */
    private void configAds(final int orient) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                topAd.removeAllViews();
                centerAd.removeAllViews();
                bottomAd.removeAllViews();
                topAd.setVisibility(View.GONE);
                centerAd.setVisibility(View.GONE);
                bottomAd.setVisibility(View.GONE);
                if (mChannel.isTopAdsVisible()) {
                    topAd.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(getActivity(), topAd, 2);
                }
                if (mChannel.isBottomAdsVisible()) {
                    bottomAd.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(getActivity(), bottomAd, 2);
                }
                if (mChannel.isMidAdsVisible()) {
                    // in landscape the middle ad goes to the top slot
                    if (orient == Configuration.ORIENTATION_LANDSCAPE) {
                        topAd.setVisibility(View.VISIBLE);
                        adsProxy.insertAds(getActivity(), topAd, 2);
                    } else {
                        centerAd.setVisibility(View.VISIBLE);
                        adsProxy.insertAds(getActivity(), centerAd, 2);
                    }
                }
            }
        });
    }

    private void configLayout() {
        // Ads are placed before any child fragment so they follow the current orientation from the
        // start.
        int orient = getResources().getConfiguration().orientation;
        configAds(orient);
        // Flag 0 or 1 ignores the channel's style entirely; the two helpers fetch the channel
        // again and fill the upper and lower slots on their own.
        if (flag == 0 || flag == 1) {
            configUpContainner();
            configUnderContainner();
            floatContainer.setVisibility(View.GONE);
            return;
        }
        // Style stays -1 when "Style" is absent or not an integer: "6" gives 6, "abc" keeps -1.
        int style = -1;
        if (mChannel.hasTransferInfo("Style")) {
            String tempStyle = mChannel.getTransferInfo("Style");
            if (Util.isInteger(tempStyle)) {
                style = Integer.parseInt(tempStyle);
            }
        }
        if (mChannel.hasTransferInfo("kMenuChannelMenuStyle")) {
            String tempKmenuStyle = mChannel.getTransferInfo("kMenuChannelMenuStyle");
            if (Util.isInteger(tempKmenuStyle)) {
                kmenuChannelStyle = Integer.parseInt(tempKmenuStyle);
            }
        }
        // The pager is shown on screen only when the parent's current event is this channel. The
        // section list below is told to notify its content list and to hide its own ads.
        if (kmenuChannelStyle == 4) {
            entryPagerFragment = EntryPagerFragment.newInstance(mChannelId);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                upContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.3f));
                downContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
                upDownLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                upContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
                downContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
                upDownLayout.setOrientation(LinearLayout.VERTICAL);
            }
            Event event = mUpperFragment.getCurrentEvent();
            entryPagerFragment.setShowOnScreen(event.ID.longValue() == mChannelId.longValue());
            SectionFragment sectionFragment = SectionFragment.getInstance(mChannelId, null);
            sectionFragment.setShouldNotifyContentList(true);
            sectionFragment.setAdsVisible(false);
            sectionFragment.setOffsetWeight(-1);
            // Both children are added in one transaction under the tags "up" and "down".
            getChildFragmentManager().beginTransaction().add(R.id.up_fragment_container, entryPagerFragment, "up").add(R.id.down_fragment_container, sectionFragment, "down").show(entryPagerFragment).show(sectionFragment).commit();
            floatContainer.setVisibility(View.GONE);
            // Runs after the section list is added so the list data posted later has a subscriber
            // to receive it.
            loadKMenuChannel();
        } else if (style == 6) {
            if (mChannel.hasTransferInfo("iRadius")) {
                EntryListFragment entryListFragment = EntryListFragment.newInstance(mChannel);
                Double radius = Double.parseDouble(mChannel.getTransferInfo("iRadius"));
                String sectionCmd = mChannel.getTransferInfo("iCMD");
                String iText = mChannel.getTransferInfo("iText");
                // The map uses "iCMD" if non-empty, else the factory command. It gets the search
                // label only when "iText" is non-empty, otherwise an empty string.
                MapChannelFragment mapChannelFragment = MapChannelFragment.newInstance(mChannel.ID, mChannel.Lat, mChannel.Log, radius, style,
                        TextUtils.isEmpty(sectionCmd) ? command : sectionCmd, TextUtils.isEmpty(iText) ? "" : getResources().getString(R.string.search));
                mapChannelFragment.setAdsVisible(false);
                getChildFragmentManager().beginTransaction().add(R.id.up_fragment_container, entryListFragment, "up").add(R.id.down_fragment_container, mapChannelFragment, "down").show(entryListFragment).show(mapChannelFragment).commit();
                floatContainer.setVisibility(View.GONE);
            } else {
                if (mChannel.StartUp == 1) {
                    int rank = 0;
                    if (mChannel.hasTransferInfo("rank")) {
                        // Rank defaults to 0 when the channel has no "rank" transfer info.
                        rank = Integer.parseInt(mChannel.getTransferInfo("rank"));
                    }
                    TranslateFragment translateFragment = TranslateFragment.newInstance(rank);
                    AutomaticSpeechRecognitionFragment automaticSpeechRecognitionFragment = AutomaticSpeechRecognitionFragment.newInstance(mChannel.ID, rank);
                    getChildFragmentManager().beginTransaction().add(R.id.up_fragment_container, translateFragment, "up").add(R.id.down_fragment_container, automaticSpeechRecognitionFragment, "down").show(translateFragment).show(automaticSpeechRecognitionFragment).commit();
                    floatContainer.setVisibility(View.GONE);
                    // Stored in the field so onActivityResult reaches the speech recognition
                    // child.
                    sectionFragment = automaticSpeechRecognitionFragment;
                } else {
                    upContainer.setVisibility(View.GONE);
                    floatContainer.setVisibility(View.GONE);
                    SectionFragment sectionFragment = SectionFragment.getInstance(mChannelId, null);
                    sectionFragment.setAdsVisible(false);
                    getChildFragmentManager().beginTransaction().add(R.id.down_fragment_container, sectionFragment, "down").show(sectionFragment).commit();
                }
            }
        } else {
            if (mChannel.hasTransferInfo("iRadius")) {
                upContainer.setVisibility(View.GONE);
                floatContainer.setVisibility(View.GONE);
                EntryListFragment entryListFragment = EntryListFragment.newInstance(mChannel);
                Double radius = Double.parseDouble(mChannel.getTransferInfo("iRadius"));
                String sectionCmd = mChannel.getTransferInfo("iCMD");
                String iText = mChannel.getTransferInfo("iText");
                MapChannelFragment mapChannelFragment = MapChannelFragment.newInstance(mChannel.ID, mChannel.Lat, mChannel.Log, radius, style,
                        TextUtils.isEmpty(sectionCmd) ? command : sectionCmd, TextUtils.isEmpty(iText) ? "" : getResources().getString(R.string.search));
                mapChannelFragment.setAdsVisible(false);
                getChildFragmentManager().beginTransaction().add(R.id.float_fragment_container, entryListFragment, "float").add(R.id.down_fragment_container, mapChannelFragment, "down").show(entryListFragment).show(mapChannelFragment).commit();
            }
        }
    }

    /**
     * Parses the "kMenuChannel" transfer info as a long and sends the ":" command to that channel.
     * On success it posts the callback's getAll() result as list data, and on failure or a
     * non-long value it posts an empty list. Each post is queued on downContainer with a 1000 ms
     * delay so it runs on the UI thread.
     */
    private void loadKMenuChannel() {
        String temp = mChannel.getTransferInfo("kMenuChannel");
        if (Util.isLong(temp)) {
            Long kMenuId = Long.parseLong(temp);
            EventProxy.getInstance().command(kMenuId, ":", null, null, new CommandCallback() {
                @Override
                public void callback() {
                    // A detached fragment posts nothing, so the section list gets no data in that
                    // case.
                    if (getActivity() == null) {
                        return;
                    }
                    if (ret == 1) {
                        downContainer.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getBus().post(new SetListDataEvent(mChannelId, getAll()));
                            }
                        }, 1000);
                    } else {
                        downContainer.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getBus().post(new SetListDataEvent(mChannelId, new ArrayList<Event>()));
                            }
                        }, 1000);
                    }
                }
            });
        } else {
            downContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getBus().post(new SetListDataEvent(mChannelId, new ArrayList<Event>()));
                }
            }, 1000);
        }
    }

    @Subscribe
    public void whenCloseFloatList(SetFloatListVisibleEvent ev) {
        // An empty float container stays hidden, so layouts that put nothing there ignore the
        // visibility event.
        if (floatContainer.getChildCount() > 0) {
            floatContainer.setVisibility(ev.isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (sectionFragment != null) {
            sectionFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (currentFragment2 != null) {
            currentFragment2.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fetches the channel, then sends ":" with a "lat,lng,radius" geocode and the extra true flag.
     * On success, flag 0 shows a card when the callback's chats list is non-empty and a map
     * otherwise, while flag 1 always shows a card with the following id.
     */
    private void configUpContainner() {
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret != 1 || event == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For example lat 31.2, lng 121.5 and radius 500 produce "31.2,121.5,500".
                        String geocode = event.getLat() + "," + event.getLng() + "," + event.Radius;

                        EventProxy.getInstance().command(mChannelId, ":", geocode, null, true, new CommandCallback() {
                            @Override
                            public void callback() {
                                if (ret == 1 && mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (flag == 0) {
                                                if (chats.size() > 0) {
                                                    currentFragment1 = CardFragment.newInstance(mActivity, mChannelId, 0l, FROM_MAP);
                                                } else {
                                                    currentFragment1 = MapFragment.newInstance(mChannelId);
                                                }
                                            } else if (flag == 1) {
                                                currentFragment1 = CardFragment.newInstance(mActivity, mChannelId, followingId.longValue(), FROM_CHAT);
                                            }
                                            // The child is added without a tag, so it is reached
                                            // only through currentFragment1.
                                            getChildFragmentManager().beginTransaction().add(R.id.up_fragment_container, currentFragment1).show(currentFragment1).commit();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * Fetches the channel and chooses the lower child: flag 1 always gives GramPostFragment from
     * chat, while flag 0 chooses between GramPostFragment from map and SendCommentsFragment.
     */
    private void configUnderContainner() {
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret != 1 || event == null) {
                    return;
                }
                mEvent = event;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (flag == 0) {
                            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, event.getLat(), event.getLng());
                            // postStyle must be non-empty before parseInt. With postStyle "1" and
                            // distance 0.15 the result is GramPostFragment, and with distance 0.5
                            // it is GramPostFragment only if the rank is 205; otherwise
                            // SendCommentsFragment.
                            if (!TextUtils.isEmpty(AppConfiguration.get().postStyle) && Integer.parseInt(AppConfiguration.get().postStyle) == 1 && (distance <= 0.2 || mEvent.Rank == 205)) {
                                currentFragment2 = GramPostFragment.newInstance(mChannelId, FROM_MAP, followingId);
                            } else {
                                currentFragment2 = SendCommentsFragment.newInstance(mChannelId, 0);
                            }
                        } else if (flag == 1) {
                            currentFragment2 = GramPostFragment.newInstance(mChannelId, FROM_CHAT, followingId);
                        }
                        getChildFragmentManager().beginTransaction().add(R.id.down_fragment_container, currentFragment2).show(currentFragment2).commit();
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenClickVoice(Gram1Event ev) {
        // Origin 0 equals FROM_MAP; the following id comes from the event stored by
        // configUnderContainner.
        Fragment gramPostFragment = GramPostFragment.newInstance(mChannelId, 0, mEvent.getFollowingId());
        // Removing the old lower child in the same transaction keeps one fragment in the lower
        // slot. Updating currentFragment2 afterwards sends later activity results and voice events
        // to the new fragment.
        getChildFragmentManager().beginTransaction().remove(currentFragment2).add(R.id.down_fragment_container, gramPostFragment).show(gramPostFragment).commit();
        currentFragment2 = gramPostFragment;
    }

}
