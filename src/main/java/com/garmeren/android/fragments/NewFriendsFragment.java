/*
 * Lists pending friend requests and lets the user accept each one. onCreateView builds the list
 * adapter and calls loadRequests. loadRequests fetches the chats of the add-friend event, keeps
 * one per sender and swaps them into the adapter on the UI thread. A row's button calls accept,
 * which opens the chat room with that sender. On success accept records the sender in accepted,
 * which the adapter reads to show the row as done, and posts a NewRoomEvent on the bus.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The add-friend requests sent to the host (ContainerActivity type 2): chats of Type 62 in event
 * 1801946 from other accounts. Accepting one opens the 1:1 room with its sender (":?@" on
 * 1037556), which puts the sender among the host's chats.
 */
public class NewFriendsFragment extends Fragment {
    private static final String TAG = "NewFriendsFragment";
    private static final Long EVENT_ADD_FRIEND = 1801946L;
    private static final Long EVENT_CHAT = 1037556L;
    private ArrayAdapter<Chat> adapter;
    private TextView emptyView;
    /**
     * Holds the account ids accepted by this fragment instance, in memory only; a row whose sender
     * is in this set shows a disabled "added" button.
     */
    private final Set<Long> accepted = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_friends, container, false);
        emptyView = (TextView) rootView.findViewById(R.id.new_friends_empty);
        adapter = new ArrayAdapter<Chat>(getActivity(), R.layout.item_new_friend, new ArrayList<Chat>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The recycled row is reused when the list offers one; otherwise item_new_friend
                // is inflated.
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_new_friend, parent, false);
                final Chat request = getItem(position);
                ((TextView) view.findViewById(R.id.new_friend_name)).setText(request.getAccountName());
                Button acceptBtn = (Button) view.findViewById(R.id.new_friend_accept);
                // Both the button text and the enabled flag are set on every bind, because a
                // recycled row may still carry another sender's state.
                boolean done = accepted.contains(request.AccountID);
                acceptBtn.setText(done ? R.string.ct_friend_added : R.string.ct_friend_accept);
                acceptBtn.setEnabled(!done);
                // A new listener is attached on each bind and captures this row's request, so a
                // recycled view never accepts the previous sender.
                acceptBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        accept(request);
                    }
                });
                return view;
            }
        };
        ((ListView) rootView.findViewById(R.id.new_friends_list)).setAdapter(adapter);
        loadRequests();
        return rootView;
    }

    private void loadRequests() {
        // When ret is 1, the callback's chats field holds the chats of the add-friend event.
        EventProxy.getInstance().command(EVENT_ADD_FRIEND, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                // If the call failed or the fragment was detached in the meantime, nothing changes
                // and the list keeps its previous rows.
                if (ret != 1 || getActivity() == null) {
                    return;
                }
                // Example: TYPE_ADD_FRIEND chats from A, the host, A and B give the rows A and B.
                // The host's own chat is dropped, and the second A is skipped because senders.add
                // returns false.
                final List<Chat> requests = new ArrayList<>();
                Set<Long> senders = new HashSet<>();
                for (Chat chat : chats) {
                    // One row per sender; the host's own requests to others are not for it.
                    if (chat.Type == Chat.TYPE_ADD_FRIEND && !chat.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)
                            && senders.add(chat.AccountID)) {
                        requests.add(chat);
                    }
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // clear followed by addAll replaces the rows; the empty view is shown only
                        // when no request is left after filtering.
                        adapter.clear();
                        adapter.addAll(requests);
                        emptyView.setVisibility(requests.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    private void accept(final Chat request) {
        EventProxy.getInstance().command(EVENT_CHAT, ":?@" + request.AccountID, null, null, new CommandCallback() {
            @Override
            public void callback() {
                // An accept counts as a success only when ret is 1 and the response holds at least
                // one entry in likes.
                final boolean success = ret == 1 && likes.size() > 0;
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            // notifyDataSetChanged rebinds the rows, so this sender's button
                            // switches to the disabled "added" state; after a failure the button
                            // stays enabled for another try.
                            accepted.add(request.AccountID);
                            adapter.notifyDataSetChanged();
                            // Posted on the shared bus only on success, with the chat event id.
                            EventBus.getBus().post(new NewRoomEvent(EVENT_CHAT));
                        }
                        Toast.makeText(getActivity(), success ? R.string.ct_done : R.string.ct_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
