/*
 * Queries external images in MediaStore through the ContentResolver, sorting by DATE_MODIFIED
 * descending so the first row is the newest. getBucketId maps one exact file path to its bucket
 * id, and queryLatestImage fills a caller-owned LatestImage with the newest image whose MIME type
 * Config.cameraMode allows. When the query gives no cursor or no rows, they return null or set
 * found to false.
 */
package com.calletor.camera.jkpmirrorcamera.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.calletor.camera.jkpmirrorcamera.Config;
import com.calletor.camera.jkpmirrorcamera.activity.CameraMode;

public class MediaQuery {

    public static String getBucketId(Context context, String imagePath) {
        String[] projection = new String[]{
            MediaStore.Images.ImageColumns.BUCKET_ID
        };

        // Matches DATA exactly through a bound argument, so the path needs no escaping. If several
        // rows share the path, the newest one wins.
        String selection =  MediaStore.Images.ImageColumns.DATA + "=?";
        String[] selectionArgs = new String[]{imagePath};

        Cursor cursor = context.getContentResolver().
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
                MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");
        String bucketId = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
            }
            cursor.close();
        }
        return bucketId;
    }

    /**
     * Fills holder from the most recently modified external image allowed by Config.cameraMode.
     * When nothing matches, only found is set to false and the other fields keep their old values.
     */
    public static void queryLatestImage(Context context, LatestImage holder) {
        String[] projection = new String[]{
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_MODIFIED
        };

        // Only JPEG images unless the current format mode allows more.
        String selection = MediaStore.Images.Media.MIME_TYPE + "='image/jpeg'";

        // allImageFormats uses a null selection, which returns every image. jpegAndPng accepts
        // either MIME type, and any other mode keeps the JPEG-only default.
        if (Config.cameraMode == CameraMode.allImageFormats) {
            selection = null;
        } else if (Config.cameraMode == CameraMode.jpegAndPng) {
            selection = MediaStore.Images.Media.MIME_TYPE + "='image/jpeg'"
                + " OR "
                + MediaStore.Images.Media.MIME_TYPE + "='image/png'";}

        Cursor cursor = context.getContentResolver().
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null,
                MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");
        // moveToFirst fails on an empty result, which covers a library with no matching images.
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED));
            // The cursor is closed as soon as the three values are copied, before the holder is
            // written.
            cursor.close();

            // _ID is stored as a decimal string, so 1234 becomes "1234". DATE_MODIFIED is copied
            // as MediaStore gives it, in seconds since the epoch.
            holder.imageId = Long.toString(id);
            holder.imagePath = path;
            holder.dateModified = dateModified;
            holder.found = true;
        } else {
            if (cursor != null) cursor.close();
            holder.found = false;
        }
    }
}
