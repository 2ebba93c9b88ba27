/*
 * Carries one page-mode flag, left mutable; EndPageFragment posts it with 1.
 */
package com.garmeren.module.zorro.event;

public class QuizContinueEvent {
    /**
     * 目前的 Page 工作模式
     */
    public int flag;

    public QuizContinueEvent(int flag) {
        this.flag = flag;
    }
}
