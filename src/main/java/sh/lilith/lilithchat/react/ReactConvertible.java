/*
 * Implementations build a new bridge map of their fields; the ones shown return null when no map
 * can be created.
 */
package sh.lilith.lilithchat.react;

import com.facebook.react.bridge.WritableMap;

/**
 * A value that can be handed to JavaScript as a bridge map.
 */
public interface ReactConvertible {
    WritableMap toWritableMap();
}
