/*
 * Shows one practice question in a fragment and grades it from the activity's own submit button.
 * go packs the type, channel id, chat id and title into the intent; onCreate uses the title for
 * the action bar and builds the question fragment from all four. A missing type defaults to 1 and
 * missing ids default to 0. The button becomes visible only through setVisiable. submit hands a
 * callback to whichever answer pane exists: CODE_NULL shows a prompt, and CODE_OK hides the
 * button.
 */
package com.garmeren.module.sat.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;

/**
 * One practice question (PracticeSubjectFragment) with a submit button. The button shows once the
 * question and its answer pane are in (setVisiable); submitting grades the answer in that pane.
 */
public class PracticeActivity extends DefaultActivity {
    private PracticeSubjectFragment subjectFragment;
    private View submitBtn;

    /**
     * channelId and chatId are unboxed, so a null for either throws before the intent is sent.
     */
    public static void go(Activity activity, int type, Long channelId, Long chatId, String title) {
        Intent intent = new Intent(activity, PracticeActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("channelId", channelId.longValue());
        intent.putExtra("chatId", chatId.longValue());
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice);
        String title = getIntent().getStringExtra("title");
        setActionBarTitle(title);
        submitBtn = findViewById(R.id.practice_submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        subjectFragment = PracticeSubjectFragment.newInstance(getIntent().getLongExtra("channelId", 0),
                getIntent().getLongExtra("chatId", 0), title, getIntent().getIntExtra("type", 1));
        // replace() drops any fragment already in the container; the commit runs asynchronously,
        // so the fragment is not attached when onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.practice_container, subjectFragment).commit();
    }

    /**
     * Called by PracticeSubjectFragment when the question is shown.
     */
    public void setVisiable() {
        submitBtn.setVisibility(View.VISIBLE);
    }

    private void submit() {
        PracticeQuestionInputAnswerFragment.onSubmitClick click = new PracticeQuestionInputAnswerFragment.onSubmitClick() {
            @Override
            public void onSubmitClick(int code) {
                // Any code other than CODE_NULL and CODE_OK is ignored and leaves the button as it
                // is.
                if (code == PracticeQuestionInputAnswerFragment.CODE_NULL) {
                    Toast.makeText(PracticeActivity.this, R.string.practice_enter_answer, Toast.LENGTH_SHORT).show();
                } else if (code == PracticeQuestionInputAnswerFragment.CODE_OK) {
                    submitBtn.setVisibility(View.GONE);
                }
            }
        };
        // getFragment2 is tried first and getFragment1 only when it is null; when both are null
        // the tap does nothing.
        if (subjectFragment.getFragment2() != null) {
            subjectFragment.getFragment2().setButtonSubmit(click);
        } else if (subjectFragment.getFragment1() != null) {
            subjectFragment.getFragment1().setButtonSubmit(click);
        }
    }
}
