package com.cyvinia.telugumoviesongs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs one screen in Robolectric, the host, and shows what it shows.
 * mvn -q test-compile exec:java -Dexec.args=Audio276421 (the remote tracks need
 * java stubs/StreamServer.java running).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("screen", args.length > 0 ? args[0] : "Audio276421");
        // Robolectric's native graphics (needed to draw the window) ship for x86_64 only.
        if (System.getProperty("os.arch").matches("amd64|x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = new JUnitCore().run(Request.method(AppHost.class, "run"));
        if (!result.wasSuccessful()) {
            System.err.println(result.getFailures().get(0).getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String name = System.getProperty("screen", "Audio276421");
        ScreenHost host = new ScreenHost();
        Activity screen = host.launch(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class));
        System.out.println(host.title());
        for (String row : host.rows()) {
            System.out.println("  " + row);
        }
        System.out.println("Now playing: " + host.nowPlaying());
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("No window picture: native graphics are not available here");
            return;
        }
        try {
            View window = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target", name + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window drawn to " + png);
        } catch (Throwable e) {
            System.out.println("No window picture: " + e);
        }
    }
}
