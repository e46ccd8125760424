/*
 * Runs the app once for a person to look at: it starts the content server, runs the splash, and
 * builds the main activity from the splash's intent if there is one. It then prints the view tree
 * and saves a PNG of whatever screen it reached. The server is stopped in finally, so a failing
 * step still frees its port.
 */
package com.obbevel.android.aodlib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Activities.AODSplashActivity;
import com.obbevel.android.aodserver.AODContentServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program, with Robolectric as the host: the content server stand-in on the port of
 * app_config_url, then AODSplashActivity in the manifest's Application until AODMainActivity
 * shows. Prints the view tree and saves target/aod-main-screen.png. Not a test (the normal test
 * run skips it); run it with
 *     mvn -q -B test -Dtest=AODLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AODLauncher {

    @Test
    public void start() throws Exception {
        AODContentServer server = AODAppDriver.startServer();
        try {
            AODSplashActivity splash = Robolectric.buildActivity(AODSplashActivity.class).setup().get();
            // A null intent means the splash started nothing within 30 s of looper time; in that
            // case the splash screen itself is printed and saved.
            Intent next = AODAppDriver.runSplash(splash);
            View screen = splash.getWindow().getDecorView();
            if (next != null) {
                AODMainActivity main = Robolectric.buildActivity(AODMainActivity.class, next).setup().get();
                // images and other answers still on their way
                AODAppDriver.idle(2000);
                screen = main.getWindow().getDecorView();
            }
            System.out.println(next != null ? "AODMainActivity shows:" : "the splash did not start AODMainActivity:");
            print(screen, "");

            // The decor view must already be laid out, because a width or height of 0 makes
            // createBitmap throw. NATIVE graphics mode gives real pixels, and 360 by 640 dp at
            // xhdpi's factor of 2 is 720 by 1280.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory.
            File png = new File("target/aod-main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Prints one line per view, pre-order, indented two spaces per level: the class, the tag in
     * brackets, a TextView's text in quotes, and "(hidden)" for any view that is not VISIBLE.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName()
                + (view.getTag() != null ? " [" + view.getTag() + "]" : "")
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
                + (view.getVisibility() != View.VISIBLE ? " (hidden)" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
