/*
 * Plain public fields with no checks; crcOfEntry reads every field except entryCrc.
 */
package sh.lilith.lilithchat.im.storage;

/**
 * One 12-byte entry of a .idx file. The CRCs are kept as the signed bytes the file holds.
 */
public class IndexEntry {
    public int entryCrc;
    public int dataCrc;
    public long timestamp;
    public int offset;
    public int length;

    public IndexEntry() {
    }
}
