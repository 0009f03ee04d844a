/*
 * Wraps a string-keyed parameter map with chainable puts, a bulk put that takes only string
 * values, lookup, and iteration through a two-argument callback.
 */
package sh.lilith.lilithchat.lib.qiniu.net;

import java.util.HashMap;
import java.util.Map;

public final class ParamsMap {
    public interface ParamsConsumer {
        void accept(String key, Object value);
    }

    public ParamsMap() {
        this(new HashMap<String, Object>());
    }

    /**
     * Keeps the given map itself, not a copy, so changes made through either reference are seen by
     * both.
     */
    public ParamsMap(Map<String, Object> params) {
        this.params = params;
    }

    public ParamsMap put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public ParamsMap putAll(Map<String, String> all) {
        params.putAll(all);
        return this;
    }

    /**
     * Visits entries in the backing map's iteration order, which for the default HashMap is
     * unspecified.
     */
    public void forEach(ParamsConsumer consumer) {
        for (Map.Entry<String, Object> e : params.entrySet()) {
            consumer.accept(e.getKey(), e.getValue());
        }
    }

    public Object get(String key) {
        return params.get(key);
    }

    private Map<String, Object> params;
}
