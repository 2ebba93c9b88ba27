package com.garmeren.module.sat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;

import java.util.List;

/**
 * Choice pane (A to D) of a SAT question. Picking a choice grades it against the answer key,
 * shows the result and the rationale, and records it as a comment on the question chat (read back
 * by SatUserStatusFragment: photoid = section code, referenceid 1 = correct).
 */
public class QuestionAnsewrsFragment2 extends Fragment {
    private static final String SECTION_MATH = "Math";
    private static final String SECTION_READING = "Reading";
    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";
    private static final String Math_with_Calculator = "Math with Calculator";
    private static final String[] CHOICES = {"A", "B", "C", "D"};

    protected Long mEventID;
    protected Long mChatID;
    protected String mTitle;
    protected SatSubject mSubject;
    /**
     * Comment subtype of the record: the chat type of the question (75 bank, 76 practice).
     */
    protected int mCommentType = 75;

    private RadioGroup choiceGroup;
    private View resultLayout;
    private FontTextView rightOrWrong;
    private FontTextView correctValue;
    private AdvancedWebView analysisRationale;

    public static QuestionAnsewrsFragment2 newInstance(Long channelId, Long chatId, SatSubject subject, String title) {
        QuestionAnsewrsFragment2 fragment = new QuestionAnsewrsFragment2();
        fragment.setData(channelId, chatId, subject, title);
        return fragment;
    }

    protected void setData(Long channelId, Long chatId, SatSubject subject, String title) {
        mEventID = channelId;
        mChatID = chatId;
        mSubject = subject;
        mTitle = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_answers, container, false);
        choiceGroup = (RadioGroup) view.findViewById(R.id.linear_answer);
        resultLayout = view.findViewById(R.id.question_ok);
        rightOrWrong = (FontTextView) view.findViewById(R.id.tv_rightorwrong);
        correctValue = (FontTextView) view.findViewById(R.id.tv_correct_value);
        analysisRationale = (AdvancedWebView) view.findViewById(R.id.webview_analysis_rationale);
        choiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (gradeOnChoice() && checkedId != -1) {
                    grade(null);
                }
            }
        });
        return view;
    }

    /**
     * True when a picked choice is graded at once; a host with its own submit button says false.
     */
    protected boolean gradeOnChoice() {
        return true;
    }

    /**
     * 1 for A to 4 for D, 0 when nothing is picked.
     */
    protected int getChoice() {
        return choiceGroup.indexOfChild(choiceGroup.findViewById(choiceGroup.getCheckedRadioButtonId())) + 1;
    }

    /**
     * Grades the picked choice and sends the record; onRecorded (may be null) runs on the UI thread
     * once the record is stored. Without an answer key only the pick is shown.
     */
    protected void grade(final Runnable onRecorded) {
        int choice = getChoice();
        for (int i = 0; i < choiceGroup.getChildCount(); i++) {
            choiceGroup.getChildAt(i).setEnabled(false);
        }
        resultLayout.setVisibility(View.VISIBLE);
        if (mSubject.answer == null || mSubject.answer.values == null || mSubject.answer.values.isEmpty()) {
            rightOrWrong.setText(getString(R.string.sat_your_answer, CHOICES[choice - 1]));
            return;
        }
        SatSubject.Value key = mSubject.answer.values.get(0);
        int right = choice == (int) key.getValue() ? 1 : 0;
        rightOrWrong.setText(right == 1 ? "Correct" : "Incorrect");
        rightOrWrong.setTextColor(getResources().getColor(right == 1 ? R.color.sat_answer_right : R.color.sat_answer_wrong));
        int keyIndex = (int) key.getValue() - 1;
        correctValue.setText(keyIndex >= 0 && keyIndex < CHOICES.length ? CHOICES[keyIndex] : String.valueOf(key.getValue()));
        if (key.getRationale() != null) {
            analysisRationale.setVisibility(View.VISIBLE);
            analysisRationale.loadHtml(key.getRationale());
        }

        // Section codes as in PracticeQuestionInputAnswerFragment: Writing and Language 0, Reading
        // 1, Math with Calculator 2, other Math 3.
        int section = 0;
        if (SECTION_READING.equalsIgnoreCase(mSubject.section)) {
            section = 1;
        } else if (SECTION_MATH.equalsIgnoreCase(mSubject.section)) {
            section = Math_with_Calculator.equalsIgnoreCase(mSubject.sub_section) ? 2 : 3;
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("referenceid", right));
        params.add(new NameValue("photoid", section));
        params.add(new NameValue("message", mTitle));
        params.add(new NameValue("pageurl", CHOICES[choice - 1]));
        CommentProxy.getInstance().sendComment(mEventID, mChatID, 6, mCommentType, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                if (ret == 1 && onRecorded != null && getActivity() != null) {
                    getActivity().runOnUiThread(onRecorded);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        analysisRationale.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        analysisRationale.onPause();
    }

    @Override
    public void onDestroy() {
        if (analysisRationale != null) {
            analysisRationale.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        analysisRationale.onActivityResult(requestCode, resultCode, data);
    }
}
