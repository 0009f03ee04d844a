/*
 * Lets an item order itself against an index of type T.
 */
package sh.lilith.lilithchat.im.storage;

public interface ItemComparer<T> {
    int compareTo(T index);
}
