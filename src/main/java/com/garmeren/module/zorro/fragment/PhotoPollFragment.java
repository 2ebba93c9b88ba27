/*
 * Collects a photo poll or quiz from the user and hands it on over the event bus. Tapping one of
 * up to four image slots opens PickPhotoActivity, and a set of flags with only one true records
 * which slot asked. onActivityResult then loads the returned path into that slot, into its view
 * tag and into the matching index of imagePathList. Outside mode 1, the round select buttons let
 * the user mark the path of one filled slot as the answer. The next button checks the question,
 * the first photo, the answer and the description according to mode and selection, then posts a
 * PhotoPreviewFragmentEvent with the question, the description, the 1-based answer position and
 * the four-entry path list.
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.zorro.event.PhotoPreviewFragmentEvent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPollFragment extends Fragment {
    private static final String TAG = "PhotoPollFragment";
    /**
     * Request code passed to PickPhotoActivity.pickPhoto by all four slots, so the slot is told
     * apart only by the imageFlag fields.
     */
    private static final int POLL_PHOTHO = 1;
    private FontEditText questionEdit;//问题
    private FontEditText descriptionEdit;//描述

    private RoundedImageView selectImage1;
    private RoundedImageView selectImage2;
    private RoundedImageView selectImage3;
    private RoundedImageView selectImage4;

    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private ImageView imageView4;
    private FontTextView nextBtn;

    private FragmentActivity mActivity;

    /**
     * Marks the slot whose photo pick is pending: a slot's click sets its own flag and clears the
     * other three, and onActivityResult clears it again after storing the photo.
     */
    private boolean imageFlag1 = false;
    private boolean imageFlag2 = false;
    private boolean imageFlag3 = false;
    private boolean imageFlag4 = false;

    private String question;//问题标题
    private String description;//问题描述
    /**
     * First path from the most recent pick result; it stays here after being copied into a slot.
     */
    private String path;
    /**
     * Four entries, where index 0 to 3 belongs to imageView1 to imageView4; initView fills them
     * with null and they are replaced in place as photos arrive, so unfilled slots are posted as
     * null.
     */
    private List<String> imagePathList = new ArrayList<>();//图片路径list

    /**
     * Mode read from the arguments: 1 hides the select buttons and 3 requires an answer on next,
     * the same values as FRAGMENT_PHOTO_PULL and FRAGMENT_PHOTO_QUZI in PollSelectFragment.
     */
    private int fragmentFlag = 0;
    /**
     * 1-based index of answer in imagePathList, or 0 when no path matches; it is computed only in
     * mode 3 on next, so other modes post 0.
     */
    private int answerLocation = 0;
    private String answer = null;//选为答案的图片路径

    /**
     * Shows 1, 2 or 3 image slots for those values and all four for any other value; 1 also
     * pre-fills the question and makes the description required on next.
     */
    private int selection;

    /**
     * The flags are stored in fields and in the arguments bundle, which is read back in onCreateView.
     */
    public static PhotoPollFragment newInstance(int fragmentFlag,int selection) {
        Bundle args = new Bundle();
        args.putInt("fragmentFlag", fragmentFlag);
        args.putInt("selection", selection);
        PhotoPollFragment fragment = new PhotoPollFragment();
        fragment.setArguments(args);
        fragment.fragmentFlag=fragmentFlag;
        fragment.selection = selection;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_photo_pull, container, false);
        Bundle args = getArguments();
        if (args != null) {
            // The field value is the default, so a missing key keeps the value newInstance
            // assigned.
            fragmentFlag = args.getInt("fragmentFlag", fragmentFlag);
            selection = args.getInt("selection", selection);
        }
        EventBus.getBus().register(this);
        initView(contentView);
        // Each slot records itself as the pending slot before opening the picker, because all
        // slots share one request code.
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageFlag1 = true;
                imageFlag2 = imageFlag3 = imageFlag4 = false;
                PickPhotoActivity.pickPhoto(getActivity(), POLL_PHOTHO);
            }
        });
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageFlag2 = true;
                imageFlag1 = imageFlag3 = imageFlag4 = false;
                PickPhotoActivity.pickPhoto(getActivity(), POLL_PHOTHO);
            }
        });
        imageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageFlag3 = true;
                imageFlag1 = imageFlag2 = imageFlag4 = false;
                PickPhotoActivity.pickPhoto(getActivity(), POLL_PHOTHO);
            }
        });
        imageView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageFlag4 = true;
                imageFlag1 = imageFlag2 = imageFlag3 = false;
                PickPhotoActivity.pickPhoto(getActivity(), POLL_PHOTHO);
            }
        });

        // In mode 1 the select buttons are hidden, so answer stays null; every other mode shows
        // all four.
        if(fragmentFlag==1){
            selectImage1.setVisibility(View.GONE);
            selectImage2.setVisibility(View.GONE);
            selectImage3.setVisibility(View.GONE);
            selectImage4.setVisibility(View.GONE);
        }else {
            selectImage1.setVisibility(View.VISIBLE);
            selectImage2.setVisibility(View.VISIBLE);
            selectImage3.setVisibility(View.VISIBLE);
            selectImage4.setVisibility(View.VISIBLE);

        }

        // A select button only acts when its slot's tag holds a non-blank path set by
        // onActivityResult. It then shows radiobutton1 on itself and radiobutton2 on the other
        // three, and stores that path as answer; otherwise it shows vote_info1.
        selectImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imageView1.getTag() != null && !TextUtils.isEmpty(imageView1.getTag().toString().trim())){
                    selectImage1.setImageResource(R.mipmap.radiobutton1);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);
                    answer = imageView1.getTag().toString().trim();
                }else {
                    Toast.makeText(getActivity(),R.string.vote_info1,Toast.LENGTH_LONG).show();
            }

            }
        });

        selectImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imageView2.getTag() != null && !TextUtils.isEmpty(imageView2.getTag().toString().trim())){
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton1);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);
                    answer = imageView2.getTag().toString().trim();
                }else {
                    Toast.makeText(getActivity(),R.string.vote_info1,Toast.LENGTH_LONG).show();
            }
            }
        });

        selectImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imageView3.getTag() != null && !TextUtils.isEmpty(imageView3.getTag().toString().trim())){
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton1);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);
                    answer = imageView3.getTag().toString().trim();
                }else {
                    Toast.makeText(getActivity(),R.string.vote_info1,Toast.LENGTH_LONG).show();
            }
            }
        });

        selectImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imageView4.getTag() != null && !TextUtils.isEmpty(imageView4.getTag().toString().trim())){
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton1);
                    answer = imageView4.getTag().toString().trim();
                }else{
                    Toast.makeText(getActivity(),R.string.vote_info1,Toast.LENGTH_LONG).show();
            }
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In mode 3 the chosen answer is looked up by path; for example, an answer equal
                // to imagePathList.get(2) gives answerLocation 3. If its slot has since been given
                // another photo, nothing matches, so answer is cleared and every indicator is
                // reset.
                if(fragmentFlag==3 && !TextUtils.isEmpty(answer)){
                    answerLocation = 0;
                    // The last matching index is kept, so if the same path sits in two slots the
                    // later slot wins.
                    for (int i = 0; i < imagePathList.size(); i++) {
                        if(answer.equals(imagePathList.get(i))) {
                            answerLocation = i + 1;
                        }
                    }
                    if(answerLocation == 0){
                        answer = null;
                        selectImage1.setImageResource(R.mipmap.radiobutton2);
                        selectImage2.setImageResource(R.mipmap.radiobutton2);
                        selectImage3.setImageResource(R.mipmap.radiobutton2);
                        selectImage4.setImageResource(R.mipmap.radiobutton2);
                    }
                }
                question = questionEdit.getText().toString().trim();
                description = descriptionEdit.getText().toString().trim();
                // Every mode requires only the question and the first slot; slots 2 to 4 may still
                // be null in the posted list.
                if(!TextUtils.isEmpty(question) && !TextUtils.isEmpty(imagePathList.get(0))){
                    // Mode 3 then needs an answer (else vote_info1), and selection 1 in any mode
                    // also needs a description (else vote_info2) before the event is posted.
                    if(fragmentFlag==3){
                        if(!TextUtils.isEmpty(answer)){
                            if(selection==1){
                                if(!TextUtils.isEmpty(description)){
                                    EventBus.getBus().post(new PhotoPreviewFragmentEvent(fragmentFlag, answerLocation, question,
                                            description, imagePathList));
                                }else{
                                    Toast.makeText(getActivity(),R.string.vote_info2,Toast.LENGTH_LONG).show();
                                }
                            }else{
                                EventBus.getBus().post(new PhotoPreviewFragmentEvent(fragmentFlag, answerLocation, question,
                                        description, imagePathList));
                            }
                        }else{
                            Toast.makeText(getActivity(),R.string.vote_info1,Toast.LENGTH_LONG).show();
                    }
                    }else{
                        if(selection==1){
                            if(!TextUtils.isEmpty(description)){
                                EventBus.getBus().post(new PhotoPreviewFragmentEvent(fragmentFlag, answerLocation, question,
                                        description, imagePathList));
                            }else{
                                Toast.makeText(getActivity(),R.string.vote_info2,Toast.LENGTH_LONG).show();
                        }
                        }else{
                            EventBus.getBus().post(new PhotoPreviewFragmentEvent(fragmentFlag, answerLocation, question,
                                    description, imagePathList));
                        }

                     }
                }else{
                    // Shown when the question is blank or slot 1 has no photo.
                    Toast.makeText(getActivity(),R.string.vote_info3,Toast.LENGTH_LONG).show();
                }


            }
        });
        return contentView;
    }

    /**
     * Looks up the views, hides the image slots beyond selection and seeds imagePathList; it must
     * run before the listeners in onCreateView are attached, since they use these fields.
     */
    private void initView(View contentView) {
        mActivity = getActivity();
        questionEdit = (FontEditText) contentView.findViewById(R.id.question_poll_photo_et);
        descriptionEdit = (FontEditText) contentView.findViewById(R.id.description_poll_photo_et);
        imageView1 = (ImageView) contentView.findViewById(R.id.picture1_poll);
        imageView2 = (ImageView) contentView.findViewById(R.id.picture2_poll);
        imageView3 = (ImageView) contentView.findViewById(R.id.picture3_poll);
        imageView4 = (ImageView) contentView.findViewById(R.id.picture4_poll);
        nextBtn = (FontTextView) contentView.findViewById(R.id.next_photo_poll);
        selectImage1 = (RoundedImageView) contentView.findViewById(R.id.select1_image);
        selectImage2 = (RoundedImageView) contentView.findViewById(R.id.select2_image);
        selectImage3 = (RoundedImageView) contentView.findViewById(R.id.select3_image);
        selectImage4 = (RoundedImageView) contentView.findViewById(R.id.select4_image);

        // Example: selection 2 leaves imageView1 and imageView2 visible and hides the third and
        // fourth slots.
        if(selection==1){
            questionEdit.setText("Do you like it?");
            imageView2.setVisibility(View.GONE);
            imageView3.setVisibility(View.GONE);
            imageView4.setVisibility(View.GONE);
        }else if(selection==2){
            imageView3.setVisibility(View.GONE);
            imageView4.setVisibility(View.GONE);
        }else if(selection==3){
            imageView4.setVisibility(View.GONE);
        }
        // The list must hold four entries before onActivityResult replaces by index or next reads
        // index 0.
        for (int i = 0; i < 4; i++) {
            imagePathList.add(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreateView.
        EventBus.getBus().unregister(this);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            // A picked photo enables the next button and colours it next_green.
            nextBtn.setClickable(true);
            nextBtn.setBackgroundColor(getResources().getColor(R.color.next_green));
            // Only the first path in the photos extra is used.
            String[] pathes = data.getStringArrayExtra("photos");
            if (pathes.length > 0) {
                path = pathes[0];
                // Only the slot whose flag is set gets the photo: its tag feeds the select
                // buttons, Picasso draws the file center-cropped to the view's layout size, and
                // the flag is cleared.
                if(imageFlag1) {
                    imageView1.setTag(path);
                    Picasso.with(mActivity).load(new File(path))
                            .resize(imageView1.getLayoutParams().width, imageView1.getLayoutParams().height)
                            .centerCrop().into(imageView1);
                    imageFlag1 = false;
                    // Removing and then adding at the same index replaces the entry and keeps the
                    // list at four items.
                    imagePathList.remove(0);
                    imagePathList.add(0, path);
                }

                if(imageFlag2) {
                    imageView2.setTag(path);
                    Picasso.with(mActivity).load(new File(path))
                            .resize(imageView2.getLayoutParams().width, imageView2.getLayoutParams().height)
                            .centerCrop().into(imageView2);
                    imageFlag2 = false;
                    imagePathList.remove(1);
                    imagePathList.add(1, path);
                }
                if(imageFlag3){
                    imageView3.setTag(path);
                    Picasso.with(mActivity).load(new File(path))
                            .resize(imageView3.getLayoutParams().width, imageView3.getLayoutParams().height)
                            .centerCrop().into(imageView3);
                    imageFlag3 = false;
                    imagePathList.remove(2);
                    imagePathList.add(2, path);
                }
                if(imageFlag4){
                    imageView4.setTag(path);
                    Picasso.with(mActivity).load(new File(path))
                            .resize(imageView4.getLayoutParams().width, imageView4.getLayoutParams().height)
                            .centerCrop().into(imageView4);
                    imageFlag4 = false;
                    imagePathList.remove(3);
                    imagePathList.add(3, path);
                }
            }
        }
    }
}
