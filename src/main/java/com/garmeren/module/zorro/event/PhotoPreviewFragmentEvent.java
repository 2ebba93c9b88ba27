/*
 * Immutable carrier for an image question: page mode, answer location, question, description and a
 * list of image paths, each set once by the constructor.
 */
package com.garmeren.module.zorro.event;

import java.util.List;

public class PhotoPreviewFragmentEvent {
    /**
     * 目前的 Page 工作模式
     */
    public final int flag;
    public final int answerLocation;
    /**
     * 题目
     */
    public final String question;
    /**
     * 题目详细描述
     */
    public final String description;

    /**
     * 图片地址
     */
    public final List<String> pathString;

    /**
     * distription fills description; the pathString List is stored as the same reference, not
     * copied.
     */
    public PhotoPreviewFragmentEvent(int flag, int answerLocation,
                                     String question, String distription, List<String> pathString) {
        this.flag = flag;
        this.answerLocation = answerLocation;
        this.question = question;
        this.description = distription;
        this.pathString = pathString;
    }
}
