/*
 * Static helpers with no shared state. The byte-array readers and writers use big-endian order,
 * with the most significant byte at the lowest offset, so putLong and readLong round-trip. Callers
 * must keep offset plus width inside the array, or an index exception is thrown. copy and
 * closeQuietly turn IOExceptions into a return value or nothing.
 */
package sh.lilith.lilithchat.lib.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/** Big-endian reads and writes of numbers in byte arrays and files (as {@link RandomAccessFile}), and stream helpers. */
public class IoUtils {
    /**
     * Shifts the value collected so far left by one byte and ORs in the next byte, so the bytes 00
     * 00 00 00 00 00 01 02 give 258.
     */
    public static long readLong(byte[] buf, int off) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            // Masking with 0xFF keeps a negative byte from sign-extending over the high bits
            // already collected.
            value = (value << 8) | (buf[off + i] & 0xFF);
        }
        return value;
    }

    public static int readUByte(byte[] buf, int off) {
        return buf[off] & 0xFF;
    }

    public static int readUShort(byte[] buf, int off) {
        return ((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF);
    }

    public static String readString(byte[] buf, int off, int len) {
        return new String(buf, off, len, StandardCharsets.UTF_8);
    }

    public static int readUnsignedShort(RandomAccessFile file) throws IOException {
        return file.readUnsignedShort();
    }

    public static long readUnsignedInt(RandomAccessFile file) throws IOException {
        // The mask widens the int to long without sign extension, so 0xFFFFFFFF reads as
        // 4294967295 rather than -1.
        return file.readInt() & 0xFFFFFFFFL;
    }

    public static void putLong(long value, byte[] buf, int off) {
        // Fills from the last byte backwards and takes the low 8 bits each time, so the lowest
        // byte lands at off + 7.
        for (int i = 7; i >= 0; i--) {
            buf[off + i] = (byte) value;
            value >>>= 8;
        }
    }

    public static void putByte(int value, byte[] buf, int off) {
        buf[off] = (byte) value;
    }

    public static void putShort(short value, byte[] buf, int off) {
        buf[off] = (byte) (value >>> 8);
        buf[off + 1] = (byte) value;
    }

    public static void putBytes(byte[] src, byte[] dst, int off) {
        System.arraycopy(src, 0, dst, off, src.length);
    }

    /** Copies the whole stream; false when reading or writing failed. Neither stream is closed. */
    public static boolean copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A null argument is ignored, and a failure to close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
