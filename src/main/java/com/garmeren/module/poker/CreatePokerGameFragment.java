package com.garmeren.module.poker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.ComponentFragment;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;

import java.util.List;

/**
 * Opened by reflection ("botAdd://<eventid>?<text>", ContainerActivity FRAGMENT_REFLECT): creates a
 * poker game, a room of type Chat.TYPE_POKER in event "eventid", named after the text
 * ("para_text", editable). RESULT_OK carries the room as "likeId".
 */
public class CreatePokerGameFragment extends Fragment implements ComponentFragment {
    private long mEventId;
    private String mParaText;
    private EditText titleEditBox;
    private View createBtn;

    @Override
    public void setBundle(Bundle bundle) {
        setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_create_poker_game, container, false);
        mEventId = getArguments().getLong("eventid");
        mParaText = getArguments().getString("para_text");
        titleEditBox = (EditText) contentView.findViewById(R.id.poker_title_edit);
        titleEditBox.setText(mParaText);
        createBtn = contentView.findViewById(R.id.poker_create_btn);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create();
            }
        });
        return contentView;
    }

    private void create() {
        String title = titleEditBox.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(getActivity(), R.string.poker_enter_name, Toast.LENGTH_SHORT).show();
            return;
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("type", Chat.TYPE_POKER));
        params.add(new NameValue("takentime", System.currentTimeMillis()));
        createBtn.setEnabled(false);
        LikeProxy.getInstance().likeApi(mEventId, null, params, new LikeCallback() {
            @Override
            public void callback(final Like like) {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && like != null) {
                            EventBus.getBus().post(new NewRoomEvent(like.FollowingID));
                            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("likeId", like.ID.longValue()));
                            activity.finish();
                        } else {
                            createBtn.setEnabled(true);
                            Toast.makeText(activity, R.string.poker_create_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
