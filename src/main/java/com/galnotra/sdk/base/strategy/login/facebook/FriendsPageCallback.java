/*
 * Handles the Graph response for one page of the friends request and turns it into either a final
 * result or a lookup of the page's friend ids. A null response or a Graph error ends paging with
 * false, code -1 and hasNext false; an error also adds its message as errMsg. A page with friends
 * joins their ids and posts an IdLookupTask to the main handler, carrying hasNext forward. An
 * empty page, or one without data, reports success directly with the page's own hasNext.
 */
package com.galnotra.sdk.base.strategy.login.facebook;

import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.galnotra.sdk.RemoteCallback;
import com.galnotra.sdk.SdkRuntime;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsPageCallback implements GraphRequest.Callback {
    /**
     * Kept together with request so IdLookupCallback can ask this manager for the following page.
     */
    public final FacebookLoginManager manager;
    public final RemoteCallback callback;
    public final int pageIndex;
    public final GraphRequest request;

    public FriendsPageCallback(FacebookLoginManager manager, RemoteCallback callback, int pageIndex, GraphRequest request) {
        this.manager = manager;
        this.callback = callback;
        this.pageIndex = pageIndex;
        this.request = request;
    }

    @Override
    public void onCompleted(GraphResponse response) {
        if (response == null) {
            if (callback != null) {
                Bundle data = new Bundle();
                data.putInt("pageIndex", pageIndex);
                data.putBoolean("hasNext", false);
                try {
                    callback.onResult(false, -1, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            FacebookRequestError error = response.getError();
            if (error != null) {
                if (callback != null) {
                    Bundle data = new Bundle();
                    data.putInt("pageIndex", pageIndex);
                    data.putBoolean("hasNext", false);
                    data.putString("errMsg", error.getErrorMessage());
                    try {
                        callback.onResult(false, -1, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // hasNext is true when the SDK returns a non-null request for the NEXT paging
                // direction.
                boolean hasNext = (null != response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT));
                JSONObject object = response.getJSONObject();
                if (object != null && object.has("data")) {
                    JSONArray friends = object.optJSONArray("data");
                    if (friends.length() > 0) {
                        // Ids are joined with commas in array order, so friends with ids 11 and 22
                        // give "11,22"; entries without an id are skipped.
                        StringBuilder ids = new StringBuilder();
                        for (int i = 0; i < friends.length(); i++) {
                            JSONObject friend = friends.optJSONObject(i);
                            if (friend != null && friend.has("id")) {
                                ids.append(friend.optString("id"));
                                if (i < friends.length() - 1) {
                                    ids.append(',');
                                }
                            }
                        }
                        Map<String, String> params = new HashMap<>();
                        // The lookup body carries the SDK app info plus the joined ids under
                        // fb_ids.
                        SdkRuntime.getInstance().putAppInfo(params);
                        params.put("fb_ids", ids.toString());
                        // Get user info by ids
                        SdkRuntime.getInstance().getThreadManager().getMainHandler().post(new IdLookupTask(FriendsPageCallback.this, params, friends, hasNext));
                    } else {
                        // An empty page reports its hasNext but requests no further page; paging
                        // continues only from IdLookupCallback.
                        if (callback != null) {
                            Bundle data = new Bundle();
                            data.putInt("pageIndex", pageIndex);
                            data.putBoolean("hasNext", hasNext);
                            try {
                                callback.onResult(true, 0, data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    if (callback != null) {
                        Bundle data = new Bundle();
                        data.putInt("pageIndex", pageIndex);
                        data.putBoolean("hasNext", hasNext);
                        try {
                            callback.onResult(true, 0, data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
