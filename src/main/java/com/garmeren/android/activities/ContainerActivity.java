/*
 * Hosts one screen at a time in a single container view, choosing the fragment to build from an
 * int "flag" extra and feeding it the other extras that the static go, goForResult, goForCash,
 * goContact and reflectForResult helpers put into the launching intent. onCreate reads the flag,
 * builds the fragment (some cases also hide or show the action bar or set its title) and replaces
 * the container's content with it. From onCreate until onDestroy the activity is registered on the
 * shared event bus: a language switch finishes it, and pair or quiz events add a new fragment on
 * top in the same container. The fragment field holds the fragment built last, and activity
 * results are forwarded to it.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.garmeren.android.ComponentFragment;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.events.SwitchLanguageEvent;
import com.garmeren.android.fragments.AddContactFragment;
import com.garmeren.android.fragments.AppMusicFragment;
import com.garmeren.android.fragments.BindStripeAccountFragment;
import com.garmeren.android.fragments.CardFragment;
import com.garmeren.android.fragments.CashAdmireFragment;
import com.garmeren.android.fragments.EnterTextFragment;
import com.garmeren.android.fragments.LargeImageFragment;
import com.garmeren.android.fragments.MoreFragment;
import com.garmeren.android.fragments.NewFriendsFragment;
import com.garmeren.android.fragments.ProfileUpdateFragment;
import com.garmeren.android.fragments.QrCodeFragment;
import com.garmeren.android.fragments.QrcodeSigninFragment;
import com.garmeren.android.fragments.RoomUpdateFragment;
import com.garmeren.android.fragments.SettingFragment;
import com.garmeren.android.fragments.VideoFragment;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemBarTintManager;
import com.garmeren.android.view.audio.fragment.AudioChooseFragment;
import com.garmeren.module.cupid.event.ShowPairEvent;
import com.garmeren.module.cupid.event.ShowQuizEvent;
import com.garmeren.module.cupid.fragment.CollegeMapDetailFragment;
import com.garmeren.module.cupid.fragment.PairFragment;
import com.garmeren.module.cupid.fragment.UserProfileDetailFragment;
import com.garmeren.module.sat.SatUserStatusFragment;
import com.garmeren.module.zorro.fragment.VoteLandingPageFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ContainerActivity extends DefaultActivity {

    /**
     * Values of the "flag" extra that onCreate switches on; callers pass one of them as the type
     * argument of the launch helpers.
     */
    public final static int FRAGMENT_MORE = 0;
    public final static int FRAGMENT_ADD_FROM_CONTACT = 1;
    public final static int FRAGMENT_NEW_FRIENDS = 2;
    public final static int FRAGMENT_QRCODE = 3;
    public final static int FRAGMENT_IMAGE = 4;
    public final static int FRAGMENT_UPDATE_USERINFO = 5;
    public final static int FRAGMENT_UPDATE_PASSWORD = 7;
    public final static int FRAGMENT_UPDATE_ROOM = 8;
    public final static int FRAGMENT_ENTER_TEXT = 9;
    public final static int FRAGMENT_SETTING = 10;
    public final static int FRAGMENT_ENTER_CASH_AMOUNT = 11;
    public final static int FRAGMENT_VIDEO = 12;
    public final static int FRAGMENT_QRCODE_SIGNIN = 13;
    public final static int FRAGMENT_BIND_STRIPE_ACCOUNT = 14;
    public final static int FRAGMENT_ADD_MUSIC = 15;
    public final static int FRAGMENT_APP_MUSIC = 16;
    public final static int FRAGMENT_ZORRO_PULL = 17;
    public final static int FRAGMENT_ZORRO_QUZI = 18;
    public final static int FRAGMENT_SAT_USER_STATUS = 19;
    public final static int FRAGMENT_SAT_SUBJECT_CHAT = 20;
    public final static int FRAGMENT_CUPID_TRIVIA = 21;
    public final static int FRAGMENT_CUPID_TYPE = 22;
    public final static int FRAGMENT_VOTE_RECEIVE_TYPE = 24;
    /**
     * -1 is also the default onCreate uses when the intent carries no "flag" extra, so an intent
     * without one lands in this case.
     */
    public final static int FRAGMENT_REFLECT = -1;// fragment created by reflection from CLASS_PATH
    /**
     * Extra key whose string value is handed to PluginManager.getPlugin in the FRAGMENT_REFLECT
     * case; callers of reflectForResult put it into their bundle.
     */
    public final static String CLASS_PATH = "class_path";
    /**
     * Although private, its case is still reached by any caller that passes the value 23 to a go
     * overload taking a Long number.
     */
    private static final int OTHERS_CUPID_PROFILE = 23;
    private ActionBar actionBar;

    /**
     * The fragment built last: set in onCreate, replaced by whenShowPair and whenShowQuiz, and the
     * target onActivityResult forwards to; fragments added before it stay in the container but are
     * no longer referenced here.
     */
    private Fragment fragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // Paired with the unregister in onDestroy, so the @Subscribe methods below receive events
        // for the activity's whole life.
        EventBus.getBus().register(this);
        // Kept in a field because the cases below and whenShowPair hide or show the bar after
        // onCreate has run.
        actionBar = getSupportActionBar();
        SystemBarTintManager mTintManager = new SystemBarTintManager(this);

        // enable status bar tint
        mTintManager.setStatusBarTintEnabled(true);
        int flag = getIntent().getIntExtra("flag",-1);
        // Only the FRAGMENT_CUPID_TYPE case uses it; it comes from the go overload that takes a
        // list of events, and other launches read the 0 default.
        int index = getIntent().getIntExtra("index",0);
        switch (flag) {
            case FRAGMENT_MORE:
                fragment = new MoreFragment();
                break;
            case FRAGMENT_ADD_FROM_CONTACT:
                // The title comes from goContact or from an overload that takes a title; without
                // that extra the fragment receives null.
                fragment = AddContactFragment.newInstance(getIntent().getStringExtra("title"));
                break;
            case FRAGMENT_NEW_FRIENDS:
                fragment = new NewFriendsFragment();
                break;
            case FRAGMENT_QRCODE:
                // Matches the go overload that takes title, content and a byte array.
                fragment = QrCodeFragment.newInstance(getIntent().getStringExtra("title"), getIntent().getStringExtra("content"), getIntent().getByteArrayExtra("data"));
                break;
            case FRAGMENT_IMAGE:
                // The image, video and vote cases hide the action bar for this screen; the two
                // cupid detail cases explicitly show it.
                actionBar.hide();
                fragment = LargeImageFragment.newInstance(getIntent().getStringExtra("content"));
                break;
            case FRAGMENT_UPDATE_USERINFO:
                // Same fragment class as FRAGMENT_UPDATE_PASSWORD; only the argument, 0 here and 1
                // there, differs.
                fragment = ProfileUpdateFragment.newInstance(0);
                break;

            case FRAGMENT_UPDATE_PASSWORD:
                fragment = ProfileUpdateFragment.newInstance(1);
                break;
            case FRAGMENT_UPDATE_ROOM:
                // "number" is read as a long, so the intent must have put it as a long or Long, as
                // go(context, type, Long number) does; a missing or differently typed value gives
                // 0.
                fragment = RoomUpdateFragment.newInstance(getIntent().getLongExtra("number", 0));
                break;
            case FRAGMENT_SETTING:
                fragment = new SettingFragment();
                break;
            case FRAGMENT_ENTER_TEXT:
                // The four strings come from the goForResult overloads; the one with a postid
                // stores it under "extra", and the shorter one leaves it null.
                fragment = EnterTextFragment.newInstance(getIntent().getStringExtra("title"), getIntent().getStringExtra("hint"), getIntent().getStringExtra("content"), getIntent().getStringExtra("extra"));
                break;
            case FRAGMENT_ENTER_CASH_AMOUNT:
                // Opened by goForCash with request code 24, or by goForResult with only a title.
                fragment = CashAdmireFragment.newInstance(getIntent().getStringExtra("title"));
                break;
            case FRAGMENT_VIDEO:
                actionBar.hide();
                fragment = VideoFragment.newInstance(getIntent().getStringExtra("content"));
                break;
            case FRAGMENT_QRCODE_SIGNIN:
                fragment = QrcodeSigninFragment.newInstance(getIntent().getStringExtra("content"));
                break;
            case FRAGMENT_BIND_STRIPE_ACCOUNT:
                fragment = BindStripeAccountFragment.newInstance();
                break;
            case FRAGMENT_ADD_MUSIC:
                fragment = AudioChooseFragment.newInstance(getIntent().getStringExtra("title"));
                break;
            case FRAGMENT_APP_MUSIC:
                // A fixed English title rather than a string resource.
                setActionBarTitle("App Music");
                fragment = AppMusicFragment.newInstance(getIntent().getLongExtra("number", 0));
                break;
            //SAT
            case FRAGMENT_SAT_USER_STATUS:
                // The text extra serves both as the screen title and as the fragment's second
                // argument; it comes from the go overloads that take a text.
                setActionBarTitle(getIntent().getStringExtra("text"));
                fragment = SatUserStatusFragment.newInstance(getIntent().getLongExtra("number", 0), getIntent().getStringExtra("text"), 1);
                break;
            //trivia
            case FRAGMENT_CUPID_TRIVIA:
                // Asks for the profile of accountId asynchronously to title the screen; the
                // fragment below is built and shown without waiting for the answer.
                UserProxy.getInstance().getProfile(getIntent().getLongExtra("accountId", 0),true, new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        // runOnUiThread puts the title update on the main thread whichever thread
                        // the callback arrives on.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null event leaves the title as it was.
                                if (event != null) {
                                    setActionBarTitle(event.DeviceName);
                                }
                            }
                        });
                    }
                });
                // channelId and chatIds come from the six-argument go overload; whenShowQuiz
                // repeats this same call.
                fragment = CardFragment.newInstance(this, 2,
                        getIntent().getLongExtra("channelId", 0), getIntent().getLongArrayExtra("chatIds"));
                break;
            case FRAGMENT_CUPID_TYPE:
                actionBar.show();
                // The list is the "events" extra (Gson JSON) and the index the "index" extra.
                fragment = CollegeMapDetailFragment.newInstance(new Gson().<List<Event>>fromJson(
                        getIntent().getStringExtra("events"), new TypeToken<List<Event>>() {}.getType()), index);
                break;
            case OTHERS_CUPID_PROFILE:
            actionBar.show();
            // "number" is read as a long, as put by go(context, type, Long number).
            fragment = UserProfileDetailFragment.newInstances(getIntent().getLongExtra("number", 0));
            break;
            case FRAGMENT_VOTE_RECEIVE_TYPE:
                actionBar.hide();
                // "number" is read as an int here, matching the go overload that stores index as
                // an int under that key; channelId and chatId are read back as longs.
                fragment = VoteLandingPageFragment.newInstance(
                        getIntent().getLongExtra("channelId", 0),
                        getIntent().getIntExtra("number", 0),
                        getIntent().getLongExtra("chatId", 0));
                break;
            // fragment created by reflection from CLASS_PATH
            case FRAGMENT_REFLECT: {
                // The object is cast to Fragment and then to ComponentFragment, so the named class
                // must be both; it receives all the extras, including flag and class_path.
                fragment = (Fragment) PluginManager.getPlugin(
                        getIntent().getStringExtra(CLASS_PATH));
                ComponentFragment component = (ComponentFragment) fragment;
                component.setBundle(getIntent().getExtras());
                break;
            }
        }
        // Stays null when the flag matches no case, and then the container is left empty. replace
        // drops the fragments the system restored, so a recreated screen holds only the new one.
        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .show(fragment)
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        // Balances the register in onCreate so the bus holds no reference to a destroyed activity.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void whenSwitchLanguage(SwitchLanguageEvent ev) {
        // The bus calls this for every SwitchLanguageEvent posted while the activity is
        // registered.
        finish();
    }

    /**
     * Each launch helper builds an explicit intent to this activity holding the flag plus the
     * extras its matching case in onCreate reads.
     */
    public static void go(Context context, int type) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", type);
        context.startActivity(intent);
    }

    /**
     * The title is put, but the FRAGMENT_CUPID_TRIVIA case reads none; it titles the screen from
     * the profile of accountId.
     */
    public static void go(Context context, int type, long channelId, long[] passedChatIds, String title, long accountId) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", type);
        intent.putExtra("channelId", channelId);
        intent.putExtra("chatIds", passedChatIds);
        intent.putExtra("title", title);
        intent.putExtra("accountId", accountId);
        context.startActivity(intent);
    }

    public static void go(Context context, int type, String content) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", type);
        intent.putExtra("content", content);
        context.startActivity(intent);
    }

    /**
     * index is stored as an int under "number", which is the type the FRAGMENT_VOTE_RECEIVE_TYPE
     * case reads.
     */
    public static void go(Context context, int type, int index, Long channelId, Long chatId) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", type);
        intent.putExtra("number", index);
        intent.putExtra("chatId", chatId);
        intent.putExtra("channelId", channelId);
        context.startActivity(intent);
    }

    /**
     * A boxed Long binds to putExtra's Serializable overload; getLongExtra still returns its
     * value, and a null number reads back as the 0 default.
     */
    public static void go(Context context, int type, Long number) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", type);
        intent.putExtra("number", number);
        context.startActivity(intent);
    }

    public static void go(Context context, int type, Long number, String text) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", type);
        intent.putExtra("number", number);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    public static void go(Context context, int type, Long number, Long cnumber, String text) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", type);
        intent.putExtra("number", number);
        intent.putExtra("cnumber", cnumber);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    public static void go(Context context, int type, String title, String content, byte[] data) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", type);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }

    /**
     * Started for a result, so the caller sees requestCode again in its own onActivityResult.
     */
    public static void goForResult(Activity context, int type, int requestCode, String title, String hint, String content) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", type);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("content", content);
        context.startActivityForResult(intent, requestCode);
    }

    public static void goForResult(Activity context, int type, int requestCode, String title) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", type);
        intent.putExtra("title", title);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * postid goes under the "extra" key that the FRAGMENT_ENTER_TEXT case reads as its fourth
     * argument.
     */
    public static void goForResult(Activity context, int type, int requestCode, String title, String hint, String content, String postid) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", type);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("content", content);
        intent.putExtra("extra", postid);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * The intent carries the flag, the index and the list as Gson JSON under "events", so the screen
     * gets its own list back when the system recreates it.
     */
    public static void go(Activity context, List<Event> datas, int index, int type) {
        Intent intent = new Intent(context, ContainerActivity.class);
        // Event must round-trip through Gson, because the FRAGMENT_CUPID_TYPE case parses this
        // JSON back with a TypeToken for List<Event>.
        intent.putExtra("events", new Gson().toJson(datas));
        intent.putExtra("flag", type);
        intent.putExtra("index", index);
        context.startActivity(intent);
    }

    public static void goForCash(Activity context, String title) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_ENTER_CASH_AMOUNT);
        intent.putExtra("title", title);
        // The request code is fixed at 24, so the caller must match that value in its
        // onActivityResult.
        context.startActivityForResult(intent, 24);
    }

    public static void goContact(Activity context) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", ContainerActivity.FRAGMENT_ADD_FROM_CONTACT);
        // The title is the localized contact_friends string taken from the caller's resources.
        intent.putExtra("title", context.getResources().getString(R.string.contact_friends));
        context.startActivity(intent);
    }


    // starts this activity with a bundle that carries the flag and the CLASS_PATH of the fragment
    public static void reflectForResult(Activity act,
                                        Bundle bundle, int requestCode){
        Intent intent = new Intent(act, ContainerActivity.class);
        // Every bundle entry becomes an extra, so the bundle supplies "flag" (FRAGMENT_REFLECT, or
        // no flag at all, which reads as -1) and CLASS_PATH.
        intent.putExtras(bundle);
        act.startActivityForResult(intent, requestCode);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, is also passed to the fragment held in the
        // field, which after a pair or quiz event is the newest one.
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe
    public void whenShowPair(ShowPairEvent ev){
        if(ev != null){
            actionBar.hide();
            // Hides the bar and adds the pair fragment with add rather than replace, so it sits on
            // top of the existing fragments; the field now points to it.
            fragment = PairFragment.newInstance(
                    ev.sum,
                    ev.correctNumber,
                    ev.activeUserId,
                    ev.accessedUserId,
                    ev.channelId
            );
            if(fragment!=null){
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragment_container, fragment)
                        .show(fragment)
                        .commit();
            }
        }
    }


    @Subscribe
    public void whenShowQuiz(ShowQuizEvent ev){
        if(ev != null){
            // Reads channelId and chatIds from this activity's launch intent, so it builds the
            // same card screen as the FRAGMENT_CUPID_TRIVIA case and adds it on top.
            fragment = CardFragment.newInstance(this, 2, getIntent().getLongExtra("channelId", 0), getIntent().getLongArrayExtra("chatIds"));
            if(fragment!=null){
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragment_container, fragment)
                        .show(fragment)
                        .commit();
            }
        }
    }
}
