/*
 * One-method callback with no arguments or result, invoked as onBackPressed.
 */
package sh.lilith.lilithchat.react.views;

public interface RNEditTextOnBackPressedListener {
    void onBackPressed();
}
