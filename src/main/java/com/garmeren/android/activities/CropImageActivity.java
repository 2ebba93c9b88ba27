/*
 * Lets the user load, rotate and crop an image, then either uploads the result as an account's
 * profile picture or returns the file's path to the caller. The image comes from the URL extra
 * through Picasso, or, without one, from a photo picker opened at once and again by the pick
 * button. Done crops into a fixed file in the picture directory. When an account id above zero was
 * passed, the save callback uploads the file, clears that account's face caches, posts
 * ChangedHeadIconEvent and finishes; otherwise it sets RESULT_OK with a "path" extra and finishes.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class CropImageActivity extends DefaultActivity {

    public static final int FLAG_PROFILE_ICON = 0;
    public static final int FLAG_COVER_BACKGROUND = 1;
    public static final int FLAG_OTHER = 2;
    private static final String TAG = "CropImageActivity";
    private CropImageView mCropView;
    private String url;
    /**
     * Boxed so it stays null when no ACCOUNTID extra came; null, or a value not above zero,
     * selects the return-a-path mode in the save callback.
     */
    private Long accountId;
    /**
     * Shown when Done is pressed and kept in a field so that each crop, save and upload callback
     * can dismiss it.
     */
    private ProgressDialog progressDialog;
    private ActionBar actionBar;

    public static void cropImage(Context context, Long accountId, String url) {
        Intent intent = new Intent(context, CropImageActivity.class);
        // A null or empty url is left out, so onCreate opens the photo picker instead of loading
        // an image.
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("URL", url);
        }
        // A null accountId is still put under the key, so onCreate finds it and reads 0, which
        // selects the return-a-path mode.
        intent.putExtra("ACCOUNTID", accountId);
        context.startActivity(intent);
    }

    /**
     * With no extras the user picks a photo, and the cropped file's path comes back under request
     * code 34 in a "path" extra.
     */
    public static void cropImage(Activity activity) {
        Intent intent = new Intent(activity, CropImageActivity.class);
        activity.startActivityForResult(intent, 34);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.edit));
        setContentView(R.layout.activity_crop_image);
        if (getIntent().hasExtra("URL")) {
            url = getIntent().getStringExtra("URL");
        }
        if (getIntent().hasExtra("ACCOUNTID")) {
            accountId = getIntent().getLongExtra("ACCOUNTID", 0);
        }
        actionBar = getSupportActionBar();
        mCropView = (CropImageView) findViewById(R.id.cropImageView);
        findViewById(R.id.buttonPickImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker again to swap the image; the chosen photo arrives through
                // onActivityResult.
                PickPhotoActivity.pickPhoto(CropImageActivity.this, 1);
            }
        });
        findViewById(R.id.buttonRotateLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
            }
        });
        findViewById(R.id.buttonRotateRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
            }
        });
        findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = ProgressDialog.show(
                        CropImageActivity.this, null, null, false, false);
                // Each crop writes to the same cropped.png, replacing the previous one.
                Uri uri = Uri.fromFile(getTempFile());
                mCropView.startCrop(uri,
                        new CropCallback() {
                            @Override
                            public void onSuccess(Bitmap cropped) {
                            }

                            @Override
                            public void onError() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        },
                        new SaveCallback() {
                            @Override
                            public void onSuccess(Uri outputUri) {
                                if (accountId != null && accountId > 0) {
                                    TransferMgr transferMgr = new TransferMgr(CropImageActivity.this,
                                            TransferConfig.get().profileDomain);
                                    // The object key is "profile/" plus the account id, e.g.
                                    // "profile/42" for account 42, in the profile domain taken
                                    // from TransferConfig.
                                    transferMgr.upload("profile/" + accountId, outputUri.getPath(), new TransferUploadListener() {
                                        @Override
                                        public void onSuccess(Long id, String fileName, String objectKey) {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            // The fileName passed to the listener is treated as a
                                            // local path, and that file is deleted once the upload
                                            // has succeeded.
                                            File tmpFile = new File(fileName);
                                            if (tmpFile.exists()) {
                                                tmpFile.delete();
                                            }
                                            CommonProxy.getInstance().analyzeProfileLegal();
                                            // Both the in-memory face and its cache for this
                                            // account are dropped so that the new picture is
                                            // fetched on next use; the event then tells
                                            // subscribers to refresh.
                                            FaceLoader.removeFace(accountId);
                                            FaceLoader.removeFaceCache(CropImageActivity.this, accountId);
                                            EventBus.getBus().post(new ChangedHeadIconEvent());
                                            finish();
                                        }

                                        @Override
                                        public void onFailure(Long id) {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        }
                                    });
                                } else {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    Intent result = new Intent();
                                    // Callers such as one started with cropImage(Activity) read
                                    // the cropped file from this "path" extra.
                                    result.putExtra("path", outputUri.getPath());
                                    setResult(RESULT_OK, result);
                                    finish();
                                }
                            }

                            @Override
                            public void onError() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
            }
        });
        if (url != null) {
            Picasso.with(this).load(url).into(mCropView);
        } else {
            PickPhotoActivity.pickPhoto(this, 1);
        }
    }

    private File getTempFile() {
        // The directory is created when it is missing, before the crop file is placed in it.
        File dir = FileUtil.getDirectory("picture");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File croppedFile = new File(dir, "cropped.png");
        return croppedFile;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Falls through to super after finish so the base class still sees the item.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // result of PickPhotoActivity
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String[] pathes = result.getStringArrayExtra("photos");
                // Only the first chosen path is loaded; an empty array leaves the current image in
                // place.
                if (pathes.length > 0) {
                    String path = pathes[0];
                    File picFile = new File(path);
                    Picasso.with(this).load(picFile).into(mCropView);
                }
            }
        }
    }
}
