/*
 * A single hook that receives a message and how long to show it, in milliseconds.
 */
package com.galnotra.sdk;

/**
 * A context that shows SDK messages itself (instead of a toast) implements this.
 */
public interface EventListener {

    void onEvent(String text, int durationMs);
}
