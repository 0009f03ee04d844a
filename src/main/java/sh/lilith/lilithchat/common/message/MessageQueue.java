/*
 * Runs one background thread that takes messages from a priority queue and forwards each type and
 * payload to ChatMessageEmitter. It then hands the message to each listener registered for that
 * type by posting a task to the main thread. Listeners are held weakly, in one list per
 * MessageType ordinal, and registration, removal and dispatch all lock this instance. refCount
 * counts the deliveries still owed, and the last release recycles the message. Posting
 * DESTROY_MESSAGE_PUMP ends the loop and the thread.
 */
package sh.lilith.lilithchat.common.message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import sh.lilith.lilithchat.common.message.Message2.MessageType;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.react.common.ChatMessageEmitter;

/**
 * @title 异步多路分派消息队列
 */
public class MessageQueue extends Thread {

    /**
     * 单例
     */
    private static MessageQueue instance;

    /**
     * 优先级的阻塞队列
     */
    private PriorityBlockingQueue<Message2> queue;

    /**
     * 监听器列表
     */
    private List<List<WeakReference<MessageListener>>> listenersByType;

    /**
     * 构造方法
     */
    private MessageQueue() {

        this.setName("MsgQ");

        // Capacity 100 is only the initial size; a PriorityBlockingQueue grows as needed, so put
        // never blocks the posting thread.
        this.queue = new PriorityBlockingQueue<Message2>(100, new Comparator<Message2>() {
            @Override
            public int compare(Message2 arg0, Message2 arg1) {
                int x = arg0.arg1;
                int y = arg1.arg1;
                // A lower arg1 is taken first; equal priorities keep their posting order.
                if (x != y) {
                    // For example, a message posted with arg1 2 waits behind any queued message
                    // with arg1 1, the default priority.
                    return x < y ? -1 : 1;
                }
                // Ties fall back to seq: two priority-1 messages with seq 5 and 7 leave in that
                // order.
                return Long.compare(arg0.seq, arg1.seq);
            }
        });

        int size = MessageType.values().length;
        // Starts with a null slot per type; addListener creates each list the first time a
        // listener for that type arrives.
        this.listenersByType = new ArrayList<List<WeakReference<MessageListener>>>(Collections.nCopies(size, (List<WeakReference<MessageListener>>) null));

        // Both fields above are assigned before start(), so the dispatch thread sees them when it
        // begins taking messages.
        start();

        if (Logger.DEBUG) {
            Logger.log("started MsgQ");
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        dispatchLoop();

        if (Logger.DEBUG) {
            Logger.log("destroyed MsgQ");
        }
    }

    /**
     * 获取当前队列的单例
     */
    public static MessageQueue getInstance() {
        if (instance == null) {
            synchronized (MessageQueue.class) {
                if (instance == null) {
                    instance = new MessageQueue();
                }
            }
        }
        return instance;
    }

    /**
     * 添加消息监听
     */
    public synchronized void addListener(MessageType type, MessageListener listener) {
        List<WeakReference<MessageListener>> listeners = listenersByType.get(type.ordinal());
        if (listeners == null) {
            listeners = new ArrayList<WeakReference<MessageListener>>();
            listenersByType.set(type.ordinal(), listeners);
        }
        // Identity comparison keeps one entry per listener per type, so adding the same listener a
        // second time is ignored.
        if (indexOfListener(listener, listeners) == -1) {
            listeners.add(new WeakReference<MessageListener>(listener));
        }
    }

    /**
     * 获取监听器在监听器列表中的位置
     */
    private int indexOfListener(MessageListener listener, List<WeakReference<MessageListener>> listeners) {
        // Compares each referent by identity; any exception during the scan is swallowed and
        // reported as not found.
        try {
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i).get() == listener) {
                    return i;
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * 移除消息监听
     */
    public synchronized void removeListener(MessageType type, MessageListener listener) {
        // A type that never had a listener has a null slot, so removal is a no-op.
        List<WeakReference<MessageListener>> listeners = listenersByType.get(type.ordinal());
        if (listeners != null) {
            int i = indexOfListener(listener, listeners);
            if (i != -1) {
                listeners.remove(i);
            }
        }
    }

    /**
     * 从所有的监听器中移除消息的监听器
     */
    public synchronized void removeListenerFromAll(MessageListener listener) {
        MessageType[] messageTypes = MessageType.values();
        for (int i = 0; i < messageTypes.length; i++) {
            removeListener(messageTypes[i], listener);
        }
    }

    /**
     * 发送消息
     */
    public void post(MessageType type) {
        // Posts with the default priority 1; the message comes from the pool via obtain.
        queue.put(Message2.obtain(type, null, 1, null));
    }

    /**
     * @param obj 消息内容对象
     */
    public void post(MessageType type, Object obj) {
        queue.put(Message2.obtain(type, obj, 1, null));
    }

    /**
     * @param obj  消息内容对象
     * @param arg1 消息优先级
     */
    public void post(MessageType type, Object obj, int arg1) {
        queue.put(Message2.obtain(type, obj, arg1, null));
    }

    /**
     * @param obj  消息内容对象
     * @param arg1 消息优先级
     * @param arg2 消息的参数
     */
    public void post(MessageType type, Object obj, int arg1, Object arg2) {
        queue.put(Message2.obtain(type, obj, arg1, arg2));
    }

    // refCount is taken off from the MsgQ thread and the main thread
    private static boolean release(Message2 msg) {
        // Locks on the message itself, so exactly one caller sees the count reach 0 and recycles
        // it.
        synchronized (msg) {
            return --msg.refCount == 0;
        }
    }

    /**
     * 分发消息的循环
     */
    private void dispatchLoop() {
        while (true) {
            try {
                final Message2 msg = queue.take();
                // The stop message is neither emitted nor dispatched nor recycled.
                if (msg.type == MessageType.DESTROY_MESSAGE_PUMP) {
                    break;
                }
                // 通知react层
                ChatMessageEmitter.getInstance().emitEvent(msg.type, msg.obj);

                // 分派给各个监听者
                // The list is read and pruned under the same lock addListener/removeListener take.
                synchronized (this) {
                List<WeakReference<MessageListener>> listeners = this.listenersByType.get(msg.type.ordinal());
                // With no listeners the message has only gone to ChatMessageEmitter and goes
                // straight back to the pool.
                if (listeners == null || listeners.size() <= 0) {
                    msg.recycle();
                    continue;
                }

                // Set to the full list size, cleared references included, before any task is
                // posted, so early main-thread releases cannot reach 0 too soon. With 3 entries
                // and one cleared: 3, then 2 here, then the two deliveries take it to 1 and 0.
                msg.refCount = listeners.size();
                for (int i = 0; i < listeners.size(); i++) {
                    final MessageListener listener = listeners.get(i).get();
                    if (listener == null) {
                        // Removing shifts the next entry into slot i, and the i-- makes the loop
                        // look at it.
                        listeners.remove(i);
                        i--;
                        // 监听器被回收了，引用计数减1
                        // 避免监听器被系统收了，引用计数大于0，msg拿不到回收
                        if (release(msg)) {
                            msg.recycle();
                        }
                    } else {
                        // The runnable holds the listener strongly, so it stays reachable until
                        // its delivery runs.
                        ThreadHelper.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                // In debug builds a listener exception is not caught here; in
                                // other builds it is printed and the release below still runs.
                                if (Logger.DEBUG) {
                                    listener.onReceiveMessage(msg);
                                } else {
                                    try {
                                        listener.onReceiveMessage(msg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (release(msg)) {
                                    msg.recycle();
                                }
                            }
                        });
                    }
                }
                }
            } catch (Exception e) {
                // A failure while handling one message is printed and the loop goes on to the
                // next.
                e.printStackTrace();
            }
        }
    }
}
