/*
 * Carries one vehicle photo flow from capture to storage. The camera writes to the content URI
 * from getUri, scaleAndRotate fits the picked or taken bitmap to the screen and to its EXIF
 * orientation, setBitmap receives the crop result, and saveBitmap writes it to the storage file of
 * the current file name. The file name and its decoded saved photo are static, shared by every
 * instance, and setFileName drops the cached photo so the next getBitmap decodes the new file.
 */
package com.norrarix.tire.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;

/**
 * State of one vehicle photo flow: the camera's output URI, the image shown for cropping, the crop
 * result, and the saved photo. A car's photo is the storage file named after its airpair (the
 * current file name); Cropper.pendingCrop hands the instance to the crop screen.
 */
public class ImageCropper {
    /**
     * Has to match the authority of the app's FileProvider, or getUriForFile throws
     * IllegalArgumentException.
     */
    private static final String AUTHORITY = "com.norrarix.tire";
    // The vehicle photo box is 90 x 140 dp.
    private static final int OUTPUT_WIDTH = 90;
    private static final int OUTPUT_HEIGHT = 140;

    /**
     * Static, so it outlives each instance; while it is null, getBitmap can return only a crop
     * result.
     */
    private static String fileName;
    // Saved photo of fileName, read once per setFileName.
    private static Bitmap savedPhoto;

    private final Activity activity;
    private Bitmap bitmap;
    private Bitmap previewBitmap;
    private Uri uri;

    /**
     * @param path the photo file of this flow; not kept, as the caller writes the crop result
     *             (getBitmap) there itself.
     */
    public ImageCropper(Activity activity, String path) throws InterruptedException {
        this.activity = activity;
    }

    /**
     * @param isPath false: name is a file name, which becomes the current file name.
     */
    public ImageCropper(Activity activity, String name, boolean isPath) throws InterruptedException {
        this(activity, name);
        if (!isPath)
            setFileName(name);
    }

    public static void setFileName(String name) {
        fileName = name;
        // Dropping the cache makes getBitmap decode the new name's file instead of returning the
        // previous photo.
        savedPhoto = null;
    }

    /**
     * The crop result, else the saved photo of the current file name, else null.
     */
    public Bitmap getBitmap() {
        if (bitmap != null)
            return bitmap;
        // Decodes at most once per name; a missing file leaves savedPhoto null, so each later call
        // checks the disk again.
        if (savedPhoto == null && fileName != null) {
            File file = DeviceUtils.getStorageFile(fileName);
            if (file != null && file.exists())
                savedPhoto = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return savedPhoto;
    }

    /**
     * Takes the crop result. Declares IOException for the crop screen, which catches it.
     */
    public void setBitmap(Bitmap bitmap) throws IOException {
        this.bitmap = bitmap;
    }

    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    public void setPreviewBitmap(Bitmap previewBitmap) {
        this.previewBitmap = previewBitmap;
    }

    public int getOutputWidth() {
        return OUTPUT_WIDTH;
    }

    public int getOutputHeight() {
        return OUTPUT_HEIGHT;
    }

    /**
     * Writes the crop result as the photo of the current file name.
     */
    public void saveBitmap(Context context) throws IOException {
        BitmapFiles.save(DeviceUtils.getStorageFile(fileName).getAbsolutePath(), bitmap);
        // The written bitmap becomes the cached photo, so getBitmap returns it without decoding
        // the file.
        savedPhoto = bitmap;
        bitmap = null;
    }

    /**
     * Removes the photo of the current file name and any crop result.
     */
    public void deleteFile(Context context) {
        // Both caches are cleared whatever delete returns, so the next getBitmap goes back to the
        // disk.
        DeviceUtils.getStorageFile(fileName).delete();
        savedPhoto = null;
        bitmap = null;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * With no URI set, a content URI of a new file in the storage dir (its last path segment is
     * the file name), for the camera to write to.
     */
    public Uri getUri() {
        if (uri == null) {
            // The millisecond stamp gives each capture its own file; the URI is kept, so later
            // calls return the same target.
            File file = DeviceUtils.getStorageFile("camera_" + System.currentTimeMillis() + ".jpg");
            uri = FileProvider.getUriForFile(activity, AUTHORITY, file);
        }
        return uri;
    }

    /**
     * File path of a picked image, or null when the provider does not tell one.
     */
    public String getPathFromUri(Context context, Uri uri) {
        // A file URI already holds the path; other URIs are queried for the DATA column.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null)
            return null;
        try {
            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Null when the provider lacks the DATA column, where getColumnIndex gives -1, or
            // returns no row.
            return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Shrinks the bitmap by sampleSize when it is larger than the screen, and turns it upright by
     * the EXIF orientation of filePath (none when filePath is null or unreadable).
     */
    public Bitmap scaleAndRotate(Context context, Bitmap bitmap, String filePath, int sampleSize, boolean filter) {
        Matrix matrix = new Matrix();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales only when the longer side exceeds the longer screen side: with sampleSize 2 on a
        // 1920 x 1080 screen, 4000 x 3000 becomes 2000 x 1500, while 1000 x 800 stays.
        if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > Math.max(metrics.widthPixels, metrics.heightPixels))
            matrix.postScale(1f / sampleSize, 1f / sampleSize);
        // The rotation comes after the scale, and createBitmap sizes the result to the rotated
        // bounds, so 90 or 270 swap width and height.
        matrix.postRotate(getExifRotation(filePath));
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, filter);
    }

    private static int getExifRotation(String filePath) {
        if (filePath == null)
            return 0;
        try {
            // Mirrored and transposed orientations fall to default and stay unrotated.
            switch (new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
