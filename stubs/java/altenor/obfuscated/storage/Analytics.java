// Stand-in for the support kit's analytics service (see the class comment and the README's stand-in table).
package altenor.obfuscated.storage;

import altenor.obfuscated.util.Logger;

import org.json.JSONObject;

/**
 * Plain stand-in for the kit's usage analytics service: events are only written to the log.
 */
public class Analytics {
    private static final Analytics instance = new Analytics();

    public static Analytics getInstance() {
        return instance;
    }

    public void track(JSONObject event) {
        Logger.d("analytics: " + event);
    }
}
