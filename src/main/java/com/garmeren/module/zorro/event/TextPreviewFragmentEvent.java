/*
 * Immutable carrier for a text question: page mode, question, description, four option strings and
 * an answer string.
 */
package com.garmeren.module.zorro.event;

public class TextPreviewFragmentEvent {
    /**
     * 目前的 Page 工作模式
     */
    public final int flag;
    /**
     * 题目
     */
    public final String question;
    /**
     * 题目详细描述
     */
    public final String description;
    /**
     * 选项
     */
    public final String option1;
    public final String option2;
    public final String option3;
    public final String option4;
    public final String answer;

    /**
     * Arguments are stored in order with no checks, so null values pass through; distription fills
     * description.
     */
    public TextPreviewFragmentEvent(int flag, String question, String distription, String option1, String option2, String option3, String option4, String answer) {
        this.flag = flag;
        this.question = question;
        this.description = distription;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        this.option4 = option4;
        this.answer = answer;
    }
}
