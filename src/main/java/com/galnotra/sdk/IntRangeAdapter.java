/*
 * Presents the inclusive integer range from start to end as an item list, by default 0 to 9, which
 * is ten items.
 */
package com.galnotra.sdk;

public class IntRangeAdapter implements ItemList {

    public static final int DEFAULT_START = 0;
    public static final int DEFAULT_END = 9;

    public int start;
    public int end;

    public IntRangeAdapter() {
        this(DEFAULT_START, DEFAULT_END);
    }

    public IntRangeAdapter(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public int getCount() {
        return end - start + 1;
    }

    @Override
    public Object getItem(int index) {
        // Out-of-range indexes return 0 instead of throwing.
        if (index < 0 || index >= getCount())
            return 0;

        return start + index;
    }

    /**
     * Parses the value's text and subtracts start, so with start 3 the value "5" maps to 2. A null
     * or unparsable value gives -1, and a number outside the range gives an index outside 0 to
     * count-1.
     */
    @Override
    public int indexOf(Object data) {
        try {
            int val = Integer.valueOf(data.toString());
            return val - start;
        } catch (Exception ignored) {
        }
        return -1;
    }
}
