package com.garmeren.android.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FileUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * ContainerActivity type 3 (appqrcode://): the QR code of the bundled download link, with the launcher
 * icon as its logo, reads back as that link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeFragmentTest {

    @Test
    public void showsTheQrCodeOfTheText() throws Exception {
        // the bundled config's download link, as the splash loads it
        AppConfiguration.get().parseInitData(FileUtil.convertStreamToString(
                RuntimeEnvironment.getApplication().getAssets().open(TestBackend.ASSET)));
        String link = AppConfiguration.get().downloadUrl;
        // Guards the config asset: the link must point at a local server, and it is printed if it
        // does not.
        assertTrue(link, link.startsWith("http://localhost:"));
        FragmentActivity caller = FragmentHost.caller();
        ActivityHelper.executeActionCommand(caller, new Event(), "appqrcode://");
        Activity activity = FragmentHost.started(caller, ContainerActivity.class);

        assertEquals(activity.getString(R.string.qr_code_for_app_downloads),
                ((TextView) activity.findViewById(R.id.qr_title_view)).getText().toString());
        Bitmap code = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qr_code_view)).getDrawable()).getBitmap();
        // One ARGB int per pixel, row by row, the layout that RGBLuminanceSource takes.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
        // ZXing throws if no code can be found, so a picture that cannot be read fails the test
        // even before the text comparison.
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        // The logo is drawn in the middle.
        Bitmap logo = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
        // The logo covers the middle of the code, so the code's centre pixel must equal the icon's
        // centre pixel.
        assertEquals(logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2), code.getPixel(code.getWidth() / 2, code.getHeight() / 2));
    }
}
