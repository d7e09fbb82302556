/*
 * Builds the real application and home screen once, for inspection by hand, and leaves a picture
 * and a text dump behind. The server starts before the application exists and stops after the
 * test. The single test starts Launcher from HOME and runs the worker looper, then the main
 * looper. It then draws the decor view into a bitmap at the configured screen size and writes it
 * as a PNG. print walks the view tree depth first into a StringBuilder, and the test prints it
 * together with the next started activity, if there is one.
 */
package com.miletix.smartlauncher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenui.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The README's start command ({@code mvn -B test -Dtest=StartHome}; surefire's default run skips
 * it): with the stand-in server up, the host builds the manifest's application (its onCreate runs
 * whole), the HOME intent opens Launcher, and the home screen is drawn to target/start-home.png
 * and its view tree printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartHome {

    @BeforeClass
    public static void startServer() throws IOException {
        // Before the application starts, so its clients meet the server's trust store.
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void startHome() throws IOException {
        // The cast fails unless the manifest's application class is LauncherApplication.
        LauncherApplication app = (LauncherApplication) RuntimeEnvironment.getApplication();
        Launcher launcher = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        // The worker looper runs first, so the bind work it posts to the main looper is run by the
        // next line.
        shadowOf(LauncherModel.getWorkerLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();

        View decor = launcher.getWindow().getDecorView();
        // The bitmap is the size of the decor view. At w360dp-h640dp with xhdpi (2× density), a
        // decor view that fills the screen is 720 × 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-home.png");
        // Creates target/ if it is missing, so the file can be opened.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        StringBuilder tree = new StringBuilder();
        print(decor, "", tree);
        System.out.println("Application: " + app.getClass().getName());
        System.out.print(tree);
        // peek leaves the intent in place instead of removing it.
        Intent next = shadowOf(launcher).peekNextStartedActivity();
        System.out.println("Started over it: " + (next == null ? "nothing" : next.getComponent()));
        System.out.println("Home screen: " + png.getAbsolutePath());
        assertTrue(decor.isShown());
    }

    /**
     * Appends one line per view with its class, id, bounds, visibility and text, and gives
     * children two more spaces of indent than their parent.
     */
    private static void print(View v, String indent, StringBuilder out) {
        out.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // Ids that are not in the resources make getResourceEntryName throw, and the catch
                // falls back to the number.
                out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                out.append(" #").append(v.getId());
            }
        }
        out.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        // Only views that are not visible get a word, "gone" or "invisible".
        if (v.getVisibility() != View.VISIBLE) {
            out.append(v.getVisibility() == View.GONE ? " gone" : " invisible");
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
