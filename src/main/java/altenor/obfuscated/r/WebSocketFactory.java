package altenor.obfuscated.r;

import java.io.IOException;

/**
 * Makes websockets; hands on to nv-websocket-client's factory.
 */
public class WebSocketFactory {
    private final com.neovisionaries.ws.client.WebSocketFactory factory =
            new com.neovisionaries.ws.client.WebSocketFactory();

    /**
     * Sets the connection timeout in milliseconds.
     */
    public WebSocketFactory a(int timeout) {
        factory.setConnectionTimeout(timeout);
        return this;
    }

    /**
     * Creates a websocket for the URL, not connected yet.
     */
    public WebSocket a(String url, int timeout) throws IOException {
        return new WebSocket(factory.createSocket(url, timeout));
    }
}
