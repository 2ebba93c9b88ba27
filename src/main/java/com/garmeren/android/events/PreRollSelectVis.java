package com.garmeren.android.events;

/**
 * The pre-roll at url is the selected one; other tiles clear their mark.
 */
public class PreRollSelectVis {
    public final String url;

    public PreRollSelectVis(String url) {
        this.url = url;
    }
}
