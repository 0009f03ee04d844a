/*
 * Stores each conversation's message bodies as encrypted blocks in one ".dat" file per target id,
 * kept open read-write until close or delete. A caller writes a block at an offset it chooses, and
 * later reads it back through an IndexEntry that gives the offset, length, data CRC and timestamp.
 * The CRC is checked after decryption, so it covers the plain bytes.
 */
package sh.lilith.lilithchat.im.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.util.IoUtils;
import sh.lilith.lilithchat.pojo.ChatMessage;

/**
 * Holds message data.
 * 
 */
public class MessageDataFile {
	
	private File file;
	private RandomAccessFile randomAccessFile;
	private Crc8Calculator crc8;
	
	public MessageDataFile(File dir, long targetId) throws FileNotFoundException {
		file = new File(dir, targetId + ".dat");
		randomAccessFile = new RandomAccessFile(file, "rw");
		crc8 = Crc8Calculator.getInstance();
	}
	
	// the block is encrypted in place before it is written and synced to disk
	public void writeBlock(int offset, byte[] data, int position, int length) throws IOException {
		// The caller's array is changed here: afterwards the range holds ciphertext, so any CRC
		// over the plain bytes must be taken before this call. The sync forces the bytes to the
		// device before returning.
		LilithChatInternal.encrypt(data, position, length);
		randomAccessFile.seek(offset);
		randomAccessFile.write(data, position, length);
		randomAccessFile.getFD().sync();
	}
	
	// block layout: two longs, 1-byte length + markdown, 1-byte length + analysis,
	// then optional 2-byte length + extension and 2-byte length + json
	public ChatMessage readMessage(IndexEntry indexEntry, byte[] buf) throws IOException {
		randomAccessFile.seek(indexEntry.offset);
		int bytes = 0;
		int read = -1;
		// One read may return fewer bytes than asked, so the loop keeps reading until the entry
		// length is filled or end of file stops it early.
		do {
			read = randomAccessFile.read(buf, bytes, indexEntry.length - bytes);
			if(read == -1)
				break;
			bytes += read;
		} while(bytes < indexEntry.length);
		
		// Only the bytes actually read are decrypted, but the CRC below covers the full entry
		// length, so a short block will usually fail the check.
		LilithChatInternal.decrypt(buf, 0, bytes);
		
		// verify crc
		int crc8 = this.crc8.crcOfData(buf, indexEntry.length);
		if(crc8 != indexEntry.dataCrc) {
			Logger.debug(">>>>> data CRC8 do not match! " + crc8 + ", " + indexEntry.dataCrc);
			// A null result tells the caller to skip this entry; MessageStorage.deleteMessage
			// relies on it by storing an inverted data CRC.
			return null;
		}
		
		ChatMessage message = new ChatMessage();
		message.setTime(indexEntry.timestamp);
		
		int idx = 0;
		message.clientTime = IoUtils.readLong(buf, idx);
		idx += 8;
		message.serverTime = IoUtils.readLong(buf, idx);
		idx += 8;
		
		// For example, a 3-byte markdown and empty analysis put the markdown length at byte 16,
		// the text at 17 to 19 and the analysis length at 20, leaving idx at 21.
		int markdownLen = IoUtils.readUByte(buf, idx++);
		if(markdownLen > 0) {
			message.markdown = IoUtils.readString(buf, idx, markdownLen);
			idx += markdownLen;
		}
		
		int analysisLen = IoUtils.readUByte(buf, idx++);
		if(analysisLen > 0) {
			message.analysis = IoUtils.readString(buf, idx, analysisLen);
			idx += analysisLen;
		}
		
		if(message.hasExtension()) {
			int extensionLen = IoUtils.readUShort(buf, idx);
			idx += 2;
			if(extensionLen > 0) {
				message.extension = IoUtils.readString(buf, idx, extensionLen);
				idx += extensionLen;
			}
		}
		
		if(message.hasJson()) {
			int jsonLen = IoUtils.readUShort(buf, idx);
			idx += 2;
			if(jsonLen > 0) {
				String json = IoUtils.readString(buf, idx, jsonLen);
				try {
					message.json = new JSONObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return message;
	}	
	
	public void close() {
		IoUtils.closeQuietly(randomAccessFile);
	}
	
	public void delete() {
		close();
		file.delete();
	}
	

}
