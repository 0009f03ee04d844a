/*
 * Most defaults are thin aliases that end in getFlags or getValue, while getOffset and getStatus
 * return 0 unless overridden.
 */
package sh.lilith.lilithchat.im.storage;

import android.os.Parcelable;

/**
 * A position of a message in a store. The packed long holds the cursor type in its high bits and
 * the value (index in a file store, packed table/row key in the database store) in its low bits.
 * The other getters are the names the stores read the same parts under: flags is the segment;
 * base, index, id, key and msgIndex are the value.
 */
public interface MessageCursor extends Parcelable {

    int getType();

    void setType(int type);

    long getPacked();

    /**
     * getSegment and getFlags call each other, so an implementation must override one of them, or
     * the first call overflows the stack.
     */
    default int getSegment() {
        return getFlags();
    }

    default int getFlags() {
        return getSegment();
    }

    /**
     * The same rule holds for getValue and getId: override one.
     */
    default long getValue() {
        return getId();
    }

    default long getId() {
        return getValue();
    }

    default int getOffset() {
        return 0;
    }

    default int getStatus() {
        return 0;
    }

    default long getBase() {
        return getValue();
    }

    default long getIndex() {
        return getValue();
    }

    default long getKey() {
        return getValue();
    }

    default long getMsgIndex() {
        return getValue();
    }

    /**
     * compareTo and compareCursor also call each other, so one must be overridden.
     */
    default int compareTo(MessageCursor other) {
        return compareCursor(other);
    }

    default int compareCursor(MessageCursor other) {
        return compareTo(other);
    }
}
