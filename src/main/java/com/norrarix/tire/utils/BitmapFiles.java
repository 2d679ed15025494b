/*
 * Saves a bitmap as a JPEG file; the stream is closed in finally even when compress throws, and a
 * path that cannot be opened raises IOException.
 */
package com.norrarix.tire.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapFiles {

    /**
     * Writes the bitmap as a JPEG (quality 90) to path, replacing any file there.
     */
    public static void save(String path, Bitmap bitmap) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}
