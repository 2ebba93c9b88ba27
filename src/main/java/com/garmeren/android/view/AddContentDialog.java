/*
 * Presents a full-screen grid of ways to add content to an event, such as live video, audio,
 * screen recording, pictures, links and push streaming, and opens the matching screen when one is
 * tapped. Callers use the static show, which on Android M and later needs
 * SystemUtil.requestRecordPermission to return true, then builds the fragment with the event id in
 * its arguments and fills the action list before showing it. A tap fetches the event again through
 * EventProxy, may ask the user to turn on GPS, and otherwise routes by the entry's Content type in
 * jumpTo. The poollive app build gets its own action set, layout, theme and picture flow.
 */
package com.garmeren.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChatFormActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.PersonalTweetsLiveActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.activities.ScreenRecordActivity;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.Apps;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class AddContentDialog extends DialogFragment {

    private static final String TAG = "AddContentDialog";
    private ActionAdapter listAdapter;
    private View contentView;
    private RecyclerView listView;
    private LinearLayoutManager mLayoutMgr;
    /**
     * Event that content is being added to; set by init and handed to the recorder, screen-record
     * and form screens.
     */
    private Long mEventId;
    /**
     * Host activity captured in init; onCreate treats a null value as the sign that init has not
     * run for this instance.
     */
    private FragmentActivity mActivity;

    /**
     * Menu entries in display order, filled by init and read by the adapter by position.
     */
    private List<Content> actions = new ArrayList<>();

    /**
     * Set once the overlay-permission prompt has been shown, so a later screen-record tap on the
     * same dialog goes on to broadcasting even if the permission is still missing.
     */
    private boolean askedFloatWindow = false;

    public interface AddCallback {
        public void callback(boolean ret, Event val);
    }

    /**
     * One menu entry: a type constant that jumpTo dispatches on, a display title and a drawable
     * resource id for its icon.
     */
    private class Content {
        public static final int TYPE_LIVEVIDEO = 0;
        public static final int TYPE_LIVEAUDIO = 1;
        public static final int TYPE_REMUX = 2;
        public static final int TYPE_PICTURE = 3;
        public static final int TYPE_LINK = 4;
        public static final int TYPE_SHORTVIDEO = 5;
        public static final int TYPE_SCREENRECORD = 6;
        public static final int TYPE_PUSHSTREAMING = 7;
        public static final int TYPE_ADVERTISEMENT = 8;
        public static final int TYPE_BANDER = 9;
        public static final int TYPE_TEST = 100;
        public int type;
        public int image;
        public String title;

        public Content(int type, String title, int image) {
            this.type = type;
            this.title = title;
            this.image = image;
        }

    }

    /**
     * Fills actions by app build and by the host user's account age. Every build starts with live
     * video; further entries need more than Constant.TIME_ONE_DAY * 2 to have passed since the
     * user's CreateTime, and the last tier also needs AppConfiguration's EXPIRED_TIME to lie in
     * the future.
     */
    private void init(FragmentActivity activity, Long eventId) {
        mActivity = activity;
        mEventId = eventId;
        if ("poollive".equals(AppConfiguration.get().APP)) {
            actions.add(new Content(Content.TYPE_LIVEVIDEO, mActivity.getString(R.string.live_video), R.mipmap.poillive_livevideo));
            User user = UserProxy.getInstance().getHostUser();
            // poollive: web upload after the age check, and push streaming only while EXPIRED_TIME
            // is still ahead, so at most three entries.
            if (System.currentTimeMillis() - user.CreateTime > (Constant.TIME_ONE_DAY * 2L)) {
                actions.add(new Content(Content.TYPE_PICTURE, mActivity.getString(R.string.web_upload), R.mipmap.poollive_photo));
                if (AppConfiguration.get().EXPIRED_TIME > System.currentTimeMillis()) {
                    actions.add(new Content(Content.TYPE_PUSHSTREAMING, mActivity.getString(R.string.push_stream), R.mipmap.poollive_plug_flow));
                }
            }
        } else {
            // Other builds always list live video, live audio and screen recording; short video
            // and picture follow the age check, link and remux also the expiry check. A user
            // created one day ago therefore sees only the first three, a full list has seven.
            actions.add(new Content(Content.TYPE_LIVEVIDEO, mActivity.getString(R.string.live_video), R.mipmap.add_livevideo));
            actions.add(new Content(Content.TYPE_LIVEAUDIO, mActivity.getString(R.string.live_audio), R.mipmap.add_liveaudio));
            actions.add(new Content(Content.TYPE_SCREENRECORD, mActivity.getString(R.string.record_screen), R.mipmap.add_screenrecord));
            User user = UserProxy.getInstance().getHostUser();
            if (System.currentTimeMillis() - user.CreateTime > (Constant.TIME_ONE_DAY * 2L)) {
                actions.add(new Content(Content.TYPE_SHORTVIDEO, mActivity.getString(R.string.short_video), R.mipmap.add_shortvideo));
                actions.add(new Content(Content.TYPE_PICTURE, mActivity.getString(R.string.picture), R.mipmap.add_picture));
                if (AppConfiguration.get().EXPIRED_TIME > System.currentTimeMillis()) {
                    actions.add(new Content(Content.TYPE_LINK, mActivity.getString(R.string.link), R.mipmap.add_videolink));
                    actions.add(new Content(Content.TYPE_REMUX, mActivity.getString(R.string.remux), R.mipmap.add_remux));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the fragment, fields set by init are empty, so they are
        // rebuilt from the eventId argument; a dialog opened through show already has mActivity
        // and skips this.
        if (mActivity == null && getArguments() != null) {
            init(getActivity(), (Long) getArguments().getSerializable("eventId"));
        }
        // poollive gets a translucent full-screen theme to go with its bottom layout; other builds
        // get an opaque black full-screen theme.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        } else {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if ("poollive".equals(AppConfiguration.get().APP)) {
            contentView = inflater.inflate(R.layout.dialog_add_chat_action_buttom, container, false);
        } else {
            contentView = inflater.inflate(R.layout.dialog_add_chat_action, container, false);
        }
        // Both layouts must contain close_btn, which only dismisses the dialog.
        contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        listView = (RecyclerView) contentView.findViewById(R.id.add_action_list_view);
        // Two columns: a seven-entry list fills four rows, the last holding one cell.
        mLayoutMgr = new GridLayoutManager(getActivity(), 2);
        if ("poollive".equals(AppConfiguration.get().APP)) {
            // Applied only for poollive, matching the bottom layout inflated above.
            Apps.setBottomDialog(getDialog(), getContext());
        }
        listAdapter = new ActionAdapter();
        listView.setLayoutManager(mLayoutMgr);
        listView.setAdapter(listAdapter);
        return contentView;
    }


    /**
     * Views of one grid cell plus the Content bound to it; the holder stores itself as the item
     * view's tag, which is how the shared click listener finds the tapped entry.
     */
    private class ActionViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public ImageView iconView;

        Content content;

        public ActionViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            itemView.setTag(this);
        }

        public void bindData(Content c) {
            this.content = c;
            textView.setText(content.title);
            iconView.setImageResource(c.image);
        }
    }

    private class ActionAdapter extends RecyclerView.Adapter<ActionViewHolder> {

        /**
         * One listener shared by every cell. It fetches the event for mEventId again and continues
         * only when the request reports ret 1, returns an event and the fragment still has an
         * activity; the UI work is posted with runOnUiThread so dialogs and launches run on the
         * main thread.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                EventProxy.getInstance().getEvent(mEventId, new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        // A failed fetch, a null event or a detached fragment drops the tap
                        // without any message.
                        if (this.ret == 1 && event != null && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Events carrying a geoOn transfer flag need GPS: when
                                    // SystemUtil.checkGPS reports it off the user is offered the
                                    // location settings instead, and has to tap the entry again
                                    // afterwards.
                                    if (event.hasTransferInfo("geoOn") && !SystemUtil.checkGPS(getContext())) {
                                        new AlertDialog.Builder(getContext(), R.style.GarmerenDialog)
                                                .setMessage(R.string.tip_open_gps_for_broadcast)
                                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                        // The prompt closes before the GPS settings open;
                                                        // this add dialog stays open behind them.
                                                        SystemUtil.goSetGPS(getContext());
                                                    }
                                                })
                                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                })
                                                .show();
                                    } else {
                                        jumpTo(view);
                                    }
                                }
                            });
                        }
                    }

                    // Routes by the tapped holder's Content type to its screen, then dismisses
                    // this dialog. Live video and audio open the same recorder, told apart by the
                    // last argument, 0 or 1. The only path that returns early is the first
                    // screen-record tap without overlay permission, which leaves the dialog open.
                    private void jumpTo(final View view) {
                        ActionViewHolder holder = (ActionViewHolder) view.getTag();
                        if (holder.content.type == Content.TYPE_LIVEVIDEO) {
                            HLSRecorderActivity.goActivity(getActivity(), mEventId, null, 0);
                        } else if (holder.content.type == Content.TYPE_LIVEAUDIO) {
                            HLSRecorderActivity.goActivity(getActivity(), mEventId, null, 1);
                        } else if (holder.content.type == Content.TYPE_SCREENRECORD) {
                            // Screen recording needs the draw-over-other-apps permission; the
                            // first time it is missing, the user is asked and may be sent to the
                            // overlay settings, with request code 35 going to the host activity.
                            if (!askedFloatWindow && !SystemUtil.canFloatWindow(mActivity)) {
                                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips)
                                        .setMessage(R.string.tip_allow_popup_float_window)
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The package: URI points the overlay settings
                                                // screen at this app.
                                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                                intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                                mActivity.startActivityForResult(intent, 35);
                                            }
                                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                                // Set before returning, so a second tap goes straight to
                                // ScreenRecordActivity whether or not the user granted the
                                // permission.
                                askedFloatWindow = true;
                                return;
                            }
                            ScreenRecordActivity.goBroadcast(getActivity(), mEventId);
                        } else if (holder.content.type == Content.TYPE_SHORTVIDEO) {
                            // Short video: poollive builds open the configured profile story,
                            // others the video picker.
                            if ("poollive".equals(AppConfiguration.get().APP)) {
                                StoryActivity.go(mActivity, AppConfiguration.get().profileStoryId);
                            } else {
                                PickVideoActivity.pickVideoForContent(getActivity());
                            }
                        } else if (holder.content.type == Content.TYPE_PICTURE) {
                            // poollive offers its own photo-or-video chooser through showDialog;
                            // other builds go straight to the photo picker.
                            if ("poollive".equals(AppConfiguration.get().APP)) {
                                showDialog();
                            } else {
                                PickPhotoActivity.pickPhotoForBroadcast(getActivity(), 1);
                            }

                        } else if (holder.content.type == Content.TYPE_LINK) {
                            ChatFormActivity.doLinkForm(getActivity(), mEventId);

                        } else if (holder.content.type == Content.TYPE_REMUX) {
                            ChatFormActivity.doRemuxForm(getActivity(), mEventId);
                        } else if (holder.content.type == Content.TYPE_PUSHSTREAMING) {
                            PersonalTweetsLiveActivity.goActivity(getContext());
                        } else if (holder.content.type == Content.TYPE_ADVERTISEMENT) {
                            PersonalTweetsLiveActivity.goActivity(getActivity(), 1);
                        } else if (holder.content.type == Content.TYPE_BANDER) {
                            PersonalTweetsLiveActivity.goActivity(getActivity(), 2);
                        } else if (holder.content.type == Content.TYPE_TEST) {
                            // The activity class is looked up by name at run time, so this code
                            // compiles without that module; if the class is absent the exception
                            // is printed and the dialog still dismisses.
                            try {
                                Class clazz = Class.forName("com.garmeren.arcore.unity.UnityPlayerActivity");
                                Intent mIntent = new Intent(getContext(), clazz);//新建一个android.content.Intent对象
                                mIntent.putExtra("model_url", "http://192.168.31.127:8080/test/Zombie");
                                mIntent.putExtra("model_name", "Zombie");
                                mIntent.putExtra("model_version", 100);
                                getContext().startActivity(mIntent);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached for every type except the early screen-record return, including
                        // types with no matching branch.
                        dismiss();
                    }


                });
            }
        };

        @Override
        public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_chat_action_list_item_view, parent, false);
            ActionViewHolder holder = new ActionViewHolder(itemView);
            // The listener is attached once per created view, not on each bind; the tag set by the
            // holder tells it which entry a recycled view currently shows.
            itemView.setOnClickListener(onClickListener);
            return holder;
        }

        @Override
        public void onBindViewHolder(ActionViewHolder holder, int position) {
            // Positions map straight onto actions in the order init built them.
            holder.bindData(actions.get(position));
        }

        @Override
        public int getItemCount() {
            return actions.size();
        }
    }

    /**
     * Commits through the host's support fragment manager with no transition under the tag
     * addchataction; needs init to have set mActivity first.
     */
    private void showView() {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        show(ft, "addchataction");
    }

    /**
     * On Android M and later the dialog appears only when SystemUtil.requestRecordPermission
     * returns true, otherwise this call shows nothing; earlier versions show it directly.
     */
    public static void show(FragmentActivity activity, Long eventId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (SystemUtil.requestRecordPermission(activity)) {
                executeShow(activity, eventId);
            }
        } else {
            executeShow(activity, eventId);
        }
    }

    /**
     * eventId goes into the arguments for recreation in onCreate and into init, so the action list
     * is filled before the fragment attaches.
     */
    private static void executeShow(FragmentActivity activity, Long eventId) {
        AddContentDialog dialog = new AddContentDialog();
        Bundle args = new Bundle();
        args.putSerializable("eventId", eventId);
        dialog.setArguments(args);
        dialog.init(activity, eventId);
        dialog.showView();
    }

    /**
     * Bottom sheet offering photo or video upload for poollive's picture entry; it is a plain
     * Dialog apart from this fragment, full width, wrap height, closable by touching outside.
     */
    public void showDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.serch_picorvideo_dialog, null);
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog_background);

        TextView picBtn = view.findViewById(R.id.select_pic_poollive);
        TextView videoBtn = view.findViewById(R.id.select_Video_poollive);
        TextView abolishBtn = view.findViewById(R.id.select_abolish_poollive);

        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams wl = window.getAttributes();

        wl.x = 0;
        // y takes the whole display height in pixels from Display.getHeight.
        wl.y = getActivity().getWindowManager().getDefaultDisplay().getHeight();

        // 设置属性
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        // 点击外围可以取消
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Listeners are attached after show; each picker starts from mActivity and the sheet
        // closes after the choice.
        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhotoForBroadcast(mActivity, 1);
                dialog.dismiss();
            }
        });

        videoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickVideoActivity.pickVideoForContent(mActivity);
                dialog.dismiss();
            }
        });

        abolishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

}
