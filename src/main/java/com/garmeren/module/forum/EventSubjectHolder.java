package com.garmeren.module.forum;

import android.view.View;

import com.garmeren.android.view.timeline.EventViewHolder;

/**
 * Subject tile of the "poollive" app (event_subject_layout): the subject's cover, name,
 * description and number of posts. A tap opens the subject.
 */
public class EventSubjectHolder extends EventViewHolder {

    public EventSubjectHolder(View itemView, int style) {
        super(itemView, style);
    }
}
