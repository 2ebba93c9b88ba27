/*
 * Serves files from a local folder over HTTP for request paths under /flash/ and reports item ids
 * that this node lacks. handle() strips the prefix and rejects empty names or names containing
 * "..". A name without a dot is treated as an item id: it always gets a 200 text reply and fires
 * the callback. A name with a dot is served as a file if it exists; otherwise the callback fires
 * and a 404 is returned. responseError() builds the 404 reply for every rejection path.
 */
package com.garmeren.android.httpserver;

import android.text.TextUtils;

import com.garmeren.android.utils.CLog;
import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.util.HttpRequestParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

public class FileRequestHandler implements RequestHandler {

    /**
     * Root directory; request names are joined to it with the platform separator.
     */
    private String webfolder;
    /**
     * May be null, so each use is guarded.
     */
    private NeedDownloadCallback mCallback;
    public static final String PREX = "/flash";

    public FileRequestHandler(String folder, NeedDownloadCallback callback) {
        super();
        this.webfolder = folder;
        this.mCallback = callback;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context)
            throws HttpException, IOException {
        String requestUrl = request.getRequestLine().getUri();
        String prex = PREX + "/";
        // Only URIs beginning with "/flash/" are handled; "/flashx/a" or "/flash" get a 404.
        if (!requestUrl.startsWith(prex)) {
            this.responseError(response);
            return;
        }
        // Removes every occurrence of "/flash/", not just the leading one; "/flash/a/b.mp4"
        // becomes "a/b.mp4".
        String filename = requestUrl.replaceAll(prex, "");
        // A bare "/flash/" leaves an empty name and is rejected.
        if (TextUtils.isEmpty(filename)) {
            this.responseError(response);
            return;
        }
        // Keep requests inside the web folder
        if (filename.contains("..")) {
            this.responseError(response);
            return;
        }
        // Example: "/flash/abc" checks abc.mp4 and abc.m3u8 in the web folder. The reply is 200
        // whether or not either exists, and only the message differs.
        if(!filename.contains(".")) {
            File mp4file = new File(webfolder + File.separator + filename + ".mp4");
            File m3u8file = new File(webfolder + File.separator + filename + ".m3u8");
            // The last path segment is the item id: "x/abc" gives "abc". With no slash,
            // lastIndexOf gives -1, so the start is 0 and the whole name is used.
            String itemId = filename.substring(filename.lastIndexOf("/") + 1);
            CLog.e("Trigger", mp4file.getAbsolutePath() + " or " + m3u8file.getAbsolutePath());
            response.setStatusCode(HttpStatus.SC_OK);
            StringEntity stringEntity = null;
            if (mp4file.exists() || m3u8file.exists()) {
                stringEntity = new StringEntity("Node is creating a new CCDN endpoint", "utf-8");
            } else {
                stringEntity = new StringEntity("This item is not exist in this node, downloading", "utf-8");
            }
            response.setEntity(stringEntity);

            // The callback fires even when a local copy already exists.
            if (mCallback != null) {
                mCallback.needDownLoad(itemId);
            }
            return;
        }
        File file = new File(webfolder + File.separator + filename);
        int nameStart = filename.lastIndexOf("/") + 1;
        int dotIndex = filename.lastIndexOf(".");
        // The item id drops the directory part and the extension: "x/abc.mp4" has nameStart 2 and
        // dot 5, giving "abc". For "v1.2/abc" the dot falls before nameStart, so the whole segment
        // "abc" is used.
        String itemId = filename.substring(nameStart, dotIndex >= nameStart ? dotIndex : filename.length());
        CLog.e("Download", file.getAbsolutePath());
        if (file.exists()) {
            response.setStatusCode(HttpStatus.SC_OK);
            response.setHeader("ContentLength", Long.toString(file.length()));
            FileEntity fileEntity = new FileEntity(file, HttpRequestParser.getMimeType(file.getName()));
            response.setEntity(fileEntity);
        } else {
            if (mCallback != null) {
                // The callback runs before the 404 is written.
                mCallback.needDownLoad(itemId);
            }
            this.responseError(response);
        }
    }

    private void responseError(HttpResponse response) {
        try {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            StringEntity stringEntity = new StringEntity("File not exist");
            response.setEntity(stringEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public interface NeedDownloadCallback {
        void needDownLoad(String itemId);
    }
}
