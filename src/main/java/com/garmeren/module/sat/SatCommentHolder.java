/*
 * Shows one stored comment as a list row: the comment's Message goes in the date field, a section
 * label is picked from the numeric PhotoID, and a correct or incorrect word is picked from
 * ReferenceID. The constructor looks up the three text views once, and each bindData call fills
 * them.
 */
package com.garmeren.module.sat;

import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.model.Comment;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;

public class SatCommentHolder extends BaseViewHolder<Comment> {

    private FontTextView tvDate;

    private FontTextView tvSection;

    private FontTextView tvCorrectOrIncorrect;

    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";
    private static final String SECTION_READING = "Reading";
    private static final String SECTION_MATH = "Math";
    private static final String Math_with_Calculator = "Math with Calculator";
    private static final String Math_without_Calculator = "Math without Calculator";

    public SatCommentHolder(View itemView) {
        super(itemView);
        tvDate = (FontTextView) itemView.findViewById(R.id.tv_date);
        tvSection = (FontTextView) itemView.findViewById(R.id.tv_question_section);
        tvCorrectOrIncorrect = (FontTextView) itemView.findViewById(R.id.tv_answer_or);
    }

    @Override
    public void bindData(Comment data) {
        // Both labels start empty. A PhotoID outside 0 to 3, or a ReferenceID other than 0 or 1,
        // therefore shows a blank field and never keeps the text from a recycled row. For example,
        // PhotoID 2 with ReferenceID 0 shows "Math with Calculator" and "incorrect".
        String section = "";
        String correctOrError = "";

        // PhotoID carries the section index, ReferenceID whether the answer was correct
        if (data.PhotoID == 0) {
            section = SECTION_WRITING_AND_LANGUAGE;
        } else if (data.PhotoID == 1) {
            section = SECTION_READING;
        } else if (data.PhotoID == 2) {
            section = Math_with_Calculator;
        } else if (data.PhotoID == 3) {
            section = Math_without_Calculator;
        }

        if (data.ReferenceID == 0) {
            correctOrError = "incorrect";
        } else if (data.ReferenceID == 1) {
            correctOrError = "correct";
        }
        tvDate.setText(data.Message);
        tvSection.setText(section);
        tvCorrectOrIncorrect.setText(correctOrError);
    }

    /**
     * Empty, so this row does not change its size when given a tile width.
     */
    @Override
    public void setTileWidth(int w) {

    }


}
