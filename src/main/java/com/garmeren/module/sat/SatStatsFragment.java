/*
 * Shows answer statistics for one SAT question and can share the chat the question came from.
 * newInstance stores the chat and its id on the instance, and onCreateView binds the views. upData
 * sets the section and difficulty icons from a SatSubject, then fetches the response counts in the
 * background and shows the total and the percentage correct. shareAction asks the server for a
 * share item and passes the result to the share helper, and saveFile writes a bitmap to a JPEG
 * file.
 */
package com.garmeren.module.sat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class SatStatsFragment extends Fragment {

    private Chat mChat;

    /**
     * Id set by newInstance alongside mChat.
     */
    private Long mChatId;

    private FontTextView tvSection;

    private FontTextView numCorrectResponses;

    private FontTextView numTotalResponses;

    private RoundedImageView imageDifficulty;

    private RoundedImageView imageSection;

    private FontTextView share;

    private SatSubject mSatSubject;

    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";
    private static final String SECTION_READING = "Reading";
    private static final String SECTION_MATH = "Math";
    private static final String Math_with_Calculator = "Math with Calculator";
    private static final String Math_without_Calculator = "Math without Calculator";

    private static final String QUESTION_DIFFICULTY_1 = "Easy";
    private static final String QUESTION_DIFFICULTY_2 = "Medium";
    private static final String QUESTION_DIFFICULTY_3 = "Hard";

    private SatStats mSatStats;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sat_stats, container, false);
        tvSection = (FontTextView) rootView.findViewById(R.id.tv_section);

        numCorrectResponses = (FontTextView) rootView.findViewById(R.id.tv_correctresponses_count);

        numTotalResponses = (FontTextView) rootView.findViewById(R.id.tv_totalresponses_count);

        imageDifficulty = (RoundedImageView) rootView.findViewById(R.id.image_difficulty);

        imageSection = (RoundedImageView) rootView.findViewById(R.id.image_section);

        return rootView;

    }

    /**
     * The chat and its id go into plain fields while the arguments Bundle stays empty, so both are
     * present only on the instance made here.
     */
    public static SatStatsFragment newInstance(Long chatId, Chat chat) {
        SatStatsFragment fragment = new SatStatsFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mChatId = chatId;
        fragment.mChat = chat;
        return fragment;
    }

    /**
     * mkdir creates only the last directory level, and the bitmap is written as JPEG at quality
     * 80. Any write error is printed, and the same File object is returned either way, so the
     * caller always receives the target path.
     */
    public File saveFile(Bitmap bm, String dir, String fileName) {

        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        File myCaptureFile = new File(dir, fileName);
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream whether or not compress and flush succeeded.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return myCaptureFile;
    }


    public void shareAction() {
        // Creates a share item on the server for mChat's ID, title and message. The reply arrives
        // in a callback, and only the actual share is posted back to the UI thread.
        ChatProxy.getInstance().newShareItem(1470426L, mChat.ID, mChat.Title, mChat.Message, 6, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                // Nothing is shared unless the server reports success, returns a chat, and the
                // fragment is still attached to an activity.
                if (ret == 1 && chat != null && getActivity() != null) {
                    // The caption is "From <account name> (<app name>)". The text prefers
                    // mChat.Title and falls back to Message. The image is the signed FileUrl when
                    // one exists and null otherwise.
                    final ShareEntry entry = new ShareEntry(5, "From " + chat.getAccountName()
                            + " (" + getActivity().getResources().getString(R.string.app_name) + ")",
                            !TextUtils.isEmpty(mChat.Title) ? mChat.Title : mChat.Message,
                            chat.getShareUrl(),
                            !TextUtils.isEmpty(mChat.FileUrl) ? TransferMgr.signUrl(mChat.FileUrl) : null,
                            chat.getAccountName(), "");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ShareHelper.sendShare(getActivity(), entry);
                        }
                    });
                }
            }
        });
    }

    /**
     * Section names match without regard to case. For Math, the sub section replaces the label and
     * decides the icon. For example, section "math" with sub_section "Math without Calculator"
     * shows that sub section text with the calculator_no icon. A section matching none of the
     * three names keeps its text and leaves the icon unchanged.
     */
    public void upData(SatSubject satSubject) {
        mSatSubject = satSubject;
        if (mSatSubject != null && mSatSubject.section != null) {
            tvSection.setText(mSatSubject.section);
            if (SECTION_READING.equalsIgnoreCase(mSatSubject.section)) {
                imageSection.setImageResource(R.mipmap.sat_reading);
            } else if (SECTION_WRITING_AND_LANGUAGE.equalsIgnoreCase(mSatSubject.section)) {
                imageSection.setImageResource(R.mipmap.sat_writing);
            } else if (SECTION_MATH.equalsIgnoreCase(mSatSubject.section)) {
                // A Math question with no sub section keeps the "Math" label and defaults to the
                // calculator icon.
                if (mSatSubject.sub_section != null) {
                    tvSection.setText(mSatSubject.sub_section);
                    if (Math_with_Calculator.equalsIgnoreCase(mSatSubject.sub_section)) {
                        imageSection.setImageResource(R.mipmap.icon_calculator_ok);
                    } else {
                        imageSection.setImageResource(R.mipmap.icon_calculator_no);
                    }
                } else {
                    imageSection.setImageResource(R.mipmap.icon_calculator_ok);
                }
            }

        }

        // A missing difficulty, or any value other than Easy, Medium or Hard, falls back to the
        // first difficulty icon.
        if (mSatSubject.difficulty != null) {
            if (QUESTION_DIFFICULTY_1.equalsIgnoreCase(mSatSubject.difficulty)) {
                imageDifficulty.setImageResource(R.mipmap.difficulty_1);
            } else if (QUESTION_DIFFICULTY_2.equalsIgnoreCase(mSatSubject.difficulty)) {
                imageDifficulty.setImageResource(R.mipmap.difficulty_2);
            } else if (QUESTION_DIFFICULTY_3.equalsIgnoreCase(mSatSubject.difficulty)) {
                imageDifficulty.setImageResource(R.mipmap.difficulty_3);
            } else {
                imageDifficulty.setImageResource(R.mipmap.difficulty_1);
            }
        } else {
            imageDifficulty.setImageResource(R.mipmap.difficulty_1);
        }

        // Counts are fetched by the question's item_id. The reply is parsed only when it contains
        // the text "itemId", and the views are updated on the UI thread.
        CommonProxy.getInstance().searchSatStats(satSubject.item_id, new CommonProxy.OKCallback() {
            @Override
            public void callback(int ret, String response) {
                if (ret == 1 && getActivity() != null) {
                    Gson gson = new Gson();
                    if (response.indexOf("itemId") != -1) {
                        mSatStats = gson.fromJson(response, SatStats.class);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The percentage correct is correct times 100 divided by total,
                                // with two decimals. For example, 37 correct out of 50 total shows
                                // "74.00%". A total of 0 shows "0.00%" and never divides.
                                if (mSatStats.getItemId() != null) {
                                    numTotalResponses.setText(String.valueOf(mSatStats.getNumTotalResponses()));
                                    DecimalFormat df = new DecimalFormat("0.00");
                                    String num = df.format(mSatStats.getNumTotalResponses() > 0
                                            ? mSatStats.getNumCorrectResponses() * 100f / mSatStats.getNumTotalResponses() : 0f);
                                    numCorrectResponses.setText(num + "%");
                                }
                            }
                        });
                    }

                }
            }
        });

    }

}
