package sh.lilith.lilithchat.im.storage;

/**
 * The name some callers use for the read side; its nested types are MessageQuery2's.
 */
public interface MessageReader extends MessageQuery2 {
}
