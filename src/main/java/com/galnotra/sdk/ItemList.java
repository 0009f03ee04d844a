/*
 * Read-only indexed access to a collection: fetch an item by position, find an item's position,
 * and count the items.
 */
package com.galnotra.sdk;

public interface ItemList<T> {
    T getItem(int position);

    int indexOf(T item);

    int getCount();
}
