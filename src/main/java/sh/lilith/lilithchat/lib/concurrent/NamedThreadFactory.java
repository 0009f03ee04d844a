/*
 * Makes non-daemon threads with a fixed priority and numbered names: each factory counts its own
 * threads from 1 under one prefix. The priority-only constructor takes a pool number from a
 * class-wide counter, so factories built without a name still get distinct prefixes.
 */
package sh.lilith.lilithchat.lib.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
	private static final AtomicInteger poolNumber = new AtomicInteger(1);

	private final ThreadGroup group;
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String namePrefix;
	private int priority = Thread.NORM_PRIORITY;

	public NamedThreadFactory(int priority, String name) {
		this.priority = priority;
		SecurityManager s = System.getSecurityManager();
		// Uses the security manager's thread group when one is installed, otherwise the creating
		// thread's group.
		group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
		namePrefix = name + "-thread-";
	}

	public NamedThreadFactory(int priority) {
		this(priority, "warthog-pool-" + poolNumber.getAndIncrement());
	}

	public Thread newThread(Runnable r) {
		// Names run prefix-thread-1, prefix-thread-2 and so on; a stack size of 0 leaves the size
		// to the VM.
		Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
		// A new thread inherits daemon status from its creator, so this is reset to keep the
		// created threads non-daemon.
		if (t.isDaemon()) {
			t.setDaemon(false);
		}
		t.setPriority(priority);
		return t;
	}
}
