/*
 * Sends one image check request and reports a single boolean. The image URL and data go as
 * image_url and image_data. Only a successful reply whose body has rejected true marks the image
 * rejected; missing replies, error codes and JSON failures report false. The callback is called on
 * the calling thread once the request returns.
 */
package sh.lilith.lilithchat.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.api.ApiClient;
import sh.lilith.lilithchat.lib.cache.ApiResult;
import sh.lilith.lilithchat.lib.log.Logger;

/**
 * The content check of an uploaded image: its URL and data (Base64) go to the chat API's
 * {@code /whmp/misc.imageCheck}, and the callback hears {@code true} when the server rejects the image. An
 * unanswered check lets the image through.
 */
public class FileUploadUtils {
    public interface UploadCallback {
        void onResult(boolean rejected);
    }

    public static void upload(String url, String data, UploadCallback callback) {
        boolean rejected = false;
        try {
            // Null data is sent as an empty string; a null url makes JSONObject.put leave
            // image_url out.
            JSONObject body = new JSONObject().put("image_url", url).put("image_data", data == null ? "" : data);
            ApiResult result = ApiClient.requestSync("/whmp/misc.imageCheck", body.toString());
            // optBoolean gives false when "rejected" is missing or not a boolean; the string
            // "true" also counts as true.
            rejected = result != null && result.errCode == 0 && result.body != null && result.body.optBoolean("rejected");
        } catch (JSONException e) {
            Logger.error("image check request failed: %s", e);
        }
        if (callback != null) {
            callback.onResult(rejected);
        }
    }
}
