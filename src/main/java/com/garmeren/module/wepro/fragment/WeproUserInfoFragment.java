/*
 * Loading runs in two steps: loadProfile fetches the user event and binds the header, and only
 * then calls loadSections, which needs that event's ID as the channel. loadSections lists the
 * channel's chats and maps them by PhotoID. When a section 8 chat exists, it fetches that chat's
 * comments for the links before the rows are built on the UI thread. On one's own profile each row
 * opens ChangeItemActivity with the channel, the chat to edit (0 if none) and the PhotoID.
 */
package com.garmeren.module.wepro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChangeItemActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A wepro profile in UserInfoActivity: the header and the sections of the profile channel
 * (the ":" chats by PhotoID, links as comments on the section 8 chat, as WeproPageHolder reads
 * them). On one's own profile each section or link
 * opens its editor in ChangeItemActivity; WeprofileNeedRefreshEvent reloads the sections.
 */
public class WeproUserInfoFragment extends Fragment {
    private static final String TAG = "WeproUserInfoFragment";

    /**
     * PhotoID and title of each section, in page order.
     */
    private static final int[] SECTIONS = {1, 2, 3, 4, 5, 9, 6, 7};
    /**
     * Indexed together with SECTIONS, so TITLES[i] names section SECTIONS[i], and 9 (occupation)
     * comes before 6 and 7. Reordering one array needs the same change in the other.
     */
    private static final int[] TITLES = {R.string.wepro_interest, R.string.wepro_bio, R.string.wepro_looking,
            R.string.wepro_meet, R.string.wepro_industry, R.string.wepro_occupation, R.string.wepro_organizations,
            R.string.wepro_education};
    /**
     * LINK_TITLES is parallel to LINKS in the same way.
     */
    private static final int[] LINKS = {10, 11, 12};
    private static final int[] LINK_TITLES = {R.string.wepro_linkedin, R.string.wepro_web, R.string.wepro_publication};

    /**
     * Also kept in the arguments. After the system recreates the fragment, only the argument value
     * survives, and mCallback, which is set only by newInstance, is then null.
     */
    private long mAccountId;
    private UserInfoActivity.LoadUserCallback mCallback;
    /**
     * Set by bindHeader and null until the profile has loaded; loadSections and the row clicks use
     * its ID.
     */
    private Event mUser;

    private ImageView coverImageView;
    private ImageView headIconView;
    private TextView userNameView;
    private TextView userIdView;
    private TextView userInfoView;
    private LinearLayout sectionLayout;

    public static Fragment newInstance(long accountId, UserInfoActivity.LoadUserCallback callback) {
        WeproUserInfoFragment fragment = new WeproUserInfoFragment();
        fragment.mAccountId = accountId;
        fragment.mCallback = callback;
        Bundle args = new Bundle();
        args.putLong("account_id", accountId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The argument wins when it is present; the field value is only the default.
            mAccountId = getArguments().getLong("account_id", mAccountId);
        }
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wepro_user_info, container, false);
        coverImageView = (ImageView) view.findViewById(R.id.cover_image_view);
        headIconView = (ImageView) view.findViewById(R.id.head_icon_view);
        userNameView = (TextView) view.findViewById(R.id.user_name_view);
        userIdView = (TextView) view.findViewById(R.id.user_id_view);
        userInfoView = (TextView) view.findViewById(R.id.user_info_view);
        sectionLayout = (LinearLayout) view.findViewById(R.id.wepro_section_layout);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loaded once the view exists, since the reply is bound into it.
        loadProfile(false);
    }

    private boolean isMine() {
        // Compared by absolute value, so ids 42 and -42 count as the same account.
        return Math.abs(mAccountId) == Math.abs(AppConfiguration.get().ACCOUNT_ID);
    }

    private void loadProfile(boolean force) {
        UserProxy.getInstance().getProfile(mAccountId, force, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // ret 1 with an event counts as loaded; the caller's callback runs on the reply's
                // thread, before the UI update.
                if (ret == 1 && event != null && getActivity() != null) {
                    if (mCallback != null) {
                        mCallback.callback(event);
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have left before the runnable runs.
                            if (isAdded()) {
                                bindHeader(event);
                                // Sections load only after bindHeader has set mUser, whose ID is
                                // the channel queried.
                                loadSections();
                            }
                        }
                    });
                }
            }
        });
    }

    private void bindHeader(Event user) {
        mUser = user;
        // The face is requested at the head view's layout width.
        FaceLoader.load(getActivity(), user.AccountID, Util.getShortName(user.FirstName, user.LastName),
                Util.getBackgroundColor(user.AccountID), headIconView.getLayoutParams().width, headIconView);
        userNameView.setText(user.getAccountName());
        userIdView.setText(getString(R.string.app_name) + " ID:" + user.getAccountId());
        userInfoView.setText(user.Description);
        userInfoView.setVisibility(TextUtils.isEmpty(user.Description) ? View.GONE : View.VISIBLE);
        // Without a cover URL the cover image view is left as it was.
        if (!TextUtils.isEmpty(user.CoverUrl)) {
            Picasso.with(getActivity()).load(TransferMgr.signUrl(user.CoverUrl)).into(coverImageView);
        }
    }

    private void loadSections() {
        EventProxy.getInstance().command(mUser.ID, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret != 1 || getActivity() == null) {
                    return;
                }
                final Map<Integer, Chat> byPhoto = new HashMap<>();
                for (Chat chat : chats) {
                    // Keyed by PhotoID; if two chats share a PhotoID, the later one in the list
                    // replaces the earlier.
                    byPhoto.put(chat.PhotoID, chat);
                }
                Chat links = byPhoto.get(8);
                // No links chat yet: with an empty link map, the link rows show as empty on one's
                // own profile and are left out on others.
                if (links == null) {
                    showSections(byPhoto, new HashMap<Integer, String>());
                    return;
                }
                // The links are comments on the section 8 chat, by PhotoID 10-12.
                CommentProxy.getInstance().getList(links.FollowingID, links.ID, 6, null, true, null, null, new CommentListCallback() {
                    @Override
                    public void callback(List<Comment> comments) {
                        // A failed reply leaves this map empty and the sections are still shown;
                        // for a repeated PhotoID the last comment in the list wins.
                        Map<Integer, String> linkMap = new HashMap<>();
                        if (ret == 1 && comments != null) {
                            for (Comment c : comments) {
                                linkMap.put(c.PhotoID, c.getContent());
                            }
                        }
                        showSections(byPhoto, linkMap);
                    }
                });
            }
        });
    }

    /**
     * Both branches of loadSections end here; the rows are built on the UI thread and skipped if
     * the fragment has left.
     */
    private void showSections(final Map<Integer, Chat> byPhoto, final Map<Integer, String> links) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    bindSections(byPhoto, links);
                }
            }
        });
    }

    /**
     * One row per section and link; other people's profiles show only the filled ones.
     */
    private void bindSections(Map<Integer, Chat> byPhoto, Map<Integer, String> links) {
        // Cleared first, so a refresh replaces the rows instead of adding a second set.
        sectionLayout.removeAllViews();
        for (int i = 0; i < SECTIONS.length; i++) {
            Chat chat = byPhoto.get(SECTIONS[i]);
            addRow(TITLES[i], chat == null ? null : chat.Message, SECTIONS[i], chat);
        }
        for (int i = 0; i < LINKS.length; i++) {
            // Each link row is given the section 8 chat, so its editor posts under that chat, or
            // creates the chat when it is null.
            addRow(LINK_TITLES[i], links.get(LINKS[i]), LINKS[i], byPhoto.get(8));
        }
    }

    /**
     * chat is the section chat the editor works on (for links, the section 8 chat), or null.
     */
    private void addRow(int title, String content, final int photoId, final Chat chat) {
        // For example, an empty bio is hidden on someone else's profile but shown with the
        // placeholder on one's own, where it can be tapped to fill in.
        if (TextUtils.isEmpty(content) && !isMine()) {
            return;
        }
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.wepro_section_item, sectionLayout, false);
        ((TextView) row.findViewById(R.id.section_title_view)).setText(title);
        ((TextView) row.findViewById(R.id.section_content_view)).setText(TextUtils.isEmpty(content)
                ? getString(R.string.wepro_section_empty) : content);
        if (isMine()) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 0 tells the editor that no chat exists yet, so it creates one on save.
                    ChangeItemActivity.newInstance(getActivity(), mUser.ID, chat == null ? 0L : chat.ID, photoId);
                }
            });
        }
        sectionLayout.addView(row);
    }

    @Subscribe
    public void whenProfileChanged(WeprofileNeedRefreshEvent ev) {
        // Before the profile has loaded there is no channel ID to query, and the first load
        // fetches the sections anyway.
        if (mUser != null) {
            loadSections();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with register in onCreate, so a destroyed fragment gets no more refresh events.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
