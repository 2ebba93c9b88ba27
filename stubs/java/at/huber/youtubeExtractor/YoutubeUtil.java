// Stand-in for the YouTube extractor library (YouTube cannot be reached from here): extraction always fails.
package at.huber.youtubeExtractor;

import android.content.Context;

import com.garmeren.android.httpproxy.callback.BaseCallback;

/**
 * Would turn a YouTube page link into a playable stream URL in callback.result. With no YouTube
 * service to ask, it answers ret 0 with the reason in error.
 */
public class YoutubeUtil {

    public static void extractUrl(Context context, String pageUrl, BaseCallback callback) {
        callback.ret = 0;
        callback.error = "YouTube is not reachable: " + pageUrl;
        callback.callback();
    }
}
