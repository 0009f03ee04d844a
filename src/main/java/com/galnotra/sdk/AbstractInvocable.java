/*
 * Base for lifecycle objects whose name-based invoke returns null unless a subclass overrides it.
 */
package com.galnotra.sdk;

public abstract class AbstractInvocable implements Lifecycle {

    public Object invoke(String methodName, Object... params) {
        return null;
    }
}
