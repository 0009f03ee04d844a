/*
 * Turns the HTTP result of the game-request fetch into exactly one result on the fetch thread's
 * RemoteCallback, through the SDKRemoteAbroad report helpers. A transport failure reports code -2,
 * an unparseable body -1, and a server-side failure forwards the server's own code and message. On
 * success the response data is parsed into a GameRequestResponse and returned under the bundle key
 * "GameRequestResponse" with code 0.
 */
package com.galnotra.sdk.abroad;

import android.os.Bundle;

import com.galnotra.sdk.HttpEngine;
import com.galnotra.sdk.base.model.GameRequestResponse;
import com.galnotra.sdk.base.network.JsonResponse;

public class GameRequestFetchCallback implements HttpEngine.HttpCallback{

    /**
     * Source of both the SDKRemoteAbroad instance and the RemoteCallback used for every report, so
     * the result reaches the caller that started the fetch.
     */
    public final GameRequestFetchThread fetchThread;

    public GameRequestFetchCallback(GameRequestFetchThread fetchThread) {
        this.fetchThread = fetchThread;
    }

    @Override
    public void onFailure(int statusCode, Exception ex, Bundle parameters) {
        // The HTTP status and exception are dropped; callers only see the fixed code -2.
        SDKRemoteAbroad.reportNetworkError(fetchThread.abroad,fetchThread.callback,false, -2, "Network err", null);
    }

    @Override
    public void onResponse(int statusCode, String response, Bundle parameters) {
        // A null parse result is treated as an unreadable body, which is distinct from a
        // well-formed error reply.
        JsonResponse jsonResponse = JsonResponse.parseData("/v2/api/sdk/relation/get_requests",response);
        if(jsonResponse == null){
            // error
            SDKRemoteAbroad.reportUnknownError(fetchThread.abroad,fetchThread.callback,false, -1, "Err unknown", null);
        }else{
            if(!jsonResponse.isSuccess()){
                SDKRemoteAbroad.reportServerError(fetchThread.abroad, fetchThread.callback, false,jsonResponse.getErrCode(), jsonResponse.getErrMsg(), null);
            }else{
                Bundle bundle = new Bundle();
                // The parsed model is stored as a Serializable so the whole object travels inside
                // the Bundle to the remote callback.
                GameRequestResponse requestResponse = GameRequestResponse.parse(jsonResponse.getData());
                bundle.putSerializable("GameRequestResponse",requestResponse);
                SDKRemoteAbroad.reportSuccess(fetchThread.abroad, fetchThread.callback, true, 0, "Success", bundle);
            }
        }
    }
}
