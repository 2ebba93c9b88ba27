/*
 * Arguments carry fId, cid and the section's photoID; onCreate reads them and registers the
 * fragment on the bus so that subclasses' @Subscribe methods receive events. The editor is filled
 * through showContent after the view exists, and save() sends getContent(), so a subclass changes
 * the stored form by overriding just that pair. Every save reports through saved(), which runs its
 * result on the UI thread.
 */
package com.garmeren.module.wepro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;

import java.util.List;

/**
 * Common part of the wepro section editors in ChangeItemActivity: section chat cid of profile
 * channel fId (PhotoID = the section) is loaded into the editor and saved back, or created in
 * fId when cid is 0. A save posts WeprofileNeedRefreshEvent and closes the screen.
 */
public abstract class ItemAboutFragment extends Fragment {

    /**
     * Profile channel that holds the section chat; used when a new chat must be created.
     */
    protected long fId;
    /**
     * Section chat id; 0 means none exists yet, so load is skipped and save creates one. It is
     * updated when a save returns a chat.
     */
    protected long cid;
    /**
     * Section number, sent as photoid only when a new chat is created.
     */
    protected int photoID;
    protected EditText editText;

    /**
     * Stores the values in the argument Bundle rather than only in fields, so they come back when
     * the system recreates the fragment.
     */
    protected static <T extends ItemAboutFragment> T withArgs(T fragment, long fId, long cid, int photoID) {
        Bundle args = new Bundle();
        args.putLong("fid", fId);
        args.putLong("cid", cid);
        args.putInt("photoID", photoID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fId = getArguments().getLong("fid");
        cid = getArguments().getLong("cid");
        photoID = getArguments().getInt("photoID");
        // Registering here lets the @Subscribe methods of subclasses, such as whenBack, receive
        // events.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_about, container, false);
        editText = (EditText) view.findViewById(R.id.item_about_edit);
        editText.setHint(getHint());
        view.findViewById(R.id.item_about_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Nothing to load for a new section: with cid 0 the editor stays empty and shows its hint.
        if (cid > 0) {
            load();
        }
    }

    protected abstract String getHint();

    /**
     * The stored text as the editor shows it.
     */
    protected void showContent(String content) {
        editText.setText(content);
    }

    /**
     * The editor's text as it is stored.
     */
    protected String getContent() {
        return editText.getText().toString().trim();
    }

    protected void load() {
        // The reply may arrive after the fragment has left, hence the activity check before
        // posting and the isAdded check inside the runnable.
        ChatProxy.getInstance().getChat(cid, true, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                if (ret == 1 && chat != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                // A null Message is shown as an empty editor.
                                showContent(chat.Message == null ? "" : chat.Message);
                            }
                        }
                    });
                }
            }
        });
    }

    protected void save() {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", getContent()));
        // An existing chat is updated by its id; otherwise a new chat is created in channel fId
        // with the section number as photoid. For example, Bio with cid 0 sends message and
        // photoid 2 to fId.
        if (cid > 0) {
            ChatProxy.getInstance().chatApi(null, cid, params, savedCallback());
        } else {
            params.add(new NameValue("photoid", photoID));
            ChatProxy.getInstance().chatApi(fId, null, params, savedCallback());
        }
    }

    protected ChatCallback savedCallback() {
        return new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (chat != null) {
                    // Keeping the returned id means a later save in this fragment updates that
                    // chat instead of creating another.
                    cid = chat.ID;
                }
                // Success is ret 1 alone; a reply without a chat still counts if ret is 1.
                saved(ret == 1);
            }
        };
    }

    /**
     * Ends a save: on success the profile refreshes and the screen closes, otherwise a message.
     */
    protected void saved(final boolean ok) {
        // Checked once on the callback's thread and again inside the runnable, since the fragment
        // may detach in between.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                if (ok) {
                    // The refresh is posted before finish(), while the fragment is still attached.
                    EventBus.getBus().post(new WeprofileNeedRefreshEvent());
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), R.string.wepro_save_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with register in onCreate.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
