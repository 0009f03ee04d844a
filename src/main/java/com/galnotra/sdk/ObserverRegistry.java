package com.galnotra.sdk;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 观察者类
 * <p>
 * 作用：管理多个观察者，在有需要的时候通知观察者更新
 * <p>
 */
public class ObserverRegistry<T extends ThreadedUpdateListener> {

	/**
	 * 存放所有的活跃观察者
	 */
	public List<WeakReference<T>> observers;

	/**
	 * 初始化观察者列表
	 */
	public ObserverRegistry() {
		observers = new ArrayList<WeakReference<T>>();
	}

	/**
	 * 获取所有的观察者数量
	 */
	public int getObserverCount() {
		return observers.size();
	}

	/**
	 * 添加观察者
	 *
	 * @param observer 观察者
	 */
	public void registerObserver(T observer) {

		// Registers with type 0.
		this.registerObserver(observer, 0);
	}

	/**
	 * 添加观察者
	 *
	 * @param observer 观察者
	 * @param type     观察者类型
	 */
	public void registerObserver(T observer, int type) {

		if (observer == null) {
			throw new NullPointerException("observer == null");
		}

		synchronized (this) {

			// Type is set even when the observer is already registered, so re-registering changes
			// its type without adding a duplicate.
			observer.setType(type);

			if (!this.containsObserver(observer)) {

				observers.add(new WeakReference<T>(observer));
			}
		}
	}

	/**
	 * 添加观察者
	 *
	 * @param e 观察者
	 * @param h 接收通知的 Handler
	 */
	public void registerObserver(T e, Handler h) {

		if (e == null) {
			throw new NullPointerException("observer == null");
		}

		synchronized (this) {

			e.setHandler(h);

			if (!this.containsObserver(e)) {

				observers.add(new WeakReference<T>(e));
			}
		}
	}

	/**
	 * 通知观察者
	 *
	 * @param arg 通知参数
	 */
	public void notifyObservers(Object arg) {

		// A bare code (notifyObservers(code) picks this overload) is sent as {code}.
		if (arg instanceof Integer) {
			arg = new Object[]{arg};
		}

		/** 列表副本存放可用的观察者，防止产生脏遍历 */
		List<T> objs;

		// Strong references are copied under the lock and observers are called outside it, so a
		// callback can register or unregister without deadlock or concurrent modification.
		synchronized (this) {

			// 创建新的列表
			objs = new ArrayList<T>();

			// 复制可用的观察者
			this.copyLiveObservers(objs, observers);

		}

		for (T obs : objs) {

			((ThreadedUpdateListener) obs).update(this, arg);
		}
	}

	/**
	 * 通知观察者
	 *
	 * @param code 事件码
	 * @param args 事件参数，与 code 一起以 {code, args...} 传给观察者
	 */
	public void notifyObservers(int code, Object... args) {
		Object[] params = new Object[args.length + 1];
		params[0] = code;
		System.arraycopy(args, 0, params, 1, args.length);
		notifyObservers((Object) params);
	}

	/**
	 * 清理所有的观察者
	 */
	public synchronized void removeAll() {

		observers.clear();
	}

	/**
	 * 检测是否包含观察者
	 */
	public synchronized boolean containsObserver(T obj) {

		if (obj == null) {
			return false;
		}

		Iterator<WeakReference<T>> iterator = observers.iterator();

		while (iterator.hasNext()) {

			WeakReference<T> ref = iterator.next();

			if (ref != null && ref.get() == obj) {

				return true;
			}
		}

		return false;
	}

	/**
	 * 删除观察者
	 */
	public synchronized void unregisterObserver(T obj) {

		if (obj == null) {
			return;
		}

		for (int i = 0; i < observers.size(); i++) {

			WeakReference<T> ref = observers.get(i);

			if (ref != null && ref.get() == obj) {

				// Decrementing i keeps the index on the element that slid into the removed slot.
				observers.remove(i--);
			}
		}
	}

	/**
	 * 复制所有可用的观察者
	 */
	private void copyLiveObservers(List<T> targetLst, List<WeakReference<T>> srcLst) {

		// Cleared weak references are skipped but stay in the list; nothing here prunes them.
		if (targetLst != null && srcLst != null) {

			for (WeakReference<T> src : srcLst) {

				if (src != null) {

					T dst = src.get();

					if (dst != null) {

						targetLst.add(dst);
					}
				}
			}
		}

	}
}
