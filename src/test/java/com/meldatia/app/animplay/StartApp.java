/*
 * Builds an intent for the launcher activity and starts that activity through Robolectric: a VIEW
 * request carries data with a guessed type, and a SEND request carries text or a stream. After the
 * main looper settles, the decor and any other shown windows are painted into one bitmap, which is
 * saved. Nothing is asserted.
 */
package com.meldatia.app.animplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;

/**
 * The start (see README), left out of the test run: launches the manifest's launcher activity, or it with
 * -Dintent=VIEW|SEND -Ddata=FILE_OR_URL, lets it settle and writes its window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent intent = launcher;
        String action = System.getProperty("intent");
        String data = System.getProperty("data");
        if (action != null && data != null) {
            // A value with a lowercase scheme prefix is parsed as given; anything else, such as
            // cat.gif, becomes a file URI of its absolute path.
            Uri uri = data.matches("[a-z]+:.*") ? Uri.parse(data) : Uri.fromFile(new File(data).getAbsoluteFile());
            String type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
            if (type == null) type = "image/*";
            // VIEW becomes android.intent.action.VIEW; keeping the launcher component sends it
            // straight to that activity rather than to a chooser.
            intent = new Intent("android.intent.action." + action).setComponent(launcher.getComponent());
            if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                intent.setDataAndType(uri, type);
            } else if (uri.getScheme().startsWith("http")) {
                // An http or https link is shared as plain text, the raw -Ddata string.
                intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, data);
            } else {
                intent.setType(type).putExtra(Intent.EXTRA_STREAM, uri);
            }
        }

        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the decor is laid out
        // before it is drawn.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Thirty idles with 100 ms sleeps, about three seconds, let posted work finish before the
        // capture.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // a dialog the start opened (e.g. the slot picker for a shared file) is drawn dimmed over it
        for (View root : AppTest.rootViews()) {
            // The decor and hidden windows are skipped, so only visible extra windows are stacked.
            if (root == decor || !root.isShown()) continue;
            // Alpha 0x99 is about 60% black, darkening everything drawn so far beneath the next
            // window.
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            // Restoring undoes the translation, so the next window is centered from the origin
            // again.
            canvas.restore();
        }
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file);
    }
}
