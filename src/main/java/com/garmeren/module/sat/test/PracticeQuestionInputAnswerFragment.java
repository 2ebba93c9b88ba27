/*
 * Shows one numeric-entry practice question and grades the typed answer. newInstance stores the
 * question as JSON in the arguments and keeps the event, chat and title in plain fields.
 * onCreateView inflates the layout, configures two web views and shows the prompt unless the
 * section is Math. The host then calls setButtonSubmit. An empty entry reports CODE_NULL at once;
 * otherwise the pane switches from the entry area to the result area, compares the entry with the
 * first answer value, posts the result as a comment and reports CODE_OK once the server accepts
 * it. The lifecycle overrides forward pause, resume, destroy and activity results to both web
 * views.
 */
package com.garmeren.module.sat.test;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;

import java.util.List;

public class PracticeQuestionInputAnswerFragment extends Fragment {

    private EditText mEdit;
    private FontTextView rightORwrong;
    private FontTextView personAnswer;
    private FontTextView answerCorrectValue;
    private FontTextView answerAnalysis;

    private LinearLayout questionOption;
    private RelativeLayout questionOk;
    private AdvancedWebView promptWebView;
    private AdvancedWebView analysisRationale;

    /**
     * Entry text captured at submit time; it is shown back to the user and sent as the pageurl
     * parameter.
     */
    private String answerPerson;
    /**
     * Holds the last listener; the empty-entry path calls through it, while the comment callback
     * uses the captured click parameter, which is the same object.
     */
    private onSubmitClick submitClick;

    /**
     * Result codes passed to onSubmitClick: CODE_NULL when the entry is empty, CODE_OK after the
     * comment is accepted.
     */
    public static final int CODE_NULL = 0;
    public static final int CODE_OK = 1;
    public static final int CODE_COMMENT_ERROR = 2;

    private PracticeTest mSubject;

    /**
     * Set only by newInstance, as fields rather than arguments; mEventID and mChatID choose where
     * sendComment posts the result, and mTitle becomes its message.
     */
    private Long mChatID;
    private String mTitle;
    private Long mEventID;
    private Chat chat;
    /**
     * Compared case-insensitively against the question's section and sub_section.
     */
    private static final String SECTION_MATH = "Math";
    private static final String Math_without_Calculator = "Math without Calculator";
    private static final String Math_with_Calculator = "Math with Calculator";
    private static final String SECTION_READING = "Reading";
    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_question_answer_input, container, false);

        // initView must run before setData, which uses promptWebView.
        initView(view);

        // mSubject is kept in the arguments by newInstance, so a recreated pane has it too.
        mSubject = new Gson().fromJson(getArguments().getString("subject"), PracticeTest.class);
        setData(mSubject);
        return view;
    }

    private void initView(View view) {
        mEdit = (EditText) view.findViewById(R.id.edit_answer);
        rightORwrong = (FontTextView) view.findViewById(R.id.tv_rightorwrong);
        personAnswer = (FontTextView) view.findViewById(R.id.tv_answer_value);
        answerCorrectValue = (FontTextView) view.findViewById(R.id.tv_correct_value);
        answerAnalysis = (FontTextView) view.findViewById(R.id.tv_answer_analysis);
        questionOption = (LinearLayout) view.findViewById(R.id.linear_answer);
        questionOk = (RelativeLayout) view.findViewById(R.id.question_ok);
        promptWebView = (AdvancedWebView) view.findViewById(R.id.prompt_web_view);
        // Both web views get the same setup: geolocation off, mixed content and cookies (including
        // third-party) allowed, and an empty X-Requested-With header registered through
        // addHttpHeader.
        promptWebView.setGeolocationEnabled(false);
        promptWebView.setMixedContentAllowed(true);
        promptWebView.setCookiesEnabled(true);
        promptWebView.setThirdPartyCookiesEnabled(true);
        promptWebView.addHttpHeader("X-Requested-With", "");

        analysisRationale = (AdvancedWebView) view.findViewById(R.id.webview_analysis_rationale);
        analysisRationale.setGeolocationEnabled(false);
        analysisRationale.setMixedContentAllowed(true);
        analysisRationale.setCookiesEnabled(true);
        analysisRationale.setThirdPartyCookiesEnabled(true);
        analysisRationale.addHttpHeader("X-Requested-With", "");
    }

    public void setData(PracticeTest satSubject) {
        // Math questions never show the prompt here because PracticeSubjectFragment already puts a
        // Math prompt at the top of the question HTML; other sections show it only when it is
        // non-null.
        if (SECTION_MATH.equalsIgnoreCase(satSubject.section)) {
            promptWebView.setVisibility(View.GONE);
        } else if (satSubject.prompt != null) {
            promptWebView.setVisibility(View.VISIBLE);
            promptWebView.loadHtml(satSubject.prompt);
        } else {
            promptWebView.setVisibility(View.GONE);
        }
    }

    private void setImgviewtoText(TextView view, int id) {
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // to its minimum size first; the icon sits to the left of the text.
        Drawable drawable = getActivity().getResources().getDrawable(id);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        view.setCompoundDrawables(drawable, null, null, null);
    }

    public void setButtonSubmit(final onSubmitClick click) {
        answerPerson = mEdit.getText().toString();
        submitClick = click;
        // For an empty entry the listener gets CODE_NULL (0) immediately, no views change and no
        // request is sent.
        if (TextUtils.isEmpty(answerPerson)) {
            submitClick.onSubmitClick(0);
        } else {
            // Swap the entry layout for the result layout and show the first answer value and its
            // rationale; only values.get(0) is read, so the answer list must be non-empty.
            questionOk.setVisibility(View.VISIBLE);
            questionOption.setVisibility(View.GONE);
            answerCorrectValue.setVisibility(View.VISIBLE);
            answerCorrectValue.setText(String.valueOf(mSubject.answer.values.get(0).getValue()));
            analysisRationale.setVisibility(View.VISIBLE);
            analysisRationale.loadHtml(mSubject.answer.values.get(0).getRationale());//答题解析
            personAnswer.setText(answerPerson);
            int right = 0;
            // The text is parsed as a double, so "2.50" matches a value of 2.5. Text that is not a
            // number is graded as wrong.
            boolean same;
            try {
                same = Double.valueOf(answerPerson) == mSubject.answer.values.get(0).getValue();
            } catch (NumberFormatException e) {
                same = false;
            }
            // Colour, label and icon follow the grade, and right becomes 1 or 0 for the request
            // below.
            if (same) {//答案正确
                personAnswer.setTextColor(getResources().getColor(R.color.view_question_answer_right_value));
                rightORwrong.setText("Correct");
                rightORwrong.setTextColor(getResources().getColor(R.color.view_question_answer_right_value));
                setImgviewtoText(rightORwrong, R.mipmap.question_right);
                right = 1;
            } else {
                personAnswer.setTextColor(getResources().getColor(R.color.view_question_answer_wrong_value));
                rightORwrong.setText("Incorrect");
                rightORwrong.setTextColor(getResources().getColor(R.color.view_question_answer_wrong_value));
                setImgviewtoText(rightORwrong, R.mipmap.question_wrong);
                right = 0;
            }

            // Maps the section to the number sent as photoid: Writing and Language 0, Reading 1,
            // Math with sub_section Math with Calculator 2, any other Math 3, and any unlisted
            // section stays 0. For example, Math with sub_section Math without Calculator gives 3.
            int sectionForAnalysis = 0;
            if (SECTION_WRITING_AND_LANGUAGE.equalsIgnoreCase(mSubject.section)) {
                sectionForAnalysis = 0;
            } else if (SECTION_READING.equalsIgnoreCase(mSubject.section)) {
                sectionForAnalysis = 1;
            } else if (SECTION_MATH.equalsIgnoreCase(mSubject.section)) {
                if (Math_with_Calculator.equalsIgnoreCase(mSubject.sub_section)) {
                    sectionForAnalysis = 2;
                } else {
                    sectionForAnalysis = 3;
                }
            }

            // The grade travels in generic comment fields: referenceid carries right, photoid the
            // section number, message the title and pageurl the raw entry.
            List<NameValue> params = NameValue.list();
            params.add(new NameValue("referenceid", right));
            params.add(new NameValue("photoid", sectionForAnalysis));
            params.add(new NameValue("message", mTitle));
            params.add(new NameValue("pageurl", answerPerson));

            // The listener hears CODE_OK only when ret, which comes from the callback type, is 1
            // and the fragment is still attached; any other outcome produces no call. The call is
            // posted with runOnUiThread so the host receives it on the main thread.
            CommentProxy.getInstance().sendComment(mEventID, mChatID, 6, 76, params, new CommentCallback() {
                @Override
                public void callback(Comment comment) {
                    if (ret == 1 && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("Tag", "CHAT_OK");
                                click.onSubmitClick(CODE_OK);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pause and resume are forwarded so the web views stop and restart along with the
        // fragment.
        promptWebView.onResume();
        analysisRationale.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        promptWebView.onPause();
        analysisRationale.onPause();
    }

    @Override
    public void onDestroy() {
        // The web views are torn down before the fragment's own onDestroy.
        promptWebView.onDestroy();
        analysisRationale.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        promptWebView.onActivityResult(requestCode, resultCode, intent);
        analysisRationale.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The bundle is attached before it is filled; this works because the fragment keeps the same
     * Bundle object, so the later putString is visible through getArguments. A null chatID leaves
     * mChatID null.
     */
    public static PracticeQuestionInputAnswerFragment newInstance(Long eventID, Long chatID, PracticeTest satSubject, String title) {
        PracticeQuestionInputAnswerFragment fragment = new PracticeQuestionInputAnswerFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fragment.mEventID = eventID;
        fragment.mTitle = title;
        if (chatID != null) {
            fragment.mChatID = chatID;
        }
        bundle.putString("subject", new Gson().toJson(satSubject));
        return fragment;
    }

    /**
     * Callback for submit results, receiving CODE_NULL or CODE_OK.
     */
    public interface onSubmitClick {
        void onSubmitClick(int code);
    }
}
