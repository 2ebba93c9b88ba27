package com.garmeren.android.model;

import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.utils.SpellUtil;

/**
 * The local host user. ID is the account id, UserID the login e-mail, CreateTime the account's
 * creation in epoch ms. isCurrent is 1 while signed in; save() stores the record as the host user.
 */
public class User {
    public Long ID = 0L;
    public String UserID;
    public String FirstName;
    public String LastName;
    public String Password;
    public int isCurrent = 0;
    public Long CreateTime = 0L;

    public String getAccountName() {
        if (SpellUtil.hasChinese(FirstName) || SpellUtil.hasChinese(LastName)) {
            return Entry.joinName(LastName, FirstName, "");
        } else {
            return Entry.joinName(FirstName, LastName, " ");
        }
    }

    public void save() {
        DaoCore.saveHostUser(this);
    }
}
