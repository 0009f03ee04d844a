package sh.lilith.lilithchat.im.storage;

/**
 * The name the database store uses for the read side; its nested types are MessageQuery2's.
 */
public interface MessageQueryCallbacks extends MessageQuery2 {
}
