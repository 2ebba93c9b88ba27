package com.garmeren.android.common.share;

/**
 * What to share and where: type is a PluginManager.PLUGIN_* number (5, PLUGIN_SYSTEM, is the
 * system share sheet). imageUrl is the shared picture's address and icon a small picture (a head
 * icon URL or a local file path); either may be empty or null.
 */
public class ShareEntry {
    public int type;
    public String title;
    public String text;
    public String url;
    public String imageUrl;
    public String author;
    public String icon;

    public ShareEntry(int type, String title, String text, String url, String imageUrl, String author, String icon) {
        this.type = type;
        this.title = title;
        this.text = text;
        this.url = url;
        this.imageUrl = imageUrl;
        this.author = author;
        this.icon = icon;
    }
}
