/*
 * start owns the whole run. launch builds each activity through the full Robolectric lifecycle and
 * prints its texts. The loop steps the main looper and polls the current activity for the next
 * intent it started. Once the loop ends, printTexts and screenshot report the last activity and
 * any dialog still showing. The quiet timer resets on each new activity, so SETTLE_MS counts from
 * the last start, while MAX_MS caps the run even if it never settles.
 */
package com.garmeren.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.utils.FileUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.BackendServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the backend stand-in on the port of the bundled config,
 * launches the app's LAUNCHER activity under Robolectric, follows each activity it starts until
 * one settles (nothing new started for a while; the launcher itself counts only once it shows a
 * dialog), prints each activity reached and the texts on its screen, and writes the settled
 * screen to target/start.png. It drives nothing a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * SETTLE_MS is how long no new activity may start before the run counts as settled; MAX_MS
     * bounds the loop either way.
     */
    private static final long SETTLE_MS = 3000;
    private static final long MAX_MS = 60000;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String json = FileUtil.convertStreamToString(app.getAssets().open(TestBackend.ASSET));
        String domain = new JSONObject(json).getString("apiDomain");
        // The port is whatever follows the last colon of apiDomain; for example localhost:18765
        // gives 18765, so the app's API calls reach this server.
        BackendServer server = BackendServer.start(Integer.parseInt(domain.substring(domain.lastIndexOf(':') + 1)));
        try {
            // The intent for the manifest's LAUNCHER activity; it is null when none is declared,
            // and the assert turns that into a clear failure.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertNotNull("no LAUNCHER activity in the manifest", launch);
            String launcher = launch.getComponent().getClassName();
            Activity activity = launch(launch);
            // quietSince marks when the last activity was started; end is fixed once, so the whole
            // loop stops after MAX_MS.
            long quietSince = System.currentTimeMillis();
            long end = quietSince + MAX_MS;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next = shadowOf(activity).getNextStartedActivity();
                long now = System.currentTimeMillis();
                // A new intent resets the quiet timer. Otherwise the loop stops only when
                // SETTLE_MS has passed quietly, the activity is not finishing, and it is either
                // not the launcher or the launcher shows a dialog; a launcher still waiting to
                // move on keeps the loop going.
                if (next != null) {
                    activity = launch(next);
                    quietSince = now;
                } else if (now - quietSince > SETTLE_MS && !activity.isFinishing()
                        && (!activity.getClass().getName().equals(launcher) || showingDialog() != null)) {
                    break;
                }
                // The short real sleep lets network threads answer between looper steps.
                Thread.sleep(50);
            }
            // Runs any work still queued on the main looper before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== settled on " + activity.getClass().getName());
            printTexts(activity.getWindow().getDecorView(), "  ");
            Dialog dialog = showingDialog();
            if (dialog != null) {
                System.out.println("== dialog");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
            File png = screenshot(activity, dialog);
            System.out.println("== screenshot " + png.getAbsolutePath());
        } finally {
            // Runs even when launching or an assert fails.
            server.stop();
        }
    }

    private static Activity launch(Intent intent) throws Exception {
        // Resolves the component class by name; asSubclass throws ClassCastException if it is not
        // an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("== activity " + type.getName() + extras(intent));
        // setup drives create, start, resume and visible, so the first screen's views exist before
        // their texts are printed.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        printTexts(activity.getWindow().getDecorView(), "  ");
        return activity;
    }

    private static String extras(Intent intent) {
        // Empty when the intent has no extras; otherwise a space followed by the Bundle's string
        // form.
        return intent.getExtras() == null ? "" : " " + intent.getExtras().toString();
    }

    private static Dialog showingDialog() {
        // Only the latest dialog is checked; an older one still showing behind it is not reported.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Every visible text; an empty field shows its hint in brackets.
     */
    private static void printTexts(View view, String indent) {
        // A hidden or gone view is skipped with its whole subtree, because its children are never
        // visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText());
            } else if (view instanceof EditText && text.getHint() != null) {
                System.out.println(indent + view.getClass().getSimpleName() + ": [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children print at the same indent, so the output is a flat list rather than a
                // tree.
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    /**
     * Draws the activity's window, and a showing dialog dimmed over it in the middle, into
     * target/start.png.
     */
    private static File screenshot(Activity activity, Dialog dialog) throws Exception {
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The decor is measured and laid out to the display size only when its size differs, so it
        // fills the bitmap; w360dp-h640dp at xhdpi gives 720 by 1280 pixels.
        if (decor.getWidth() != width || decor.getHeight() != height) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View dialogDecor = dialog.getWindow().getDecorView();
            // A translucent black wash dims the activity before the dialog is drawn over it.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centers the dialog; for example a 600 px wide dialog on a 720 px screen is shifted
            // (720 - 600) / 2 = 60 px right.
            canvas.translate((width - dialogDecor.getWidth()) / 2f, (height - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        File png = new File("target", "start.png");
        // Creates target if it is missing, relative to the working directory.
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closed in finally, so a failing compress still releases the file.
            out.close();
        }
        return png;
    }
}
