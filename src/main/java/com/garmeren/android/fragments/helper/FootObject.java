package com.garmeren.android.fragments.helper;

import com.garmeren.android.model.ExtraObject;

/**
 * The list footer (loading / more / end), always the last row once its contentView is set.
 */
public class FootObject extends ExtraObject {
}
