/*
 * Drives a navigation drawer that shows the signed-in user's header and a list of teams (events),
 * and broadcasts the chosen entry on the app-wide Otto bus. After the view is created, a fetch
 * chain runs: the optional ltMenu event, then the home event, then the team list, which prepends a
 * home entry and fills the RecyclerView adapter. currentTeamId is shared by the list rows, the
 * bottom-button logic and the bus handlers. Team create and delete events that arrive while the
 * fragment is paused are parked in newTeam or a -1 marker and applied in onResume.
 */
package com.garmeren.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.events.ResetDrawerMenuEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.team.CreateTeamActivity;
import com.garmeren.module.team.CreateTeamEvent;
import com.garmeren.module.team.DeleteTeamEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class DrawerMenuFragment extends Fragment {
    private View contentView;
    private View bottomLayout;
    private RecyclerView teamListView;
    /**
     * Selected entry ID: 0 means the home entry, and -1 marks a team removal that arrived while
     * paused and still needs a reset in onResume.
     */
    private Long currentTeamId = 0l;
    private TeamListAdapter teamListAdapter;
    private TextView userNameView;
    private ImageView headIconView;
    private TextView descriptionView;
    /**
     * Profile of the signed-in account, set by the getProfile callback and read only inside its
     * UI-thread runnable.
     */
    private Event host;
    /**
     * Event fetched when ltMenu is above 1000; configBottomButtons falls back to it when no list
     * entry matches the selection.
     */
    private Event ltMenuEvent;
    /**
     * Home event from loadHomeChannel; loadAllTeams prepends it, or borrows its name for the
     * placeholder entry.
     */
    private Event home;
    LinearLayout addTeamBtn;
    private TextView tvCreateTeam;
    LinearLayout extraButtonLayout;
    TextView extraBtn1;
    TextView extraBtn2;
    LinearLayout refreshTeamBtn;
    /**
     * True only between onResume and onPause, so bus handlers know whether to act now or defer to
     * onResume.
     */
    private boolean isActive = false;
    /**
     * Team created while paused, applied and cleared in onResume.
     */
    private Event newTeam;
    /**
     * Set once any team list has arrived; the add-team button does nothing until then.
     */
    private boolean isLoaded = false;

    public static DrawerMenuFragment newInstance() {
        DrawerMenuFragment fragment = new DrawerMenuFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans onCreate to onDestroy rather than resume to pause, so events still
        // arrive while paused and are deferred through isActive.
        EventBus.getBus().register(this);
        // Seeds the selection from the cached previous team before any list loads.
        currentTeamId = CacheMap.getPreTeamId(getContext());
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_drawer_menu, container, false);
        bottomLayout = contentView.findViewById(R.id.bottom_button_layout);
        addTeamBtn = contentView.findViewById(R.id.add_team_btn);
        tvCreateTeam = contentView.findViewById(R.id.tv_create_team);
        extraButtonLayout = contentView.findViewById(R.id.extra_button_layout);
        extraBtn1 = contentView.findViewById(R.id.bottom_btn_1);
        extraBtn2 = contentView.findViewById(R.id.bottom_btn_2);
        View.OnClickListener extraBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both tags come from configBottomButtons, which stores the action string and its
                // event on whichever button it makes visible.
                String action = v.getTag(R.id.tag_action).toString();
                Event event = (Event) v.getTag(R.id.tag_event);
                ActivityHelper.executeActionCommand(getActivity(), event, action);
            }
        };
        extraBtn1.setOnClickListener(extraBtnClick);
        extraBtn2.setOnClickListener(extraBtnClick);
        addTeamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the first list load are ignored.
                if (isLoaded) {
                    // An empty zorroDomain opens team creation directly; otherwise the user goes
                    // through the domain login flow in LoginFak.
                    if (TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
                        CreateTeamActivity.createTeam(getActivity());
                    } else {
                        LoginFak();
                    }

                }
            }
        });
        refreshTeamBtn = contentView.findViewById(R.id.refresh_team_btn);
        refreshTeamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes force as true, unlike the initial load from onViewCreated, which passes
                // false.
                loadAllTeams(true);
            }
        });

        View.OnClickListener profileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The third goProfile argument is false only when appProfile is set and equals 70;
                // a null appProfile takes the true branch.
                if (AppConfiguration.get().appProfile != null && AppConfiguration.get().appProfile.intValue() == 70) {
                    ActivityHelper.goProfile(getContext(), AppConfiguration.get().ACCOUNT_ID, false);
                } else {
                    ActivityHelper.goProfile(getContext(), AppConfiguration.get().ACCOUNT_ID, true);
                }
            }
        };
        userNameView = contentView.findViewById(R.id.username_view);
        headIconView = contentView.findViewById(R.id.head_icon_view);
        descriptionView = contentView.findViewById(R.id.description_view);
        // The description is drawn at 60% opacity.
        descriptionView.setAlpha(0.6f);
        userNameView.setOnClickListener(profileClickListener);
        headIconView.setOnClickListener(profileClickListener);
        descriptionView.setOnClickListener(profileClickListener);

        teamListView = (RecyclerView) contentView.findViewById(R.id.list_view);
        teamListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        teamListAdapter = new TeamListAdapter();
        teamListView.setAdapter(teamListAdapter);
        return contentView;
    }

    /**
     * Logs in with type 7, then looks up teams for the e-mail domain of the returned openid.
     * Results reach views only through runOnUiThread, after a null getActivity() check, because
     * getActivity() returns null once the fragment is detached. An openid without "@" ends the
     * flow silently.
     */
    private void LoginFak() {
        LoginProxy loginProxy = new LoginProxy();
        loginProxy.login(7, getActivity(), new LoginCallback() {
            @Override
            public void onSuccess(int loginType, String openid, String nickname, String headicon, String extra) {
                if (openid.contains("@")) {
                    // Look up the teams of the e-mail domain (including the "@")
                    String keyword = openid.substring(openid.lastIndexOf("@"), openid.length());
                    EventProxy.getInstance().getList(keyword, 8, true, new EventCallback() {
                        @Override
                        public void callback(List<Event> events) {
                            if (getActivity() == null) {
                                return;
                            }
                            // A non-empty list with ret 1 reloads the drawer; an empty list or any
                            // other ret shows the "nothing.." toast.
                            if (ret == 1 && events.size() > 0) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1) {
                                            loadAllTeams(true);
                                            Toast.makeText(getContext(), "Success..", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), "nothing..", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String errMsg) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "Sorry, your email is not a verified user of this domain", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenTeamCreated(CreateTeamEvent ev) {
        if (isActive) {
            currentTeamId = ev.team.ID;
            loadAllTeams(true);
            EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.LTMENU, ev.team));
        } else {
            newTeam = ev.team;
        }
    }

    @Subscribe
    public void whenTeamRemoved(DeleteTeamEvent ev) {
        if (isActive) {
            currentTeamId = 0l;
            loadAllTeams(true);
            EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.LTMENU, ev.team));
        } else {
            currentTeamId = -1l;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.isActive = true;
        // A pending removal wins over a pending new team: that branch skips newTeam, and the line
        // after the if clears newTeam anyway.
        if (currentTeamId == -1l) {
            currentTeamId = 0l;
            loadAllTeams(true);
            EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.LTMENU, null));
        } else if (newTeam != null) {
            currentTeamId = newTeam.ID;
            loadAllTeams(true);
            // Unlike whenTeamCreated, the deferred path also applies the team's locale.
            configLanguage(newTeam);
            EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.LTMENU, newTeam));
        }
        // Cleared on every resume, so a parked team is applied at most once.
        newTeam = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.isActive = false;
    }

    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);
        // Fills the header from the account profile; the callback is dropped unless ret is 1, the
        // event is non-null and the fragment is attached.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null && getActivity() != null) {
                    host = event;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userNameView.setText(host.getAccountName());
                            if (!TextUtils.isEmpty(host.Description)) {
                                descriptionView.setText(host.Description);
                            } else {
                                // An empty description shows the default description text.
                                descriptionView.setText(R.string.description_text);
                            }
                            // The avatar is sized to the head icon's layout width and coloured
                            // from the profile ID.
                            FaceLoader.load(getContext(), host.AccountID, Util.getShortName(host.FirstName, host.LastName), Util.getBackgroundColor(host.ID.longValue()), headIconView.getLayoutParams().width, headIconView);
                        }
                    });
                }
            }
        });
        // Above 1000, ltMenu names an event to fetch first, so ltMenuEvent is set before the home
        // and team loads run. Otherwise the home fetch starts directly.
        if (AppConfiguration.get().ltMenu > 1000l) {
            EventProxy.getInstance().getEvent(AppConfiguration.get().ltMenu, new EventCallback() {
                @Override
                public void callback(Event event) {
                    if (ret == 1 && event != null && getActivity() != null) {
                        ltMenuEvent = event;
                        // If this fetch fails, loadHomeChannel is never called, so the list waits
                        // for another trigger such as refresh or a bus event.
                        loadHomeChannel(false);
                    }
                }
            });
        } else {
            loadHomeChannel(false);
        }
    }

    /**
     * Fetches the home event, then loads the team list on the UI thread with the given force flag.
     * If the fetch fails, loadAllTeams is not reached from here.
     */
    private void loadHomeChannel(final boolean flag) {
        EventProxy.getInstance().getEvent(AppConfiguration.get().homeId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null && getActivity() != null) {
                    home = event;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadAllTeams(flag);
                        }
                    });
                }
            }
        });
    }

    @Subscribe
    public void resetAndLoad(ResetDrawerMenuEvent ev) {
        currentTeamId = 0l;
        loadAllTeams(true);
    }

    /**
     * Builds the list query from ltMenu. Above 1000, the keyword is ltMenu + "." + 20 with type 3
     * (ltMenu 5000 gives "5000.20"). Otherwise the keyword is PROFILE_ID and the type is ltMenu
     * cast to int (ltMenu 6 gives type 6). The result is shown on the UI thread with a home entry
     * at the front.
     */
    private void loadAllTeams(boolean force) {
        int count = 20;
        EventProxy.getInstance().getList(
                AppConfiguration.get().ltMenu > 1000l ? AppConfiguration.get().ltMenu + "." + count : AppConfiguration.get().PROFILE_ID.toString(),
                (int) (AppConfiguration.get().ltMenu > 1000l ? 3L : AppConfiguration.get().ltMenu),
                force,
                new EventCallback() {
                    @Override
                    public void callback(List<Event> events) {
                        if (ret == 1 && events != null && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isLoaded = true;
                                    // For ltMenu 6 or 8, the front entry is a new placeholder with
                                    // ID 0, labelled with the home event's name when home carries
                                    // "jmenu", else with the home string. For any other value, the
                                    // fetched home event itself goes first, if it loaded.
                                    if (AppConfiguration.get().ltMenu == 6 || AppConfiguration.get().ltMenu == 8) {
                                        // Placeholder entry with ID 0 standing for the home item
                                        Event tempEvent = new Event();
                                        tempEvent.ID = 0l;
                                        if (home != null && home.hasTransferInfo("jmenu")) {
                                            tempEvent.DeviceName = home.DeviceName;
                                        } else {
                                            tempEvent.DeviceName = getString(R.string.home);
                                        }
                                        events.add(0, tempEvent);
                                    } else {
                                        if (home != null) {
                                            events.add(0, home);
                                        }
                                    }
                                    if (events.size() > 0) {
                                        // The cached previous team is read here instead of
                                        // currentTeamId. When it is 0, the first entry becomes the
                                        // selection and is broadcast, with null for an ID of 0.
                                        long preTeamId = CacheMap.getPreTeamId(getContext());
                                        if (preTeamId == 0) {
                                            currentTeamId = events.get(0).ID;
                                            // The placeholder with ID 0 has no locale info, so
                                            // configLanguage is skipped for it.
                                            if (currentTeamId != 0l) {
                                                configLanguage(events.get(0));
                                            }
                                            EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.LTMENU, currentTeamId == 0 ? null : events.get(0)));
                                        }
                                    }
                                    // The adapter takes this list object itself, with the front
                                    // entry already inserted.
                                    teamListAdapter.setTeams(events);
                                    // Runs after setTeams because the Long overload searches the
                                    // adapter's new list.
                                    configBottomButtons(currentTeamId);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Finds the list entry whose ID equals eventId, comparing unboxed values; the last match wins.
     * It falls back to ltMenuEvent, which may be null, when nothing matches, then defers to the
     * Event overload.
     */
    public void configBottomButtons(Long eventId) {
        Event currentEvent = ltMenuEvent;
        for (Event event : teamListAdapter.teams) {
            if (event.ID.longValue() == eventId.longValue()) {
                currentEvent = event;
            }
        }
        configBottomButtons(currentEvent);
    }

    public void configBottomButtons(Event event) {
        // For ltMenu 6 and 8, the bottom bar shows only the add and refresh controls, relabelled
        // when zorroDomain is set. The event argument is ignored in both branches.
        if (AppConfiguration.get().ltMenu == 6) {
            if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
                tvCreateTeam.setText("Join");
            }
            bottomLayout.setVisibility(View.VISIBLE);
            extraButtonLayout.setVisibility(View.GONE);

        } else if (AppConfiguration.get().ltMenu == 8) {
            if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
                tvCreateTeam.setText("Domain social network");
            }
            bottomLayout.setVisibility(View.VISIBLE);
            extraButtonLayout.setVisibility(View.GONE);
        } else {
            // For other ltMenu values, each extra button is shown only when the event carries its
            // "btText1" or "btText2" info. Its label, its "btAct" action and the event are stored
            // as tags for extraBtnClick. With neither text, the whole bottom bar is hidden.
            if (event != null && (event.hasTransferInfo("btText1") || event.hasTransferInfo("btText2"))) {
                bottomLayout.setVisibility(View.VISIBLE);
                extraButtonLayout.setVisibility(View.VISIBLE);
                if (event.hasTransferInfo("btText1")) {
                    extraBtn1.setVisibility(View.VISIBLE);
                    extraBtn1.setText(event.getTransferInfo("btText1"));
                    extraBtn1.setTag(R.id.tag_action, event.getTransferInfo("btAct1"));
                    extraBtn1.setTag(R.id.tag_event, event);
                } else {
                    extraBtn1.setVisibility(View.GONE);
                }
                if (event.hasTransferInfo("btText2")) {
                    extraBtn2.setVisibility(View.VISIBLE);
                    extraBtn2.setText(event.getTransferInfo("btText2"));
                    extraBtn2.setTag(R.id.tag_action, event.getTransferInfo("btAct2"));
                    extraBtn2.setTag(R.id.tag_event, event);
                } else {
                    extraBtn2.setVisibility(View.GONE);
                }
            } else {
                bottomLayout.setVisibility(View.GONE);
                extraButtonLayout.setVisibility(View.GONE);
            }
            // Outside ltMenu 6 and 8, the add and refresh buttons are always hidden.
            addTeamBtn.setVisibility(View.GONE);
            refreshTeamBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the team's "locale" transfer info: "1" sets language 2 and "2" sets language 1, then
     * saves and applies it to the activity. A non-numeric value, any other number or a missing key
     * leaves the language unchanged.
     */
    private void configLanguage(Event event) {
        if (event.hasTransferInfo("locale")) {
            String locale = event.getTransferInfo("locale");
            if (Util.isInteger(locale)) {
                int localeNumber = Integer.parseInt(locale);
                if (localeNumber == 1) {
                    AppConfiguration.get().language = 2;
                    AppConfiguration.save();
                    SystemUtil.setLanguage(getActivity());

                } else if (localeNumber == 2) {
                    AppConfiguration.get().language = 1;
                    AppConfiguration.save();
                    SystemUtil.setLanguage(getActivity());
                }
            }
        }
    }

    /**
     * Row for one team entry; bindData stores the entry in event, and both listeners read that
     * field, so a recycled holder acts on its latest bound entry.
     */
    private class TeamHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView flagView;
        Event event;

        public TeamHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text_view);
            flagView = (ImageView) itemView.findViewById(R.id.flag_view);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every row is rebound so the check mark moves to the new selection.
                    currentTeamId = event.ID;
                    teamListAdapter.notifyDataSetChanged();
                    // The home entry (ID 0) is broadcast as null and takes its buttons from
                    // ltMenuEvent.
                    if (event.ID == 0) {
                        EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.LTMENU, null));
                        configBottomButtons(ltMenuEvent);
                    } else {
                        configLanguage(event);
                        EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.LTMENU, event));
                        configBottomButtons(event);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The home entry cannot be left; the long click is consumed either way, since
                    // returning true keeps a normal click from also firing.
                    if (event.ID != 0) {
                        new AlertDialog.Builder(getContext(), R.style.GarmerenDialog).setTitle("Leave").setMessage("Do you want to Un-follow " + event.DeviceName + " ? ").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // homeStyle 4 together with a non-empty zorroDomain leaves via
                                // confirmFollow(false). Otherwise it sends the ":-" + PROFILE_ID
                                // command, so PROFILE_ID 123 gives ":-123". Either way, a ret of 1
                                // reloads the list and closes the dialog.
                                if (AppConfiguration.get().homeStyle == 4 && !TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
                                    UserProxy.getInstance().confirmFollow(event.ID, false, new BaseCallback() {
                                        @Override
                                        public void callback() {
                                            if (ret == 1 && getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loadAllTeams(true);
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                } else {
                                    EventProxy.getInstance().command(event.ID, ":-" + AppConfiguration.get().PROFILE_ID, null, null, new CommandCallback() {
                                        @Override
                                        public void callback() {
                                            if (ret == 1 && getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loadAllTeams(true);
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        }).setNegativeButton("Cannel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                    return true;
                }
            });
        }

        /**
         * The entry whose ID equals homeId shows its own name only when it carries "jmenu", else
         * the home string. Values are compared with longValue() because == on two Long objects
         * compares references.
         */
        public void bindData(Event event) {
            this.event = event;
            if (AppConfiguration.get().homeId.longValue() == event.ID.longValue()) {
                if (event.hasTransferInfo("jmenu")) {
                    textView.setText(event.DeviceName);
                } else {
                    textView.setText(R.string.home);
                }
            } else {
                textView.setText(event.DeviceName);
            }
            // Shows the check icon only on the row matching currentTeamId.
            if (currentTeamId.longValue() == event.ID.longValue()) {
                flagView.setImageResource(R.mipmap.storypeoplecheck);
            } else {
                flagView.setImageResource(R.mipmap.uncheck);
            }
        }
    }

    private class TeamListAdapter extends RecyclerView.Adapter<TeamHolder> {
        List<Event> teams = new ArrayList<>();

        /**
         * Points the adapter at the caller's list rather than copying into the old one, so later
         * changes to that list show up here.
         */
        public void setTeams(List<Event> ts) {
            teams.clear();
            teams = ts;
            notifyDataSetChanged();
        }

        public void appendTeam(Event t) {
            teams.add(t);
            notifyDataSetChanged();
        }

        @Override
        public TeamHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against teamListView without attaching; RecyclerView attaches rows itself.
            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.team_item_tile, teamListView, false);
            TeamHolder holder = new TeamHolder(contentView);
            return holder;
        }

        @Override
        public void onBindViewHolder(TeamHolder holder, int position) {
            holder.bindData(teams.get(position));
        }

        @Override
        public int getItemCount() {
            return teams.size();
        }
    }
}
