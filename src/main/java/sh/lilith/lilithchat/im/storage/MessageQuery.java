/*
 * Parcelable description of a message range, read through start and end cursors, a count and a
 * flag word; getFlags only forwards to getFlag.
 */
package sh.lilith.lilithchat.im.storage;

import android.os.Parcelable;

/**
 * A range of messages: start cursor, optional end cursor, count and flags (bit 1: count based,
 * bit 2: reverse / fade in).
 */
public interface MessageQuery extends Parcelable {

    MessageCursor getStart();

    MessageCursor getEnd();

    int getCount();

    int getFlag();

    default int getFlags() {
        return getFlag();
    }
}
