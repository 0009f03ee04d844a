/*
 * Stores chat messages per conversation as an index file plus an encrypted data file, opening both
 * on first use and caching the handles in maps keyed by ConversationKey. Saves, updates, deletes,
 * counts and range queries are posted to one ActionQueue and share a 64 KB encode buffer. The
 * handle maps, access times and user switch are guarded by locking the TIMEOUT_MS object, which a
 * repeating timer also takes to close handles idle for more than two minutes. A message's index
 * slot is its cursor, so later updates and deletes find it by that slot, and a delete only marks
 * the slot.
 */
package sh.lilith.lilithchat.im.storage;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.db.ExtJsonDao;
import sh.lilith.lilithchat.im.ImCallback;
import sh.lilith.lilithchat.im.storage.MessageIndexFile.IndexVisitor;
import sh.lilith.lilithchat.im.storage.MessageQuery2.QueryCallback;
import sh.lilith.lilithchat.im.storage.MessageQuery2.QueryResult;
import sh.lilith.lilithchat.im.storage.MessageCache.MessageCallback;
import sh.lilith.lilithchat.im.storage.MessageCache.MessageGroupCallback;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.executor.ActionQueue;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.util.ClipboardUtils;
import sh.lilith.lilithchat.lib.util.IoUtils;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class MessageStorage implements ChatMessageStorage {
	
	/**
	 * Both the timer period and the idle limit; the boxed value is also the lock shared by init,
	 * the timer, deleteSession and the two file getters.
	 */
	private static final Integer TIMEOUT_MS = 1000 * 60 * 2; // 2 minutes
	
	// <ConversationKey, MessageIndexFile>
	private Map<ConversationKey, MessageIndexFile> indexFiles = new HashMap<ConversationKey, MessageIndexFile>();
	private Map<ConversationKey, MessageDataFile> dataFiles = new HashMap<ConversationKey, MessageDataFile>();
		
	/**
	 * Runs the posted storage tasks off the caller's thread; it is started in the constructor.
	 */
	private ActionQueue logger = new ActionQueue("ChatMessageStorageManager");

	private final DbHelper owner;

	private Crc8Calculator crc8Calculator;
	private long userId;
	
	
	/**
	 * Encode buffer shared by saveMessage and updateMessage; encodeMessage fills it from offset 0.
	 */
	private byte[] buffer = new byte[64 * 1024];
	private File cacheDir;
	
	// 以文件为单位处理超时
	private Map<ConversationKey, Long> lastAccessTimes = new HashMap<ConversationKey, Long>();

	MessageStorage(DbHelper owner) {
		this.owner = owner;
		crc8Calculator = Crc8Calculator.getInstance();
		
		logger.start();
		
		startTimeoutTask();
	}
	
	@Override
	synchronized public void init(Context context, long userId) {
		synchronized (MessageStorage.TIMEOUT_MS) {
			// On a user switch every open handle is closed first, so files opened under the
			// previous user's directory are not reused with the new cacheDir.
			if(this.userId != userId) {
				closeIdleFiles(0);
				this.userId = userId;
				this.cacheDir = ClipboardUtils.getUserDir(context, userId);
			}
		}
	}
	
	private void startTimeoutTask() {
		ThreadHelper.scheduleRepeating(TIMEOUT_MS, TIMEOUT_MS, new Runnable() {
			@Override
			public void run() {
				synchronized (TIMEOUT_MS) {
					closeIdleFiles(System.currentTimeMillis());
				}
			}
		});
	}
	
	// now == 0 closes every open file
	private void closeIdleFiles(long now) {
		Map<ConversationKey, Long> copy = lastAccessTimes;
		if(copy.size() == 0)
			return;
		
		Iterator<ConversationKey> it = copy.keySet().iterator();
		while(it.hasNext()) {
			ConversationKey key = it.next();
			// With now 0 the time test is skipped and every key is closed; otherwise a key last
			// used at t is closed once t + 120000 is below now.
			if(now == 0 || copy.get(key) + MessageStorage.TIMEOUT_MS < now) {
				it.remove();
				try {
					indexFiles.remove(key).close();
					dataFiles.remove(key).close();
				} catch(Exception e) {}
				Logger.debug(">>>>>>>>>>>>>>>>> file handle timed out: " + key);
			}
		}
	}

	@Override
	public void deleteSession(ConversationKey conversationKey) {
		synchronized (MessageStorage.TIMEOUT_MS) {
			MessageIndexFile indexFile = null;
			MessageDataFile dataFile = null;
			try {
				indexFile = indexFiles.get(conversationKey);
				dataFile = dataFiles.get(conversationKey);
				// A session with no open handles is opened from cacheDir just to delete its files.
				indexFile = indexFile == null ? getIndexFile(conversationKey, 0) : indexFile;
				dataFile = dataFile == null ? getDataFile(conversationKey, 0) : dataFile;
				indexFile.delete();
				dataFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				// The map entries are dropped even when deleting fails.
				indexFiles.remove(conversationKey);
				dataFiles.remove(conversationKey);
			}
		}
	}

	@Override
	public void clearSession(ConversationKey conversationKey) {
		// Only the stored extra JSON is removed; the index and data files are left as they are.
		ExtJsonDao.deleteAll(conversationKey.type, conversationKey.targetId);
	}

	@Override
	public void saveMessage(final ChatMessage message, final MessageCallback callback) {
		logger.post(new Runnable() {
			@Override
			public void run() {
				try {
					ChatMessage msg = message;
					ConversationKey key = ConversationKey.of(msg.msgType, msg.targetId);
					MessageIndexFile indexFile = getIndexFile(key, msg.ownerUid);
					MessageDataFile dataFile = getDataFile(key, msg.ownerUid);
					// The previous cursor is kept as the local cursor before the message gets the
					// slot it is about to take: the current message count, since append adds
					// exactly one entry.
					msg.setLocalCursor(msg.getCursor());
					MessageIndexFactoryApi factory = owner.getCursorFactory();
					MessageCursor mid = factory.createCursor(indexFile.getMessageCount(), 1, 0);
					msg.setCursor(mid);
					// The callback sees the message before its block is written; saveMessageAt
					// depends on this to queue the next save.
					if(callback != null)
						callback.onMessage(msg);
					
					// the extension block carries the message body
					msg = msg.packBody();
					if(msg.getType() == 3 || msg.getType() == 2) {
						int len = msg.extension.getBytes("utf-8").length;
						if(len < 500) {
							// pad short content so later updates keep the same block length
							msg = msg.copy();
							// Padding is done on a copy, so the object returned by packBody is
							// left unchanged.
							ChatMessage.padExtension(msg, 500);
						}
					}
					
					int len = encodeMessage(msg, buffer, !msg.isLightweight());
	
					// write block
					int blockPosition = indexFile.getTotalBytes();
					
					IndexEntry indexEntry = new IndexEntry();
					// Both CRCs are taken before writeBlock, which encrypts the buffer in place.
					indexEntry.dataCrc = crc8Calculator.crcOfData(buffer, len);
					indexEntry.timestamp = msg.getTime();
					indexEntry.offset = blockPosition;
					indexEntry.length = len;
					indexEntry.entryCrc = crc8Calculator.crcOfEntry(indexEntry);
					
					// perform file writing
					dataFile.writeBlock(blockPosition, buffer, 0, len);
					indexFile.append(indexEntry);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		
	}

	@Override
	public void loadMessages(List<ChatMessage> messages, MessageGroupCallback callback) {
		HashMap<ConversationKey, List<ChatMessage>> groups = new HashMap<ConversationKey, List<ChatMessage>>();
		// Null or empty input still calls back, with an empty map.
		if(messages == null || messages.isEmpty()) {
			if(callback != null)
				callback.onMessagesGrouped(groups);
			return;
		}
		
		// perform saving on db thread.
		saveMessageAt(messages, 0, groups, callback);
	}
	
	/**
	 * Saves one message at a time: each save's callback adds the message to its conversation's
	 * list and only then starts the next save, and the last one hands over the whole map. If a
	 * save fails before its callback, later messages are not saved and the group callback is not
	 * made.
	 */
	private void saveMessageAt(final List<ChatMessage> list, final int index, final Map<ConversationKey, List<ChatMessage>> grouped, final MessageGroupCallback callback) {
		saveMessage(list.get(index), new MessageCallback() {
			@Override
			public void onMessage(ChatMessage message) {
				ConversationKey key = ConversationKey.of(message.msgType, message.targetId);
				if(!grouped.containsKey(key)) {
					grouped.put(key, new ArrayList<ChatMessage>());
				}
				grouped.get(key).add(message);
				if(index < list.size() - 1) {
					saveMessageAt(list, index + 1, grouped, callback);
				}else if(callback != null){
					callback.onMessagesGrouped(grouped);
				}
			}
		});
	}

	/**
	 * Rewrites the whole message in place, its server id and flags included (the packed body is
	 * padded, so it keeps its length).
	 */
	@Override
	public void updateMessage(final ChatMessage message, final MessageCallback callback) {
		logger.post(new Runnable() {
			@Override
			public void run() {
				try {
					ChatMessage msg = message;
						
					ConversationKey key = ConversationKey.of(msg.msgType, msg.targetId);
					// Owner id 0 opens the files under the current user's cacheDir if they are not
					// already open.
					MessageIndexFile indexFile = getIndexFile(key, 0);
					MessageDataFile dataFile = getDataFile(key, 0);
					
					msg = msg.packBody();
					if(msg.getType() == 3 || msg.getType() == 2) {
						int len = msg.extension.getBytes("utf-8").length;
						if(len < 500) {
							// pad short content so the block length stays the same
							msg = msg.copy();
							ChatMessage.padExtension(msg, 500);
						}
					}
					
					int len = encodeMessage(msg, buffer, !msg.isLightweight());
	
					// same index
					IndexEntry index = indexFile.readEntry((int) msg.getCursor().getIndex());
					// The new encoding must be exactly as long as the stored block; otherwise the
					// exception below is caught and printed and the callback is not made.
					if(len == index.length) {
						index.dataCrc = crc8Calculator.crcOfData(buffer, len);
						index.timestamp = msg.getTime();
						index.entryCrc = crc8Calculator.crcOfEntry(index);
				
						// perform file writing
						dataFile.writeBlock(index.offset, buffer, 0, len);
						indexFile.writeEntry((int) msg.getCursor().getIndex(), index);
					}else {
						throw new IllegalStateException("message length does not match. original: " + index.length + ", new: " + len);
					}
		
					// hand back the caller's original content
					if(callback != null) {
						msg.extension = message.extension;
						callback.onMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Encodes the block layout that MessageDataFile.readMessage parses and returns its length. For
	 * example, both times, a 3-byte markdown, no analysis and a 500-byte extension take 8 + 8 + 1
	 * + 3 + 1 + 2 + 500 = 523 bytes.
	 */
	private static int encodeMessage(ChatMessage message, byte[] buffer, boolean includeExtraFields) throws UnsupportedEncodingException {
		int idx = 0;
		
		// time stamps
		
		IoUtils.putLong(message.clientTime, buffer, idx);
		idx += 8;
		IoUtils.putLong(message.serverTime, buffer, idx);
		idx += 8;
		
		// message markdown
		if(includeExtraFields && message.markdown != null && message.markdown.length() > 0) {
			byte[] buf = message.markdown.getBytes("utf-8");
			// The length prefix is one byte, so at most the first 255 bytes of the field are kept.
			buf = Arrays.copyOf(buf, Math.min(buf.length, 255));
			IoUtils.putByte(buf.length, buffer, idx);
			idx += 1;
			IoUtils.putBytes(buf, buffer, idx);
			idx += buf.length;
		}else {
			// A zero length byte is still written when the field is left out, so every later field
			// keeps a fixed position for the reader.
			IoUtils.putByte(0, buffer, idx);
			idx += 1;
		}
		
		// message analysis
		if(includeExtraFields && message.analysis != null && message.analysis.length() > 0) {
			byte[] buf = message.analysis.getBytes("utf-8");
			buf = Arrays.copyOf(buf, Math.min(buf.length, 255));
			IoUtils.putByte(buf.length, buffer, idx);
			idx += 1;
			IoUtils.putBytes(buf, buffer, idx);
			idx += buf.length;
		}else {
			IoUtils.putByte(0, buffer, idx);
			idx += 1;
		}
		
		// message extension
		if(message.hasExtension()) {
			byte[] buf = message.extension.getBytes("utf-8");
			// The length is cast to short here and read back unsigned by readMessage.
			IoUtils.putShort((short) buf.length, buffer, idx);
			idx += 2;
			IoUtils.putBytes(buf, buffer, idx);
			idx += buf.length;
		}
		
		// message json
		if(message.hasJson()) {
			byte[] buf = message.json.toString().getBytes("utf-8");
			IoUtils.putShort((short) buf.length, buffer, idx);
			idx += 2;
			IoUtils.putBytes(buf, buffer, idx);
			idx += buf.length;
		}
		
		return idx;
	}

	@Override
	public void insertMessage(final ChatMessage message) {
		// the whole message, so a send's server id and flags are kept with its time
		updateMessage(message, null);
	}

	@Override
	public void updateMessageTime(ChatMessage message) {
		// Goes through insertMessage to updateMessage, so the whole block is rewritten and must
		// keep its length.
		insertMessage(message);
	}

	@Override
	public void deleteMessage(final ChatMessage message) {
		logger.post(new Runnable() {
			@Override
			public void run() {
				try {
					MessageIndexFile indexFile = getIndexFile(ConversationKey.of(message.msgType, message.targetId), 0);
					IndexEntry index = indexFile.readEntry((int) message.getCursor().getIndex());
					// the entry no longer matches its block: reads skip the message
					index.dataCrc = ~index.dataCrc;
					// The entry CRC is recomputed so readEntries still passes the slot to the
					// visitor; only the data check fails, and the slot still counts in
					// getMessageCount.
					index.entryCrc = crc8Calculator.crcOfEntry(index);
					indexFile.writeEntry((int) message.getCursor().getIndex(), index);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void countMessages(final ConversationKey conversation, final ImCallback callback) {
		logger.post(new Runnable() {
			@Override
			public void run() {
				if(callback != null)
					callback.onResult(getUnreadCount(conversation));
			}
		});
	}
	
	private int getUnreadCount(ConversationKey key) {
		try {
			MessageIndexFile indexFile = getIndexFile(key, 0);
			// This is the raw slot count, so deleted and corrupt entries are included.
			return indexFile.getAvailableCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	// flag 1: base plus offset, flag 2: the offset itself, otherwise relative to the last message
	private long computeIndex(MessageCursor cursor, int availableCount) {
		// For example, with 10 messages and no flags, offset -3 gives 6, while offsets 0 and above
		// both give 9, the last message.
		int message = cursor.getOffset();
		if((cursor.getFlags() & 1) == 1) {
			return cursor.getBase() + message;
		}else if((cursor.getFlags() & 2) == 2) {
			return message;
		}else{
			// -n
			if(message < 0) {
				return availableCount - 1 + message;
			}else if(message == 0){
				return availableCount - 1;
			}else {
				return availableCount - 1;
			}
		}
	}
	
	/**
	 * Turns a query into a start cursor and a count. With flag 1, a forward query starting at -2
	 * with count 5 moves start to 0 and keeps -2 in fixes, so end = 0 - 1 + 5 - 2 = 2 and the
	 * count is 3; a reverse query keeps a negative start and clamps its end to the last message.
	 */
	private MessageQuery resolveRange(ConversationKey key, MessageQuery query, int availableCount) {
		long _start = computeIndex(query.getStart(), availableCount);
		long start = _start;
		long end = -1;
		
		boolean reverse = (query.getFlags() & 2) == 2;
		
		int fixes = 0;
		if(!reverse && start < 0) {
			// fix start offset, 剩下的作为额外的offset进行计算end
			fixes = (int) start;
			start = 0;
		}
		
		MessageCursor left = owner.getCursorFactory().createCursor((int)start, 1, 0);
		if((query.getFlags() & 1) == 1) {
			// gap based
			end = (int) start - 1 + query.getCount() + fixes;
		}else {
			// clamp the end when reading backward
			end = computeIndex(query.getEnd(), availableCount);
			end = reverse && end >= availableCount ? availableCount - 1 : end;
		}
		
		int count = (int) (end - start + 1);
		return owner.getQueryFactory().createQuery(left, count, reverse);
	}
		
	@Override
	public void queryRange(final ConversationKey key, final MessageQuery query, final QueryCallback callback) {
		if(query == null || query.getStart() == null)
			return;
		
		logger.post(new Runnable() {
			@Override
			public void run() {
				// The count is read once here to resolve the range; onEnd reads it again to decide
				// reachesTail.
				int available = getUnreadCount(key);
				MessageQuery range = resolveRange(key, query, available);
				MessageCursor start = range.getStart();
				long position = computeIndex(start, available);
				QueryResult result = new QueryResult();
				result.isPostValidInLocal = true;
				result.isPreviousValidInLocal = true;
				
				try {
					MessageIndexFile indexFile = getIndexFile(key, 0);
					MessageDataFile dataFile = getDataFile(key, 0);
					
					// A negative position falls through to the empty result below, with
					// reachesHead set.
					if(position < 0) {
						// behind the head message
						result.reachesHead = true;
					}else {
						// Read buffer for readMessage, allocated for each query and separate from
						// the shared encode buffer.
						byte[] data = new byte[32384];
						
						result.reachesHead = position != 0 ? false : true;
						
						// Extra JSON rows for this range, keyed by slot index, so each message is
						// matched below by its cursor index.
						Map<Integer, JSONObject> jsonMap = ExtJsonDao.query(key.type, key.targetId, (int) position, range.getCount());
						
						// readEntries throws when the position is at or past the count or the
						// count is not positive; the exception is caught and the empty result
						// below is sent instead.
						indexFile.readEntries((int) position, range.getCount(), new IndexVisitor() {
							
							int count = 0;
							ChatMessage head;
							ChatMessage tail;
							
							@Override
							public void onEntry(IndexEntry entry, int indexPosition) throws IOException {
								ChatMessage message = dataFile.readMessage(entry, data);
								if(message != null) {
									message.msgType = key.type;
									message.targetId = key.targetId;
									MessageIndexFactoryApi factory = owner.getCursorFactory();
									message.setCursor(factory.createCursor(indexPosition, 1, 0));
									message.unpackBody();
									// Types 2 and 3 have the padding added at save time removed
									// again.
									if(message.getType() == 3 || message.getType() == 2){
										ChatMessage.trimExtension(message);
									}
									
									// populate json
									int id = (int) message.getCursor().getIndex();
									JSONObject json = jsonMap.get(id);
									if(json != null)
										message.extJson = json.toString();
									
									callback.onMessage(message);
									tail = message;
									if(count == 0)
										head = tail;
									
									++count;
								}
							}
							
							@Override
							public void onEnd() {
								// count includes only readable messages, so skipped entries can
								// leave this false; for example, position 6 and 4 messages out of
								// 10 gives true.
								result.reachesTail = position + count >= getUnreadCount(key);
								callback.onResult(count, head, tail, result);
							}
						});
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				result.reachesTail = false;
				callback.onResult(0, null, null, result);
			}
		});
	}

	@Override
	public void queryAround(ConversationKey conversationKey, ChatMessage anchor, int backwardSteps, boolean tryBackwardPlace, QueryCallback callback) {
		// Returns an empty result at once, without reading storage.
		if(callback != null)
			callback.onResult(0, null, null, null);
	}

	@Override
	public void queryByIndex(ConversationKey conversationKey, long messageId, QueryCallback callback) {
		if(callback != null) {
			callback.onMessage(null);
		}
	}

	private MessageIndexFile getIndexFile(ConversationKey conversation, long ownerUID) throws IOException {
		synchronized (MessageStorage.TIMEOUT_MS) {
			// The access time is refreshed on every lookup, even for an open handle, which keeps
			// it from the idle timer.
			lastAccessTimes.put(conversation, System.currentTimeMillis());
			MessageIndexFile indexFile = indexFiles.get(conversation);
			if(indexFile == null) {
				// check cache dir
				File dir;
				// A positive owner id selects that user's directory; otherwise the directory set
				// by init is used. Handles are cached by conversation alone, so an open one is
				// returned whatever owner id is passed.
				if(ownerUID > 0) {
					File cache = ClipboardUtils.getUserDir(LilithChatInternal.getAppContext(), ownerUID);
					dir = new File(cache, String.valueOf(conversation.type));
				}else {
					dir = new File(cacheDir, String.valueOf(conversation.type));
				}
				dir.mkdirs();
				// setup file handler
				indexFile = new MessageIndexFile(dir, conversation.targetId);
				indexFiles.put(conversation, indexFile);
			}
			return indexFile;
		}
	}

	private MessageDataFile getDataFile(ConversationKey conversation, long ownerUID) throws FileNotFoundException {
		synchronized (MessageStorage.TIMEOUT_MS) {
			// Unlike getIndexFile, this records no access time; the callers here fetch the index
			// file first, which refreshes the shared key.
			MessageDataFile dataFile = dataFiles.get(conversation);
			if(dataFile == null) {
				// check cache dir
				File dir;
				if(ownerUID > 0) {
					File cache = ClipboardUtils.getUserDir(LilithChatInternal.getAppContext(), ownerUID);
					dir = new File(cache, String.valueOf(conversation.type));
				}else {
					dir = new File(cacheDir, String.valueOf(conversation.type));
				}
				dir.mkdirs();
				dataFile = new MessageDataFile(dir, conversation.targetId);
				dataFiles.put(conversation, dataFile);
			}
			return dataFile;
		}
	}

}
