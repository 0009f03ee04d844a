/*
 * The two default methods call each other, so an implementation overriding neither recurses until
 * StackOverflowError; overriding one routes every result to it.
 */
package sh.lilith.lilithchat.lib.cache;

/**
 * Gets a {@link CacheManager} result: the data, whether it came from the cache, its expiry (epoch seconds), the
 * result code (0 is success) and the message. The callers name the method {@code onResult} or
 * {@code onResponse}: each implementation overrides one of them and the other leads to it.
 */
public interface ResponseCallback<T> {
    default void onResult(T data, boolean fromCache, int expires, int code, String message) {
        onResponse(data, fromCache, expires, code, message);
    }

    default void onResponse(T data, boolean fromCache, int expires, int code, String message) {
        onResult(data, fromCache, expires, code, message);
    }
}
