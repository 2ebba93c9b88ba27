package com.garmeren.android.view.nag;

import android.content.Context;

import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.model.Chat;

/**
 * The items of a nag list, read from the local store rather than the network.
 */
public class NagDao {

    public static Chat getItem(Context context, Long id) {
        return DaoCore.getChat(id);
    }
}
