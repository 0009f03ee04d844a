/*
 * Describes one cacheable API call and derives both its cache key and its request body from the
 * same argument list: buildKey joins the path and arguments and hashes the text with
 * KeyUtils.hash, and buildParams pairs arguments with the declared names by position.
 */
package sh.lilith.lilithchat.lib.cache;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.lib.util.KeyUtils;

/**
 * One cached API: its path, how long its answers stay fresh, and the names its call arguments take in the request
 * JSON. The cache key is the MD5 of the path followed by the arguments (the disk cache takes only such names).
 */
public class ApiEndpoint {
    private final String path;
    private final int cacheSeconds;
    private final String[] paramNames;

    public ApiEndpoint(String path, int cacheSeconds, String... paramNames) {
        this.path = path;
        this.cacheSeconds = cacheSeconds;
        this.paramNames = paramNames;
    }

    public String getPath() {
        return path;
    }

    public int getCacheSeconds() {
        return cacheSeconds;
    }

    public String buildKey(Object... args) {
        StringBuilder key = new StringBuilder(path);
        if (args != null) {
            for (Object arg : args) {
                // append(Object) writes null as "null"; e.g. path "/a" with args 7 and "en" gives
                // "/a_7_en" before hashing, and no args hash the path alone.
                key.append('_').append(arg);
            }
        }
        return KeyUtils.hash(key.toString());
    }

    public JSONObject buildParams(Object... args) {
        JSONObject params = new JSONObject();
        // Stops at the shorter list, so surplus arguments are dropped and surplus names left out;
        // a null value makes org.json remove the name instead of storing it.
        for (int i = 0; args != null && i < args.length && i < paramNames.length; i++) {
            try {
                params.put(paramNames[i], args[i]);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return params;
    }
}
