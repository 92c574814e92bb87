package com.brimevik;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** A photo file as the camera screen leaves it for the next screens. */
public final class TestPicture {
    private TestPicture() {
    }

    public static String write(int width, int height) throws IOException {
        // Always the same file, so each call replaces the previous picture.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(TestJpeg.make(width, height));
        out.close();
        // The absolute path, as the next screens take it.
        return file.getAbsolutePath();
    }
}
