/*
 * Receives the backend's answer to an id lookup for one page of friends and reports that page to
 * the caller. On success it maps each Facebook friend id to the numeric id the response data holds
 * for it, builds a ThirdPartyUserInfo per matched friend and sends the list under userInfoList. If
 * the page had a next one, it then asks the manager for pageIndex + 1. HTTP failure gives false
 * with code -2, and backend failure gives false with the backend's code and message. Both failure
 * paths set hasNext false and request no further page.
 */
package com.galnotra.sdk.base.strategy.login.facebook;

import android.os.Bundle;

import com.galnotra.sdk.HttpEngine;
import com.galnotra.sdk.base.model.ThirdPartyUserInfo;
import com.galnotra.sdk.base.network.JsonResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class IdLookupCallback implements HttpEngine.HttpCallback {
    public final IdLookupTask task;

    public IdLookupCallback(IdLookupTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(int code, Exception e, Bundle externals) {
        if (task.friendsCallback.callback != null) {
            Bundle data = new Bundle();
            data.putInt("pageIndex", task.friendsCallback.pageIndex);
            data.putBoolean("hasNext", false);
            if (e != null) {
                data.putString("errMsg", e.getLocalizedMessage());
            }
            try {
                task.friendsCallback.callback.onResult(false, -2, data);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void onResponse(int code, String data, Bundle externals) {
        JsonResponse response = JsonResponse.parseData("/v2/api/sdk/relation/get_ids_by_fbids", data);
        if (response.isSuccess()) {
            List<ThirdPartyUserInfo> users = new ArrayList<>();
            JSONObject dataObject = response.getData();
            if (dataObject != null) {
                // Iterates the Graph friends, not the response, so the list keeps Graph order and
                // drops friends the backend did not map.
                for (int i = 0; i < task.friends.length(); i++) {
                    JSONObject friendInfo = task.friends.optJSONObject(i);
                    if (friendInfo != null && friendInfo.has("id")) {
                        String fakeId = friendInfo.optString("id");
                        if (fakeId != null && dataObject.has(fakeId)) {
                            ThirdPartyUserInfo userInfo = new ThirdPartyUserInfo();
                            // The open id is the decimal form of the value stored under the
                            // Facebook id; optLong gives 0 for a non-numeric value.
                            userInfo.setOpenId(String.valueOf(dataObject.optLong(fakeId)));
                            userInfo.setName(friendInfo.optString("name"));
                            // The avatar URL is built from the Facebook id rather than from any
                            // picture field.
                            userInfo.setAvatarUrl(String.format(Locale.US, "https://graph.facebook.com/%s/picture", fakeId));
                            userInfo.setEmail(friendInfo.optString("email"));
                            // Unlike the profile path, matching here is case-sensitive, and any
                            // other value sets gender 0.
                            String gender = friendInfo.optString("gender");
                            if ("male".equals(gender)) {
                                userInfo.setGender(2);
                            } else if ("female".equals(gender)) {
                                userInfo.setGender(1);
                            } else {
                                userInfo.setGender(0);
                            }
                            users.add(userInfo);
                        }
                    }
                }
            }

            // The page is delivered before the next request starts.
            if (task.friendsCallback.callback != null) {
                Bundle list = new Bundle();
                list.putInt("pageIndex", task.friendsCallback.pageIndex);
                list.putBoolean("hasNext", task.hasNext);
                list.putSerializable("userInfoList", ((Serializable) users));
                try {
                    task.friendsCallback.callback.onResult(true, 0, list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Page 0 with a next page leads to requestPage with index 1, and so on until hasNext
            // is false.
            if (task.hasNext) {
                FacebookLoginManager.requestPageOf(task.friendsCallback.manager, task.friendsCallback.request, task.friendsCallback.pageIndex + 1, task.friendsCallback.callback);
            }
        } else {
            if (task.friendsCallback.callback != null) {
                Bundle list = new Bundle();
                list.putInt("pageIndex", task.friendsCallback.pageIndex);
                list.putBoolean("hasNext", false);
                list.putString("errMsg", response.getErrMsg());
                try {
                    task.friendsCallback.callback.onResult(false, response.getErrCode(), list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
