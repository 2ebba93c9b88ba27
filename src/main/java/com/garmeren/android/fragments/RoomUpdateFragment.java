/*
 * Shows and edits one room's settings. Creating the view starts two independent requests. One
 * fetches the room's record, which fills the title box and is kept in mLike. The other fetches its
 * members, which are listed by account name. Save sends the trimmed title along with the record's
 * following ID, and Leave sends a command for the current profile. Both replies go through
 * showResult, which shows the outcome on the UI thread and, on success, posts an event, closing
 * the screen only after leaving.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.DeleteRoomEvent;
import com.garmeren.android.events.UpdateRoomEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Like;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one room (ContainerActivity type 8, from the room's option menu): its title,
 * which can be renamed, its members, and leaving it.
 */
public class RoomUpdateFragment extends Fragment {
    private static final String TAG = "RoomUpdateFragment";
    /**
     * Read from the arguments in onCreateView, so every request made from this screen uses the ID
     * given to newInstance.
     */
    private Long roomId;
    /**
     * Set only when the room request succeeds with a non-null record; until then it is null and
     * saveTitle sends a null following ID.
     */
    private Like mLike;
    private EditText titleEdit;
    private ArrayAdapter<String> membersAdapter;

    /**
     * The ID goes into the arguments rather than a field, so a fragment the system rebuilds still
     * finds it in onCreateView.
     */
    public static RoomUpdateFragment newInstance(long roomId) {
        Bundle args = new Bundle();
        args.putLong("roomId", roomId);
        RoomUpdateFragment fragment = new RoomUpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_room_update, container, false);
        roomId = getArguments().getLong("roomId");
        titleEdit = (EditText) rootView.findViewById(R.id.room_title_edit);
        // Starts empty; only the member request fills it.
        membersAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) rootView.findViewById(R.id.room_member_list)).setAdapter(membersAdapter);
        rootView.findViewById(R.id.room_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTitle();
            }
        });
        rootView.findViewById(R.id.room_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leave();
            }
        });
        // Runs on every view creation, so coming back to the fragment loads the room and its
        // members again.
        loadRoom();
        return rootView;
    }

    private void loadRoom() {
        // Replies may arrive off the UI thread, so views are touched only inside runOnUiThread.
        // Nothing happens if ret is not 1, the reply is null or the fragment is detached.
        LikeProxy.getInstance().getLike(roomId, new LikeCallback() {
            @Override
            public void callback(final Like like) {
                if (ret == 1 && like != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLike = like;
                            titleEdit.setText(like.Title);
                        }
                    });
                }
            }
        });
        LikeProxy.getInstance().getMembers(null, roomId, true, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                if (ret == 1 && comments != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing first keeps a repeated load from listing every member
                            // twice.
                            membersAdapter.clear();
                            for (Comment member : comments) {
                                membersAdapter.add(member.getAccountName());
                            }
                        }
                    });
                }
            }
        });
    }

    private void saveTitle() {
        // Trimming makes a title of only spaces, such as "   ", count as empty, which shows a
        // toast and sends nothing.
        String title = titleEdit.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(getActivity(), R.string.ct_room_title_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        List<NameValue> paras = NameValue.list();
        paras.add(new NameValue("title", title));
        LikeProxy.getInstance().likeApi(mLike != null ? mLike.FollowingID : null, roomId, paras, new LikeCallback() {
            @Override
            public void callback(final Like like) {
                // The like returned is not used; only ret decides the outcome. finish is false, so
                // the screen stays open after a rename while UpdateRoomEvent tells the room lists.
                showResult(ret == 1, new UpdateRoomEvent(), false);
            }
        });
    }

    private void leave() {
        // The command text is ":-" followed by the current profile ID; only the result code of the
        // reply is used.
        EventProxy.getInstance().command(roomId, ":-" + AppConfiguration.get().PROFILE_ID, null, null, new CommandCallback() {
            @Override
            public void callback() {
                // finish is true here, so a successful leave also closes the screen.
                showResult(ret == 1, new DeleteRoomEvent(), true);
            }
        });
    }

    /**
     * On success posts event (the room lists reload) and, when finish is set, closes the screen.
     */
    private void showResult(final boolean success, final Object event, final boolean finish) {
        // Read once on the calling thread and reused inside the Runnable; null means the fragment
        // is detached, and then no toast, event or finish follows.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, success ? R.string.ct_done : R.string.ct_failed, Toast.LENGTH_SHORT).show();
                if (success) {
                    EventBus.getBus().post(event);
                    if (finish) {
                        activity.finish();
                    }
                }
            }
        });
    }
}
