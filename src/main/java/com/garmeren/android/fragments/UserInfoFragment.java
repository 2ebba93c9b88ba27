/*
 * Shows one account's profile and lets the viewer follow or unfollow it, or edit and re-picture
 * their own. The account id reaches onCreate through the arguments. Once the view exists,
 * loadProfile asks UserProxy for the profile, hands it to mCallback on the reply's thread, then
 * binds it on the UI thread, which also stores it in mUser. The follow button and the follow state
 * read mUser, so both do nothing until the first load has been bound. Coming back from the editor
 * with request 30 reloads the profile with force set.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.CropImageActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

/**
 * An account's profile page: cover, avatar, name, description and counts, with a follow button
 * for other accounts and an edit button (request 30) on one's own page. The loaded profile goes
 * to the LoadUserCallback, if any.
 */
public class UserInfoFragment extends Fragment {
    private static final String TAG = "UserInfoFragment";

    /**
     * Account shown. A null id given to newInstance becomes 0. The id is also put in the
     * arguments, while mCallback lives only in its field.
     */
    private long mAccountId;
    private UserInfoActivity.LoadUserCallback mCallback;
    /**
     * Profile last bound. It is null until the first load is bound, which is why the follow click
     * checks it. follow() changes its confirm flag in place.
     */
    private Event mUser;

    private ImageView coverImageView;
    private ImageView headIconView;
    private TextView userNameView;
    private TextView userIdView;
    private TextView descriptionView;
    private TextView followerView;
    private TextView followingView;
    private Button followBtn;
    private Button editBtn;

    public static Fragment newInstance(Long accountId, UserInfoActivity.LoadUserCallback callback) {
        UserInfoFragment fragment = new UserInfoFragment();
        // Unboxing a null Long would throw, so null is mapped to 0 before it is stored.
        fragment.mAccountId = accountId == null ? 0 : accountId;
        fragment.mCallback = callback;
        Bundle args = new Bundle();
        args.putLong("account_id", fragment.mAccountId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The argument overrides the field. The field's value is used only when the key is
            // absent.
            mAccountId = getArguments().getLong("account_id", mAccountId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_info, container, false);
        coverImageView = (ImageView) view.findViewById(R.id.cover_image_view);
        headIconView = (ImageView) view.findViewById(R.id.head_icon_view);
        userNameView = (TextView) view.findViewById(R.id.user_name_view);
        userIdView = (TextView) view.findViewById(R.id.user_id_view);
        descriptionView = (TextView) view.findViewById(R.id.description_view);
        followerView = (TextView) view.findViewById(R.id.follower_count_view);
        followingView = (TextView) view.findViewById(R.id.following_count_view);
        followBtn = (Button) view.findViewById(R.id.follow_button);
        editBtn = (Button) view.findViewById(R.id.edit_button);

        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the profile arrives are ignored. Otherwise the click asks for the
                // opposite state: flag 2 (followed) sends an unfollow, anything else sends a
                // follow.
                if (mUser != null) {
                    follow(!isFollowed());
                }
            }
        });
        headIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One's own face sets the profile picture (picked, cropped and uploaded for the host account).
                if (isMine()) {
                    CropImageActivity.cropImage(getActivity(), AppConfiguration.get().ACCOUNT_ID, null);
                }
            }
        });
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile editor in ContainerActivity with request code 30. The result
                // comes back through onActivityResult below.
                ContainerActivity.goForResult(getActivity(), ContainerActivity.FRAGMENT_UPDATE_USERINFO, 30,
                        getString(R.string.edit_profile));
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view fields are all set by now, so the later bind can use them. This first load
        // passes force false; the reload after an edit passes true.
        loadProfile(false);
    }

    private boolean isMine() {
        // Compares absolute values, so an id and its negation count as the same account.
        return Math.abs(mAccountId) == Math.abs(AppConfiguration.get().ACCOUNT_ID);
    }

    private boolean isFollowed() {
        // Only a flag of exactly 2 means followed; null or any other value reads as not followed.
        // mUser must be non-null here.
        return mUser.m_ConfirmFlag != null && mUser.m_ConfirmFlag == 2;
    }

    private void loadProfile(boolean force) {
        // Success is read from the inherited ret field. Only ret 1 with a non-null event while
        // still attached goes on, and the LoadUserCallback runs on the reply's thread before the
        // UI bind.
        UserProxy.getInstance().getProfile(mAccountId, force, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null && getActivity() != null) {
                    if (mCallback != null) {
                        mCallback.callback(event);
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The posted runnable can run after the fragment has been detached.
                            // The bind needs an attached fragment for getString, so it is skipped
                            // then.
                            if (isAdded()) {
                                bindData(event);
                            }
                        }
                    });
                }
            }
        });
    }

    private void bindData(Event user) {
        mUser = user;
        // The avatar is loaded at the view's layout width. It is given a short name built from
        // first and last name, and a colour derived from the account id.
        FaceLoader.load(getActivity(), user.AccountID, Util.getShortName(user.FirstName, user.LastName),
                Util.getBackgroundColor(user.AccountID), headIconView.getLayoutParams().width, headIconView);
        userNameView.setText(user.getAccountName());
        userIdView.setText(getString(R.string.app_name) + " ID:" + user.getAccountId());
        descriptionView.setText(user.Description);
        // An empty or null description hides the row instead of leaving a blank line.
        descriptionView.setVisibility(TextUtils.isEmpty(user.Description) ? View.GONE : View.VISIBLE);
        followerView.setText(getString(R.string.user_followers, user.TotalFollower));
        followingView.setText(getString(R.string.user_following, user.TotalFollowing));
        if (!TextUtils.isEmpty(user.CoverUrl)) {
            // The cover is loaded through a signed URL only when one is present. With none, the
            // image view keeps whatever it already shows.
            Picasso.with(getActivity()).load(TransferMgr.signUrl(user.CoverUrl)).into(coverImageView);
        }
        // Own page shows only edit; any other account shows only follow.
        followBtn.setVisibility(isMine() ? View.GONE : View.VISIBLE);
        editBtn.setVisibility(isMine() ? View.VISIBLE : View.GONE);
        followBtn.setText(isFollowed() ? R.string.unfollow : R.string.follow);
    }

    private void follow(final boolean follow) {
        // The button stays disabled until the reply is handled, so repeated taps cannot send
        // overlapping requests. It is enabled again on success or failure, unless the fragment is
        // no longer added.
        followBtn.setEnabled(false);
        UserProxy.getInstance().confirmFollow(mUser.ID, follow, new BaseCallback() {
            @Override
            public void callback() {
                if (getActivity() == null) {
                    return;
                }
                // ret is copied into a final local so the UI-thread runnable can read it.
                final int result = ret;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        followBtn.setEnabled(true);
                        if (result == 1) {
                            // On success the local state changes without a reload: 2 after follow,
                            // 0 after unfollow, so the next click toggles back. On failure the
                            // state is left as it was and a toast is shown.
                            mUser.m_ConfirmFlag = follow ? 2 : 0;
                            followBtn.setText(follow ? R.string.unfollow : R.string.follow);
                        } else {
                            Toast.makeText(getActivity(), R.string.user_follow_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Result 30 (forwarded by UserInfoActivity) means the profile changed: it is loaded again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code is accepted for request 30, so a cancelled edit also triggers a forced
        // reload.
        if (requestCode == 30) {
            loadProfile(true);
        }
    }
}
