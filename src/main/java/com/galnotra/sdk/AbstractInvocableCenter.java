/*
 * Extends the lazy registry of managers with a read-out that merges the managers built on demand
 * with those registered explicitly.
 */
package com.galnotra.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A registry of managers (AbstractInvocable) that can also list the managers it holds.
 */
public abstract class AbstractInvocableCenter extends LazyRegistry<AbstractInvocable> {

    /**
     * Every manager registered or created so far (a registered one wins for its key), by key.
     */
    public List<AbstractInvocable> getInvocables() {
        // created is copied first, so a registered manager overwrites one with the same key but
        // keeps that key's place in insertion order; a key that is only registered goes at the
        // end.
        Map<Integer, AbstractInvocable> all = new LinkedHashMap<>(created);
        all.putAll(registered);
        return new ArrayList<>(all.values());
    }
}
