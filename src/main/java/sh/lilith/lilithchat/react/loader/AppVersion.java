/*
 * Parses a dotted version string into an int array once and compares two versions part by part, so
 * "1.10" sorts after "1.9", where plain string order would put it first.
 */
package sh.lilith.lilithchat.react.loader;

/**
 * A dotted version number ("1.2.10"), compared part by part as numbers; missing parts count as 0.
 */
class AppVersion implements Comparable<AppVersion> {
    private final int[] parts;

    private AppVersion(int[] parts) {
        this.parts = parts;
    }

    /**
     * Surrounding whitespace is trimmed; a null or blank input, a non-numeric part such as "1.x",
     * an empty part such as "1..2", a part too large for an int, or a negative part throws
     * IllegalArgumentException.
     */
    static AppVersion parse(String version) {
        if (version == null || version.trim().isEmpty()) {
            throw new IllegalArgumentException("empty version");
        }
        String[] items = version.trim().split("\\.");
        int[] parts = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            try {
                parts[i] = Integer.parseInt(items[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad version " + version, e);
            }
            if (parts[i] < 0) {
                throw new IllegalArgumentException("bad version " + version);
            }
        }
        return new AppVersion(parts);
    }

    @Override
    public int compareTo(AppVersion other) {
        // The shorter version is padded with zeros, so "1.2" equals "1.2.0" and is less than
        // "1.2.1".
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
