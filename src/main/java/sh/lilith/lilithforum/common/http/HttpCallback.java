/*
 * Has one method only, so callers can supply it as a lambda.
 */
package sh.lilith.lilithforum.common.http;

/**
 * Receives the response body of an HttpRequest on the UI thread ("" when the request failed).
 */
public interface HttpCallback {
    void onResult(String result);
}
