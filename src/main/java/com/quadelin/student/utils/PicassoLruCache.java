/*
 * Picasso image cache that stores bitmaps as PNG files in a disk LRU cache under the external
 * cache directory, capped at 100 MB. If the disk cache can't be opened, it falls back to Picasso's
 * in-memory LruCache, and each method branches on whether mCache is null. Keys are normalised the
 * same way in get and set so both reach the same entry. clear deletes the disk cache and reopens
 * it.
 */
package com.quadelin.student.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;
import com.squareup.picasso.Cache;
import com.squareup.picasso.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PicassoLruCache implements Cache {
    private static final String CACHE_DIR_NAME = "quadelin-student-img-cache";
    private static final int MAX_CACHE_SIZE_BYTES = 100 * 1024 * 1024; // 100mb

    private enum VERSION {
        BASE,
        CURRENT
    }

    private DiskLruCache mCache;
    private LruCache mBackupMemoryCache;
    private Context mContext;

    public PicassoLruCache(Context context) {
        mContext = context;
        initCache();
    }

    private void initCache() {
        // use this cache dir allows user to manually clear cache dir
        File diskCacheDir = new File(mContext.getExternalCacheDir(), CACHE_DIR_NAME);

        try {
            // The ordinal of CURRENT (1) is the cache's app version: DiskLruCache discards
            // existing entries when this changes. A value count of 1 makes index 0 the only stream
            // used.
            mCache = DiskLruCache.open(diskCacheDir, VERSION.CURRENT.ordinal(), 1, MAX_CACHE_SIZE_BYTES);
        } catch (IOException e) {
            mCache = null;
            // This is the only place the memory cache is created; a null mCache is the flag every
            // method tests.
            mBackupMemoryCache = new LruCache(mContext);
        }
    }

    /**
     * DiskLruCache uses URL as a key, so we strip weird chars, etc..
     */
    private String getNormalizedKey(String key) {
        key = key.toLowerCase();
        key = key.replaceAll("[^a-z0-9_-]", "-");

        // keep only the last MAX_KEY_LENGTH chars
        final int MAX_KEY_LENGTH = 64;
        int length = key.length();
        // Keeps the tail: a 100-character key yields characters 36 to 100, and a 20-character key
        // is kept whole. Keys whose last 64 normalised characters match share one entry.
        int start = (length > MAX_KEY_LENGTH) ? (length - MAX_KEY_LENGTH) : 0;
        int end = start + MAX_KEY_LENGTH;
        end = (end > length) ? length : end;
        key = key.substring(start, end);

        return key;
    }

    @Override
    public Bitmap get(String key) {
        key = getNormalizedKey(key);
        Bitmap bitmap;

        if (mCache == null) {
            bitmap = mBackupMemoryCache.get(key);
        } else {
            DiskLruCache.Snapshot snapshot = null;

            try {
                // An IOException is logged and treated as a miss.
                snapshot = mCache.get(key);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (snapshot != null) {
                InputStream is = snapshot.getInputStream(0);
                // decodeStream returns null for data it can't decode, which Picasso also sees as a
                // miss.
                bitmap = BitmapFactory.decodeStream(is);
                // Closing the snapshot closes its file streams.
                snapshot.close();
            } else {
                bitmap = null;
            }
        }

        return bitmap;
    }

    @Override
    public synchronized void set(String key, Bitmap bitmap) {
        key = getNormalizedKey(key);

        if (mCache == null) {
            mBackupMemoryCache.set(key, bitmap);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();
            DiskLruCache.Editor editor = null;

            try {
                editor = mCache.edit(key);
                OutputStream stream = editor.newOutputStream(0);
                stream.write(bitmapdata);
                stream.close();
                editor.commit();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (editor != null) {
                    // Discards a partly written entry if any step threw before commit; after a
                    // successful commit it does nothing.
                    editor.abortUnlessCommitted();
                }
            }
        }
    }

    @Override
    public int size() {
        // Both sizes are in bytes; the disk size fits in an int because the cap is 100 MB.
        return (mCache == null) ? mBackupMemoryCache.size() : (int) mCache.size();
    }

    @Override
    public int maxSize() {
        return (mCache == null) ? mBackupMemoryCache.maxSize() : (int) mCache.getMaxSize();
    }

    @Override
    public void clear() {
        if (mCache == null) {
            mBackupMemoryCache.clear();
        } else {
            try {
                mCache.delete();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Reopened in finally so the cache stays usable even if delete fails; if reopening
                // fails, later calls use the memory cache.
                initCache();
            }
        }
    }
}
