package com.melnetor.hd7b0be5;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by URL, one cache each for the now-playing poller and the history rows. The least
 * recently used entry goes once more than MAX_ENTRIES are held. A null bitmap (a failed decode)
 * may be stored and reads back as null.
 */
public class MemoryCache {
    private static final int MAX_ENTRIES = 50;

    private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    public synchronized Bitmap get(String url) {
        return cache.get(url);
    }

    public synchronized void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
