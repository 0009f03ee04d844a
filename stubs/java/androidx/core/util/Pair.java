// Stand-in for AndroidX Core (see the class comment and the README's stand-in table).
package androidx.core.util;

/**
 * Stand-in for AndroidX Core's {@code androidx.core.util.Pair} (an AAR, not on Maven Central): a plain
 * holder of two values.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    /**
     * Equality is identity here, unlike the library's value equality.
     */
    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
