/*
 * Dispatches intents that open the app from outside. When no GID is set it just reopens the
 * launcher activity. Otherwise VIEW intents pass their data string on as an "actionUrl" extra, and
 * SEND intents are routed by MIME type to ReceiveShareActivity helpers. For shared streams,
 * getPathByUri turns a content URI into a file path, and isInAppDataDir makes it return null for
 * paths inside the app's own data directory. The activity finishes itself in both branches once it
 * has dispatched.
 */
package com.garmeren.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Util;

import java.io.File;
import java.io.IOException;

public class RedirectActivity extends AppCompatActivity {

    private static final String TAG = "RedirectActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        // A null GID means the app has not been set up yet, so the incoming intent is not handled
        // and the launcher activity is simply reopened.
        if(AppConfiguration.get().GID==null)
        {

            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            // Bring the launcher activity back, clearing the activities above it
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else {
            if (Intent.ACTION_VIEW.equals(action)){
                String uriStr = getIntent().getDataString();
                // With no API domain configured, the link goes to the launcher activity as an
                // "actionUrl" extra instead of straight to MainActivity.
                if(TextUtils.isEmpty(AppConfiguration.get().getApiDomain())) {
                    Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("actionUrl",uriStr);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(RedirectActivity.this, MainActivity.class);
                    intent.putExtra("actionUrl",uriStr);
                    startActivity(intent);
                }
            }else if (Intent.ACTION_SEND.equals(action)) {
                String receivedType = getIntent().getType();
                // Sharing only goes ahead for a positive GID; zero or a negative value leaves the
                // share unhandled and the activity just finishes.
                if((AppConfiguration.get().GID!=null)&&(AppConfiguration.get().GID>0)){
                    // Check Type
                    if (receivedType.startsWith("text/")) {
                        CLog.e("Receive", "text : " + getIntent().getStringExtra(Intent.EXTRA_TEXT));
                        String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                        String url = Util.findUrl(text);
                        if(!TextUtils.isEmpty(url)){
                            ReceiveShareActivity.shareLink(RedirectActivity.this, url);
                        }else{
                            ReceiveShareActivity.shareText(RedirectActivity.this, text);
                        }
                    } else{
                        // Non-text shares carry their content in EXTRA_STREAM; the calls below
                        // turn this URI into a file path, which is null when it cannot be
                        // resolved.
                        Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                        if(receivedType.startsWith("image/")){
                            CLog.e("Receive", "image url : " + getPathByUri(uri, MediaStore.Images.Media.DATA));
                            String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                            String path = getPathByUri(uri, MediaStore.Images.Media.DATA);
                            // If the image has no usable path, any accompanying text is shared
                            // instead; with neither a path nor text, nothing is shared.
                            if (!TextUtils.isEmpty(path)) {
                                ReceiveShareActivity.shareImage(RedirectActivity.this, path);
                            }else if(!TextUtils.isEmpty(text)) {
                                String url = Util.findUrl(text);
                                if (!TextUtils.isEmpty(url)) {
                                    ReceiveShareActivity.shareLink(RedirectActivity.this, url);
                                } else {
                                    ReceiveShareActivity.shareText(RedirectActivity.this, text);
                                }
                            }

                        }else if(receivedType.startsWith("video/")){
                            CLog.e("Receive", "video url : " + getPathByUri(uri, MediaStore.Video.Media.DATA));
                            ReceiveShareActivity.shareVideo(RedirectActivity.this, getPathByUri(uri, MediaStore.Video.Media.DATA));
                        }else{
                            CLog.e("Receive", "file url : " + getPathByUri(uri, MediaStore.Images.Media.DATA));
                            // Files of other types are also resolved through the images DATA
                            // column name.
                            ReceiveShareActivity.shareFile(RedirectActivity.this, getPathByUri(uri, MediaStore.Images.Media.DATA));
                        }
                    }
                }
        }
        finish();
    }
    }

    /**
     * Reads one column from the first row the content resolver returns, then canonicalizes the
     * path so that ".." segments and symlinks are resolved before the directory check. Returns
     * null on any exception (for example an empty cursor), when the file does not exist, or when
     * it lies under the app's data directory.
     */
    public String getPathByUri(Uri receivedUri, String columnName){
        try{
            Cursor cursor = getContentResolver().query(receivedUri, new String[]{columnName},null,null,null);
            String path;
            try{
                cursor.moveToFirst();
                path = cursor.getString(0);
            }finally{
                // Closing in finally releases the cursor even when reading the row throws.
                cursor.close();
            }
            File file = new File(path).getCanonicalFile();
            if(file.exists() && !isInAppDataDir(file)){
                return file.getPath();
            }
        }catch (Exception e){
            return null;
        }
        return null;
    }

    /**
     * Compares canonical paths. Appending the separator stops a sibling such as "/a/bc" from
     * matching a data directory "/a/b".
     */
    private boolean isInAppDataDir(File file) throws IOException {
        File dataDir = new File(getApplicationInfo().dataDir).getCanonicalFile();
        return file.equals(dataDir) || file.getPath().startsWith(dataDir.getPath() + File.separator);
    }
}
