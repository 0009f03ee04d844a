/*
 * Stores chat messages in tables split by conversation and partition, and answers count, range,
 * around-anchor and by-id queries through ChatMessageInternalDao, reporting results to callbacks.
 * Every public operation's work runs as a task posted to the worker ActionQueue rather than on the
 * caller's thread. The tables cache maps a ConversationKey to the table info of each partition;
 * init clears it and reloads it from TableRegistry, and ensureTable fills in missing entries
 * before saves, updates, inserts and deletes read from it. A stored message's MessageCursor
 * encodes its partition id and row id through DbKeys, and decoding it selects the table and row to
 * use.
 */
package sh.lilith.lilithchat.im.storage;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sh.lilith.lilithchat.common.db.ChatMessageInternalDao;
import sh.lilith.lilithchat.common.db.DbKeys;
import sh.lilith.lilithchat.common.db.TableRegistry;
import sh.lilith.lilithchat.im.ImCallback;
import sh.lilith.lilithchat.lib.executor.ActionQueue;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ChatMessageTableInfo;

@SuppressWarnings({"unchecked"})
public class ChatMessageDbStorageManager implements ChatMessageStorage{

    // Per-conversation map from partition id to table info; loadTablesFromDisk and ensurePartition
    // add entries and deleteSession removes them, each under lock, while init clears the whole
    // map.
    private final Map<ConversationKey, Map<Integer, ChatMessageTableInfo>> tables;
    // Reentrant so that ensureTable, while holding it, can call ensurePartition, which locks again
    // on the same thread without deadlocking.
    private final Lock lock;
    private final ActionQueue worker;
    private DbHelper dbHelper;
    // Lets the DAO turn a decoded DbKeys.MessageKey into a cursor from the helper's cursor cache,
    // using the same obtain(key, 1, 0) call as InsertListener so cursors made on read and on
    // insert have the same shape.
    private final ChatMessageInternalDao.MessageLookup daoLookup;

    ChatMessageDbStorageManager(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.tables = new HashMap<>();
        this.lock = new ReentrantLock();
        this.worker = new ActionQueue("ChatMessageDbStorageManager");
        this.daoLookup = new ChatMessageInternalDao.MessageLookup() {
            @Override
            public MessageCursor resolve(DbKeys.MessageKey key) {
                long ck = DbKeys.encode(key);
                MessageCursor cursor = ChatMessageDbStorageManager.this.dbHelper.getCursorCache().obtain(ck, 1, 0);
                return cursor;
            }
        };

        this.worker.start();
    }

    // Merges every table the registry lists into the cache under lock, creating a conversation's
    // map on first sight; a partition already cached is kept, so a repeated registry row is
    // ignored. Returns without locking when the registry gives null or an empty list.
    private void loadTablesFromDisk() {
        final List<ChatMessageTableInfo> tableList = TableRegistry.getAllTables();
        if (null == tableList || tableList.isEmpty()) {
            return;
        }

        lock.lock();
        try {
            for (ChatMessageTableInfo info : tableList) {
                ConversationKey ck = ConversationKey.of(info.msgType, info.targetId);
                if (!tables.containsKey(ck)) {
                    tables.put(ck, new HashMap<Integer, ChatMessageTableInfo>());
                }
                Map<Integer, ChatMessageTableInfo> map = tables.get(ck);
                if (!map.containsKey(info.partitionId)) {
                    map.put(info.partitionId, info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    // The unlocked containsKey is a fast path; the check is repeated under lock before inserting,
    // so an existing conversation map is not replaced. Both branches end in ensurePartition.
    // Exceptions are printed and swallowed, so a failed creation leaves no entry for the caller's
    // later tables lookup.
    private void ensureTable(final ConversationKey conversation, final int pid) {
        if (!tables.containsKey(conversation)) {
            lock.lock();
            try {
                if (!tables.containsKey(conversation)) {
                    tables.put(conversation, new HashMap<Integer, ChatMessageTableInfo>());
                }
                final Map<Integer, ChatMessageTableInfo> map = tables.get(conversation);
                ensurePartition(conversation, pid, map);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        } else {
            final Map<Integer, ChatMessageTableInfo> map = tables.get(conversation);
            ensurePartition(conversation, pid, map);
        }
    }

    // Same check-then-recheck pattern for one partition: the info comes from
    // ChatMessageInternalDao.ensureTable and is cached. When called from ensureTable's locked
    // branch the lock is already held, which the reentrant lock allows.
    private void ensurePartition(final ConversationKey conversation, int pid, Map<Integer, ChatMessageTableInfo> map) {
        if (!map.containsKey(pid)) {
            lock.lock();
            try {
                if (!map.containsKey(pid)) {
                    ChatMessageTableInfo tableInfo = ChatMessageInternalDao.ensureTable(conversation, pid);
                    map.put(pid, tableInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

    // Sums messageCount over the tables TableRegistry lists for the conversation, not the
    // in-memory cache, so a conversation with no tables reports 0; if an exception is thrown it is
    // printed and the callback is not called.
    @Override
    public void countMessages(final ConversationKey conversation, final ImCallback callback) {
        worker.post(new Runnable() {
            public void run() {
                try {
                    int count = 0;
                    List<ChatMessageTableInfo> infoList = TableRegistry.getTables(conversation);
                    if (null != infoList && !infoList.isEmpty()) {
                        for (ChatMessageTableInfo info : infoList) {
                            count += info.messageCount;
                        }
                    }
                    if (null != callback) {
                        callback.onCount(count);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Bit 1 of the query flags selects fetchMessages, which counts from a single start cursor with
    // an offset; otherwise fetchRange spans the start and end cursors. The list is then scanned
    // for head and tail markers and trimmed before each message and a QueryResult are reported.
    @Override
    public void queryRange(final ConversationKey conversation, final MessageQuery query, final MessageQueryCallbacks.QueryCallback callback){

        worker.post(new Runnable() {

            @Override
            public void run() {
                List<ChatMessage> list = new ArrayList<>();
                if((query.getFlags() & 1) == 1){
                    list.addAll(fetchMessages(conversation,query));
                }else {
                    list.addAll(fetchRange(conversation,query));
                }

                // Scans backward from the last message: each tail marker replaces latestMsg, so it
                // ends as the earliest tail after the last head, and the scan stops at the last
                // head, leaving i just before it; with no head, i ends at -1.
                ChatMessage latestMsg = null;
                ChatMessage earliestMsg = null;
                int len = list.size();
                int i = len - 1;
                while (i >= 0){
                    ChatMessage msg = list.get(i);
                    i--;
                    // Tail is tested first, so a message flagged as both counts only as the tail.
                    if(msg.isTail()){
                        latestMsg = msg;
                    }else if (msg.isHead()){
                        earliestMsg = msg;
                        break;
                    }
                }

                // keep walking back to the previous message that has an id
                while (i >= 0){
                    ChatMessage msg = list.get(i);
                    i--;
                    if(msg.msgId > 0){
                        break;
                    }
                }

                // The list is kept whole unless the walk found a message with a positive id at
                // index 1 or later; then that message and all before it are dropped. For [x, a(id
                // 5), b(id 0), c(head), d, e(tail)] the first loop leaves i at 2, the second stops
                // at a leaving i at 0, and subList(2, 6) keeps [b, c, d, e].
                if(i >=0){
                    list = list.subList(i+2,len);
                }
                //这里进行回调
                for (ChatMessage msg : list) {
                    if(null != callback){
                        callback.onMessage(msg);
                    }
                }

                MessageQueryCallbacks.QueryResult result = new MessageQueryCallbacks.QueryResult();
                // reachesTail is false in every result from this method; isPreviousValidInLocal is
                // true only when no head marker was found, and isPostValidInLocal only when no
                // tail marker was found.
                result.reachesHead = earliestMsg !=null && earliestMsg.reachesHead();
                result.reachesTail = false;
                result.isPreviousValidInLocal = earliestMsg ==null;
                result.isPostValidInLocal = latestMsg ==null;

                result.headMessage = earliestMsg;
                result.tailMessage = latestMsg;
                if(null != callback){//finalMsg和finalEndMsg以返回的消息为基础
                    ChatMessage finalMsg = null,finalEndMsg =null;
                    if(!list.isEmpty()){
                        finalMsg = list.get(0);
                        finalEndMsg = list.get(list.size()-1);
                    }
                    callback.onResult(list.size(),finalMsg,finalEndMsg,result);
                }
            }
        });
    }

    // Returns an empty list when size is not positive or, for a stored cursor, when the anchor
    // message is missing. With flag bit 1 the cursor names a stored row and offset shifts the
    // window around it; otherwise the window comes from the conversation's recent messages, with
    // bit 2 setting the direction passed to getRecentMessages and how offset is applied.
    private List<ChatMessage> fetchMessages(final ConversationKey conversation, final MessageQuery query) {
        List<ChatMessage> list = new ArrayList<>();
        MessageCursor start = query.getStart();
        int size = query.getCount();
        int offset = start.getOffset();

        if(size > 0){
            boolean isLaterFrom = true;
            int ccId = start.getFlags();
            if((ccId & 1) == 1){ // start cursor refers to a stored message
                DbKeys.MessageKey messageKey = DbKeys.decode(start);
                ChatMessageTableInfo dst = TableRegistry.getTable(conversation,messageKey.partitionId);

                final ChatMessage msg = ChatMessageInternalDao.getMessageById(dst, messageKey.rowId, daoLookup);
                if (null != msg) {
                    // Negative offset: -offset + 1 messages are read with the direction flag true,
                    // and max = size + offset - 1 is how many more are needed from the other side.
                    // When max <= 0 only the first max + returned count are kept; offset -3, size
                    // 2 reads 4, max is -2, so 2 are kept.
                    if(offset <0){
                        List<ChatMessage> earliestList = ChatMessageInternalDao.getMessagesAround(dst, msg,-offset + 1 ,true,daoLookup);
                        int max = size + offset -1;
                        if(max <=0){
                            int realLength = max + earliestList.size();
                            if(realLength >0){
                                list.addAll(earliestList.subList(0, realLength));
                            }
                        }else{
                            list.addAll(earliestList);

                            if(max >=1){
                                // Reads max + 1 with the direction flag false and drops its first
                                // element, so full results total (-offset + 1) + max = size;
                                // offset -2, size 5 takes 3 and then 2 more.
                                List<ChatMessage> startList = ChatMessageInternalDao.getMessagesAround(dst, msg, max + 1,false,daoLookup);
                                if(startList.size() >1){
                                    list.addAll(startList.subList(1,startList.size()));
                                }
                            }
                        }
                    }else if(offset == 0){
                        list.addAll(ChatMessageInternalDao.getMessagesAround(dst, msg, size,true,daoLookup));
                    }else{
                        // Positive offset: reads offset + size and skips the first offset, so
                        // offset 2, size 3 reads 5 and keeps indices 2 to 4; if no more than
                        // offset come back, nothing is added.
                        List<ChatMessage> tempList = ChatMessageInternalDao.getMessagesAround(dst, msg, offset + size,true,daoLookup);
                        if(offset < tempList.size()){
                            list.addAll(tempList.subList(offset,tempList.size()));
                        }
                    }
                }
            }else{
                // maxOrMin is how many recent messages to read and newOffset how many of them to
                // skip. With bit 2, isLaterFrom stays true, maxOrMin is size + offset and a
                // positive offset is skipped: offset 2, size 3 reads 5 and keeps the last 3.
                int maxOrMin = 0;
                int newOffset = 0;
                if((start.getFlags() & 2) == 2){
                    maxOrMin = size + offset;
                    newOffset = offset > 0 ? offset : 0;
                }else{
                    isLaterFrom = false;
                    // Without bit 2 only a negative offset yields anything: offset -5, size 2
                    // gives offset + size = -3, so 6 are read, newOffset is 4 and the first 2 are
                    // kept; offset -1, size 3 reads and keeps 3.
                    if (offset < 0) {
                        if(offset + size < 1){
                            maxOrMin = -offset + 1;
                            newOffset = 1 - size - offset;
                        }else{
                            maxOrMin = size;
                        }
                    }
                }

                if(maxOrMin > 0){
                    int remainSize = maxOrMin - newOffset;
                    List<ChatMessage> dbCache = ChatMessageInternalDao.getRecentMessages(conversation,maxOrMin,isLaterFrom,daoLookup);

                    if (dbCache != null) {
                        // Keeps remainSize from the end when isLaterFrom and from the front
                        // otherwise; a result no longer than remainSize is taken whole.
                        if (dbCache.size() > remainSize) {
                            if(isLaterFrom){
                                list.addAll(dbCache.subList(dbCache.size() - remainSize,dbCache.size()));
                            }else{
                                list.addAll(dbCache.subList(0,remainSize));
                            }
                        } else {
                            list.addAll(dbCache);
                        }
                    }
                }
            }
        }
        return list;
    }

    // The absolute flag (bit 1) of each cursor picks the source: both give the messages between
    // the two stored rows, only start gives messages around it with the direction flag false, only
    // end gives them around it with the flag true, and neither gives all of the conversation's
    // messages.
    private List<ChatMessage> fetchRange(final ConversationKey conversation, final MessageQuery query){
        List<ChatMessage> messageList = new ArrayList<>();

        MessageCursor start = query.getStart();
        MessageCursor end = query.getEnd();
        boolean isStartAbsolute = (start.getFlags() & 1) == 1;
        boolean isEndAbsolute = (end.getFlags() & 1) == 1;

        List<ChatMessage> copyList;
        if(!isStartAbsolute || !isEndAbsolute){
            if(isStartAbsolute && !isEndAbsolute){
                DbKeys.MessageKey messageKey = DbKeys.decode(start);
                ChatMessageTableInfo dst = TableRegistry.getTable(conversation,messageKey.partitionId);
                ChatMessage sourceMsg = ChatMessageInternalDao.getMessageById(dst, messageKey.rowId,daoLookup);
                copyList = ChatMessageInternalDao.getMessagesAround(dst, sourceMsg,false,daoLookup);
            }else if(!isStartAbsolute && isEndAbsolute){
                DbKeys.MessageKey messageKey = DbKeys.decode(end);
                ChatMessageTableInfo dst = TableRegistry.getTable(conversation,messageKey.partitionId);
                ChatMessage sourceMsg = ChatMessageInternalDao.getMessageById(dst, messageKey.rowId,daoLookup);
                copyList = ChatMessageInternalDao.getMessagesAround(dst, sourceMsg,true,daoLookup);
            }else{
                copyList = ChatMessageInternalDao.getMessages(conversation,true,daoLookup);
            }
        }else {
            DbKeys.MessageKey startKey = DbKeys.decode(start);
            ChatMessageTableInfo startInfo = TableRegistry.getTable(conversation,startKey.partitionId);
            ChatMessage msg1 = ChatMessageInternalDao.getMessageById(startInfo, startKey.rowId, daoLookup);
            DbKeys.MessageKey endKey = DbKeys.decode(end);
            ChatMessageTableInfo endInfo = TableRegistry.getTable(conversation,endKey.partitionId);
            ChatMessage msg2 = ChatMessageInternalDao.getMessageById(endInfo, endKey.rowId, daoLookup);
            copyList = ChatMessageInternalDao.getMessagesBetween(startInfo,msg1,endInfo,msg2,daoLookup);
        }

        if(null !=copyList && !copyList.isEmpty()){
            int startOffset = start.getOffset();
            int endOffset = end.getOffset();
            // startOffset is clamped to at least 0 and drops from the front, endOffset to at most
            // 0 and drops from the back: 10 messages with offsets 2 and -3 give subList(2, 7),
            // five messages. If the two together cover the whole list, nothing is returned.
            if(startOffset <0){
                startOffset = 0;
            }
            if(endOffset > 0){
                endOffset = 0;
            }
            if(startOffset  - endOffset < copyList.size()){
                List<ChatMessage> carry = copyList.subList(startOffset,copyList.size() + endOffset);
                messageList.addAll(carry);
            }
        }
        return messageList;

    }

    // Decodes the anchor's own cursor to find its partition table, then reads around it filtered
    // by msg_id > 0, so messages without a positive id are skipped. Each is reported, then
    // onResult gets the count, first and last with a null QueryResult.
    @Override
    public void queryAround(final ConversationKey conversation, final ChatMessage anchor, final int limit, final boolean reverse, final MessageQueryCallbacks.QueryCallback callback) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                DbKeys.MessageKey key = DbKeys.decode(anchor.getCursor());
                ChatMessageTableInfo info = TableRegistry.getTable(conversation,key.partitionId);
                List<ChatMessage> list = ChatMessageInternalDao.getMessagesAroundFiltered(info,anchor,limit, reverse,"msg_id>?",new String[]{"0"},daoLookup);
                if(null != callback){
                    ChatMessage msg1 = null,msg2 = null;
                    if(!list.isEmpty()){
                        for (ChatMessage chatMessage : list) {
                            callback.onMessage(chatMessage);
                        }
                        msg1 = list.get(0);
                        msg2 = list.get(list.size()-1);
                    }
                    callback.onResult(list.size(), msg1,msg2,null);
                }
            }
        });
    }

    // Returns before posting when callback is null; otherwise exactly one onMessage call follows,
    // carrying the found pair's first element or null when the id is not found, and onResult is
    // not called.
    @Override
    public void queryByIndex(final ConversationKey conversation, final long messageId, final MessageQueryCallbacks.QueryCallback callback){
        if(null == callback){
            return;
        }
        worker.post(new Runnable() {
            @Override
            public void run() {
                Pair objPair = ChatMessageInternalDao.findMessageWithTable(conversation,messageId,daoLookup);
                if(null != objPair){
                    callback.onMessage((ChatMessage) objPair.first);
                }else{
                    callback.onMessage(null);
                }
            }
        });
    }

    @Override
    public void saveMessage(final ChatMessage message,final MessageCache.MessageCallback callback){
        // Saves the single message through loadMessages and reports the first saved message from
        // any group, or null if nothing was saved.
        List<ChatMessage> messageList = new ArrayList<>();
        messageList.add(message);
        loadMessages(messageList, new MessageCache.MessageGroupCallback() {
            @Override
            public void onMessagesGrouped(Map<ConversationKey, List<ChatMessage>> map) {
                if(null != callback){
                    ChatMessage carry =null;
                    if(null != map){
                        for (ConversationKey ck : map.keySet()) {
                            List<ChatMessage> list = map.get(ck);
                            // loadMessages stores a list for every conversation it finished, empty
                            // when nothing was saved, so emptiness is checked rather than
                            // presence.
                            if(!list.isEmpty()){
                                carry = list.get(0);
                                break;
                            }
                        }
                    }
                    callback.onMessage(carry);
                }
            }
        });
    }

    // Groups the messages by conversation and by the partition derived from each timestamp, saves
    // each partition's batch into its table, and reports per conversation the saved messages
    // sorted by compareOrder. An empty input reports an empty map; an exception stops the
    // remaining conversations, and the callback still gets those finished before it.
    @Override
    public void loadMessages(final List<ChatMessage> messages, final MessageCache.MessageGroupCallback callback) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                Map<ConversationKey, Map<Integer, List<ChatMessage>>> gourps = new HashMap<>();
                for (ChatMessage chatMessage : messages) {
                    ConversationKey ck = ConversationKey.of(chatMessage.msgType,chatMessage.targetId);
                    int partitionId = DbKeys.partitionOf(chatMessage.timestamp);
                    ensureTable(ck,partitionId); //本地表必须被创建
                    if (!gourps.containsKey(ck)) {
                        gourps.put(ck, new HashMap<Integer, List<ChatMessage>>());
                    }
                    Map<Integer, List<ChatMessage>> map = gourps.get(ck);
                    if (!map.containsKey(partitionId)) {
                        map.put(partitionId, new ArrayList<ChatMessage>());
                    }
                    map.get(partitionId).add(chatMessage);
                }

                Iterator<Map.Entry<ConversationKey, Map<Integer, List<ChatMessage>>>> iterator = gourps.entrySet().iterator();
                ConversationKey key;
                final Map<ConversationKey, List<ChatMessage>> map = new HashMap<>();
                try {
                    while (iterator.hasNext()) {
                        final List<ChatMessage> carryList = new ArrayList<>();
                        Map.Entry<ConversationKey, Map<Integer, List<ChatMessage>>> entry = iterator.next();
                        key = entry.getKey();
                        Map<Integer, List<ChatMessage>> submap = entry.getValue();
                        for (Map.Entry<Integer, List<ChatMessage>> subEntry : submap.entrySet()) {
                            int partitionId = subEntry.getKey();
                            ChatMessageTableInfo info = tables.get(key).get(partitionId);
                            // One listener per partition, so each inserted message gets a cursor
                            // encoding this partition id with its new row id; the lookup above
                            // relies on ensureTable having cached the info.
                            List<ChatMessage> tempList = ChatMessageInternalDao.saveMessages(info,subEntry.getValue(),new InsertListener(partitionId), daoLookup);
                            if(null != tempList && !tempList.isEmpty()){
                                carryList.addAll(tempList);
                            }
                        }
                        //在这里进行汇总并排序
                        Collections.sort(carryList, new Comparator() {
                            @Override
                            public int compare(Object a, Object b) {
                                return compareMessages((ChatMessage) a, (ChatMessage) b);
                            }

                            public int compareMessages(ChatMessage a, ChatMessage b) {
                                return a.compareOrder(b);
                            }
                        });

                        map.put(key,carryList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(null != callback){
                    callback.onMessagesGrouped(map);
                }
            }
        });
    }

    // Finds the table from the partition id in the message's cursor, creating the cache entry if
    // missing, and reports the message on success or null on failure; if an exception is thrown it
    // is printed and the callback is not called.
    @Override
    public void updateMessage(final ChatMessage message,final MessageCache.MessageCallback callback) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ConversationKey ck = ConversationKey.of(message.msgType, message.targetId);
                    DbKeys.MessageKey messageKey = DbKeys.decode(message.getCursor());
                    ensureTable(ck, messageKey.partitionId);
                    ChatMessageTableInfo dst = tables.get(ck).get(messageKey.partitionId);
                    boolean succ = ChatMessageInternalDao.updateMessage(message, messageKey, dst);
                    if(null !=callback){
                        callback.onMessage(succ ? message : null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Same cursor-based table lookup as updateMessage, then hands the message to
    // ChatMessageInternalDao.syncMessage; nothing is reported back.
    @Override
    public void insertMessage(final ChatMessage message) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ConversationKey ck = ConversationKey.of(message.msgType, message.targetId);
                    DbKeys.MessageKey messageKey = DbKeys.decode(message.getCursor());
                    ensureTable(ck,messageKey.partitionId);

                    ChatMessageTableInfo dst = tables.get(ck).get(messageKey.partitionId);
                    ChatMessageInternalDao.syncMessage(ck, message,dst, daoLookup);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Locates the table from the message's cursor like updateMessage and passes it to
    // ChatMessageInternalDao.updateMessageFlags; no row is removed at this level and nothing is
    // reported.
    @Override
    public void deleteMessage(final ChatMessage message) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ConversationKey ck = ConversationKey.of(message.msgType, message.targetId);
                    DbKeys.MessageKey messageKey = DbKeys.decode(message.getCursor());
                    ensureTable(ck, messageKey.partitionId);
                    ChatMessageTableInfo dst = tables.get(ck).get(messageKey.partitionId);
                    ChatMessageInternalDao.updateMessageFlags(message, dst);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Removes the conversation from the cache under lock; dropTables then runs whether or not the
    // conversation was cached.
    @Override
    public void deleteSession(final ConversationKey conversation) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                if (tables.containsKey(conversation)) {
                    lock.lock();
                    try {
                        if (tables.containsKey(conversation)) {
                            tables.remove(conversation);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        lock.unlock();
                    }
                }
                //让数据库的数据也置空
                ChatMessageInternalDao.dropTables(conversation);
            }
        });
    }

    // Copies the cached partition infos under lock and calls clearExtJson outside it; a
    // conversation missing from the cache, as after deleteSession or before init's reload has run,
    // is left untouched.
    @Override
    public void clearSession(final ConversationKey conversation) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                List<ChatMessageTableInfo> list = null;
                if (tables.containsKey(conversation)) {
                    lock.lock();
                    try {
                        if (tables.containsKey(conversation)) {
                            Map<Integer, ChatMessageTableInfo> map = tables.get(conversation);
                            list = new ArrayList<>(map.values());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        lock.unlock();
                    }
                }
                if (null != list) {
                    ChatMessageInternalDao.clearExtJson(conversation, list);
                }
            }
        });
    }

    @Override
    public void init(Context context,long uid) {
        // Cleared and reloaded from disk on the worker thread, queued behind earlier work.
        worker.post(new Runnable() {
            @Override
            public void run() {
                tables.clear();
                loadTablesFromDisk();
            }
        });
    }

    // Bound to one partition: onInserted encodes that partition id with the row id the DAO reports
    // and sets the cursor on the message, which later lets updateMessage, insertMessage and
    // deleteMessage decode it back to this table and row.
    private class InsertListener implements ChatMessageInternalDao.InsertListener {

        private int partitionId;

        InsertListener(int partitionId) {
            this.partitionId = partitionId;
        }

        @Override
        public void onInserted(ChatMessage cm, long rowId) {
            long ckPoint = DbKeys.encode(new DbKeys.MessageKey(partitionId,rowId));
            MessageCursor cursor = ChatMessageDbStorageManager.this.dbHelper.getCursorCache().obtain(ckPoint,1,0);
            cm.setCursor(cursor);
        }
    }
}
