package com.garmeren.module.zorro.event;

/**
 * The poll type picker asks for the page of poll type flag.
 */
public class ZorroChangeFragmentEvent {
    public final int flag;

    public ZorroChangeFragmentEvent(int flag) {
        this.flag = flag;
    }
}
