// Stand-in for the upload cloud SDK's response info (the chat's copy of it, lib.qiniu): the HTTP status of
// an upload and its error text.
package sh.lilith.lilithchat.lib.qiniu.sdk.http;

public final class ResponseInfo {
    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOk() {
        return statusCode == 200 && error == null;
    }

    @Override
    public String toString() {
        return "{statusCode=" + statusCode + ", error=" + error + "}";
    }
}
