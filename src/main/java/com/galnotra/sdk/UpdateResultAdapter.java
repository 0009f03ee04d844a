/*
 * Unpacks update events of type 323 into typed success and failure callbacks for subclasses to
 * override; other types are ignored, and the default callbacks do nothing.
 */
package com.galnotra.sdk;

import java.util.Map;

public class UpdateResultAdapter extends AbstractActionParser {
    @Override
    public void onUpdate(int type, Object[] obj) {
        if (type == 323) {
            // Success arrays are read as Boolean true, Integer operation, Boolean isIdentified,
            // Map data; failure arrays as Boolean false, Integer operation, Map error. Null arrays
            // or arrays shorter than three are dropped.
            if (obj == null || obj.length < 3) {
                return;
            }
            if (((Boolean) obj[0]).booleanValue()) {
                onUpdateSucceeded(type, ((Integer) obj[1]).intValue(), ((Boolean) obj[2]).booleanValue(), (Map) obj[3]);
            } else {
                onUpdateFailed(type, ((Integer) obj[1]).intValue(), (Map) obj[2]);
            }
        }
    }

    public void onUpdateSucceeded(int type, int operation, boolean isIdentified, Map<String, String> additionalData) {
    }

    public void onUpdateFailed(int type, int operation, Map<String, String> error) {
    }
}
