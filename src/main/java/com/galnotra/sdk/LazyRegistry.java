/*
 * Keyed registry that returns an explicitly registered object when one exists and otherwise builds
 * one with create on first request and caches it. Both maps are concurrent, and each lookup locks
 * the map it reads. onDestroy calls onDestroy on every stored entry that implements Lifecycle,
 * then empties both maps.
 */
package com.galnotra.sdk;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 已注册缓冲
 */
public abstract class LazyRegistry<T> implements Lifecycle {

    //lazy创建
    public final Map<Integer, T> created;
    public final Map<Integer, T> registered;

    public LazyRegistry() {
        this.created = new ConcurrentHashMap<>();
        this.registered = new ConcurrentHashMap<>();
    }

    public abstract T create(int key);

    /**
     * A null object is ignored, so it never hides a created one for the same key.
     */
    public final void register(int key, T obj) {
        if (obj != null) {
            this.registered.put(key, obj);
        }
    }

    /**
     * Registered entries take precedence. Example: the first get(3) with nothing registered calls
     * create(3) and caches the result, and later calls return it without calling create again; a
     * null from create is not cached, so create is tried again on the next call.
     */
    public final T get(int key) {
        T obj;
        synchronized (this.registered) {
            if (this.registered.containsKey(key)) {
                obj = this.registered.get(key);
                if (obj != null) {
                    return obj;
                }
            }
        }
        // create runs while holding the lock on created, so get never builds two instances for the
        // same key.
        synchronized (this.created) {
            if (!this.created.containsKey(key)) {
                obj = this.create(key);
                if (obj != null) {
                    this.created.put(key, obj);
                }
            }
        }
        return this.created.get(key);
    }


    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        synchronized (this.registered) {
            Set<Integer> registerServices = this.registered.keySet();
            if (registerServices != null && !registerServices.isEmpty()) {
                for (int i : registerServices) {
                    Object component = this.registered.get(i);
                    if (component instanceof Lifecycle) {
                        ((Lifecycle) component).onDestroy();
                    }
                }
            }

            this.registered.clear();
        }

        synchronized (this.created) {
            Set<Integer> createServices = this.created.keySet();
            if (createServices != null && !createServices.isEmpty()) {
                for (int i : createServices) {
                    Object component = this.created.get(i);
                    if (component instanceof Lifecycle) {
                        ((Lifecycle) component).onDestroy();
                    }
                }
            }

            this.created.clear();
        }
    }
}
