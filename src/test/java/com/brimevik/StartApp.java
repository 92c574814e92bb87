package com.brimevik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brimevik.pixesocial.activities.ConfigurationActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: launches the launcher activity under Robolectric and writes a PNG
 * of what its window shows. Run with the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() throws Exception {
        // setup takes the activity through create, start, resume and visible, so the window has a
        // size to draw.
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        // createBitmap throws if the window's width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Resolved against the working directory. The target directory must already exist, or
        // opening the stream throws.
        File png = new File("target/configuration-screen.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot of the launcher screen: " + png);
    }
}
