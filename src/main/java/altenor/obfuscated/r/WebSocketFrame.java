package altenor.obfuscated.r;

/**
 * One websocket frame, handed on from nv-websocket-client.
 */
public class WebSocketFrame {
    private final com.neovisionaries.ws.client.WebSocketFrame frame;

    WebSocketFrame(com.neovisionaries.ws.client.WebSocketFrame frame) {
        this.frame = frame;
    }

    /**
     * The payload as text.
     */
    public String p() {
        return frame.getPayloadText();
    }

    static WebSocketFrame wrap(com.neovisionaries.ws.client.WebSocketFrame frame) {
        return frame == null ? null : new WebSocketFrame(frame);
    }
}
