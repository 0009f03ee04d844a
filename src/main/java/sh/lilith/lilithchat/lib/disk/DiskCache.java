/*
 * Wraps a DiskLruCache so that each entry's single value starts with a 4-byte big-endian expiry
 * time in epoch seconds, followed by a body the caller supplies. put writes that header, hands the
 * stream to a Writer2, and commits or aborts the edit depending on the writer's answer. get
 * decodes the header, reports it through Reader2.onExpiry, then passes the rest of the stream to
 * readBody. If opening the cache failed, put and get return false and remove does nothing.
 */
package sh.lilith.lilithchat.lib.disk;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import sh.lilith.lilithchat.lib.f.Logger;

/**
 * disk cache use DiskLruCache
 */

public class DiskCache {

    private DiskLruCache diskCache;

    public DiskCache(File dir, int size) {
        try {
            // Opens with app version 1000, one value per entry and size as the byte limit; on
            // failure diskCache stays null.
            diskCache = DiskLruCache.open(dir, 1000, 1, size);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean put(String key, int expiredSeconds, Writer2 writer) {
        if (diskCache == null) {
            Logger.warn("Disk cache is not initialized.");
            return false;
        }
        OutputStream os = null;
        DiskLruCache.Editor edit = null;
        try {
            edit = diskCache.edit(key);
            // DiskLruCache gives no editor while another edit of the same key is open; the writer
            // is then called with null and nothing is stored.
            if (edit == null) {
                writer.write(null);
                return false;
            }
            os = edit.newOutputStream(0);
            // Expiry is the current epoch second plus expiredSeconds, written most significant
            // byte first; for example, 0x01020304 is written as bytes 1, 2, 3, 4.
            int now_sec = (int) (System.currentTimeMillis() / 1000);
            int expiredTime = now_sec + expiredSeconds;
            os.write((byte) (expiredTime >>> 24));
            os.write((byte) (expiredTime >>> 16));
            os.write((byte) (expiredTime >>> 8));
            os.write((byte) (expiredTime));
            // The writer's return value decides the outcome: true commits the header and body
            // together, false discards both.
            if (writer.write(os)) {
                edit.commit();
                return true;
            } else {
                edit.abort();
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.warn("Writing to disk cache failed.");
            return false;
        } finally {
            closeQuietly(os);
        }
    }

    public boolean get(String key, Reader2 reader) {
        if (diskCache == null) {
            Logger.warn("Disk cache is not initialized.");
            return false;
        }
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskCache.get(key);
            // A missing key calls readBody(null) and returns false without calling onExpiry.
            if (snapshot == null) {
                reader.readBody(null);
                return false;
            }
            FileInputStream fis = (FileInputStream) snapshot.getInputStream(0);
            int expiredTime = 0;
            // Rebuilds the header in put's byte order, so bytes 1, 2, 3, 4 give 0x01020304, and
            // leaves the stream at the start of the body.
            expiredTime |= (fis.read() & 0xFF) << 24;
            expiredTime |= (fis.read() & 0xFF) << 16;
            expiredTime |= (fis.read() & 0xFF) << 8;
            expiredTime |= fis.read() & 0xFF;
            // Only the stored expiry second is passed on; comparing it with the clock is left to
            // the reader.
            reader.onExpiry(expiredTime);
            return reader.readBody(fis);
        } catch (Exception e) {
            Logger.warn("Reading from disk cache failed.");
            return false;
        } finally {
            // The snapshot is closed after readBody returns, so a reader must finish with the
            // stream inside readBody.
            if (snapshot != null)
                snapshot.close();
        }
    }

    public void remove(String key) {
        if (diskCache == null) {
            return;
        }
        try {
            diskCache.remove(key);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

    public interface Writer2 {
        boolean write(OutputStream out);
    }

    public interface Reader2 {
        void onExpiry(int expiryTime);

        boolean readBody(FileInputStream bis);
    }
}
