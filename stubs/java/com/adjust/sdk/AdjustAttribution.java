// Stand-in for the Adjust SDK v4 (com.adjust.sdk): no attribution service; settings and events stay on the device and go to logcat, attribution stays null.
package com.adjust.sdk;

public class AdjustAttribution {
    /**
     * Only adid is kept here, whereas the SDK's class also has tracker, network and campaign
     * fields.
     */
    public String adid;
}
