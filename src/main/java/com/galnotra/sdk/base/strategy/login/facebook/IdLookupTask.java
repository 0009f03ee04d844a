/*
 * When run from the main handler, posts the joined friend ids to the backend id-lookup path. It
 * passes itself to IdLookupCallback so the callback can reach the page callback, the Graph friends
 * array and hasNext.
 */
package com.galnotra.sdk.base.strategy.login.facebook;

import com.galnotra.sdk.SdkRuntime;

import java.util.Map;

import org.json.JSONArray;

public class IdLookupTask implements Runnable {
    public final FriendsPageCallback friendsCallback;
    public final Map params;
    public final JSONArray friends;
    public final boolean hasNext;

    public IdLookupTask(FriendsPageCallback friendsCallback, Map params, JSONArray friends, boolean hasNext) {
        this.friendsCallback = friendsCallback;
        this.params = params;
        this.friends = friends;
        this.hasNext = hasNext;
    }

    @Override
    public void run() {
        SdkRuntime.getInstance().getHttpsEngine().postHttpsSync("/v2/api/sdk/relation/get_ids_by_fbids", params, new IdLookupCallback(IdLookupTask.this));
    }
}
