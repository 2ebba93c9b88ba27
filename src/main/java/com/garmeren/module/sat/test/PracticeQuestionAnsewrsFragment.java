package com.garmeren.module.sat.test;

import com.garmeren.module.sat.QuestionAnsewrsFragment2;

/**
 * Choice pane of a practice question: the same pane as a SAT question's, graded when the host's
 * submit button calls setButtonSubmit, and recorded with comment subtype 76 like the typed
 * answers.
 */
public class PracticeQuestionAnsewrsFragment extends QuestionAnsewrsFragment2 {

    public static PracticeQuestionAnsewrsFragment newInstance(Long channelId, Long chatId, PracticeTest subject, String title) {
        PracticeQuestionAnsewrsFragment fragment = new PracticeQuestionAnsewrsFragment();
        fragment.setData(channelId, chatId, subject, title);
        fragment.mCommentType = 76;
        return fragment;
    }

    @Override
    protected boolean gradeOnChoice() {
        return false;
    }

    /**
     * Nothing picked reports CODE_NULL; otherwise the pick is graded and CODE_OK follows once the
     * record is stored.
     */
    public void setButtonSubmit(final PracticeQuestionInputAnswerFragment.onSubmitClick click) {
        if (getChoice() == 0) {
            click.onSubmitClick(PracticeQuestionInputAnswerFragment.CODE_NULL);
        } else {
            grade(new Runnable() {
                @Override
                public void run() {
                    click.onSubmitClick(PracticeQuestionInputAnswerFragment.CODE_OK);
                }
            });
        }
    }
}
