package sh.lilith.lilithchat.im.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * The .idx file of the file store: every entry written with its CRCs is read back (whatever the
 * CRC values, also those of 128 and up), and an entry whose bytes changed on disk is skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageIndexFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static IndexEntry entry(long timestamp, int offset, int length, int dataCrc) {
        IndexEntry e = new IndexEntry();
        e.timestamp = timestamp;
        e.offset = offset;
        e.length = length;
        e.dataCrc = dataCrc;
        e.entryCrc = Crc8Calculator.getInstance().crcOfEntry(e);
        return e;
    }

    private static List<Integer> readAll(MessageIndexFile file, int count) throws IOException {
        final List<Integer> seen = new ArrayList<>();
        file.readEntries(0, count, new MessageIndexFile.IndexVisitor() {
            @Override
            public void onEntry(IndexEntry entry, int position) {
                seen.add(position);
            }

            @Override
            public void onEnd() {
            }
        });
        return seen;
    }

    @Test
    public void entriesSurviveAReopenAndACorruptEntryIsSkipped() throws IOException {
        File dir = tmp.newFolder();
        Crc8Calculator crc = Crc8Calculator.getInstance();
        MessageIndexFile file = new MessageIndexFile(dir, 42L);
        int offset = 0;
        boolean highCrcSeen = false;
        long now = System.currentTimeMillis();
        for (int i = 0; i < 40; i++) {
            byte[] block = ("message " + i).getBytes("UTF-8");
            IndexEntry e = entry(now + i * 1000L, offset, block.length, crc.crcOfData(block, block.length));
            highCrcSeen |= (e.entryCrc & 0xff) >= 128 || (e.dataCrc & 0xff) >= 128;
            file.append(e);
            offset += block.length;
        }
        file.close();
        assertTrue("the sample holds CRC bytes of 128 and up", highCrcSeen);

        MessageIndexFile reopened = new MessageIndexFile(dir, 42L);
        assertEquals(40, reopened.getMessageCount());
        assertEquals(offset, reopened.getTotalBytes());
        assertEquals(40, readAll(reopened, 40).size());
        IndexEntry fifth = reopened.readEntry(5);
        assertEquals(5 * "message 0".length(), fifth.offset);
        reopened.close();

        // change the timestamp bytes of entry 7 on disk: its CRC no longer matches
        RandomAccessFile raw = new RandomAccessFile(new File(dir, "42.idx"), "rw");
        raw.seek(14 + 7 * 12 + 1);
        int b = raw.read();
        raw.seek(14 + 7 * 12 + 1);
        raw.write(b ^ 0x5a);
        raw.close();

        MessageIndexFile damaged = new MessageIndexFile(dir, 42L);
        List<Integer> seen = readAll(damaged, 40);
        damaged.close();
        assertEquals(39, seen.size());
        assertTrue(!seen.contains(7));
    }
}
