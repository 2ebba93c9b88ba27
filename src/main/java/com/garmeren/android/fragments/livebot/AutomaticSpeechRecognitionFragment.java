/*
 * Runs the device's speech recogniser from the Speak button and takes the top result of each
 * recognition as one line. Each line is appended to the local list, forwarded to the sibling
 * TranslateFragment found under tag "up" in the parent fragment's child manager, and posted to
 * channel channelId as a chat through ChatProxy. The list and the subtitle pane keep separate
 * copies, and each trims its own copy to the latest rank lines when rank is above 0.
 */
package com.garmeren.android.fragments.livebot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.CLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The lower pane of a live-bot channel: "Speak" runs the device's speech recogniser; each
 * recognised sentence is posted to the channel as a chat, listed here and shown as a subtitle in
 * the TranslateFragment beside it. rank is how many of the latest lines are kept (0 keeps all).
 */
public class AutomaticSpeechRecognitionFragment extends Fragment {
    private static final String TAG = "AutomaticSpeechRecognitionFragment";
    /**
     * Matched in onActivityResult so that results of any other request started by this fragment
     * are ignored.
     */
    private static final int REQUEST_SPEECH = 61;

    private Long channelId;
    private int rank;
    /**
     * Backing list of the adapter; it is changed in place and followed by notifyDataSetChanged, so
     * the adapter must keep pointing at this same instance.
     */
    private final List<String> lines = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * putLong takes a primitive long, so channelId is unboxed here and must not be null.
     */
    public static AutomaticSpeechRecognitionFragment newInstance(Long channelId, int rank) {
        AutomaticSpeechRecognitionFragment fragment = new AutomaticSpeechRecognitionFragment();
        Bundle args = new Bundle();
        args.putLong("channelId", channelId);
        args.putInt("rank", rank);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        channelId = getArguments().getLong("channelId");
        rank = getArguments().getInt("rank");
        View view = inflater.inflate(R.layout.fragment_livebot_asr, container, false);
        // The adapter shows lines directly, one row per recognised sentence, in the comment-row
        // layout.
        adapter = new ArrayAdapter<>(inflater.getContext(), R.layout.broadcast_comment_item, lines);
        ((ListView) view.findViewById(R.id.list_view)).setAdapter(adapter);
        view.findViewById(R.id.speak_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listen();
            }
        });
        return view;
    }

    private void listen() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // resolveActivity returns null when no installed app handles ACTION_RECOGNIZE_SPEECH;
        // starting the intent then would throw ActivityNotFoundException, so a toast is shown
        // instead.
        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            Toast.makeText(getActivity(), R.string.livebot_no_recognizer, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivityForResult(intent, REQUEST_SPEECH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled recognitions, foreign request codes and missing data all end here without
        // changing anything.
        if (requestCode != REQUEST_SPEECH || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (results == null || results.isEmpty()) {
            return;
        }
        // The recogniser orders EXTRA_RESULTS by confidence, so index 0 is its best guess; the
        // other alternatives are dropped.
        String text = results.get(0);
        lines.add(text);
        // Trims from the oldest end: with rank 3 and lines [a, b, c], a new d gives [b, c, d];
        // with rank 0 the loop never runs and the list keeps growing.
        while (rank > 0 && lines.size() > rank) {
            lines.remove(0);
        }
        adapter.notifyDataSetChanged();
        Fragment parent = getParentFragment();
        if (parent != null) {
            // If there is no parent, no fragment tagged "up", or it is another type, the subtitle
            // is skipped while the chat is still posted.
            Fragment up = parent.getChildFragmentManager().findFragmentByTag("up");
            if (up instanceof TranslateFragment) {
                ((TranslateFragment) up).addLine(text);
            }
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", Chat.TYPE_CHAT));
        params.add(new NameValue("message", text));
        // A null chatId with an eventId makes chatApi create a new chat in the channel; ret is the
        // callback's result code, and anything but 1 is only logged, while the line stays in the
        // list and the subtitles.
        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (ret != 1) {
                    CLog.e(TAG, "recognised line not posted to channel " + channelId);
                }
            }
        });
    }
}
