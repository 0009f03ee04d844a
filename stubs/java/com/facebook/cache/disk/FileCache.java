// Stand-in for Fresco (com.facebook.cache.disk.FileCache): the disk cache as a plain directory.
package com.facebook.cache.disk;

import java.io.File;

public class FileCache {
    private final File dir;

    public FileCache(File dir) {
        this.dir = dir;
    }

    public long getSize() {
        long size = 0;
        // Only direct children are summed or deleted, while Fresco's own disk cache keeps its
        // files in nested folders.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.length();
            }
        }
        return size;
    }

    public void clearAll() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /** Fresco trims to its minimum size under memory pressure; the minimum here is empty. */
    public void trimToMinimum() {
        clearAll();
    }
}
