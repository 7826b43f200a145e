/*
 * Loads image and video entries from the device's external MediaStore into the shared ListCache on
 * a background thread. loadMedia is the entry point. It does nothing while a load is running or
 * when the cache already holds items; otherwise it sets the static loading flag and starts a
 * thread that runs queryMedia. queryMedia reads rows newest first and builds one PhotoData for
 * each row whose file exists on disk. It then replaces the cache contents and clears loading on
 * both success and failure, so a later call can retry.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.vallano.moment.entity.PhotoData;

import app.media2.ListCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import kotlin.text.StringsKt;

public final class MediaLoader {
    /**
     * Created eagerly in the static initializer. The class has no instance fields, so all shared
     * state lives in the static loading flag and in ListCache.
     */
    public static final MediaLoader instance;
    
    /**
     * Declared volatile so that the worker thread's reset is visible to callers of loadMedia on
     * other threads.
     */
    public static volatile boolean loading;


    public final void loadMedia(Context context) {
        if (loading) {
            return;
        } else {
            // Only a null or empty cache triggers a query, so once media is cached, later calls do
            // nothing until the cache is emptied.
            Collection items = ListCache.getInstance().getItems();
            if (items == null || items.isEmpty()) {
                loading = true;
                (new Thread(()->queryMedia(context))).start();
            }
        }
    }
    public static final void queryMedia(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = MediaStore.Files.getContentUri("external");
            String[] projection = new String[]{"_id", "_data", "_display_name", "date_modified", "mime_type", "width", "height", "_size", "duration"};
            // The values 1 and 3 are MediaStore's image and video media types. The query itself
            // drops rows with a size of zero.
            String selection = "(media_type=? OR media_type=?) AND _size>0";
            String[] selectionArgs = new String[]{"1", "3"};
            // Rows are appended in cursor order, so the cached list runs from the most recently
            // modified item to the oldest.
            String sortOrder = "date_modified DESC";
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            ArrayList<PhotoData> list = null;
            if (cursor != null && cursor.moveToFirst()) {
                list = new ArrayList<>();
                // Column indexes are looked up once before the loop and reused for every row.
                int idColumn = cursor.getColumnIndex("_id");
                int pathColumn = cursor.getColumnIndex("_data");
                int nameColumn = cursor.getColumnIndex("_display_name");
                int dateColumn = cursor.getColumnIndex("date_modified");
                int typeColumn = cursor.getColumnIndex("mime_type");
                int sizeColumn = cursor.getColumnIndex("_size");
                int durationColumn = cursor.getColumnIndex("duration");
                int widthColumn = cursor.getColumnIndex("width");
                int heightColumn = cursor.getColumnIndex("height");
                do {
                    String id = cursor.getString(idColumn);
                    String path = cursor.getString(pathColumn);
                    String name = cursor.getString(nameColumn);
                    long createTime = cursor.getLong(dateColumn);
                    String type1 = cursor.getString(typeColumn);
                    long size = cursor.getLong(sizeColumn);
                    long duration = cursor.getLong(durationColumn);
                    // Rows without a path or MIME type are dropped before any URI or file work is
                    // done.
                    if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(type1)) {
                        // This is a case-insensitive substring test: "video/mp4" counts as video
                        // and "image/jpeg" does not.
                        boolean isVideo = StringsKt.contains(type1, "video", false);

                        // The content URI is the video or image collection URI with the row id
                        // appended as its last path segment, so id "42" ends in "/42".
                        Uri uri1 = Uri.withAppendedPath(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                        // Skip videos without a usable duration
                        if (isVideo && (duration <= 0 || duration >= 2147483647)) {
                            // Inside a do-while loop, continue jumps to the moveToNext condition,
                            // so the cursor still advances. A video whose duration is 0 or
                            // negative, or Integer.MAX_VALUE or more, is skipped.
                            continue;
                        }

                        File file = new File(path);
                        // The path may point at a deleted file, so only paths that exist as
                        // regular files are added.
                        if (file.exists() && file.isFile()) {
                            PhotoData photoData = new PhotoData(name, uri1, path, createTime, cursor.getInt(widthColumn), cursor.getInt(heightColumn), size, duration, type1);
                            list.add(photoData);
                        }
                    }
                } while (cursor.moveToNext());
            }

            // The cached contents are replaced in place, so anyone holding the list from getItems
            // sees the new rows.
            ListCache.getInstance().setItems(list);

            loading = false;
        } catch (Exception e) {
            // Any exception during the query or the cache update also clears the flag, so the next
            // loadMedia call can start a fresh query.
            loading = false;
        } finally {
            // The cursor is closed on every path, including skipped rows and exceptions.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    static {
        instance = new MediaLoader();
    }
}
