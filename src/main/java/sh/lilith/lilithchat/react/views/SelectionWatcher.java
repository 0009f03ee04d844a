/*
 * Callback receiving a selection's new start and end offsets.
 */
package sh.lilith.lilithchat.react.views;

public interface SelectionWatcher {
    void onSelectionChanged(int selStart, int selEnd);
}
