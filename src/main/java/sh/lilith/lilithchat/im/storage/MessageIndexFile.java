/*
 * Keeps a fixed-size index of the data file's blocks in a ".idx" file: a 14-byte header (2-byte
 * version, 4-byte data size, 4-byte message count, 4-byte total bytes) and then one 12-byte entry
 * per message. Appending writes the entry into the next free slot, then raises the count and byte
 * total both on disk and in memory. MessageStorage uses that byte total as the offset of the next
 * block in the data file. Reads go slot by slot and drop entries whose own CRC does not match.
 */
package sh.lilith.lilithchat.im.storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.util.IoUtils;

/**
 * Holds message meta data that can be used to find message in MessageDataFile.
 * 
 */
public class MessageIndexFile {

	/**
	 * Receives readEntries results: onEntry for each entry whose CRC matches, with its slot
	 * number, and then onEnd when reading finishes.
	 */
	interface IndexVisitor {
		void onEntry(IndexEntry entry, int position) throws IOException;

		void onEnd();
	}

	private int version;

	/**
	 * Number of entry slots written, which is also the slot the next append uses.
	 */
	private int messageCount;

	private long dataSize;

	/**
	 * Sum of all appended block lengths, so it is also the end offset of the last block in the
	 * data file.
	 */
	private int totalBytes;

	private File file;

	private RandomAccessFile randomAccessFile;

	private Crc8Calculator crc8;

	public MessageIndexFile (File dir, long targetId) throws IOException {
		file = new File(dir, targetId + ".idx");
		randomAccessFile = new RandomAccessFile(file, "rw");
		crc8 = Crc8Calculator.getInstance();
		loadHeader();
	}

	public void loadHeader() throws IOException {
		// A file shorter than a full header is treated as new: a zero header is written from the
		// start and the in-memory fields keep their zero defaults.
		if(file.exists() && file.length() >= 14) {
			version = IoUtils.readUnsignedShort(randomAccessFile);
			dataSize = IoUtils.readUnsignedInt(randomAccessFile);
			messageCount = randomAccessFile.readInt();
			totalBytes = randomAccessFile.readInt();
		}else {
			// header - version
			randomAccessFile.writeShort(version);
			// header - dataSize
			randomAccessFile.writeInt(0);
			// header - message count
			randomAccessFile.writeInt(0);
			// header - total bytes
			randomAccessFile.writeInt(0);
		}
	}

	public int getTotalBytes() {
		return totalBytes;
	}

	public int getMessageCount() {
		return messageCount;
	}
	
	public int getAvailableCount() {
		return messageCount;
	}

	public void append(IndexEntry index) throws IOException {
		seekEntry(messageCount);

		writeEntryFields(index);

		updateHeader(index.length);
	}

	public void writeEntry(int messageIndex, IndexEntry indexEntry) throws IOException {
		seekEntry(messageIndex);

		writeEntryFields(indexEntry);
	}

	/**
	 * Entry layout, 12 bytes: entry CRC (1), timestamp (4, the low 32 bits of the long, read back
	 * unsigned), data CRC (1), offset (4), length (2, read back unsigned, so 0 to 65535).
	 */
	private void writeEntryFields(IndexEntry indexEntry) throws IOException {
		// crc8 calculate on other data.
		randomAccessFile.writeByte(indexEntry.entryCrc);

		// message timestamp
		randomAccessFile.writeInt((int)indexEntry.timestamp);

		// data crc8
		
		randomAccessFile.writeByte(indexEntry.dataCrc);

		// data offset
		randomAccessFile.writeInt(indexEntry.offset);

		// data length
		randomAccessFile.writeShort(indexEntry.length);
	}

	public void readEntries(int startMessageIndex, int expectReadMessageCount, IndexVisitor indexVisitor)
			throws IOException {

		// An empty index ends at once, before the argument checks, so any start or count is
		// accepted here.
		if(messageCount == 0) {
			indexVisitor.onEnd();
			return;
		}

		if(startMessageIndex >= messageCount)
			throw new IllegalArgumentException("startMessageIndex must be less than available message count.");
		if(expectReadMessageCount <= 0)
			throw new IllegalArgumentException("expectReadMessageCount must be greater than 0.");

		if(startMessageIndex < 0)
			startMessageIndex = 0;

		// For example, start 8 and count 5 over 10 messages reads slots 8 and 9 only, then calls
		// onEnd.
		for(int i = startMessageIndex; i < messageCount && expectReadMessageCount > 0; ++i, --expectReadMessageCount) {
			IndexEntry entry = readEntry(i);
			int crc8 = this.crc8.crcOfEntry(entry);
			if(crc8 == entry.entryCrc) {
				indexVisitor.onEntry(entry, i);
			}

			if(Logger.enabled && crc8 != entry.entryCrc)
				Logger.debug(">>>>> index CRC8 do not match! " + crc8 + ", " + entry.entryCrc);
		}
		indexVisitor.onEnd();
	}

	public IndexEntry readEntry(int message) throws IOException {
		seekEntry(message);

		IndexEntry entry = new IndexEntry();
		entry.entryCrc = randomAccessFile.readByte();
		entry.timestamp = IoUtils.readUnsignedInt(randomAccessFile);
		entry.dataCrc = randomAccessFile.readByte();
		entry.offset = randomAccessFile.readInt();
		entry.length = IoUtils.readUnsignedShort(randomAccessFile);
		return entry;
	}

	public void updateEntryTime(int messageIndex, long time) throws IOException {
		if(messageIndex >= messageCount)
			throw new IllegalArgumentException("messageIndex must be less than available message count.");
		if(messageIndex < 0)
			throw new IllegalArgumentException("expectReadMessageCount must be greater than 0.");

		IndexEntry entry = readEntry(messageIndex);
		if(time == entry.timestamp)
			return;
		entry.timestamp = time;
		// Only the first five bytes of the slot are rewritten, since offset, length and data CRC
		// stay the same.
		writeEntryMeta(messageIndex , crc8.crcOfEntry(entry), time);
	}

	// private -------------------

	// entries are 12 bytes each and follow the 14-byte header
	private void seekEntry(int entryIndex) throws IOException {
		randomAccessFile.seek(entryIndex * 12 + 14);
	}

	private void updateHeader(int block) throws IOException {
		// Offset 6 skips the version and data-size fields; the disk copy is written before the
		// in-memory counters move.
		randomAccessFile.seek(6);
		// message count
		randomAccessFile.writeInt(messageCount + 1);
		// total bytes
		randomAccessFile.writeInt(totalBytes + block);

		messageCount++;
		totalBytes += block;
	}

	private void writeEntryMeta(int index, int entryCrc8, long timestamps) throws IOException {
		// entry crc8
		seekEntry(index);
		
		randomAccessFile.writeByte(entryCrc8);
		randomAccessFile.writeInt((int) timestamps);	
	}

	public void close() {
		IoUtils.closeQuietly(randomAccessFile);
	}

	public void delete() {
		close();
		file.delete();
	}

}
