/*
 * Sends JSON requests through one shared Volley RequestQueue, built from the first caller's
 * context, and reports each outcome to an HttpCallbackListener: a parsed response goes to
 * initSuccess and an error after retries goes to initFail. The three request methods differ only
 * in verb, body and headers (POST with a map body, POST with an empty body and a bearer header,
 * GET with a query string) and share the timeout, retry policy and tag. The static query builder
 * serves the GET path.
 */
package com.galnotra.sdk.logalihelper;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.galnotra.sdk.logalihelper.logInterface.HttpCallbackListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class VolleyHttpHelper {
    private static volatile VolleyHttpHelper instance;

    public static VolleyHttpHelper getInstance() {
        if (instance == null) {
            synchronized (VolleyHttpHelper.class) {
                if (instance == null) {
                    instance = new VolleyHttpHelper();
                }
            }
        }
        return instance;
    }
    private VolleyHttpHelper() {}

    /**
     * Created lazily, without locking, by whichever request method runs first; later calls ignore
     * their context for this.
     */
    private RequestQueue requestQueue;

    /**
     * Per-attempt timeout and retry count for every request; with Volley's default backoff
     * multiplier of 1 each retry doubles the timeout, so the six attempts wait 5, 10, 20, 40, 80
     * and 160 seconds.
     */
    private int timeoutMs = 5000;

    private int maxRetries = 5;

    /**
     * URL-encodes keys and values without quotes, so {"q": "a b"} becomes q=a+b; pair order
     * follows HashMap iteration and is not stable.
     */
    public static String toQueryString(HashMap<String, Object> postParams) {
        return buildQueryString(postParams, false, true);
    }

    public static String buildQueryString(HashMap<String, Object> postParams,
                                          boolean needApostrophe, boolean encode) {
        // A null map yields null and an empty map an empty string; getJsonWithParams treats both
        // as no query.
        String retString = null;
        if (postParams != null && postParams.keySet() != null) {
            StringBuilder sb = new StringBuilder();
            try {
                boolean first = true;
                for (String key : postParams.keySet()) {
                    // A null key is skipped before the separator logic, so it leaves no stray &.
                    if (key == null) {
                        continue;
                    }

                    if (first) {
                        first = false;
                    } else {
                        sb.append("&");
                    }

                    if (encode) {
                        try {
                            sb.append(URLEncoder.encode(key, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        sb.append(key);
                    }

                    // String.valueOf writes a null value as the text "null" rather than omitting
                    // it.
                    String value = String.valueOf(postParams.get(key));
                    if (value != null) {
                        sb.append("=");
                        // With needApostrophe the value is wrapped in double quotes, giving k="v"
                        // when encode is false; with encode true the quotes themselves stay
                        // unencoded.
                        if (needApostrophe) {
                            sb.append("\"");
                        }
                        if (encode) {
                            try {
                                sb.append(URLEncoder.encode(value, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else {
                            sb.append(value);
                        }

                        if (needApostrophe) {
                            sb.append("\"");
                        }
                    }
                }

            } catch (Exception e) {
                // Any other exception ends the loop early, and the partial string built so far is
                // returned.
                e.printStackTrace();
            }

            retString = sb.toString();
        }
        return retString;
    }

    public void postJsonWithBearer(Context context, String url, String authToken, final HttpCallbackListener listener) {
        // A null token returns without queuing anything and without calling the listener.
        if( authToken == null) {
            return;
        }

        if(requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        HashMap<String, Object> params1 = new HashMap<>();
        // The body is always an empty JSON object; the token travels only in the Authorization
        // header set by getHeaders.
        JSONObject jsonRequest = new JSONObject(params1);
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequest,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject obj) {
                        // Exceptions thrown by the listener are caught and printed here, so they
                        // do not propagate into Volley's delivery thread, the main thread by
                        // default.
                        try {
                            if( listener!= null) {
                                listener.initSuccess(obj);
                            }
                        }
                        catch (Exception e){
                            System.out.println(" === >>> " +  e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("=== init fail : " +  error.getMessage());
                        if( listener!= null){
                            listener.initFail();
                        }
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + authToken);
                return params;
            }
        };
        // Every request from this helper shares the tag "obj", so cancelling by that tag cancels
        // all of them together.
        objectRequest.setTag("obj");
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(objectRequest);
    }

    public void getJsonWithParams(Context context, String url, HashMap<String, Object> queryParams,
                                  final HttpCallbackListener listener) {
        if(queryParams==null ){
            return;
        }
        if(requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        // An empty map gives an empty query, so no "?" is appended; a null map already returned
        // above without calling the listener.
        String queryString = toQueryString(queryParams);
        String reqUrl = url;
        if( !TextUtils.isEmpty(queryString) ) {
            reqUrl = reqUrl + "?" + queryString;
        }

        // A null body makes this JsonObjectRequest a GET.
        JsonObjectRequest objectRequest = new JsonObjectRequest(reqUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                System.out.println(" === obj >>> " + obj.toString());
                try {
                    if( listener!= null) {
                        listener.initSuccess(obj);
                    }
                }
                catch (Exception e){
                    System.out.println(" === >>> " +  e.toString());
                }
            }
        },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                    error.getMessage();
                if( listener!= null){
                    listener.initFail();
                }
            }
        });

        objectRequest.setTag("obj");
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(objectRequest);
    }


    public void postJson(Context context, String url, HashMap<String, Object> params,
                         final HttpCallbackListener listener) {
        // Null params return silently, so the listener never fires for that call.
        if(params==null ){
            return;
        }
        if(requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        JSONObject jsonRequest = new JSONObject(params);
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequest,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject obj) {
                       try {
                           // An "error" field in the body is only logged; initSuccess is still
                           // called with the full object, so callers must inspect the payload
                           // themselves.
                           String errMsg = obj.optString("error");
                           if (!TextUtils.isEmpty(errMsg)) {
                               System.out.println(" === err >>> " + obj.toString());
                           }
                       }
                       catch (Exception e) {
                           e.printStackTrace();
                       }
                        if( listener!= null) {
                            listener.initSuccess(obj);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Reached once retries are exhausted or on a non-retried error such as an
                        // unparseable body; the listener gets no error details.
                        System.out.println("=== init fail : " +  error.getMessage());
                        if( listener!= null){
                            listener.initFail();
                        }
                    }
                });

        objectRequest.setTag("obj");
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(objectRequest);
    }
}
