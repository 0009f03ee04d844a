package altenor.obfuscated.r;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A websocket connection; hands on to nv-websocket-client's WebSocket.
 */
public class WebSocket {
    private final com.neovisionaries.ws.client.WebSocket socket;

    WebSocket(com.neovisionaries.ws.client.WebSocket socket) {
        this.socket = socket;
    }

    /**
     * Adds a listener; its callbacks run on the library's threads.
     */
    public WebSocket a(final WebSocketAdapter adapter) {
        socket.addListener(new com.neovisionaries.ws.client.WebSocketAdapter() {
            @Override
            public void onConnected(com.neovisionaries.ws.client.WebSocket websocket,
                                    Map<String, List<String>> headers) throws Exception {
                adapter.a(WebSocket.this, headers);
            }

            @Override
            public void onTextMessage(com.neovisionaries.ws.client.WebSocket websocket, String text) throws Exception {
                adapter.a(WebSocket.this, text);
            }

            @Override
            public void onDisconnected(com.neovisionaries.ws.client.WebSocket websocket,
                                       com.neovisionaries.ws.client.WebSocketFrame serverCloseFrame,
                                       com.neovisionaries.ws.client.WebSocketFrame clientCloseFrame,
                                       boolean closedByServer) {
                adapter.a(WebSocket.this, WebSocketFrame.wrap(serverCloseFrame),
                        WebSocketFrame.wrap(clientCloseFrame), closedByServer);
            }

            @Override
            public void onMessageError(com.neovisionaries.ws.client.WebSocket websocket,
                                       com.neovisionaries.ws.client.WebSocketException cause,
                                       List<com.neovisionaries.ws.client.WebSocketFrame> frames) {
                List<WebSocketFrame> wrapped = new ArrayList<>();
                if (frames != null) {
                    for (com.neovisionaries.ws.client.WebSocketFrame frame : frames) {
                        wrapped.add(WebSocketFrame.wrap(frame));
                    }
                }
                adapter.a(WebSocket.this, new WebSocketException(cause), wrapped);
            }

            @Override
            public void onFrameSent(com.neovisionaries.ws.client.WebSocket websocket,
                                    com.neovisionaries.ws.client.WebSocketFrame frame) {
                adapter.a(WebSocket.this, WebSocketFrame.wrap(frame));
            }

            @Override
            public void onCloseFrame(com.neovisionaries.ws.client.WebSocket websocket,
                                     com.neovisionaries.ws.client.WebSocketFrame frame) {
                adapter.b(WebSocket.this, WebSocketFrame.wrap(frame));
            }
        });
        return this;
    }

    /**
     * Sends a text message.
     */
    public WebSocket a(String text) {
        socket.sendText(text);
        return this;
    }

    /**
     * Connects and runs the opening handshake on the calling thread.
     */
    public WebSocket g() throws WebSocketException {
        try {
            socket.connect();
        } catch (com.neovisionaries.ws.client.WebSocketException e) {
            throw new WebSocketException(e);
        }
        return this;
    }

    /**
     * Starts the closing handshake.
     */
    public WebSocket h() {
        socket.disconnect();
        return this;
    }

    public boolean a() {
        return socket.isOpen();
    }
}
