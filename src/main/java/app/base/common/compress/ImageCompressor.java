/*
 * Builds a one-shot image compression job: with(context) creates it, the setters fill fields that
 * the worker thread reads later, and start() runs it. load() keeps the caller's list itself, so
 * each item is changed in place and the same objects come back in onSuccess. The listener is read
 * only when each callback runs.
 */
package app.base.common.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.vallano.moment.entity.PhotoData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Compresses the still images of a list on a worker thread: each is decoded at a sample size that
 * keeps its longer side near MAX_SIDE and written as JPEG at the quality set, into the cache
 * directory; its path goes into compressPath. Videos and GIFs are passed on as they are. The
 * listener is called on the main thread.
 */
public final class ImageCompressor {
    /**
     * Sampling stops while half the longer side is still at least this. For example, a 4000 px
     * side decodes at sample 2 (2000 px), while a 3000 px side stays at sample 1.
     */
    private static final int MAX_SIDE = 1920;

    private final Context context;
    private List<PhotoData> items = new ArrayList<>();
    private int quality = 80;
    private String cacheDir;
    private CompressListener listener;

    private ImageCompressor(Context context) {
        // Keeps the application context, which outlives any activity that is passed in; the worker
        // uses it only for the default cache directory.
        this.context = context.getApplicationContext();
    }

    public static ImageCompressor with(Context context) {
        return new ImageCompressor(context);
    }

    public ImageCompressor load(List<PhotoData> list) {
        items = list;
        return this;
    }

    public ImageCompressor setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public ImageCompressor setCacheDir(String dir) {
        cacheDir = dir;
        return this;
    }

    public ImageCompressor setListener(CompressListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        final Handler main = new Handler(Looper.getMainLooper());
        if (listener != null) {
            // Runs on the caller's thread, before the worker starts.
            listener.onStart();
        }
        new Thread(() -> {
            try {
                // With no cacheDir set, files go into the app's cache directory. If mkdirs fails,
                // the FileOutputStream in compress throws and the whole batch goes to onError.
                File dir = new File(cacheDir != null ? cacheDir : context.getCacheDir().getAbsolutePath());
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                ArrayList<PhotoData> result = new ArrayList<>();
                for (PhotoData item : items) {
                    // A null type counts as empty, so that item is compressed. The match is a
                    // case-insensitive substring test, so "video/mp4" and "image/GIF" are both
                    // skipped.
                    String type = item.getType() == null ? "" : item.getType().toLowerCase();
                    if (!type.contains("video") && !type.contains("gif")) {
                        // The first image that throws ends the whole loop in onError, with no
                        // onSuccess. Items handled before it keep the compressPath already set.
                        item.setCompressPath(compress(item.getPath(), dir));
                    }
                    // Every item is added in input order, whether compressed or not.
                    result.add(item);
                }
                main.post(() -> {
                    if (listener != null) {
                        listener.onSuccess(result);
                    }
                });
            } catch (Throwable e) {
                // Catching Throwable also routes an OutOfMemoryError from decoding to onError, on
                // the main thread.
                main.post(() -> {
                    if (listener != null) {
                        listener.onError(e);
                    }
                });
            }
        }).start();
    }

    private String compress(String path, File dir) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the dimensions. For an unreadable file they stay -1, so the sample stays 1
        // and the full decode below returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (side / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        // Fresh options, so this decode produces pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IllegalArgumentException("cannot decode " + path);
        }
        // The nanoTime suffix gives each output its own name within the directory.
        File out = new File(dir, "compress_" + System.nanoTime() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        } finally {
            // Freed even when writing fails.
            bitmap.recycle();
        }
        return out.getAbsolutePath();
    }
}
