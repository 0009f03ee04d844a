package sh.lilith.lilithchat.common.message;

/**
 * 消息的接受者，处理特定类型的消息
 */
public interface MessageListener {
    /**
     * <p>
     * 处理msg
     * </p>
     * <p>注意，处理消息时不要修改msg中各项属性<br/>
     * 同一个msg会分发给所有接受者(receiver)，改变其中内容会影响其他接受者
     * </p>
     *
     * @param msg 待处理的消息
     */
    void onReceiveMessage(Message2 msg);
}
