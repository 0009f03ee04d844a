package sh.lilith.lilithchat.im.storage;

/**
 * The query type the range factory builds; the name some callers use for a MessageQuery.
 */
public interface MessageRange extends MessageQuery {
}
