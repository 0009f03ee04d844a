/*
 * Caches JSON responses in two levels under the key the endpoint builds from its arguments: a
 * memory LruCache limited by byte size, and a DiskCache that a background task opens at
 * construction. load checks memory, then disk, then the network through the listener, delivering
 * cached data at once and refreshing stale data afterwards. Concurrent network loads for one key
 * are merged through pendingCallbacks: the first caller fetches and every callback queued
 * meanwhile gets that one result. loadingKeys merges disk reads the same way, and disk users block
 * on diskLock until diskCache has been assigned.
 */
package sh.lilith.lilithchat.lib.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import sh.lilith.lilithchat.lib.disk.DiskCache;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.util.IoUtils;

public class CacheManager {

	private CacheListener listener;
	private String keyPrefix;

	private Handler mainHandler;
	/**
	 * A key is present while a network fetch for it runs, and its list collects the callbacks
	 * waiting for that fetch; every access holds this map's own monitor.
	 */
	private final Map<String, List<ResponseCallback<?>>> pendingCallbacks;
	/**
	 * Keys whose disk read is under way; later readers of the same key poll this map instead of
	 * reading the disk again.
	 */
	private final Map<String, Boolean> loadingKeys;
	/**
	 * Threads that need the disk cache wait on this monitor until the executor task assigns
	 * diskCache.
	 */
	private final Object diskLock = new Object();

	/**
	 * One cached JSON object with its absolute expiry in epoch seconds; size is the UTF-8 byte
	 * length, which is what the memory cache counts against its limit.
	 */
	public static class CacheEntry implements DiskCache.Reader2, DiskCache.Writer2 {

		protected JSONObject data;
		protected int expireTime;
		private int size;
		private byte[] bytes;

		public CacheEntry() {

		}

		/**
		 * Serialises once so the size is known for LRU accounting and the bytes are ready for the
		 * disk write; if encoding throws, size stays 0 and bytes stays null.
		 */
		public CacheEntry(JSONObject json, int expire) {
			this.data = json;
			this.expireTime = expire;
			try {
				bytes = json.toString().getBytes("utf-8");
				size = bytes.length;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public int getSize() {
			return size;
		}

		@Override
		public boolean readBody(FileInputStream in) {
			if (in == null)
				return false;
			ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
			IoUtils.copy(in, buf);
			size = buf.size();
			try {
				String json = new String(buf.toByteArray(), 0, buf.size(), "utf-8").trim();
				if (json.startsWith("{"))
					data = new JSONObject(json);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return data != null;
		}

		@Override
		public boolean write(OutputStream out) {
			if (out == null || bytes == null)
				return false;
			try {
				out.write(bytes);
				bytes = null;
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public void onExpiry(int expiry) {
			this.expireTime = expiry;
		}
	}

	private DiskCache diskCache;
	private LruCache<String, CacheEntry> memoryCache;
	private ExecutorService executor;

	/**
	 * Uses two core and four maximum executor threads.
	 */
	public CacheManager(File dir, CacheListener loader, int memoryCache, int diskCache) {
		this(dir, loader, memoryCache, diskCache, 2, 4);
	}

	public CacheManager(File dir, CacheListener l, int memSize, int diskSize, int coreSize, int maxSize) {
		mainHandler = new Handler(Looper.getMainLooper());
		this.listener = l;
		pendingCallbacks = new HashMap<String, List<ResponseCallback<?>>>();
		loadingKeys = new HashMap<String, Boolean>();

		// With an unbounded queue the pool never grows past coreSize threads; further tasks wait
		// in the queue.
		executor = new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory());

		// Sizes have a floor of 1 MiB in memory and 2 MiB on disk, e.g. memSize 500000 becomes
		// 1048576 and diskSize 3000000 stays as given.
		initCaches(dir, memSize < 1024 * 1024 ? 1024 * 1024 : memSize, diskSize < 1024 * 1024 * 2 ? 1024 * 1024 * 2
				: diskSize);
	}

	private void initCaches(final File dir, int memSize, final int diskSize) {
		// sizeOf returns each entry's byte length, so the LRU limit is in bytes, not entries.
		memoryCache = new LruCache(memSize) {

			@SuppressWarnings("unchecked")
			@Override
			protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
				entryRemoved(evicted, (String) key, (CacheEntry) oldValue, (CacheEntry) newValue);
			}

			@Override
			protected int sizeOf(Object key, Object value) {
				return entrySize((String) key, (CacheEntry) value);
			}

			protected int entrySize(String url, CacheEntry entry) {
				return entry.getSize();
			};

			protected void entryRemoved(boolean evicted, String key, CacheEntry oldValue, CacheEntry newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				Logger.info(">>>>> memory entry removed: " + key + ", " + evicted + ", " + this.size());
			};
		};

		// The disk cache opens off the caller's thread; notifyAll wakes any thread already waiting
		// in storeEntry, readFromDisk or remove.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (diskLock) {
					diskCache = new DiskCache(dir, diskSize);
					diskLock.notifyAll();
				}
				Logger.info(">>>>> DiskCacheWrapper created!");
			}
		});

	}

	public void setKeyPrefix(String keyPrefix) {
		this.keyPrefix = keyPrefix;
	}

	/**
	 * Memory is checked first and the disk only on a memory miss; an expired memory entry is
	 * returned as is and the network is never contacted. Returns null when neither level has the
	 * key or a fetch for it is pending.
	 */
	public JSONObject getCachedJson(final ApiEndpoint api, final Object... args) {
		Logger.info(">>>>> HTTP request: %s", api.getPath());

		final String key = api.buildKey(args);

		CacheEntry entry = getCachedEntry(key, false);

		if (entry == null || isExpired(entry)) {
			if (entry == null)
				entry = loadEntry(key, false);
		}

		return entry != null ? entry.data : null;
	}

	public JSONObject get(ApiEndpoint api, Object... args) {
		return getCachedJson(api, args);
	}

	public JSONObject loadFromCache(ApiEndpoint api, Object... args) {
		return getCachedJson(api, args);
	}

	/** An uncached call: the prefix plus path, with json as the request. */
	public ApiResult fetch(String path, String json) {
		return listener.fetch(keyPrefix != null ? keyPrefix + path : path, json);
	}

	public void loadWithCallback(ApiEndpoint api, boolean forceNetwork, boolean refreshOnExpired, boolean async, ResponseCallback callback, Object... args) {
		load(api, forceNetwork, refreshOnExpired, async, callback, args);
	}

	/**
	 * Without forceNetwork, a memory hit is delivered at once with fromCache true; if stale, a
	 * network refresh follows and reaches the callback a second time only when refreshOnExpired is
	 * set. A memory miss moves to a task that tries the disk the same way before the network; with
	 * async false every step runs on the calling thread.
	 */
	public void load(final ApiEndpoint api, final boolean forceNetwork, final boolean refreshOnExpired, final boolean async, final ResponseCallback callback, final Object... args) {
		Logger.info(">>>>> HTTP request: %s", api.getPath());
		final String key = api.buildKey(args);

		// fast check if not force network loading.
		if (!forceNetwork) {
			CacheEntry entry = getCachedEntry(key, false);
			if (entry != null) {
				deliver(entry.data, true, entry.expireTime, 0, null, callback, async);
				// cache data expired
				if (isExpired(entry)) {
					runAsync(async, new Runnable() {
						@Override
						public void run() {
							loadFromNetwork(key, api, async, refreshOnExpired ? callback : null, args);
						}
					});
				}
				return;
			}
		}

		// load it from disk or network, asynchronously if requested.
		runAsync(async, new Runnable() {
			@Override
			public void run() {
				if (!forceNetwork) {
					CacheEntry entry = loadEntry(key, false);
					if (entry != null) {
						deliver(entry.data, true, entry.expireTime, 0, null, callback, async);
						if (isExpired(entry)) {
							loadFromNetwork(key, api, async, refreshOnExpired ? callback : null, args);
						}
						return;
					}
				}
				loadFromNetwork(key, api, async, callback, args);

			}
		});

	}

	/**
	 * Only the first caller for a key fetches; later callers join its callback list and return. A
	 * null callback still registers the key, so a background refresh also stops duplicate fetches.
	 */
	private void loadFromNetwork(String key, ApiEndpoint api, boolean async, ResponseCallback callback, Object... args) {

		if (key == null || "".equals(key)) {
			if (callback != null)
				callback.onResult(null, false, 0, 551, "key is empty");
			return;
		}

		// add callback to pending list
		synchronized (pendingCallbacks) {
			List<ResponseCallback<?>> callbacks = pendingCallbacks.get(key);
			if (callbacks != null) {
				if (callback != null)
					callbacks.add(callback);
				if (Logger.enabled)
					Logger.info(">>>> there is already a task running for key: " + key + ", " + api.getPath());
				return;
			}
			// not found, create callback list for the key
			callbacks = new ArrayList<ResponseCallback<?>>();
			if (callback != null)
				callbacks.add(callback);
			pendingCallbacks.put(key, callbacks);
		}

		if (Logger.enabled)
			Logger.info(">>>> load data: " + key + ", " + api.getPath());

		if (listener == null) {
			notifyCallbacks(key, null, false, 0, 551, "NetworkDataLoader not set.", async);
			return;
		}

		// The prefix is joined to the path by plain concatenation, e.g. prefix "/v1" and path
		// "/user" give "/v1/user".
		String path = keyPrefix != null ? keyPrefix + api.getPath() : api.getPath();
		ApiResult ModelResult;
		try {
			ModelResult = listener.fetch(path, api.buildParams(args).toString());
		} catch (Throwable t) {
			notifyCallbacks(key, null, false, 0, 551, "requesting data failed.", async);
			// Waiting callbacks get a failure and the key leaves pendingCallbacks before the
			// throwable propagates.
			throw t;
		}
		if (ModelResult == null) {
			notifyCallbacks(key, null, false, 0, 551, "requesting data failed.", async);
		} else if (ModelResult.errCode == 0) {
			// Only errCode 0 results are stored, and callbacks receive the stored expiry; error
			// results report expiry 0 and are not cached.
			CacheEntry entry = storeEntry(key, ModelResult.body, api.getCacheSeconds(), async);
			notifyCallbacks(key, ModelResult.body, false, entry.expireTime, ModelResult.errCode, ModelResult.errMsg, async);
		} else {
			notifyCallbacks(key, ModelResult.body, false, 0, ModelResult.errCode, ModelResult.errMsg, async);
		}
	}

	/**
	 * Removes the pending callbacks of the key and delivers the result to each of them.
	 */
	@SuppressWarnings("unchecked")
	private void notifyCallbacks(String key, Object data, boolean fromCache, int expireTime, int code, String message, boolean async) {
		List<ResponseCallback<?>> callbacks;
		synchronized (pendingCallbacks) {
			// Removing the list under the lock lets a later load start a fresh fetch, and the
			// callbacks then run outside the lock.
			callbacks = pendingCallbacks.remove(key);
		}

		if (callbacks != null && callbacks.size() > 0) {
			for (int i = 0; i < callbacks.size(); i++) {
				ResponseCallback callback = callbacks.get(i);
				deliver(data, fromCache, expireTime, code, message, callback, async);
			}
		}
	}

	/**
	 * When async is set and the caller is off the main thread, the callback is posted to the main
	 * looper; otherwise it runs on the calling thread.
	 */
	public <T> void deliver(final T data, final boolean fromCache, final int expires, final int code, final String message, final ResponseCallback<T> callback, final boolean async) {
		if (callback == null)
			return;
		if (async && Looper.getMainLooper() != Looper.myLooper()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onResult(data, fromCache, expires, code, message);
				}
			});
		} else {
			callback.onResult(data, fromCache, expires, code, message);
		}
	}

	/**
	 * Expiry is now in epoch seconds plus seconds, e.g. now 1000 and 300 give 1300. The memory put
	 * is immediate; the disk write runs on the executor or inline once diskCache exists.
	 */
	public CacheEntry storeEntry(final String key, JSONObject data, final int seconds, final boolean async) {
		if (key == null || "".equals(key)) {
			return null;
		}
		final CacheEntry entry = new CacheEntry(data, (int) (System.currentTimeMillis() / 1000L) + seconds);
		memoryCache.put(key, entry);

		runAsync(async, new Runnable() {
			@Override
			public void run() {
				if (diskCache == null) {
					synchronized (diskLock) {
						// The loop re-checks after every wakeup, and an interrupt is ignored so
						// the wait resumes.
						while(diskCache == null){
							try {
								diskLock.wait();
							} catch (InterruptedException ie) {
							}
						}
					}
				}
				diskCache.put(key, seconds, entry);
			}
		});
		return entry;
	}

	/**
	 * Looks in memory only; with checkExpire an expired entry is removed from both levels but is
	 * still returned to this caller.
	 */
	public CacheEntry getCachedEntry(String key, boolean checkExpire) {

		CacheEntry entry = memoryCache.get(key);// memory cache

		if (Logger.enabled) {
			Logger.info(">>>>> hit cache data: " + (entry != null));
		}

		if (entry != null) {
			if (checkExpire && isExpired(entry)) {
				memoryCache.remove(key);
				diskCache.remove(key);// if expired, then remove it.
			}
			return entry;
		}

		return null;
	}

	/**
	 * Returns null while a network fetch for the key is pending, so load falls through to
	 * loadFromNetwork and joins it. The first disk reader marks the key; concurrent readers poll
	 * every 5 ms until the finally block clears it and then read memory, where a successful disk
	 * read placed the entry.
	 */
	public CacheEntry loadEntry(String key, boolean checkExpired) {
		synchronized (pendingCallbacks) {
			List<ResponseCallback<?>> callbacks = pendingCallbacks.get(key);
			if (callbacks != null) {
				return null;
			}
		}
		Boolean lock = null;
		// memory cache miss, load from disk
		synchronized (loadingKeys) {
			lock = loadingKeys.get(key);
			if (lock == null)
				loadingKeys.put(key, true);
		}
		CacheEntry entry;
		if (lock == null) {
			if (Logger.enabled)
				Logger.info(">>>>> sync1 on key: " + key);
			try {
				entry = readFromDisk(key, checkExpired);
			} finally {
				// This removal holds the loadingKeys lock, as does the waiting loop's read.
				synchronized (loadingKeys) {
					loadingKeys.remove(key);
				}
			}
			return entry;
		} else {
			if (Logger.enabled)
				Logger.info(">>>>> sync2 on key: " + lock);

			while (true) {
				synchronized (loadingKeys) {
					if (loadingKeys.get(key) == null)
						break;
				}
				SystemClock.sleep(5);
			}

			// Null here means the first reader found nothing usable on disk.
			return memoryCache.get(key);
		}
	}

	private CacheEntry readFromDisk(final String key, final boolean checkExpiry) {
		if (diskCache == null) {
			synchronized (diskLock) {
				while(diskCache == null){
					try {
						diskLock.wait();
					} catch (InterruptedException ie) {
					}
				}
			}
		}
		// The overrides put a parsed body into memory and, when checkExpiry is set, drop an entry
		// whose reported expiry has already passed from both levels.
		CacheEntry entry = new CacheEntry() {
			@Override
			public boolean readBody(FileInputStream in) {
				if (in == null)
					return false;
				boolean success = super.readBody(in);
				if (success) {
					memoryCache.put(key, this);
				}
				return success;
			};

			@Override
			public void onExpiry(int expiry) {
				super.onExpiry(expiry);
				if (checkExpiry && isExpired(this)) {
					memoryCache.remove(key);
					diskCache.remove(key);
				}
			}
		};

		if (diskCache.get(key, entry)) {
			return entry;
		}

		return null;
	}

	/**
	 * Compares epoch seconds: an entry expiring at 1300 is still fresh during second 1300 and
	 * stale from 1301.
	 */
	private boolean isExpired(CacheEntry entry) {
		return entry.expireTime < System.currentTimeMillis() / 1000L;
	}

	/**
	 * Memory is cleared at once; the disk removal runs on the executor or inline after waiting for
	 * diskCache.
	 */
	public void remove(final String key, boolean async) {
		memoryCache.remove(key);

		runAsync(async, new Runnable() {
			@Override
			public void run() {
				if (diskCache == null) {
					synchronized (diskLock) {
						while(diskCache == null){
							try {
								diskLock.wait();
							} catch (InterruptedException ie) {
							}
						}
					}
				}
				diskCache.remove(key);
			}
		});
	}

	private void runAsync(boolean async, Runnable runnable) {
		if (async) {
			executor.execute(runnable);
		} else {
			runnable.run();
		}
	}
}
