package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.player.IjkPlayerFragment;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.fragments.OrientBroadcastUIFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;

import java.util.List;

/**
 * Full-screen player of one chat's video (or audio), with the player UI's controls. In poollive
 * the broadcast overlay (OrientBroadcastUIFragment) lies over it, unless the player was opened
 * "with empty". On leaving, the player reports the position reached (PlayerSeekToEvent), so an
 * inline player can go on from there. The overlay's chat and comments are fetched again every
 * SYNC_MS while the player is open (there is no IM push here).
 */
public class HLSPlayerActivity extends DefaultActivity {
    private static final String TAG = "HLSPlayerActivity";
    private static final long SYNC_MS = 5000;

    private final Handler handler = new Handler();

    private PlayerFragment playerFragment;

    /**
     * Plays chatId from startPosition (ms, or null for the start). linkChatId is the chat that
     * linked to it, if any; the channel and room ids are not needed to play.
     */
    public static void play(Context context, Long channelId, Long chatId, Long roomId, Integer startPosition, Long linkChatId) {
        go(context, chatId, startPosition, linkChatId, false);
    }

    /**
     * Like play, but only the player and its controls, without the broadcast overlay.
     */
    public static void goPlayWithEmpty(Context context, Long channelId, Long chatId, Long roomId, Integer startPosition, Long linkChatId) {
        go(context, chatId, startPosition, linkChatId, true);
    }

    private static void go(Context context, Long chatId, Integer startPosition, Long linkChatId, boolean empty) {
        Intent intent = new Intent(context, HLSPlayerActivity.class);
        intent.putExtra("CHAT_ID", chatId);
        intent.putExtra("START_POSITION", startPosition != null ? startPosition : 0);
        intent.putExtra("LINK_ID", linkChatId != null ? linkChatId : 0l);
        intent.putExtra("EMPTY", empty);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        SystemUtil.hideSystemStatusBar(this);
        setContentView(R.layout.activity_hlsplayer);

        final long chatId = getIntent().getLongExtra("CHAT_ID", 0l);
        ChatProxy.getInstance().getChat(chatId, new ChatCallback() {
            @Override
            public void callback(final Chat chat) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && chat != null) {
                            showPlayer(chat);
                        } else {
                            CLog.e(TAG, "no chat " + chatId + ": " + error);
                            Toast.makeText(HLSPlayerActivity.this, R.string.player_load_failed, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }

    private void showPlayer(final Chat chat) {
        if (isFinishing()) {
            return;
        }
        playerFragment = IjkPlayerFragment.newInstance(chat.Title);
        playerFragment.seekTo(getIntent().getIntExtra("START_POSITION", 0));
        playerFragment.setOnStatusListener(new PlayerFragment.OnStatusListener() {
            @Override
            public void onInitial() {
            }

            @Override
            public void onCompletion() {
            }

            @Override
            public void onViewed() {
                // Posted so that it runs after the fragment has resumed: its onResume would
                // otherwise start the same chat a second time.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (playerFragment != null) {
                            playerFragment.setEntry(chat);
                            playerFragment.start();
                        }
                    }
                });
            }
        });
        getSupportFragmentManager().beginTransaction().add(R.id.player_layout, playerFragment, "player").commit();

        if ("poollive".equals(AppConfiguration.get().APP) && !getIntent().getBooleanExtra("EMPTY", false)) {
            OrientBroadcastUIFragment ui = OrientBroadcastUIFragment.newInstance(chat.ID, getIntent().getLongExtra("LINK_ID", 0l));
            ui.setChatId(this, chat.ID);
            getSupportFragmentManager().beginTransaction().add(R.id.ui_layout, ui, "ui").commit();
            sync(ui, chat.ID);
        }
    }

    private void sync(final OrientBroadcastUIFragment ui, final long chatId) {
        ChatProxy.getInstance().getChat(chatId, true, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (ret == 1 && chat != null) {
                    ui.refreshData(chat, comments);
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sync(ui, chatId);
            }
        }, SYNC_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (playerFragment != null && playerFragment.getView() != null) {
            // stopPlayback keeps the position, which the fragment reports when it is destroyed.
            playerFragment.stopPlayback();
            playerFragment.release(true);
        }
        super.onDestroy();
    }
}
