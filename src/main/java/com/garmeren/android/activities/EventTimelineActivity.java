/*
 * Shows one event, identified by the "id" intent extra. onCreate reads the optional extras, then
 * loadEvent fetches the event asynchronously and, on the UI thread, picks one fragment for
 * event_timeline_view from the event's type flags. The loaded event is kept in the event field,
 * which the forward, top, briefcase and photo or video handlers reached from onActivityResult
 * read. Those handlers call proxy singletons, and some confirm success with a Snackbar. In the
 * tab-based view, the floating button is reconfigured each time a tab reports a selected event,
 * and static goActivity overloads build the launch intent.
 */
package com.garmeren.android.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.ChatIdsFragment;
import com.garmeren.android.fragments.SplitChannelFragment;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.SystemBarTintManager;
import com.garmeren.android.view.AddContentDialog;
import com.garmeren.module.cupid.fragment.UserProfileDetailFragment;
import com.garmeren.module.fund.fragment.FundItemFragment;
import com.garmeren.module.shop.ShopUsItemFragment;
import com.garmeren.module.team.CreateTeamTask;

import java.util.List;

/**
 * Hosts exactly one content fragment, chosen after the event loads. upDownFragment is assigned
 * only in the two split-channel branches of loadEvent, and there mFragment receives the same
 * instance.
 */
public class EventTimelineActivity extends DefaultActivity {
    private static final String TAG = "EventTimelineActivity";

    private static final int MENU_FORWARD = 2;
    private static final int MENU_BRIEFCASE = 3;
    private static final int MENU_EDIT = 4;
    private static final int MENU_DELETE = 5;
    private static final int MENU_CREATE = 6;
    private static final int MENU_RECOMMENDS = 0;
    private static final int MENU_SHARE = 1;

    public ImageView actionBackBtn;
    private ActionBar actionBar;
    private TextView actionTitle;
    private FloatingActionButton addContentBtn;
    private String title;
    /**
     * Passed to TabFragment.getInstance. It defaults to ":" when the intent carries no "command"
     * extra.
     */
    private String command;
    private Double lat;
    private Double lng;
    /**
     * Stays null until getEvent delivers a non-null result. The request handlers and the
     * permission callback dereference it, so they rely on the load having finished first.
     */
    private Event event;
    /**
     * Whichever fragment loadEvent chose. onRefresh, onActivityResult and the play button all
     * branch on its runtime type.
     */
    private Fragment mFragment;
    private SplitChannelFragment upDownFragment;
    private ImageView recommondBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar tint is switched on before any content is shown.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_timeline);
        actionBar = getSupportActionBar();
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        // The button is looked up before loadEvent runs because the load callback and
        // configFloatButton change its visibility and click listener.
        addContentBtn = (FloatingActionButton) findViewById(R.id.add_content_float_btn);

        // Each extra is read only when present, so lat and lng stay null instead of becoming 0
        // when the caller omits them.
        if (getIntent().hasExtra("title"))
            title = getIntent().getStringExtra("title");
        if (getIntent().hasExtra("command"))
            command = getIntent().getStringExtra("command");
        else
            command = ":";
        if (getIntent().hasExtra("lat"))
            lat = getIntent().getDoubleExtra("lat", 0);
        if (getIntent().hasExtra("lng"))
            lng = getIntent().getDoubleExtra("lng", 0);
        // A missing "id" extra reads as 0, and that value is still passed on to loadEvent.
        loadEvent(getIntent().getLongExtra("id", 0));
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home finishes the activity. The super call below still runs for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the tab fragment can refresh, by scrolling to the top. Every other fragment type
     * ignores the call, so the team and like callbacks have no visible effect for those views.
     */
    @Override
    public void onRefresh() {
        if (mFragment instanceof TabFragment) {
            ((TabFragment) mFragment).scrollTopRefresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The split fragment gets every OK result first. The request-code chain below still
            // runs afterwards. Only codes that match no branch are handed to any other mFragment.
            if (mFragment == upDownFragment)
                upDownFragment.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 7) {
                // For forwarding, every returned id is used, and each one starts its own room
                // lookup in forward2Room.
                long[] ids = data.getLongArrayExtra("ids");
                forward2Room(ids);
            } else if (requestCode == 8) {
                long[] ids = data.getLongArrayExtra("ids");
                // This branch and the 5, 6 and 19 branches use only the first selected id and
                // ignore any others.
                top2Room(ids[0]);
            } else if (requestCode == 5) {
                long[] ids = data.getLongArrayExtra("ids");
                forward2Channel(ids[0]);
            } else if (requestCode == 6) {
                long[] ids = data.getLongArrayExtra("ids");
                top2Channel(ids[0]);
            } else if (requestCode == 19) {
                long[] ids = data.getLongArrayExtra("ids");
                addToBriefcase(ids[0]);
            } else if (requestCode == 25) {
                // Only the first picked photo is used, and it opens the picture form under the
                // loaded event. An empty array does nothing.
                String[] pathes = data.getStringArrayExtra("photos");
                if (pathes.length > 0) {
                    String path = pathes[0];
                    ChatFormActivity.doPictureForm(this, event.ID, path);
                }
            } else if (requestCode == 26) {
                // Video works like the photo case: the first path goes to the short-video form and
                // an empty array is skipped.
                String[] videos = data.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    String path = videos[0];
                    ChatFormActivity.doShortVideoForm(this, event.ID, path);
                }
            } else if (requestCode == 45) {

                // This local shadows the title field. The "text" result becomes the new team's
                // title.
                String title = data.getStringExtra("text");
                CreateTeamTask task = new CreateTeamTask(this, title, new CreateTeamTask.CreateCallback() {
                    @Override
                    public void callback(final Event team) {
                        if (team != null)
                            EventTimelineActivity.this.onRefresh();
                    }
                });

                // The callback calls onRefresh directly, and only when a non-null team comes back.
                task.start();
            } else if (requestCode == 43 || requestCode == 40) {
                // "extra" carries the id of the event the new like is created under
                Long toEventId = Long.parseLong(data.getStringExtra("extra"));
                // The like is built from the "text" result as title, a type of 65 for request 43
                // or 69 for request 40, and the same "extra" string again as referenceid.
                List<NameValue> paras = NameValue.list();
                paras.add(new NameValue("title", data.getStringExtra("text")));
                if (requestCode == 43) {
                    paras.add(new NameValue("type", Integer.valueOf(65)));
                } else {
                    paras.add(new NameValue("type", Integer.valueOf(69)));
                }
                paras.add(new NameValue("referenceid", data.getStringExtra("extra")));
                // The reply is handled on the UI thread. On success (ret 1 and a non-null like)
                // the timeline refreshes and the room with the new like's ID opens; otherwise a
                // toast reports failure.
                LikeProxy.getInstance().likeApi(toEventId, null, paras, new LikeCallback() {
                    @Override
                    public void callback(final Like like) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1 && like != null) {
                                    EventTimelineActivity.this.onRefresh();
                                    RoomActivity.goActivity(EventTimelineActivity.this, like.ID);
                                } else {
                                    Toast.makeText(EventTimelineActivity.this, "Create failed", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            } else {
                // Codes that no branch above handles reach the hosted fragment, except the split
                // fragment, which already got the result at the top of this method.
                if (mFragment != null && mFragment != upDownFragment)
                    mFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Shares the loaded event with the chosen target, passing the target id negated with type 1.
     * For example, targetId 42 is sent as -42. Only ret 1 shows the Snackbar, posted to the UI
     * thread, and a failure is silent.
     */
    private void addToBriefcase(Long targetId) {
        EventProxy.getInstance().shareToFriend(event.ID, -targetId, Integer.valueOf(1), new BaseCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(addContentBtn, R.string.add_into_briefcase, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }

        });

    }

    /**
     * Posts the event's forward parameters as a chat into the channel with the given id. On ret 1
     * a success Snackbar is shown on the UI thread.
     */
    private void forward2Channel(Long targetId) {
        ChatProxy.getInstance().chatApi(targetId, null, event.generateForwardParams(), new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (ret == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(addContentBtn, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

    }

    private void top2Channel(Long targetId) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("address", "event://" + event.getId()));
        EventProxy.getInstance().eventApi(targetId, params, new EventCallback() {
            @Override
            public void callback(Event event) {
                // The callback's parameter shadows the event field, so it refers to the returned
                // event and not the loaded one.
                if (ret == 1) {
                    Snackbar.make(addContentBtn, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Each selected id is looked up as a Like on its own, so the requests are independent and may
     * finish in any order. The resulting chats are ignored, and no Snackbar follows.
     */
    private void forward2Room(long[] targetIds) {
        for (long targetId : targetIds) {
            LikeProxy.getInstance().getLike(targetId, new LikeCallback() {
                @Override
                public void callback(final Like room) {
                    if (ret == 1) {
                        List<NameValue> params = EventTimelineActivity.this.event.generateForwardParams();
                        // The chat goes to the room's FollowingID, and the room's own ID travels
                        // as the "room" parameter on top of the forward parameters.
                        params.add(new NameValue("room", room.ID));
                        ChatProxy.getInstance().chatApi(room.FollowingID, null, params, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> comments) {
                            }
                        });

                    }
                }
            });
        }
    }

    private void top2Room(Long targetId) {
        LikeProxy.getInstance().getLike(targetId, new LikeCallback() {
            @Override
            public void callback(final Like room) {
                if (ret == 1 && room != null) {
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("address", "event://" + EventTimelineActivity.this.event.getId()));

                    LikeProxy.getInstance().likeApi(room.FollowingID, room.ID, params, new LikeCallback() {
                        @Override
                        public void callback(Like like) {
                            if (ret == 1) {
                                Snackbar.make(addContentBtn, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The action bar is hidden until the event type is known, and only the branches that want it
     * show it again. If the load fails or returns null, no fragment is added and the bar stays
     * hidden.
     */
    public void loadEvent(Long eventId) {
        if(actionBar != null) {
            actionBar.hide();
        }
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event ev) {
                if (ret == 1&&ev!=null) {
                    event = ev;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The options panel is invalidated so the menu is rebuilt now that an
                            // event exists.
                            getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);

                            // The checks run in order and the first match wins: fund, place, shop,
                            // the StartUp/Rank combination, then the profile case. Anything else
                            // falls through to the tab fragment.
                            if (event.isFund()) {
                                mFragment = FundItemFragment.getInstance(event.ID);
                            } else if (event.isPlace()) {
                                actionBar.show();
                                // actionRightBtn is made visible only in the two split-channel
                                // branches.
                                actionRightBtn.setVisibility(View.VISIBLE);

                                setActionBarTitle(event.DeviceName);

                                upDownFragment = SplitChannelFragment.newInstance(EventTimelineActivity.this, event.ID, event.DeviceName, 0, event.getFollowingId());
                                mFragment = upDownFragment;
                            } else if (event.isShopUs()) {
                                actionBar.show();
                                setActionBarTitle(event.DeviceName);
                                mFragment = ShopUsItemFragment.newInstance(event);

                            } else if (event.StartUp == 80 && (event.Rank == 205 || event.Rank == 200)) {
                                setActionBarTitle(event.DeviceName);
                                actionBar.show();
                                actionRightBtn.setVisibility(View.VISIBLE);
                                upDownFragment = SplitChannelFragment.newInstance(EventTimelineActivity.this, event.ID, event.DeviceName, 0, event.getFollowingId());
                                mFragment = upDownFragment;
                            }else if (event.StartUp == 23 && AppConfiguration.get().appProfile!=null && AppConfiguration.get().appProfile==70) {
                                if(actionBar != null) {
                                    actionBar.show();
                                }
                                mFragment = UserProfileDetailFragment.newInstances(event.ID);
                            } else {
                                // The tab fragment receives the command extra. onLoaded does
                                // nothing, and onSelected moves to the UI thread before
                                // reconfiguring the floating button for the selected event.
                                mFragment = TabFragment.getInstance(event.ID, command, new TabFragment.OnTabEventLoaded() {
                                    @Override
                                    public void onLoaded(Event event) {

                                    }

                                    @Override
                                    public void onSelected(final Event event) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                configFloatButton(event);
                                            }
                                        });
                                    }
                                });
                            }
                            // The chosen fragment is added to and shown in the timeline container
                            // in a single committed transaction.
                            getSupportFragmentManager().beginTransaction().add(R.id.event_timeline_view, mFragment).show(mFragment).commit();

                            // For broadcast events nothing is changed here, and configFloatButton
                            // later decides the button's state.
                            if(!event.isBroadcast()) {
                                // only the geo channel itself gets the gift button
                                if(!(AppConfiguration.get().geoId!=null && AppConfiguration.get().geoId.longValue() == event.ID.longValue())) {
                                    addContentBtn.setVisibility(View.GONE);
                                } else {

                                    addContentBtn.setVisibility(View.VISIBLE);
                                    // Confirming the dialog opens DropGiftActivity at the app-wide
                                    // lat and lng from AppConfiguration, not at this activity's
                                    // lat and lng fields.
                                    addContentBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            new AlertDialog.Builder(EventTimelineActivity.this, R.style.GarmerenDialog)
                                                    .setMessage(R.string.drop_a_gift_here)
                                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            DropGiftActivity.goEdit(EventTimelineActivity.this, AppConfiguration.get().lat, AppConfiguration.get().lng);
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .show();
                                        }
                                    });
                                }
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Chooses the floating button for the selected event in three cases. A non-broadcast event
     * hides it. A broadcast event on SDK 18 or later, when the host is not fresh, asks
     * checkEventCanPost and decides asynchronously. Every other broadcast event gets the play
     * button unless it has "iPlay" transfer info.
     */
    private void configFloatButton(final Event event) {
        if (!event.isBroadcast()) {
            addContentBtn.setVisibility(View.GONE);
        } else if (!UserProxy.getInstance().isHostFresh() && Build.VERSION.SDK_INT >= 18) {
            ActivityHelper.checkEventCanPost(this, event, new AddContentDialog.AddCallback() {
                @Override
                public void callback(final boolean ret, final Event evt) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // When the check allows posting, the button shows the add cross and
                            // opens the post screen for this event.
                            if (ret) {
                                addContentBtn.setImageResource(R.mipmap.add_cross_white);
                                addContentBtn.setVisibility(View.VISIBLE);

                                addContentBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityHelper.goPost(EventTimelineActivity.this, event);
                                    }
                                });
                            } else if (!event.hasTransferInfo("iPlay") && event.isBroadcast()
                                    && mFragment != null && mFragment instanceof ChatIdsFragment) {
                                addContentBtn.setImageResource(R.mipmap.broadcast_play_white);
                                addContentBtn.setVisibility(View.VISIBLE);

                                addContentBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AutoPlayActivity.goPlay(EventTimelineActivity.this, ((ChatIdsFragment) mFragment).getChatDataIds());
                                    }
                                });
                            } else {
                                addContentBtn.setVisibility(View.GONE);
                            }
                        }
                    });


                }
            });
        } else {
            // On this path the play button depends on the transfer info alone, with none of the
            // fragment-type test used in the callback path.
            if (!event.hasTransferInfo("iPlay")) {
                addContentBtn.setImageResource(R.mipmap.broadcast_play_white);
                addContentBtn.setVisibility(View.VISIBLE);
                addContentBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AutoPlayActivity.goPlay(EventTimelineActivity.this, ((ChatIdsFragment) mFragment).getChatDataIds());
                    }
                });
            } else {
                addContentBtn.setVisibility(View.GONE);
            }
        }
    }

    public void eventLoaded(Event event) {

    }

    /**
     * Request 13 opens AddContentDialog for the loaded event only when camera and audio are both
     * granted. It checks the current permission state, not grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 13) {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED)&&
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED)) {
                AddContentDialog.show(this, event.ID);
            }
        }
    }

    /**
     * Opens the add-content dialog for any event id given, without the permission check that
     * request 13 applies.
     */
    public void loadAddEvent(Long eventId) {
        AddContentDialog.show(this, eventId);
    }

    /**
     * Each goActivity overload starts this activity with the "id" extra. The extra values it adds
     * are those onCreate reads back.
     */
    public static void goActivity(Context context, Long id) {
        Intent intent = new Intent(context, EventTimelineActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    /**
     * Adds a "title" extra, which onCreate stores without using it further.
     */
    public static void goActivity(Context context, Long id, String title) {
        Intent intent = new Intent(context, EventTimelineActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * The command reaches TabFragment. When this overload is not used, onCreate falls back to ":".
     */
    public static void goActivity(Context context, Long id, String title, String command) {
        Intent intent = new Intent(context, EventTimelineActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("command", command);
        context.startActivity(intent);
    }

    /**
     * Adds coordinates as "lat" and "lng". onCreate stores them only when present, and loadEvent
     * does not use them.
     */
    public static void goActivity(Context context, Long id, Double lat, Double lng) {
        Intent intent = new Intent(context, EventTimelineActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        context.startActivity(intent);
    }
}
