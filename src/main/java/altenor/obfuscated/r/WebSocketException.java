package altenor.obfuscated.r;

/**
 * A websocket failure; wraps the client library's exception.
 */
public class WebSocketException extends Exception {

    public WebSocketException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
