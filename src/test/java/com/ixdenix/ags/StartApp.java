/*
 * Starts the app's launcher activity under Robolectric and reports what it draws. The update
 * server and the Bluetooth and USB links are prepared first, and every permission the package
 * requests is granted. After half a second of main-looper time, the decor view is rendered to a
 * PNG and its visible text is printed as an indented tree.
 */
package com.ixdenix.ags;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.link.StandIn;
import app.standin.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not part of the test suite): runs the app under Robolectric from the
 * manifest's launcher activity with the stand-ins attached (Bluetooth on, the drone stand-in
 * answering every Bluetooth socket and the USB adapter, the update-server stand-in on 127.0.0.1),
 * saves a screenshot and prints what the screen shows.
 * mvn -B -ntp test -Dtest=StartApp [-Dstart.screenshot=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        File updates = Files.createTempDirectory("updates").toFile();
        // fmnet.baseUrl is set before the activity starts, so any request the app makes to that
        // base goes to this server's empty temporary folder.
        System.setProperty("fmnet.baseUrl", new UpdateServer(updates).getBaseUrl());
        StandIn.fresh();
        StandIn.enableBluetooth();
        StandIn.attachUsb(RuntimeEnvironment.getApplication());

        // Granting exactly the permissions the package requests means no separate permission list
        // has to be kept in step with the manifest.
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.ixdenix.fmtool", android.content.pm.PackageManager.GET_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
        // The launcher activity is found through the package's launch intent rather than being
        // named, so the command follows whatever the manifest declares.
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage("com.ixdenix.fmtool"), 0).activityInfo;
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.name).asSubclass(Activity.class)).setup().get();
        // Idling the main looper lets posted work and the first layout run before the screenshot
        // is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output path comes from -Dstart.screenshot and otherwise defaults to
        // target/start-screen.png under the working directory.
        File png = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("started " + launcher.name + ", screenshot " + png.getAbsolutePath());
        print(root, "");
    }

    private static void print(View view, String indent) {
        // A view that isn't VISIBLE is skipped together with all its children, so hidden parts of
        // the screen don't appear in the output.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView, subclasses included, is printed only when its text is non-empty, indented
        // two spaces for each level of depth.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
