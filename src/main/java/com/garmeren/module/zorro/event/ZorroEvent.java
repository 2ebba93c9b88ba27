/*
 * Immutable carrier of a play switch, a play address and a page-mode flag, each set once by the
 * constructor.
 */
package com.garmeren.module.zorro.event;

public class ZorroEvent {
    /**
     * isPlay为true，表示开始播放
     */
    public final boolean isPlay;
    /**
     * 播放地址
     */
    public final String url;
    public final int flag;


    public ZorroEvent(boolean isPlay, String url, int flag) {
        this.isPlay = isPlay;
        this.url = url;
        this.flag = flag;
    }
}
