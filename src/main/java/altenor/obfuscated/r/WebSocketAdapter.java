package altenor.obfuscated.r;

import java.util.List;
import java.util.Map;

/**
 * Websocket callbacks with empty bodies; override the ones needed.
 */
public class WebSocketAdapter {

    /**
     * A message could not be read.
     */
    public void a(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) {
    }

    /**
     * A close frame arrived.
     */
    public void b(WebSocket websocket, WebSocketFrame frame) {
    }

    /**
     * A frame was sent.
     */
    public void a(WebSocket websocket, WebSocketFrame frame) {
    }

    /**
     * The connection is closed.
     */
    public void a(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
                  boolean closedByServer) {
    }

    /**
     * A text message arrived.
     */
    public void a(WebSocket websocket, String text) throws Exception {
    }

    /**
     * The opening handshake succeeded.
     */
    public void a(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
    }
}
