/*
 * Shows one user's profile as a fragment. The id in its arguments loads an Event through
 * EventProxy. On success it fetches that event's chat list to fill two groups of profile text
 * fields, and on the UI thread it draws the cover, avatar, name, address and a three-column grid
 * of type 70 story chats. Network answers arrive in callbacks and are posted to the activity's UI
 * thread, where most handlers first check isAdded. The chats list is shared with StoryAdapter,
 * which rebuilds it as the filtered story list. Pull-to-refresh repeats the load, and the like,
 * dislike, super like and share buttons send requests through ChatProxy once profileEvent is set.
 */
package com.garmeren.module.cupid.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.cupid.holder.ItemStoryViewHolder;
import com.garmeren.module.cupid.util.DataUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Meant to be built through newInstances so that PROFILE_ID is in its arguments; onCreate calls
 * getArguments without a null check.
 */
public class UserProfileDetailFragment extends Fragment {
    /**
     * Id sent to EventProxy.getEvent; it is 0 when the argument is absent.
     */
    private long profileId;
    private View contentView;
    /**
     * Captured in onCreateView and used by every network callback to get back onto the UI thread
     * and as the context for loaders and helpers.
     */
    private FragmentActivity mActivity;
    private TextView userName, userAddress, userDescription;
    private ImageView ivUserIcon, ivEventCover;
    private RecyclerView rcyStoryList;
    private StoryAdapter adapter;
    /**
     * Null until the first successful getEvent. loadStories needs it set, the click handlers check
     * it, and each successful refresh replaces it.
     */
    private Event profileEvent;
    private TextView userJob, userEducation, userFace, userLanguage;
    private TextView userSports, userMusic, userFood, userMovies, userAuthor, userOutgoing;
    private TextView storyTitle;
    private TextView dislikeBtn, likeBtn, superLike, shareBtn;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CardView rlLayout;

    /**
     * Backing list of the story grid, shared with StoryAdapter; after appendData(List) it holds
     * only type 70 chats. The callback parameter of the same name in getProfileData shadows this
     * field, so that fetched list is not stored here.
     */
    List<Chat> chats = new ArrayList<>();
    /**
     * Holds the same type 70 entries as chats and is filled in step with it. The list reference is
     * handed to each ItemStoryViewHolder when it is created.
     */
    List<Chat> datas = new ArrayList<>();

    @Override
    public void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        // Registered here and unregistered in onDestroy, so the registration lasts as long as the
        // fragment instance, not its view.
        EventBus.getBus().register(this);
        // A missing argument gives 0, and that 0 is still sent to getEvent.
        profileId = getArguments().getLong("PROFILE_ID", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        contentView = inflater.inflate(R.layout.activity_cupid_profile, container, false);
        mActivity = getActivity();
        setHasOptionsMenu(true);
        // Runs after contentView and mActivity are set, since initVieW searches contentView and
        // the callbacks started by initData use mActivity.
        init();
        return contentView;
    }

    /**
     * Order matters: views must be found before initData's callbacks or initListener's handlers
     * touch them.
     */
    private void init() {
        initVieW();
        initData();
        initListener();
    }


    private void initData() {
        // Runs on the first view creation and again on every pull-to-refresh; the spinner is
        // stopped in both branches of this callback.
        EventProxy.getInstance().getEvent(profileId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                // ret 1 means success. Any other value keeps the previous profileEvent and only
                // fills the ten detail fields with the placeholder.
                if (this.ret == 1) {
                    profileEvent = event;
                    // Starts before the UI post and only needs profileEvent's id. Its comment
                    // fetches post their own UI updates, so the detail fields may be filled before
                    // or after basicProfileData runs.
                    getProfileData();
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Left before the answer came: the fragment has no resources.
                                if (!isAdded()) return;
                                mSwipeRefreshLayout.setRefreshing(false);
                                basicProfileData();
                                // A new layout manager and adapter are built on each success, so a
                                // refresh replaces the grid instead of stacking onto it.
                                GridLayoutManager mLayoutManager = new GridLayoutManager(mActivity, 3, GridLayoutManager.VERTICAL, false);
                                rcyStoryList.setLayoutManager(mLayoutManager);
                                adapter = new StoryAdapter();
                                rcyStoryList.setAdapter(adapter);
                                // Passes the shared field itself; appendData copies it before
                                // clearing, so this re-filters whatever chats currently holds down
                                // to type 70 entries.
                                adapter.appendData(chats);
                                // Grid and title visibility are decided only in loadStories'
                                // callback, after this command returns.
                                loadStories(true);
                            }
                        });
                    }
                } else {
                    // The name, address, cover and grid keep whatever they showed before.
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Left before the answer came: the fragment has no resources.
                                if (!isAdded()) return;
                                mSwipeRefreshLayout.setRefreshing(false);
                                userJob.setText(getString(R.string.info_nothing));
                                userEducation.setText(getString(R.string.info_nothing));
                                userFace.setText(getString(R.string.info_nothing));
                                userLanguage.setText(getString(R.string.info_nothing));
                                userSports.setText(getString(R.string.info_nothing));
                                userMusic.setText(getString(R.string.info_nothing));
                                userFood.setText(getString(R.string.info_nothing));
                                userMovies.setText(getString(R.string.info_nothing));
                                userAuthor.setText(getString(R.string.info_nothing));
                                userOutgoing.setText(getString(R.string.info_nothing));
                            }
                        });
                    }
                }
            }
        });
    }

    private void loadStories(boolean force) {
        // The command text is ":@" followed by the account id, so account 42 gives ":@42".
        // profileEvent is non-null here because loadStories is only reached after a successful
        // getEvent.
        EventProxy.getInstance().command(profileEvent.getId(), ":@" + profileEvent.getAccountId(), null, null, force, new CommandCallback() {
            @Override
            public void callback() {
                // The callback carries no data, so on ret 1 the grid is shown or hidden from chats
                // as it stands; other results leave the views unchanged.
                if (ret == 1) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty list hides both the title and the grid. Otherwise both are
                            // shown and chats is filtered again into the adapter.
                            if (chats.size() == 0) {
                                rcyStoryList.setVisibility(View.GONE);
                                storyTitle.setVisibility(View.GONE);
                            } else {
                                rcyStoryList.setVisibility(View.VISIBLE);
                                storyTitle.setVisibility(View.VISIBLE);
                                adapter.appendData(chats);
                            }
                        }
                    });
                }
            }
        });
    }

    private void getProfileData() {
        // Only type 72 chats with PhotoID 1 or 2 are used. Each one starts a comment fetch for
        // that chat's id, and both branches pass the same remaining arguments.
        ChatProxy.getInstance().getList(profileEvent.getId(), null, null, true, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chats) {
                // A failed or empty chat list does nothing, so the detail fields keep their
                // earlier text.
                if (this.ret == 1 && chats.size() != 0) {
                    for (int position = 0; position < chats.size(); position++) {
                        if (chats.get(position).Type.intValue() == 72) {
                            // PhotoID 1 selects the chat whose comments fill userJob,
                            // userEducation, userFace and userLanguage.
                            if (chats.get(position).PhotoID.intValue() == 1) {//基本资料
                                CommentProxy.getInstance().getList(profileEvent.getId(), chats.get(position).getId(), Integer.valueOf(6), null, true, Integer.valueOf(10), Integer.valueOf(1), new CommentListCallback() {
                                    @Override
                                    public void callback(final List<Comment> comments) {

                                        if (ret == 1 && comments.size() != 0) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isAdded()) return;
                                                    // Each comment's PhotoID picks a field: 1 job, 2
                                                    // education, 3 face, 4 language. Other ids are
                                                    // skipped, a later duplicate overwrites an earlier
                                                    // one, and an empty Message shows the placeholder.
                                                    for (int i = 0; i < comments.size(); i++) {
                                                        if (comments.get(i).PhotoID.intValue() == 1) {
                                                            userJob.setText(TextUtils.isEmpty(comments.get(i).Message) ? getString(R.string.info_nothing) : comments.get(i).Message);
                                                        } else if (comments.get(i).PhotoID.intValue() == 2) {
                                                            userEducation.setText(TextUtils.isEmpty(comments.get(i).Message) ? getString(R.string.info_nothing) : comments.get(i).Message);
                                                        } else if (comments.get(i).PhotoID.intValue() == 3) {
                                                            userFace.setText(TextUtils.isEmpty(comments.get(i).Message) ? getString(R.string.info_nothing) : comments.get(i).Message);
                                                        } else if (comments.get(i).PhotoID.intValue() == 4) {
                                                            userLanguage.setText(TextUtils.isEmpty(comments.get(i).Message) ? getString(R.string.info_nothing) : comments.get(i).Message);
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            // A failure or an empty comment list resets all four
                                            // basic fields to the placeholder.
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isAdded()) return;
                                                    userJob.setText(getString(R.string.info_nothing));
                                                    userEducation.setText(getString(R.string.info_nothing));
                                                    userFace.setText(getString(R.string.info_nothing));
                                                    userLanguage.setText(getString(R.string.info_nothing));
                                                }
                                            });
                                        }
                                    }
                                });
                            } else if (chats.get(position).PhotoID.intValue() == 2) {//你的喜好
                                // Reached for PhotoID 2; these comments fill the six preference
                                // fields.
                                CommentProxy.getInstance().getList(profileEvent.getId(), chats.get(position).getId(), Integer.valueOf(6), null, true, Integer.valueOf(10), Integer.valueOf(1), new CommentListCallback() {
                                    @Override
                                    public void callback(final List<Comment> comments) {
                                        if (ret == 1 && comments.size() != 0) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isAdded()) return;
                                                    // PhotoID mapping: 1 sports, 2 music, 3 food, 4
                                                    // movies, 5 author, 6 outgoing. Unmatched ids are
                                                    // skipped, later duplicates win, and an empty
                                                    // Message shows the placeholder. For example,
                                                    // comments with ids 2 and 5 set music and author and
                                                    // leave the other four as they were.
                                                    for (int i = 0; i < comments.size(); i++) {
                                                        if (comments.get(i).PhotoID.intValue() == 1) {
                                                            userSports.setText(TextUtils.isEmpty(comments.get(i).Message) ? getString(R.string.info_nothing) : comments.get(i).Message);
                                                        } else if (comments.get(i).PhotoID.intValue() == 2) {
                                                            userMusic.setText(TextUtils.isEmpty(comments.get(i).Message) ? getString(R.string.info_nothing) : comments.get(i).Message);
                                                        } else if (comments.get(i).PhotoID.intValue() == 3) {
                                                            userFood.setText(TextUtils.isEmpty(comments.get(i).Message) ? getString(R.string.info_nothing) : comments.get(i).Message);
                                                        } else if (comments.get(i).PhotoID.intValue() == 4) {
                                                            userMovies.setText(TextUtils.isEmpty(comments.get(i).Message) ? getString(R.string.info_nothing) : comments.get(i).Message);
                                                        } else if (comments.get(i).PhotoID.intValue() == 5) {
                                                            userAuthor.setText(TextUtils.isEmpty(comments.get(i).Message) ? getString(R.string.info_nothing) : comments.get(i).Message);
                                                        } else if (comments.get(i).PhotoID.intValue() == 6) {
                                                            userOutgoing.setText(TextUtils.isEmpty(comments.get(i).Message) ? getString(R.string.info_nothing) : comments.get(i).Message);
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            // Strings here are read through mActivity instead of
                                            // the fragment's getString.
                                            if (mActivity != null) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        userSports.setText(mActivity.getString(R.string.info_nothing));
                                                        userMusic.setText(mActivity.getString(R.string.info_nothing));
                                                        userFood.setText(mActivity.getString(R.string.info_nothing));
                                                        userMovies.setText(mActivity.getString(R.string.info_nothing));
                                                        userAuthor.setText(mActivity.getString(R.string.info_nothing));
                                                        userOutgoing.setText(mActivity.getString(R.string.info_nothing));
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Runs on the UI thread after a successful getEvent and fills the header from profileEvent.
     */
    private void basicProfileData() {
        // A cover URL is signed, then center-cropped to screen width by the cover view's layout
        // height. Without one, FaceLoader draws a generated face from the short name and an
        // account-based color.
        if (!TextUtils.isEmpty(profileEvent.CoverUrl)) {
            Picasso.with(mActivity).load(TransferMgr.signUrl(profileEvent.CoverUrl)).
                    centerCrop().resize(SystemUtil.getScreenWidth(mActivity), ivEventCover.getLayoutParams().height).into(ivEventCover);
        } else {
            FaceLoader.load(mActivity, profileEvent.AccountID,
                    Util.getShortName(profileEvent.FirstName, profileEvent.LastName),
                    Util.getBackgroundColor(profileEvent.AccountID), SystemUtil.getScreenWidth(mActivity), ivEventCover);
        }

        // Casts the host to DefaultActivity. The title is DeviceName, or user_basic_info when that
        // is empty.
        ActionBar actionBar = ((DefaultActivity) mActivity).getSupportActionBar();
        if (actionBar != null) {
            ((DefaultActivity) mActivity).setActionBarTitle(TextUtils.isEmpty(profileEvent.DeviceName) ? getString(R.string.user_basic_info) : profileEvent.DeviceName);
        }

        // Reverse geocoding runs only for coordinates that Util.validateLocation accepts, and its
        // answer is posted back behind an isAdded check. A failure, a blank address or invalid
        // coordinates all show unknow_planet.
        if (Util.validateLocation(profileEvent.getLat(), profileEvent.getLng())) {
            GeocoderProxy geocoderProxy = new GeocoderProxy(mActivity);
            geocoderProxy.searchAddressByGeo(profileEvent.getLat(), profileEvent.getLng(), new SearchAddressCallback() {
                @Override
                public void callback(final boolean ret, final GpsLocation gpsLocation) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return;
                                if (ret) {
                                    userAddress.setText(TextUtils.isEmpty(gpsLocation.address) ? getString(R.string.unknow_planet) : gpsLocation.address);
                                } else {
                                    userAddress.setText(getString(R.string.unknow_planet));
                                }
                            }
                        });
                    }
                }
            });
        } else {
            userAddress.setText(getString(R.string.unknow_planet));
        }
        userDescription.setText(profileEvent.Description);
        // The avatar is drawn at the icon view's layout width.
        FaceLoader.load(mActivity, profileEvent.AccountID, Util.getShortName(profileEvent.FirstName, profileEvent.LastName), Util.getBackgroundColor(profileEvent.AccountID), ivUserIcon.getLayoutParams().width, ivUserIcon);
        // The name line joins DeviceName, Rank when above 0, and the DataUtils ethnicity for
        // FromID when above 0, separated by " , ". For example, Ann with Rank 27 and FromID 3
        // gives "Ann , 27 , " plus the text for 3, while Rank 0 with FromID 0 gives just "Ann".
        if (profileEvent.FromID.intValue() > 0) {
            String ethnicity = DataUtils.getEthnicity(profileEvent.FromID, mActivity);
            if (profileEvent.Rank > 0)
                userName.setText(profileEvent.DeviceName + " , " + profileEvent.Rank + " , " + ethnicity);
            else
                userName.setText(profileEvent.DeviceName + " , " + ethnicity);
        } else {
            if (profileEvent.Rank > 0)
                userName.setText(profileEvent.DeviceName + " , " + profileEvent.Rank);
            else
                userName.setText(profileEvent.DeviceName);
        }
    }

    /**
     * Looks up every view the other methods use, so it must run before initData and initListener.
     */
    private void initVieW() {
        mSwipeRefreshLayout = contentView.findViewById(R.id.refresh_pull_down_view);
        userName = contentView.findViewById(R.id.user_name);
        userAddress = contentView.findViewById(R.id.user_address);
        userDescription = contentView.findViewById(R.id.user_description);
        ivUserIcon = contentView.findViewById(R.id.iv_user_icon);
        ivEventCover = contentView.findViewById(R.id.iv_event_cover);
        rcyStoryList = contentView.findViewById(R.id.rcy_story_list);
        storyTitle = contentView.findViewById(R.id.story_title);
        userJob = contentView.findViewById(R.id.user_job);
        userEducation = contentView.findViewById(R.id.user_education);
        userFace = contentView.findViewById(R.id.user_face);
        userLanguage = contentView.findViewById(R.id.user_language);
        userSports = contentView.findViewById(R.id.user_sports);
        userMusic = contentView.findViewById(R.id.user_music);
        userFood = contentView.findViewById(R.id.user_food);
        userMovies = contentView.findViewById(R.id.user_movies);
        userAuthor = contentView.findViewById(R.id.user_author);
        userOutgoing = contentView.findViewById(R.id.user_outgoing);
        dislikeBtn = contentView.findViewById(R.id.dislike_btn);
        likeBtn = contentView.findViewById(R.id.like_btn);
        superLike = contentView.findViewById(R.id.superlike_btn);
        shareBtn = contentView.findViewById(R.id.share_btn);
        rlLayout = contentView.findViewById(R.id.rl_layout);
    }

    private void initListener() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the event, detail fields and grid from scratch.
                initData();
            }
        });

        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile for the absolute account id, so a negative id opens the same
                // profile as its positive value. Before the profile loads the tap is ignored.
                if (profileEvent != null) ActivityHelper.goProfile(v.getContext(), Math.abs(profileEvent.getAccountId()));
            }
        });


        dislikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reactions are sent only when likeId is above 0 and the profile has loaded;
                // otherwise the tap does nothing.
                // Each one posts a type 71 chat to likeId addressed "to" the account. Dislike uses
                // message ":-" plus the id and subtype 2, super like ":!" with subtype 1, and like
                // ":+" with subtype 0.
                if (AppConfiguration.get().likeId > 0 && profileEvent != null) {
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("message", ":-" + profileEvent.getAccountId()));
                    params.add(new NameValue("type", Integer.valueOf(71)));
                    params.add(new NameValue("subtype", Integer.valueOf(2)));
                    params.add(new NameValue("to", profileEvent.getAccountId()));
                    // The reply is not inspected: the button turns grey once any answer arrives,
                    // and it stays clickable.
                    ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> cs) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dislikeBtn.setTextColor(Color.GRAY);
                                }
                            });

                        }
                    });
                }
            }
        });
        superLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same guard and parameters as dislike, except for the message prefix and the
                // subtype.
                if (AppConfiguration.get().likeId > 0 && profileEvent != null) {
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("message", ":!" + profileEvent.getAccountId()));
                    params.add(new NameValue("type", Integer.valueOf(71)));
                    params.add(new NameValue("subtype", Integer.valueOf(1)));
                    params.add(new NameValue("to", profileEvent.getAccountId()));
                    // Only the super like button is greyed on reply; the other two are left as
                    // they are.
                    ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> cs) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    superLike.setTextColor(Color.GRAY);
                                }
                            });

                        }
                    });
                }
            }
        });
        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same guard and parameters as the other reactions, with the ":+" prefix and
                // subtype 0.
                if (AppConfiguration.get().likeId > 0 && profileEvent != null) {
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("message", ":+" + profileEvent.getAccountId()));
                    params.add(new NameValue("type", Integer.valueOf(71)));
                    params.add(new NameValue("subtype", Integer.valueOf(0)));
                    params.add(new NameValue("to", profileEvent.getAccountId()));
                    ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> cs) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    likeBtn.setTextColor(Color.GRAY);
                                }
                            });

                        }
                    });
                }
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share is sent only when ret is 1 and a chat comes back. The entry uses type
                // 5 and the title "<name> is live on <app name>", plus the chat's share URL. The
                // head icon URL is signed when present and null when empty. Before the profile
                // loads there is nothing to share.
                if (profileEvent == null) return;
                // The first argument is a fixed id passed as a long. The event's ID, account name
                // and content describe the shared item.
                ChatProxy.getInstance().newShareItem(1470426l, profileEvent.ID, profileEvent.getAccountName(), profileEvent.getContent(), 0, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> cs) {
                        if (this.ret == 1 && c != null) {
                            // The description is profileEvent.getContent() whichever way the
                            // account-name test falls. The title's name comes from the returned
                            // chat, not from profileEvent.
                            final ShareEntry entry = new ShareEntry(5, c.getAccountName() + " is live on " + getResources().getString(R.string.app_name), !TextUtils.isEmpty(profileEvent.getAccountName()) ? profileEvent.getContent() : profileEvent.getContent(),
                                    c.getShareUrl(), "", c.getAccountName(),
                                    !TextUtils.isEmpty(FaceLoader.getHeadIconUrl(profileEvent.AccountID)) ? TransferMgr.signUrl(FaceLoader.getHeadIconUrl(profileEvent.AccountID)) : null);
                            // The share sheet is opened on the UI thread with the activity as
                            // context.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShareHelper.sendShare(mActivity, entry);
                                }
                            });
                        }
                    }
                });

            }
        });

        ivEventCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null and empty cover URLs are both ignored. A set one opens ContainerActivity
                // with 4 and the signed URL.
                if (profileEvent != null && profileEvent.CoverUrl != null) {
                    if (!TextUtils.isEmpty(profileEvent.CoverUrl)) {
                        ContainerActivity.go(mActivity, 4, TransferMgr.signUrl(profileEvent.CoverUrl));
                    }
                }
            }
        });

    }

    /**
     * Stores the id under PROFILE_ID, the key onCreate reads. The Long is unboxed, so a null
     * argument throws a NullPointerException.
     */
    public static Fragment newInstances(Long accountID) {
        UserProfileDetailFragment detailFragment = new UserProfileDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("PROFILE_ID", accountID);
        detailFragment.setArguments(bundle);
        return detailFragment;
    }

    /**
     * Adapter over the fragment's chats field, where every row uses the single story view type.
     */
    private class StoryAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int ITEMVIEWTYPE_STORY_COTENT = 2;

        /**
         * Inserts at index 2 when the list already has two or more items, otherwise appends. With
         * 5 items the new chat becomes the third row; with 1 it becomes the second. datas is not
         * touched here.
         */
        public void appendData(Chat en) {
            if (chats.size() >= 2)
                chats.add(2, en);
            else
                chats.add(en);
            notifyDataSetChanged();
        }

        public void appendData(List<Chat> cs) {
            // A copy first, as cs may be chats itself (initData shows the current chats).
            cs = new ArrayList<>(cs);
            // Both lists are cleared and rebuilt from the copy, keeping type 70 chats in their
            // order. For example, types 70, 72, 70 leave two rows.
            chats.clear();
            datas.clear();
            for (int i = 0; i < cs.size(); i++) {
                if (cs.get(i).Type.intValue() == 70) {//Story
                    datas.add(cs.get(i));
                    chats.add(cs.get(i));
                }
            }
            // Notifies through the fragment's adapter field, which refers to this instance once
            // initData has assigned it.
            adapter.notifyDataSetChanged();

        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_STORY_COTENT:
                    // The holder receives datas, not chats, along with the inflated slim story
                    // card.
                    holder = new ItemStoryViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.story_card_slim, parent, false), datas);
                    break;
            }
            // holder would stay null for any other view type, but getItemViewType only ever
            // returns 2.
            holder.setActivity(mActivity);
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Rows bind by position in chats, which getItemCount also counts.
            Chat chat = chats.get(position);
            holder.bindData(chat);
        }

        @Override
        public int getItemCount() {
            return chats.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A single view type for all rows, matching the one case in onCreateViewHolder.
            int viewType = ITEMVIEWTYPE_STORY_COTENT;
            return viewType;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        EventBus.getBus().unregister(this);
    }
}
