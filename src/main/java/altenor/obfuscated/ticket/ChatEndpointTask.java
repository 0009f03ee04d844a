/*
 * Asks the server for a chat endpoint by posting the user id to /api/chats, and retries every five
 * seconds until an answer comes. A 403 whose body gives the reason no_ongoing_tickets ends the
 * loop and clears both ticket flags in AppCache, and the task then returns null.
 */
package altenor.obfuscated.ticket;

import com.teldevo.support.Support;

import altenor.obfuscated.api.WebApiClient;
import altenor.obfuscated.prefs.AppCache;
import altenor.obfuscated.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatEndpointTask extends CallbackTask {
    @Override
    public Object execute() throws JSONException {
        return fetchChatEndpoint();
    }

    public String fetchChatEndpoint() throws JSONException {
        WebApiClient client = WebApiClient.getInstance();
        JSONObject object;
        while (true) {
            WebApiClient.ErrorInfo errorInfo = new WebApiClient.ErrorInfo();
            JSONObject params = new JSONObject();
            String userId;
            // The id is read again on every attempt, so a change to Support between retries is
            // picked up.
            if (Support.isNewInfo) {
                userId = Support.appUid;
            } else {
                userId = Support.userId;
            }
            params.put("user_id", userId);

            // A null reply means failure; errorInfo then holds the status code and body checked
            // below.
            object = client.postWithError("/api/chats", params, errorInfo);
            if (object == null) {
                if (errorInfo.statusCode == 403 && errorInfo.body != null) {
                    try {
                        JSONObject error = new JSONObject(errorInfo.body);
                        String reason = error.optString("reason");
                        if ("no_ongoing_tickets".equals(reason)) {
                            AppCache appCache = AppCache.getInstance();
                            appCache.putBoolean("has_ongoing_ticket", false);
                            appCache.putBoolean("has_tickets", false);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                break;
            }

            Logger.warn("get ws endpoint failed, will retry in 5 seconds.");
            // Waits on the task's own monitor, so a notify on this task ends the wait early; an
            // interrupt is printed and the loop goes on.
            synchronized (this) {
                try {
                    wait(5000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // optString gives an empty string when the reply has no endpoint.
        return object != null ? object.optString("endpoint") : null;
    }
}
