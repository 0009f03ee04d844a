// Stand-in for the upload cloud SDK (lib.qiniu): told how an upload ended, with the server's JSON answer.
package sh.lilith.lilithchat.lib.qiniu.upload;

import org.json.JSONObject;

import sh.lilith.lilithchat.lib.qiniu.sdk.http.ResponseInfo;

public interface UploadCompletionHandler {
    void onComplete(String key, ResponseInfo info, JSONObject response);
}
