// Stand-in for the phone's system media database (the MediaStore provider at authority "media"),
// which Robolectric does not have. It keeps the images table in SQLite, like a phone does.
package com.calletor.camera.jkpmirrorcamera.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The images part of a phone's media database, served at content://media/&lt;volume&gt;/images/media
 * (MediaStore.Images.Media.EXTERNAL_CONTENT_URI) and .../images/media/&lt;id&gt;.
 *
 * <p>Rows have _id, _data, _display_name, title, mime_type, _size, width, height, orientation,
 * date_added and date_modified (seconds), datetaken (ms), bucket_id and bucket_display_name.
 * An insert fills the columns it is not given from _data the way a phone's provider does
 * (display name, title, mime type from the extension, bucket of the parent folder with
 * bucket_id = String.valueOf(parentPath.toLowerCase().hashCode()), dates from the file).
 * Selection, arguments and sort order go to SQLite unchanged. Deleting a row also deletes its
 * file, as a phone's media provider does. Every change notifies EXTERNAL_CONTENT_URI, and query
 * cursors are set to be notified of it, so ContentObservers and CursorLoaders see changes.
 *
 * <p>Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media")
 * (Host.prepare does).
 */
public class MediaStoreProvider extends ContentProvider
{
    public static final String AUTHORITY = "media";
    public static final String TABLE = "images";

    public static final String[] COLUMNS = {
        "_id","_data","_display_name","title","mime_type","_size","width","height","orientation",
        "date_added","date_modified","datetaken","bucket_id","bucket_display_name"
    };

    /**
     * Only images URIs match here; audio, video and file URIs throw UnsupportedOperationException,
     * while a phone's media provider serves them as well.
     */
    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        // The * accepts any volume name and every volume shares this one table, unlike a phone,
        // which keeps the internal and external volumes apart.
        MATCHER.addURI(AUTHORITY,"*/images/media",IMAGES);
        MATCHER.addURI(AUTHORITY,"*/images/media/#",IMAGE_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate()
    {
        // No file name: the database lives in memory, one per provider instance (one per test).
        helper = new SQLiteOpenHelper(getContext(),null,null,1)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "_data TEXT,"
                    + "_display_name TEXT,"
                    + "title TEXT,"
                    + "mime_type TEXT,"
                    + "_size INTEGER,"
                    + "width INTEGER,"
                    + "height INTEGER,"
                    + "orientation INTEGER DEFAULT 0,"
                    + "date_added INTEGER,"
                    + "date_modified INTEGER,"
                    + "datetaken INTEGER,"
                    + "bucket_id TEXT,"
                    + "bucket_display_name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion)
            {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs,String sortOrder)
    {
        Where where = where(uri,selection,selectionArgs);
        Cursor cursor = helper.getReadableDatabase().query(TABLE,projection,where.selection,where.args,null,null,sortOrder);
        Context context = getContext();
        if (context != null)
            cursor.setNotificationUri(context.getContentResolver(),uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        // getType gives null for every URI here, whereas a phone's media provider answers with a
        // MIME type for its images URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri,ContentValues values)
    {
        if (MATCHER.match(uri) != IMAGES)
            throw new UnsupportedOperationException("Unknown URI " + uri);
        ContentValues row = new ContentValues(values != null ? values : new ContentValues());
        completeRow(row);
        long id = helper.getWritableDatabase().insertOrThrow(TABLE,null,row);
        Uri itemUri = ContentUris.withAppendedId(contentUri(uri),id);
        notifyChange();
        return itemUri;
    }

    @Override
    public int delete(Uri uri,String selection,String[] selectionArgs)
    {
        Where where = where(uri,selection,selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> paths = new ArrayList<String>();
        Cursor c = db.query(TABLE,new String[]{ "_data" },where.selection,where.args,null,null,null);
        try
        {
            while (c.moveToNext())
            {
                if (!c.isNull(0))
                    paths.add(c.getString(0));
            }
        }
        finally
        {
            c.close();
        }
        int count = db.delete(TABLE,where.selection,where.args);
        // As on a phone, removing a media row removes the file it describes.
        for (String path : paths)
        {
            File file = new File(path);
            if (file.isFile())
                file.delete();
        }
        if (count > 0)
            notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri,ContentValues values,String selection,String[] selectionArgs)
    {
        Where where = where(uri,selection,selectionArgs);
        ContentValues row = new ContentValues(values);
        if (row.containsKey("_data"))
        {
            // A moved file gets its derived columns from the new path.
            String path = row.getAsString("_data");
            ContentValues derived = new ContentValues();
            derived.put("_data",path);
            completeRow(derived);
            for (String key : new String[]{ "_display_name","title","bucket_id","bucket_display_name" })
            {
                if (!row.containsKey(key))
                    row.put(key,derived.getAsString(key));
            }
        }
        int count = helper.getWritableDatabase().update(TABLE,row,where.selection,where.args);
        if (count > 0)
            notifyChange();
        return count;
    }

    /** The bucket id a phone gives the images of a folder. */
    public static String bucketId(String folderPath)
    {
        return String.valueOf(folderPath.toLowerCase(Locale.ROOT).hashCode());
    }

    /** The MIME type a phone's media scanner gives a file name, or null when it is not media. */
    public static String mimeTypeOf(String path)
    {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot == path.length() - 1)
            return null;
        String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (ext.equals("jpg") || ext.equals("jpeg"))
            return "image/jpeg";
        if (ext.equals("png"))
            return "image/png";
        if (ext.equals("gif"))
            return "image/gif";
        if (ext.equals("bmp"))
            return "image/x-ms-bmp";
        if (ext.equals("webp"))
            return "image/webp";
        return null;
    }

    private static void completeRow(ContentValues row)
    {
        String path = row.getAsString("_data");
        if (path == null)
            return;
        File file = new File(path);
        String name = file.getName();
        if (!row.containsKey("_display_name"))
            row.put("_display_name",name);
        if (!row.containsKey("title"))
        {
            int dot = name.lastIndexOf('.');
            row.put("title",dot > 0 ? name.substring(0,dot) : name);
        }
        if (!row.containsKey("mime_type"))
            row.put("mime_type",mimeTypeOf(path));
        File parent = file.getParentFile();
        if (parent != null)
        {
            if (!row.containsKey("bucket_id"))
                row.put("bucket_id",bucketId(parent.getPath()));
            if (!row.containsKey("bucket_display_name"))
                row.put("bucket_display_name",parent.getName());
        }
        long now = System.currentTimeMillis();
        if (!row.containsKey("date_added"))
            row.put("date_added",now / 1000);
        if (file.exists())
        {
            if (!row.containsKey("date_modified"))
                row.put("date_modified",file.lastModified() / 1000);
            if (!row.containsKey("_size"))
                row.put("_size",file.length());
            if (!row.containsKey("datetaken"))
                row.put("datetaken",file.lastModified());
        }
        else if (!row.containsKey("date_modified"))
            row.put("date_modified",now / 1000);
    }

    private void notifyChange()
    {
        Context context = getContext();
        if (context != null)
            context.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,null);
    }

    private static Uri contentUri(Uri uri)
    {
        List<String> segments = uri.getPathSegments();
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
            .appendPath(segments.get(0)).appendPath("images").appendPath("media").build();
    }

    private static Where where(Uri uri,String selection,String[] selectionArgs)
    {
        switch (MATCHER.match(uri))
        {
            case IMAGES:
                return new Where(selection,selectionArgs);
            case IMAGE_ID:
            {
                String idSelection = "_id=?";
                String sel = TextUtils.isEmpty(selection) ? idSelection : idSelection + " AND (" + selection + ")";
                int extra = selectionArgs == null ? 0 : selectionArgs.length;
                String[] args = new String[1 + extra];
                args[0] = uri.getLastPathSegment();
                if (extra > 0)
                    System.arraycopy(selectionArgs,0,args,1,extra);
                return new Where(sel,args);
            }
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }
    }

    private static final class Where
    {
        final String selection;
        final String[] args;

        Where(String selection,String[] args)
        {
            this.selection = selection;
            this.args = args;
        }
    }
}
