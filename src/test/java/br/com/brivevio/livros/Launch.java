package br.com.brivevio.livros;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): the stand-ins in stubs/server on loopback (the backend at the
 * setting "vlo.backend", the release server describing a placeholder APK), then MainActivity
 * under Robolectric, its home screen drawn to target/screenshots/home.png and its visible texts
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launch.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Phone.backend();
        standin.ReleaseServer releases = UpdateTest.serve(UpdateTest.apk(20_000), "2.9.0", 29000);
        System.out.println("Backend stand-in at " + System.getProperty("vlo.backend") + ", release stand-in at " + releases.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 2200);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), "home.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Home screen drawn to " + out.getAbsolutePath());
        for (String text : StartTest.texts(screen)) if (!text.isEmpty()) System.out.println("  " + text);
    }
}
