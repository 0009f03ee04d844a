/*
 * Callback through which MsgQueue delivers each posted event to a listener.
 */
package sh.lilith.lilithforum.common.msgqueue;

/**
 * 消息监听器，消息接收与分发都异步
 */
public interface MsgHandler {

	void onMessage(PermissionEvent msg);
}
