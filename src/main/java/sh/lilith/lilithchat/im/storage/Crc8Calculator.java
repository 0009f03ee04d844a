/*
 * A singleton fills a 256-entry lookup table once, then folds bytes through it one at a time.
 * crcOfData covers a data block, and crcOfEntry first rebuilds an IndexEntry's stored bytes.
 */
package sh.lilith.lilithchat.im.storage;

/**
 * CRC-8 (polynomial 0x07) of message blocks and index entries. Results are returned as signed
 * bytes, which is how the index file reads them back (readByte), so a stored CRC compares equal
 * to a computed one for every value, also those of 128 and up.
 */
public class Crc8Calculator {

    private static final Crc8Calculator INSTANCE = new Crc8Calculator();

    private final int[] table = new int[256];

    private Crc8Calculator() {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int j = 0; j < 8; j++) {
                // Shifts out the top bit, xoring in 0x07 when that bit was set. Example: i = 1
                // reaches 0x80 after seven steps, and the eighth gives table[1] = 0x07.
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
            table[i] = crc;
        }
    }

    public static Crc8Calculator getInstance() {
        return INSTANCE;
    }

    private int update(int crc, byte[] buf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            // The & 0xff turns a negative byte into its 0..255 index; for example, byte -1 with
            // crc 0 reads table[255].
            crc = table[(crc ^ buf[i]) & 0xff];
        }
        return crc;
    }

    public int crcOfData(byte[] buf, int len) {
        // Starts at 0 and covers buf[0..len-1]; a len above buf.length throws.
        return (byte) update(0, buf, 0, len);
    }

    /**
     * Over the fields as the file stores them: the timestamp cut to 32 bits, the data CRC byte,
     * the offset and the 16-bit length.
     */
    public int crcOfEntry(IndexEntry entry) {
        // The entry's own entryCrc is not part of the input.
        byte[] b = new byte[11];
        int t = (int) entry.timestamp;
        b[0] = (byte) (t >>> 24);
        b[1] = (byte) (t >>> 16);
        b[2] = (byte) (t >>> 8);
        b[3] = (byte) t;
        b[4] = (byte) entry.dataCrc;
        b[5] = (byte) (entry.offset >>> 24);
        b[6] = (byte) (entry.offset >>> 16);
        b[7] = (byte) (entry.offset >>> 8);
        b[8] = (byte) entry.offset;
        b[9] = (byte) (entry.length >>> 8);
        b[10] = (byte) entry.length;
        return (byte) update(0, b, 0, b.length);
    }
}
