/*
 * Returns the ApiResult directly for a path and its JSON parameter string.
 */
package sh.lilith.lilithchat.lib.cache;

/** Fetches what the {@link CacheManager} misses: {@code url} is the endpoint's path, {@code params} its JSON. */
public interface CacheListener {
    ApiResult fetch(String url, String params);
}
