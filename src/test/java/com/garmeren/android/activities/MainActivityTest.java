/*
 * Tests the home screen under Robolectric. Setup starts a fresh backend server and signs in, and
 * tearDown destroys any activities still running and stops the server. Each test adjusts event
 * settings or the app configuration, launches MainActivity (directly, from the splash, or through
 * a link), then asserts on the drawer's team rows, the home fragment's child slots and the intents
 * the home starts. Asynchronous loads are awaited by polling helpers such as slots(), rows() and
 * nextStarted(). These read the fragment tree and Robolectric's shadows instead of hooking
 * callbacks.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.fragments.DrawerMenuFragment;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.TabPager;
import com.garmeren.module.cupid.fragment.MainCupidFragment;
import com.garmeren.module.team.CreateTeamActivity;
import com.garmeren.module.team.MainTeamFragment;
import com.garmeren.module.team.SelectProfileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

import static com.garmeren.android.fragments.FragmentHost.idle;
import static com.garmeren.android.fragments.FragmentHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home: MainActivity with the team drawer and MainTeamFragment (or MainCupidFragment), signed
 * in as Ann (member and owner of team 3020 "Example Team"), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected slots() for the default home: four channel tabs and then the profile fragment, in
     * child-fragment order.
     */
    private static final String DEFAULT_SET = "3001 3002 3003 3004 UserInfoFragment";
    /**
     * The same five slots once the team is chosen: the team's own id comes first, and 3002 and
     * 3003 swap places compared with the default.
     */
    private static final String TEAM_SET = "3020 3001 3003 3002 UserInfoFragment";

    private BackendServer server;
    /**
     * Every controller built by controller() goes here, so tearDown can shut down activities a
     * test left running.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        // The login answers through a callback. The Result holder carries ret, error and the event
        // from that callback to reply.get(), and get() is called before any test body runs.
        final TestBackend.Result<Event> reply = new TestBackend.Result<>();
        UserProxy.getInstance().login("ann@example.com", "secret", new EventCallback() {
            @Override
            public void callback(Event event) {
                reply.set(ret, error, event);
            }
        });
        reply.get();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) {
            // Activities already destroyed during a test are skipped. The rest go through pause,
            // stop and destroy in lifecycle order.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        server.stop();
    }

    @Test
    public void launcherOpensTheHomeTabsAndThePostButtonPosts() throws Exception {
        // The splash is launched with no intent and must start MainActivity. That same intent then
        // launches the home.
        Activity splash = launch(SplashActivity.class, null);
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = launch(MainActivity.class, next);
        waitFor(() -> slots().equals(DEFAULT_SET));
        assertEquals("Discover", text(main, R.id.channel_text_2));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_left_drawer) instanceof DrawerMenuFragment);
        // With the default configuration the post button is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.add_button).getVisibility());

        // Action id 0 (a story) shows the post button; postId names the channel it posts to.
        setTransferInfo(3009L, "#Style=0", "startup", "51");
        AppConfiguration.get().actionId = 0L;
        AppConfiguration.get().postId = 3009L;
        // Posting a drawer selection is what makes the changed actionId and postId show up here.
        // idle() runs the queued main-thread work before the click.
        EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.MTMENU, null));
        idle();
        main.findViewById(R.id.add_button).performClick();
        Intent post = nextStarted(main);
        assertEquals(StoryActivity.class.getName(), post.getComponent().getClassName());
    }

    @Test
    public void drawerListsTheTeamsAndPickingOneSwitchesTheHomeAndIsRemembered() throws Exception {
        main = launchMain();
        // Slots and drawer rows load separately, so both are awaited: one home row plus one team
        // row.
        waitFor(() -> slots().equals(DEFAULT_SET) && rows().size() == 2);
        assertEquals("Home", rowText(0));
        assertEquals("Example Team", rowText(1));

        // The top bar's left button opens the start drawer. drawerOpen() advances the slide so the
        // open state can be observed.
        topBar().findViewById(R.id.top_left_btn).performClick();
        waitFor(() -> drawerOpen(GravityCompat.START));

        rows().get(1).performClick();
        waitFor(() -> !drawerOpen(GravityCompat.START));
        waitFor(() -> slots().equals(TEAM_SET));
        // Picking a team stores its id in CacheMap. The relaunch below depends on that stored
        // value.
        assertEquals(3020L, CacheMap.getPreTeamId(main));

        // The next start opens on the remembered team.
        main = launchMain();
        waitFor(() -> slots().equals(TEAM_SET));
    }

    @Test
    public void drawerExtraButtonsRunTheirActions() throws Exception {
        // Outside menu modes 6 and 8 the home row is the home channel, whose btText/btAct keys make the buttons.
        setTransferInfo(3001L, "#Style=0#btText1=Scan#btAct1=qrcode://");
        // ltMenu is set to 2 before the launch, so the drawer is built with that mode.
        AppConfiguration.get().ltMenu = 2;
        main = launchMain();
        waitFor(() -> rows().size() == 2);
        TextView button = (TextView) drawerMenu().getView().findViewById(R.id.bottom_btn_1);
        assertEquals("Scan", button.getText().toString());
        // Only the first btText/btAct pair is configured, so the second bottom button stays
        // hidden.
        assertEquals(View.GONE, drawerMenu().getView().findViewById(R.id.bottom_btn_2).getVisibility());
        button.performClick();
        assertEquals(CaptureActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void createTeamFromTheDrawerSelectsTheNewTeam() throws Exception {
        // Kept as a controller so the home can be paused while the create form is in front and
        // resumed afterwards, as when returning to it.
        ActivityController<MainActivity> home = controller(MainActivity.class, null);
        main = home.get();
        waitFor(() -> rows().size() == 2);
        drawerMenu().getView().findViewById(R.id.add_team_btn).performClick();
        Intent create = nextStarted(main);
        assertEquals(CreateTeamActivity.class.getName(), create.getComponent().getClassName());

        // The home is paused while the form runs. Submitting finishes the form, and resuming the
        // home is what lets the drawer show the new team.
        home.pause();
        Activity form = launch(CreateTeamActivity.class, create);
        ((TextView) form.findViewById(R.id.team_title_edit)).setText("Hikers");
        form.findViewById(R.id.team_submit_btn).performClick();
        waitFor(form::isFinishing);
        home.resume();
        // The new team's id is not known beforehand, so the test only checks that it is above
        // 3020. That id is then both the shown channel and the stored team.
        waitFor(() -> rows().size() == 3 && shownChannel() > 3020L);
        assertEquals(shownChannel(), CacheMap.getPreTeamId(main));
        assertEquals("Hikers", rowText(2));
        // A one-channel team keeps nothing of the five-slot set it replaced.
        assertEquals(String.valueOf(shownChannel()), slots());
        // For this team the profile button is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.profile_btn).getVisibility());
    }

    @Test
    public void joinWithADomainNeedsTheEmailLoginPlugin() throws Exception {
        // A configured domain relabels the add-team button to Join. A tap then ends in a refusal
        // toast, which is awaited because it is not shown synchronously.
        AppConfiguration.get().zorroDomain = "example.com";
        main = launchMain();
        waitFor(() -> rows().size() == 2);
        TextView join = (TextView) drawerMenu().getView().findViewById(R.id.tv_create_team);
        assertEquals("Join", join.getText().toString());
        drawerMenu().getView().findViewById(R.id.add_team_btn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sorry, your email is not a verified user of this domain", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressLeavesATeamAfterConfirming() throws Exception {
        main = launchMain();
        waitFor(() -> rows().size() == 2);
        // A long press on the team row opens a support AlertDialog. Confirming it leaves the team,
        // so the drawer drops to the single home row and profile 2001 lists no teams.
        rows().get(1).performLongClick();
        idle();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows().size() == 1);
        assertEquals(0, teamsOf(2001L).size());
    }

    @Test
    public void addMemberSendsThePickedProfileToTheTeam() throws Exception {
        setTransferInfo(3020L, "#TeamChatId=3001#TeamStreamId=3002#TeamBotId=3003#teamFreeMax=10#domain=example.com#rtAct=addMember://");
        openOnTeam();
        topBar().findViewById(R.id.top_right_btn).performClick();
        // A one-element array lets the polling lambda hand out the intent it found, since a lambda
        // can only capture effectively final locals.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        Intent pick = started[0].intent;
        assertEquals(SelectProfileActivity.class.getName(), pick.getComponent().getClassName());
        // The test expects request code 41 for the profile picker.
        assertEquals(41, started[0].requestCode);

        // The result carries parallel arrays of profile ids, account ids and names, here for one
        // pick. Success is observed on the backend, where profile 2002 then belongs to one team.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("profileIds", new long[]{2002L}).putExtra("accountIds", new long[]{1002L})
                .putExtra("accountNames", new String[]{"Ben Kim"}));
        waitFor(() -> teamsOf(2002L).size() == 1);
    }

    @Test
    public void removeMemberLeavesTheTeamAndResetsTheDrawer() throws Exception {
        setTransferInfo(3020L, "#TeamChatId=3001#TeamStreamId=3002#TeamBotId=3003#rtAct=removeMember://");
        openOnTeam();
        waitFor(() -> rows().size() == 2);
        topBar().findViewById(R.id.top_right_btn).performClick();
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After leaving, the home falls back to the default slots, the drawer keeps only the home
        // row, and the stored team id is reset to 0.
        waitFor(() -> slots().equals(DEFAULT_SET) && rows().size() == 1);
        assertEquals(0L, CacheMap.getPreTeamId(main));
        assertEquals(0, teamsOf(2001L).size());
    }

    @Test
    public void topBarButtonsRunTheirActionsAndTheAvatarRefreshes() throws Exception {
        setTransferInfo(3001L, "#Style=0#rtAct=me://#mtMenu=1469432");
        AppConfiguration.get().rtMenu = 3005L;
        ActivityController<MainActivity> home = controller(MainActivity.class, null);
        main = home.get();
        waitFor(() -> slots().equals(DEFAULT_SET));
        View bar = topBar();

        bar.findViewById(R.id.top_left_btn).performClick();
        waitFor(() -> drawerOpen(GravityCompat.START));

        bar.findViewById(R.id.top_right_btn).performClick();
        assertEquals(UserInfoActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        bar.findViewById(R.id.right_menu_btn).performClick();
        Intent rightMenu = nextStarted(main);
        assertEquals(EventTimelineActivity.class.getName(), rightMenu.getComponent().getClassName());
        assertEquals(3005L, rightMenu.getLongExtra("id", 0));

        // The avatar of the me:// button is drawn again once the home comes back after a change.
        ImageView avatar = (ImageView) bar.findViewById(R.id.top_right_btn);
        // The drawable is cleared first. A non-null image after the change event and a
        // pause/resume shows that the avatar is redrawn on resume.
        avatar.setImageDrawable(null);
        EventBus.getBus().post(new ChangedHeadIconEvent());
        home.pause().resume();
        assertNotNull(avatar.getDrawable());

        // The menu button lists the mtMenu channels under "Switch", which picks nothing; a
        // channel switches the home without saving it.
        bar.findViewById(R.id.menu_btn).performClick();
        // This menu is a platform android.app.AlertDialog rather than a support one, so the test
        // waits until the latest dialog has that type.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Switch", menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
        idle();
        // Picking "Switch" leaves the slots unchanged.
        assertEquals(DEFAULT_SET, slots());
        bar.findViewById(R.id.menu_btn).performClick();
        // The second menu is recognised by identity. Until it opens, getLatestDialog still returns
        // the first one.
        final android.app.AlertDialog first = menu;
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The position of "Discover" is searched for instead of fixed, since the menu lists
        // channels after its first item.
        int discover = 0;
        while (!"Discover".equals(menu.getListView().getAdapter().getItem(discover))) {
            discover++;
        }
        shadowOf(menu).clickOnItem(discover);
        // The home switches to channel 3002, yet the stored team id stays 0.
        waitFor(() -> shownChannel() == 3002L);
        assertEquals(0L, CacheMap.getPreTeamId(main));
    }

    @Test
    public void rightMenuOpensTheRightDrawer() throws Exception {
        setTransferInfo(3001L, "#Style=0#rtAct=menu://drawer");
        main = launchMain();
        waitFor(() -> slots().equals(DEFAULT_SET));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer().getDrawerLockMode(GravityCompat.END));
        topBar().findViewById(R.id.top_right_btn).performClick();
        waitFor(() -> drawerOpen(GravityCompat.END));
        assertFalse(drawerOpen(GravityCompat.START));
    }

    @Test
    public void cupidHomeShowsTheTeamsChannelsAsSegmentTabs() throws Exception {
        // With homeStyle 301 the container holds a MainCupidFragment instead of a
        // MainTeamFragment, as the cast below shows.
        AppConfiguration.get().homeStyle = 301;
        main = launchMain();
        MainCupidFragment cupid = (MainCupidFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        waitFor(() -> rows().size() == 2);
        rows().get(1).performClick();
        waitFor(() -> cupid.getCurrentEvent() != null);
        View view = cupid.getView();
        TabPager pager = (TabPager) view.findViewById(R.id.fragment_timeline_container);
        // The team's channels become three pager pages and three segment tabs, and the first page
        // is a SectionFragment for channel 3001.
        assertEquals(3, pager.getAdapter().getCount());
        ViewGroupTexts tabs = new ViewGroupTexts(view.findViewById(R.id.tabs));
        assertEquals("[Home, Actions, Discover]", tabs.toString());
        assertEquals(3001L, cupid.getCurrentEvent().ID.longValue());
        waitFor(() -> cupid.getChildFragmentManager().getFragments().size() == 3);
        assertTrue(cupid.getChildFragmentManager().getFragments().get(0) instanceof SectionFragment);

        // A tap on the third tab moves the pager to page 2 and makes 3002 the current event.
        tabs.child(2).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3002L, cupid.getCurrentEvent().ID.longValue());
    }

    @Test
    public void aLinkAndANotificationLandOnTheirTargets() throws Exception {
        // follow() checks that the link resolves to RedirectActivity and returns what that
        // activity starts. The link reaches the home as the actionUrl extra, and the home opens
        // channel 3002's timeline.
        Intent link = follow("redirect://3002");
        assertEquals("redirect://3002", link.getStringExtra("actionUrl"));
        main = launch(MainActivity.class, link);
        Intent event = nextStarted(main);
        assertEquals(EventTimelineActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(3002L, event.getLongExtra("id", 0));

        ActivityController<MainActivity> home = controller(MainActivity.class, follow("joinchat://4201"));
        main = home.get();
        Intent joined = nextStarted(main);
        assertEquals(RoomActivity.class.getName(), joined.getComponent().getClassName());
        assertEquals(4201L, joined.getLongExtra("roomid", 0));

        // A notification tap brings the running home back with the item to open.
        home.newIntent(new Intent(main, MainActivity.class).putExtra("notification", true)
                .putExtra("itemType", 3).putExtra("itemId", 4201L));
        Intent room = nextStarted(main);
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(4201L, room.getLongExtra("roomid", 0));
    }

    @Test
    public void theMeTabShowsTheNameSavedInTheEditScreen() throws Exception {
        View me = meTab();
        me.findViewById(R.id.edit_button).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // The edit button starts its screen for a result with request code 30.
        assertEquals(30, asked.requestCode);
        ActivityController<ContainerActivity> edit = controller(ContainerActivity.class, asked.intent);
        ((TextView) edit.get().findViewById(R.id.profile_first_edit)).setText("Anna");
        edit.get().findViewById(R.id.profile_save).performClick();
        waitFor(edit.get()::isFinishing);
        // The edit screen's result code and intent are handed back to the home by hand, because
        // the two activities run in separate controllers.
        shadowOf(main).receiveResult(asked.intent, shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
        // The saved first name is shown together with the existing last name once the home has
        // reloaded.
        waitFor(() -> "Anna Lee".equals(((TextView) me.findViewById(R.id.user_name_view)).getText().toString()));
    }

    @Test
    public void aTapOnMyFaceOnTheMeTabOpensTheCropForMyAccount() throws Exception {
        meTab().findViewById(R.id.head_icon_view).performClick();
        Intent crop = nextStarted(main);
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen gets the signed-in account's id and no URL extra.
        assertEquals(1001L, crop.getLongExtra("ACCOUNTID", 0));
        assertFalse(crop.hasExtra("URL"));
    }

    @Test
    public void logoutClosesTheHomeAndOpensLogin() throws Exception {
        main = launchMain();
        waitFor(() -> slots().equals(DEFAULT_SET));
        // A local logout finishes the home, starts login and clears GID.
        ActivityHelper.logoutLocal(main);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertNull(AppConfiguration.get().GID);
    }

    // ------------------------------------------------------------------ helpers

    private <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // it is recorded for teardown.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c;
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        return controller(type, intent).get();
    }

    private MainActivity launchMain() {
        return launch(MainActivity.class, null);
    }

    /** A link as the system hands it on: to the activity whose VIEW filter takes it; gives what that starts. */
    private Intent follow(String link) throws Exception {
        // The BROWSABLE category matches a link followed from a browser. Resolving through the
        // package manager checks that the manifest routes it to RedirectActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(RedirectActivity.class.getName(),
                view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        return nextStarted(launch(RedirectActivity.class, view));
    }

    /** The Me tab (the home's last slot) once its profile has loaded. */
    private View meTab() throws Exception {
        main = launchMain();
        waitFor(() -> slots().equals(DEFAULT_SET));
        main.findViewById(R.id.profile_btn).performClick();
        // Index 4 is the fifth slot, which is UserInfoFragment in DEFAULT_SET.
        View me = home().getChildFragmentManager().getFragments().get(4).getView();
        // The name text is empty until the profile arrives, so a non-empty name marks the tab as
        // loaded.
        waitFor(() -> ((TextView) me.findViewById(R.id.user_name_view)).getText().length() > 0);
        return me;
    }

    /** Ann's stored team is 3020, as after picking it in the drawer. */
    private void openOnTeam() throws Exception {
        final TestBackend.Result<Event> team = new TestBackend.Result<>();
        // The team event is loaded and its id stored before the home launches, so the home opens
        // on the team.
        EventProxy.getInstance().getEvent(3020L, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                team.set(ret, error, event);
            }
        });
        team.get();
        CacheMap.setPreTeamId(RuntimeEnvironment.getApplication(), 3020L);
        main = launchMain();
        waitFor(() -> slots().equals(TEAM_SET));
    }

    private MainTeamFragment home() {
        return (MainTeamFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** The home slots in order: each TabFragment's channel id ("?" until loaded), or the fragment's class. */
    private String slots() {
        StringBuilder s = new StringBuilder();
        // Each slot is followed by a space, and trim() drops the last one so the result compares
        // directly with the constants.
        for (Fragment f : home().getChildFragmentManager().getFragments()) {
            if (f instanceof TabFragment) {
                Event e = ((TabFragment) f).getCurrentEvent();
                s.append(e == null ? "?" : e.ID);
            } else {
                s.append(f.getClass().getSimpleName());
            }
            s.append(' ');
        }
        return s.toString().trim();
    }

    /** The shown home slot's view: its top bar and pages. */
    private View topBar() {
        for (Fragment f : home().getChildFragmentManager().getFragments()) {
            // Returns the first child that is not hidden, or null if every slot is hidden.
            if (!f.isHidden()) {
                return f.getView();
            }
        }
        return null;
    }

    private long shownChannel() {
        for (Fragment f : home().getChildFragmentManager().getFragments()) {
            // Returns 0 when no visible tab has loaded its event, so waits that compare against a
            // channel id keep polling.
            if (!f.isHidden() && f instanceof TabFragment && ((TabFragment) f).getCurrentEvent() != null) {
                return ((TabFragment) f).getCurrentEvent().ID;
            }
        }
        return 0;
    }

    private DrawerLayout drawer() {
        return (DrawerLayout) main.findViewById(R.id.main_drawer_layout);
    }

    /** Whether that drawer has slid fully open (the slide runs on computeScroll, which nothing draws here). */
    private boolean drawerOpen(int gravity) {
        // The drawer slides only through computeScroll, so calling it on each poll moves the slide
        // toward its end state.
        drawer().computeScroll();
        return drawer().isDrawerOpen(gravity);
    }

    private DrawerMenuFragment drawerMenu() {
        return (DrawerMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_left_drawer);
    }

    private List<View> rows() {
        RecyclerView list = (RecyclerView) drawerMenu().getView().findViewById(R.id.list_view);
        List<View> rows = new ArrayList<>();
        // Only positions whose view holder is bound are returned. rows().size() therefore counts
        // laid-out rows, not the adapter's item count.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                rows.add(holder.itemView);
            }
        }
        return rows;
    }

    private String rowText(int row) {
        return ((TextView) rows().get(row).findViewById(R.id.text_view)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<Event> teamsOf(long profileId) throws Exception {
        final TestBackend.Result<List<Event>> reply = new TestBackend.Result<>();
        // Asks for profile 6's list kind with the refresh flag set and returns the events the
        // callback delivers.
        EventProxy.getInstance().getList(String.valueOf(profileId), 6, true, new EventCallback() {
            @Override
            public void callback(List<Event> events) {
                reply.set(ret, error, events);
            }
        });
        return reply.get();
    }

    /** Updates an event on the stand-in: its TransferInfo, plus more field/value pairs. */
    private static void setTransferInfo(long id, String info, String... more) throws Exception {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("transferinfo", info));
        // more is read as name/value pairs, so it must have an even length.
        for (int i = 0; i < more.length; i += 2) {
            params.add(new NameValue(more[i], more[i + 1]));
        }
        final TestBackend.Result<Event> reply = new TestBackend.Result<>();
        EventProxy.getInstance().eventApi(id, params, new EventCallback() {
            @Override
            public void callback(Event event) {
                reply.set(ret, error, event);
            }
        });
        reply.get();
        // ret 1 is the success the test requires before continuing.
        assertEquals(1, reply.ret);
    }

    private static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // Each successful poll consumes one started intent from the shadow, so consecutive calls
        // return consecutive starts.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The texts of a tab strip's tabs (SegmentTabLayout holds one row of TextViews). */
    private static class ViewGroupTexts {
        private final android.view.ViewGroup row;

        ViewGroupTexts(View tabs) {
            // The tab strip's first child is the row that holds one TextView per tab.
            row = (android.view.ViewGroup) ((android.view.ViewGroup) tabs).getChildAt(0);
        }

        View child(int i) {
            return row.getChildAt(i);
        }

        @Override
        public String toString() {
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < row.getChildCount(); i++) {
                texts.add(((TextView) row.getChildAt(i)).getText().toString());
            }
            return texts.toString();
        }
    }
}
