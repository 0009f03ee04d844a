/*
 * Exposes a list as an item list, with a page size that defaults to four.
 */
package com.galnotra.sdk;

import java.util.List;

public class ListDataAdapter<T> implements ItemList {

    public static final int DEFAULT_PAGE_SIZE = 4;
    public List<T> items;
    public int pageSize;

    public ListDataAdapter(List<T> ls) {
        this(ls, DEFAULT_PAGE_SIZE);
    }

    public ListDataAdapter(List<T> ls, int pageSize) {
        this.items = ls;
        this.pageSize = pageSize;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int index) {
        // Out-of-range indexes return an empty string rather than throwing.
        if (index >= 0 && index < this.items.size()) {
            return this.items.get(index);
        }
        return "";
    }

    @Override
    public int indexOf(Object data) {
        // Matches by equals and returns -1 when the value is absent.
        return this.items.indexOf(data);
    }
}
