/*
 * Starts the app's launcher activity under Robolectric against a local backend, then renders the
 * activity's window off screen. A fixed 480 by 800 layout is drawn into a bitmap, saved as a PNG,
 * and the activity and application class names are printed.
 */
package com.brimetra.cardassessor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * Starts the app the way its host does, under Robolectric, against the backend replacement:
 * mvn -B -ntp test -Dtest=StartApp
 * It writes the screen the launcher shows to target/start-screen.png and prints the activity's name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The base URL must be set before the activity is built, so that any request it makes
        // while starting goes to the local server. Later calls to start return the same base
        // without starting a second server.
        System.setProperty("api.base", BackendServer.start());
        Context app = RuntimeEnvironment.getApplication();
        // If the manifest declares no launcher activity, this intent is null and the test fails on
        // the next line with a NullPointerException.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume and makes it visible, so the
        // decor view is attached and filled before it is measured.
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        View screen = activity.getWindow().getDecorView();
        // EXACTLY forces the window to 480 by 800 whatever its views ask for. The layout call that
        // follows must come after measure, and the bitmap must use the same size, or the drawing
        // is clipped or left blank.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + " (" + app.getClass().getName() + "), screen in target/start-screen.png");
    }
}
