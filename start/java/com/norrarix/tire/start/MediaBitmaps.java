/*
 * Replaces MediaStore.Images.Media.getBitmap under Robolectric once a test lists it in its @Config
 * shadows, as Start.Run does, so the bitmap is decoded from the bytes the resolver serves.
 */
package com.norrarix.tire.start;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * MediaStore.Images.Media.getBitmap as the platform does it: decodes what the content resolver
 * gives for the uri (Robolectric's own shadow gives a blank picture instead).
 */
@Implements(MediaStore.Images.Media.class)
public class MediaBitmaps {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream input = resolver.openInputStream(uri)) {
            // The try closes the stream even when decoding fails; undecodable data yields null, as
            // BitmapFactory does.
            return BitmapFactory.decodeStream(input);
        }
    }
}
