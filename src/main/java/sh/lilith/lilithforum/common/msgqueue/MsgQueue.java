/*
 * Runs one background thread that takes events from a priority queue and fans each out to the
 * listeners registered for its type. post() enqueues; run() takes the event and, under the
 * instance lock shared with the listener methods, walks that type's weak-reference list. It drops
 * cleared references and dispatches to each live handler on ThreadExecutor. pendingCount tracks
 * outstanding deliveries so the last one recycles the event, and an EXIT event ends the thread.
 */
package sh.lilith.lilithforum.common.msgqueue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import sh.lilith.lilithforum.common.thread.ThreadExecutor;

/**
 * 消息列队，事件监听，监听多个事件。
 */
public class MsgQueue extends Thread {
	private static MsgQueue instance;
	private PriorityBlockingQueue<PermissionEvent> queue;

	/**
	 * Indexed by event type minus one, so types run from 1 to the number of types. A slot stays
	 * null until its first listener is added.
	 */
	private List<List<WeakReference<MsgHandler>>> listeners;

	public static MsgQueue getInstance() {
		if (instance == null) {
			synchronized (MsgQueue.class) {
				if (instance == null) {
					instance = new MsgQueue();
				}
			}
		}
		return instance;
	}

	private MsgQueue() {
		setName("MsgQ");
		queue = new PriorityBlockingQueue<PermissionEvent>(100, new Comparator<PermissionEvent>() {
			public final int compare(PermissionEvent object1, PermissionEvent object2) {
                // Lower priority values come out of take() first; for example, priorities 1 and 3
                // compare as -1, so 1 is delivered first.
                return object1.priority < object2.priority ? -1 : object1.priority == object2.priority ? 1 : 1;
			}

		});

		listeners = new ArrayList<>(Collections.nCopies(PermissionEvent.EventType.values().length, null));

		// The thread starts as soon as the singleton is built, so the first getInstance call
		// begins consuming.
		start();
	}

	public void run() {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		
		while (true) {
			try {
				// Blocks until an event is posted.
				final PermissionEvent event = queue.take();
				if(event.type == PermissionEvent.EventType.EXIT)	//退出信号
					break;
				
				// This read takes the instance lock, as addListener and removeListener change the same
				// lists under it.
				synchronized (this) {
				final List<WeakReference<MsgHandler>> list = listeners.get(event.type - 1);
				if (null != list && list.size() > 0) {
					//检测失效引用
					event.pendingCount = list.size();
					for (int i = 0; i < list.size(); i++) {
						final MsgHandler handler = list.get(i).get();
						if (handler == null) {
							// The i-- keeps the index on the element that shifted into this slot.
							list.remove(i--);

							synchronized (event) {
								if (--event.pendingCount == 0) {
									//消息传递完毕，开始回收
									event.recycle();
								}
							}
						}else {
							//异步分发消息
							ThreadExecutor.execute(new Runnable() {
								public void run() {
									try {
										handler.onMessage(event);
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									synchronized (event) {
										if (--event.pendingCount == 0) {
											//消息传递完毕，开始回收
											event.recycle();
										}
									}
								}
							});
						}
					}
				} else {
					// No listeners for this type, so the event is recycled at once.
					event.recycle();
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 添加监听
	 * 
	 * @param type 事件所写的监听的那个类型
	 */
	public synchronized final void addListener(int type, MsgHandler messageHandler) {
		List<WeakReference<MsgHandler>> list = listeners.get(type - 1);
		if (list == null) {
			list = new ArrayList<WeakReference<MsgHandler>>();
			listeners.set(type - 1, list);
		}
		// Adding the same handler twice for one type has no effect.
		if (indexOf(messageHandler, list) == -1) {
			// Held weakly, so a handler collected without being removed is pruned during the next
			// dispatch of its type.
			list.add(new WeakReference<MsgHandler>(messageHandler));
		}
	}

	private static int indexOf(MsgHandler handler, List<WeakReference<MsgHandler>> list) {
		try {
			for (int i = 0; i < list.size(); i++) {
				// Compares by identity; a cleared reference never matches a non-null handler.
				if (list.get(i).get() == handler) {
					return i;
				}
			}
			return -1;

		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * 移除监听
	 */
	private synchronized void removeListener(int type, MsgHandler messageHandler) {
		List<WeakReference<MsgHandler>> list = listeners.get(type - 1);
		if (null != list) {
			int index = indexOf(messageHandler, list);
			if (index != -1) {
				list.remove(index);
			}
		}
	}
	
	/**
	 * 移除对所有事件的监听
	 */
	public final synchronized void removeListenerFromAll(MsgHandler messageHandler) {
		int[] types = PermissionEvent.EventType.values();
		for (int i = 0; i < types.length; i++) {
			removeListener(types[i], messageHandler);
		}
	}

	/**
	 * 发布消息
	 */
	public final void post(int type, Object key, Object params) {
        // May be called from any thread. PriorityBlockingQueue is unbounded, so put does not
        // block.
        queue.put(PermissionEvent.obtain(type, key, params));
	}
}
