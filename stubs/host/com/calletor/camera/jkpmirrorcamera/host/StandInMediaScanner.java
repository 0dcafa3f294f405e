// Stand-in for the phone's media scanner (android.media.MediaScannerConnection.scanFile).
// Robolectric's shadow only records the paths; this one indexes each file into the media
// database stand-in (MediaStoreProvider) as a phone's scanner would.
package com.calletor.camera.jkpmirrorcamera.host;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * MediaScannerConnection.scanFile on the host. For each path: a file that exists and is an image
 * gets its row in the media database (a new row, or the existing row with the same _data brought
 * up to date, keeping its _id), with mime type (the given one, else from the extension), display
 * name, title, size, width/height, EXIF orientation, date_modified = lastModified()/1000, and the
 * bucket of its parent folder; a path whose file is gone has its row removed. Then
 * onScanCompleted(path, uri) is called with the row's uri, or null when nothing was indexed.
 *
 * <p>Unlike a phone, the scan runs synchronously on the calling thread, and the callback comes on
 * that thread too. The paths are still recorded for ShadowMediaScannerConnection.getSavedPaths().
 */
@Implements(MediaScannerConnection.class)
public class StandInMediaScanner extends ShadowMediaScannerConnection
{
    private static final Object LOCK = new Object();
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    @Implementation
    protected static void scanFile(Context context,String[] paths,String[] mimeTypes,
        MediaScannerConnection.OnScanCompletedListener callback)
    {
        ShadowMediaScannerConnection.scanFile(context,paths,mimeTypes,callback);
        if (paths == null)
            return;
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < paths.length; i++)
        {
            String path = paths[i];
            String mimeType = mimeTypes != null && i < mimeTypes.length ? mimeTypes[i] : null;
            Uri uri = scanOne(resolver,path,mimeType);
            if (callback != null)
                callback.onScanCompleted(path,uri);
        }
    }

    /** Indexes one file; returns its row's uri, or null when the file is gone or not an image. */
    public static Uri scanOne(ContentResolver resolver,String path,String mimeType)
    {
        if (path == null)
            return null;
        File file = new File(path);
        synchronized (LOCK)
        {
            if (!file.isFile())
            {
                // The file is gone: its row goes too (a phone's scanner prunes it the same way).
                resolver.delete(IMAGES,"_data=?",new String[]{ path });
                return null;
            }
            String mime = mimeType != null ? mimeType : MediaStoreProvider.mimeTypeOf(path);
            // Files that are not images are left out of the media database here, while a phone's
            // scanner also indexes audio, video and other files, so the callback then gets null
            // where a phone would give a uri.
            if (mime == null || !mime.startsWith("image/"))
                return null;

            ContentValues values = new ContentValues();
            values.put("_data",path);
            values.put("mime_type",mime);
            values.put("_display_name",file.getName());
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            values.put("title",dot > 0 ? name.substring(0,dot) : name);
            values.put("_size",file.length());
            values.put("date_modified",file.lastModified() / 1000);
            values.put("datetaken",file.lastModified());
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null)
            {
                values.put("bucket_id",MediaStoreProvider.bucketId(parent.getPath()));
                values.put("bucket_display_name",parent.getName());
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path,bounds);
            if (bounds.outWidth > 0 && bounds.outHeight > 0)
            {
                values.put("width",bounds.outWidth);
                values.put("height",bounds.outHeight);
            }
            values.put("orientation",exifDegrees(path,mime));

            Long existing = findId(resolver,path);
            if (existing != null)
            {
                Uri item = ContentUris.withAppendedId(IMAGES,existing);
                resolver.update(item,values,null,null);
                return item;
            }
            values.put("date_added",System.currentTimeMillis() / 1000);
            return resolver.insert(IMAGES,values);
        }
    }

    private static Long findId(ContentResolver resolver,String path)
    {
        Cursor c = resolver.query(IMAGES,new String[]{ "_id" },"_data=?",new String[]{ path },null);
        if (c == null)
            return null;
        try
        {
            return c.moveToFirst() ? c.getLong(0) : null;
        }
        finally
        {
            c.close();
        }
    }

    private static int exifDegrees(String path,String mime)
    {
        if (!"image/jpeg".equals(mime))
            return 0;
        try
        {
            int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
            switch (o)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        }
        catch (Throwable t)
        {
            return 0;
        }
    }
}
