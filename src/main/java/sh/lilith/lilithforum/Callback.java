package sh.lilith.lilithforum;

/**
 * Callback the game hands to LilithForum.setCallback; the forum keeps it in ActivityTracker.callback.
 */
public interface Callback {
}
