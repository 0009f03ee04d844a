/*
 * Because the two defaults call each other, an implementation that overrides neither overflows the
 * stack on the first call.
 */
package sh.lilith.lilithchat.im;

/**
 * Receives a count from the storage layer. Callers implement it under either name; each name
 * forwards to the other, so an implementer overrides exactly one of them.
 */
public interface ImCallback {

    default void onResult(int count) {
        onCount(count);
    }

    default void onCount(int count) {
        onResult(count);
    }
}
