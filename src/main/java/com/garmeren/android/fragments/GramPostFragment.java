/*
 * Runs a post flow that goes from a camera child fragment to an edit child fragment, then saves or
 * sends the result. A camera result opens the editor. An edit result either copies the media to
 * the system photo folder or uploads it with TransferMgr, and each upload success fills imageUrl
 * or videoUrl. Once every file is uploaded, sendStory posts to the targets one at a time through
 * ChatProxy and finishes the activity when none are left. Send choices are kept in sendEv for the
 * following edit result, and temporary media files are deleted in onDestroy.
 */
package com.garmeren.android.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.story.StoryCameraResultEvent;
import com.garmeren.android.events.story.StoryCreateEvent;
import com.garmeren.android.events.story.StoryEditResultEvent;
import com.garmeren.android.events.story.StoryProgressEvent;
import com.garmeren.android.events.story.StorySendChooseEvent;
import com.garmeren.android.events.story.StoryToSendEvent;
import com.garmeren.android.fragments.story.StoryCameraFragment;
import com.garmeren.android.fragments.story.StoryEditFragment;
import com.garmeren.android.fragments.story.StorySendFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Temp;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GramPostFragment extends Fragment {
    private static final String TAG = "GramPostFragment";
    /**
     * Values of from: with FROM_MAP sendStory builds its own parameter list, with FROM_CHAT it
     * builds one through Temp.
     */
    private static final int FROM_MAP = 0;
    private static final int FROM_CHAT = 1;
    private long followId;
    private Long eventId;
    /**
     * Path of the latest camera capture; it is replaced on each new capture and deleted in
     * onDestroy.
     */
    private String originalPath;
    private String imagePath;
    private String videoPath;
    private String imageUrl;
    private String videoUrl;
    private boolean withLocation = true;
    private boolean isPrivate = false;

    private String text;
    private ProgressDialog progressDialog;
    private int from;

    private Fragment currentFragment;
    private StoryCameraFragment cameraFragment;
    private StoryEditFragment editFragment;
    private StorySendFragment sendFragment;
    private StorySendChooseEvent sendEv;

    /**
     * putLong unboxes eventId, so a null eventId throws here.
     */
    public static GramPostFragment newInstance(Long eventId, int from, long followId) {
        GramPostFragment fragment = new GramPostFragment();
        Bundle args = new Bundle();
        args.putLong("eventId", eventId);
        args.putInt("from", from);
        args.putLong("followId", followId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gram_post, container, false);

        // Read from the arguments each time the view is created; from defaults to FROM_MAP when it
        // is missing.
        followId = getArguments().getLong("followId");
        eventId = getArguments().getLong("eventId");
        from = getArguments().getInt("from",FROM_MAP);

        // On recreation the child manager restores its own fragments, so the camera is added only
        // on first creation.
        if (savedInstanceState == null) {
            cameraFragment = StoryCameraFragment.newInstance(eventId,from,followId);
            setFragment(cameraFragment);
        }

        EventBus.getBus().register(this);


        return view;
    }

    /**
     * Fragments are added on top of the container instead of replacing it. The camera is the only
     * one kept off the back stack, so back navigation from the editor returns to it.
     */
    public void setFragment(Fragment fragment){
        currentFragment = fragment;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container,currentFragment);
        if(!(fragment instanceof StoryCameraFragment)){
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onDestroy() {
        // Dismissed so the dialog does not outlive the fragment.
        if(progressDialog!=null&&progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Files at all three recorded paths are deleted when the fragment ends, including after a
        // save in whenEditResult, which copies them first.
        if(originalPath!=null){
            File file = new File(originalPath);
            if(file.exists()){
                file.delete();
            }
        }
        if(imagePath!=null){
            File file = new File(imagePath);
            if(file.exists()){
                file.delete();
            }
        }

        if(videoPath!=null){
            File file = new File(videoPath);
            if(file.exists()){
                file.delete();
            }
        }

        EventBus.getBus().unregister(this);


        super.onDestroy();
    }


    @Subscribe
    public void whenCameraResult(StoryCameraResultEvent ev){
        // A retake deletes the previous capture before the new path is recorded, so only the
        // latest capture is kept.
        if(originalPath!=null){
            File file = new File(originalPath);
            if(file.exists()){
                file.delete();
            }
        }
        originalPath = ev.path;
        editFragment = StoryEditFragment.newInstance(ev.path);
        setFragment(editFragment);
    }

    @Subscribe
    public void whenProgress(StoryProgressEvent ev){
        // A new dialog is created for each progress event, and only the latest one is referenced
        // for onDestroy to dismiss.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
    }

    @Subscribe
    public void whenEditResult(StoryEditResultEvent ev){
        withLocation = ev.withLocation;
        isPrivate = ev.isPrivate;
        imagePath = ev.imagePath;
        videoPath = ev.videoPath;
        text = ev.text;
        CLog.i(TAG, "" + imagePath + "  /  " + videoPath);
        // Action 0 saves locally, action 1 sends to eventId only, and any other action sends to
        // the choice stored in sendEv.
        if(ev.action == 0){
            String filename;
            String path;
            // A video is saved in preference to the image when both exist. The copy is named by
            // the current time in milliseconds plus .mp4 or .jpg.
            if(!TextUtils.isEmpty(videoPath)){
                filename = System.currentTimeMillis() + ".mp4";
                path = videoPath;
            }else{
                filename = System.currentTimeMillis() + ".jpg";
                path = imagePath;
            }

            File DCIMFile = FileUtil.getSystemPhotoDir();
            if(DCIMFile!=null&&DCIMFile.exists()) {
                File file = new File(FileUtil.getSystemPhotoDir(),filename);
                FileUtil.copy(new File(path),file);
                Toast.makeText(getActivity(),getResources().getString(R.string.save_to)+":"+file.getAbsolutePath(),Toast.LENGTH_SHORT).show();
                // The activity finishes after the copy, and onDestroy then removes the temporary
                // files.
                getActivity().finish();
            }else{
                Toast.makeText(getActivity(), "Can't save file", Toast.LENGTH_SHORT).show();
            }
        }else {
            List<Object> targetList = new ArrayList<>();
            if(ev.action == 1) {
                    targetList.add(eventId);
            } else {
                // sendEv must already be set by whenChooseSend or toSendPage. Its story event id
                // goes first, then the chosen friends, which sendStory treats as Like objects.
                if (sendEv.storyEvent != null) {
                    targetList.add(sendEv.storyEvent.ID);
                }
                if(sendEv.friends.size()>0){
                    targetList.addAll(sendEv.friends);
                }
            }
            // Nothing is uploaded when there are no targets or no files.
            if (targetList.size() > 0) {
                List<String> paths = new ArrayList<>();
                if (!TextUtils.isEmpty(imagePath)) {
                    paths.add(imagePath);

                }
                if (!TextUtils.isEmpty(videoPath)) {
                    paths.add(videoPath);
                }
                if(paths.size()>0){
                    uploadStory(targetList,paths);
                }
            }
        }
    }

    private void uploadStory(final List<Object> targets,final List<String> paths){
        // One TransferMgr is made per upload; its listener counts successes in n.
        TransferMgr trans = new TransferMgr(getActivity());
        trans.setQueueListener(new TransferQueueListener() {
            int n = 0;
            @Override
            public void onSuccess(String bucket,String localPath,String key,Long id) {
                // The uploaded key decides which URL is filled: keys ending in jpg set imageUrl,
                // all others set videoUrl, each built from the configured bucket and the key.
                if(key.endsWith("jpg")) {
                    imageUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                }else{
                    videoUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                }
                // Example: with an image and a video, paths has size 2, so the second success
                // triggers the send.
                n++;
                // send only once every file has been uploaded
                if (n == paths.size()) {
                    sendStory(targets);
                }
            }

            @Override
            public void onProgress(int current,int total) {

            }

            // With no handling here, a failed upload leaves n below paths.size(), so sendStory is
            // not called.
            @Override
            public void onFailure() {

            }
        });

        for(String path:paths){
            String filename = new File(path).getName();

            // For example "a.img" becomes "a.jpg", so the upload key ends in jpg and onSuccess
            // fills imageUrl.
            if(filename.endsWith("img")){
                filename = filename.replaceAll("img","jpg");
            }else if(filename.endsWith("vod")){
                filename = filename.replaceAll("vod","mp4");
            }
            // The key has the form flash/eventId/ACCOUNT_ID-filename, and the current time in
            // milliseconds is passed as the transfer id.
            String localurl = "flash/" + eventId + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + filename;
            trans.enqueue(System.currentTimeMillis(),localurl,path,1);
        }
    }

    /**
     * Sends to the first target, then calls itself from the response callback for the rest, so the
     * sends happen one after another. When the list is empty, the activity finishes,
     * StoryCreateEvent is posted and a toast confirms.
     */
    private void sendStory(final List<Object> targets){
        if (targets.size() > 0) {
            // Removing the head changes the list passed in from whenEditResult, which is what
            // moves the recursion forward.
            Object object = targets.remove(0);
            List<NameValue> nameValues = null;
            Long followid = null;
            // In chat mode the target must be a Long, which becomes the room id, and the post
            // follows followId.
            if(from == FROM_CHAT) {
                followid = followId;
                Temp temp = new Temp();
                temp.title = text;
                temp.message = null;
                temp.roomid = (Long)object;
                temp.eventid = followId;
                temp.type = 14;
                temp.subtype = 1;
                temp.address = null;
                temp.lat = AppConfiguration.get().lat;
                temp.log = AppConfiguration.get().lng;
                temp.radius = null;
                temp.fileurl = imageUrl;
                temp.pageurl = videoUrl;
                temp.referenceid = null;
                temp.points = null;
                temp.takentime = System.currentTimeMillis();
                nameValues = temp.getHttpParams();
            }else if(from == FROM_MAP) {
                nameValues = NameValue.list();
                // A Long target is the event itself: it follows eventId and uses type 70 when
                // appProfile is 70, otherwise 14. Any other target is cast to Like and posts to
                // its room under its FollowingID with type 1.
                if (object instanceof Long) {
                    followid = eventId;
                    if(AppConfiguration.get().appProfile!=null&&AppConfiguration.get().appProfile == 70) {
                        nameValues.add(new NameValue("type", 70));
                    }else{
                        nameValues.add(new NameValue("type", 14));
                    }

                } else {
                    Like like = (Like) object;
                    followid = like.FollowingID;
                    nameValues.add(new NameValue("room", like.ID));
                    nameValues.add(new NameValue("type", 1));
                }
                if (!TextUtils.isEmpty(text))
                    nameValues.add(new NameValue("title", text));

                if (withLocation) {
                    nameValues.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
                }
                // pf is "11" for a private post and "12" for a public one.
                nameValues.add(new NameValue("pf", isPrivate ? "11" : "12"));
                nameValues.add(new NameValue("subtype", 0));
                // Only the URLs that the uploads filled in are sent.
                if (!TextUtils.isEmpty(imageUrl)) {
                    nameValues.add(new NameValue("fileurl", imageUrl));
                }
                if (!TextUtils.isEmpty(videoUrl)) {
                    nameValues.add(new NameValue("pageurl", videoUrl));
                }
            }
            ChatProxy.getInstance().chatApi(followid, null, nameValues, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> comment) {
                    // continue with the next target only after a successful send
                    if (ret == 1) {
                        sendStory(targets);
                    }
                }
            });

        }else{
            // This branch is reached from the ChatProxy callback, so finishing and the toast are
            // moved to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().finish();
                    EventBus.getBus().post(new StoryCreateEvent());
                    Toast.makeText(getActivity(),"Send complete",Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    @Subscribe
    public void whenChooseSend(StorySendChooseEvent ev){
        // Stores the choice before asking the editor for a result with action 2, so whenEditResult
        // finds sendEv already set.
        sendEv = ev;
        editFragment.generateResultFile(2);
    }

    @Subscribe
    public void toSendPage(StoryToSendEvent ev){
        // Builds a choice whose only story target is eventId.
        StorySendChooseEvent e = new StorySendChooseEvent();
        e.storyEvent = new Event();
        e.storyEvent.ID = eventId;
        sendEv = e;
        editFragment.generateResultFile(2);

    }
}
