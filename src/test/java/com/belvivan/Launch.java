package com.belvivan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the app as Android does: the manifest's MAIN/LAUNCHER activity inside MyApplication, the stand-in servers
 * running. Each activity a screen starts is started in turn; a screen that starts nothing for 10 s is where the run
 * ends. Writes target/launch/N-Activity.png of each screen and target/launch/front.txt (the activity in front).
 * On the update screen it takes "Later", as a user who declines the update would. Not a test (surefire's default
 * includes skip the name): mvn -Pstubs test -Dtest=Launch
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class Launch extends StubTest {

    @Test
    public void launch() throws Exception {
        File dir = new File("target/launch");
        dir.mkdirs();
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        String front = null;
        for (int n = 1; intent != null; n++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            front = activity.getClass().getSimpleName();
            intent = nextStarted(activity);
            File png = new File(dir, n + "-" + front + ".png");
            shot(activity.getWindow().getDecorView(), png);
            System.out.println("screen " + n + ": " + front + " -> " + png);
            if (intent == null && activity.findViewById(R.id.app_update_later) != null) {
                activity.findViewById(R.id.app_update_later).performClick();
                intent = nextStarted(activity);
            }
        }
        Files.write(new File(dir, "front.txt").toPath(), (front + "\n").getBytes(StandardCharsets.UTF_8));
        System.out.println("in front: " + front);
    }

    /** Runs the main looper until the activity starts another one (its intent), or 10 s pass (null). */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(50);
        }
        return next;
    }

    private static void shot(View root, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
