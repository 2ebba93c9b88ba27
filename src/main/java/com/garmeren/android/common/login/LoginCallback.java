package com.garmeren.android.common.login;

/**
 * Result of a login plugin. Plugins may call it from any thread; callers that touch views post
 * to the UI thread themselves.
 */
public interface LoginCallback {

    /**
     * @param loginType the plugin's PluginManager.PLUGIN_* index
     * @param openid    the identity the plugin vouches for (Toolots: the e-mail)
     * @param nickname  display name, may be empty
     * @param headicon  avatar URL, may be empty
     * @param extra     plugin-specific data, may be null
     */
    void onSuccess(int loginType, String openid, String nickname, String headicon, String extra);

    void onError(String errMsg);
}
