// Stand-in for the Adjust SDK v4 (com.adjust.sdk): no attribution service; settings and events stay on the device and go to logcat, attribution stays null.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    final String eventToken;
    final Map<String, String> callbackParameters = new LinkedHashMap<String, String>();
    Double revenue;
    String currency;

    /**
     * Any token is taken here, whereas the SDK marks an event invalid unless its token has six
     * characters.
     */
    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        if (key != null && value != null && key.length() > 0 && value.length() > 0) {
            callbackParameters.put(key, value);
        }
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    @Override
    public String toString() {
        return "AdjustEvent{" + eventToken + ", " + callbackParameters + (revenue == null ? "" : ", " + revenue + " " + currency) + "}";
    }
}
