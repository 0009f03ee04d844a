/*
 * Sends JSON requests through one Volley queue and turns each outcome into a success or fail call
 * on an HttpCallbackListener. The single shared instance holds that queue, plus the timeout and
 * retry settings given to every request it builds. getJson adds a query string made by
 * buildQueryString to the URL. postJson sends a map as the JSON body. sendAuthorizedJson posts an
 * empty JSON object with a bearer token header. Whichever request method runs first must get a
 * usable Context, because that call creates the queue; later calls reuse it whatever Context they
 * pass.
 */
package com.galnotra.sdk.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.galnotra.sdk.core.libcoreInterface.HttpCallbackListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class HttpRequestManager {

    /**
     * Set through double-checked locking, and volatile so other threads that skip the lock see a
     * fully built instance.
     */
    private static volatile HttpRequestManager sInstance;
    /**
     * Null until the first request method builds it from that call's Context; every later request
     * is added to this same queue.
     */
    private RequestQueue requestQueue;

    /**
     * Initial socket timeout, in milliseconds, passed to each DefaultRetryPolicy.
     */
    private int timeoutMs = 5000;
    /**
     * Retries allowed per request after the first attempt. Volley's policy with a 1.0 backoff
     * multiplier adds the current timeout to itself on each retry, so the attempts wait 5000,
     * 10000, 20000 ms and so on, up to six attempts in all.
     */
    private int retryCount = 5;

    private HttpRequestManager() {
    }

    /**
     * Returns the one shared manager, taking the class lock only when the first unsynchronized
     * check finds none yet.
     */
    public static HttpRequestManager getInstance() {
        if (sInstance == null) {
            synchronized (HttpRequestManager.class) {
                if (sInstance == null) {
                    sInstance = new HttpRequestManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Encodes keys and values as UTF-8 URL components without quotes; getJson uses this form.
     */
    public static String buildQueryString(final HashMap<String, Object> hashMap) {
        return buildQueryString(hashMap, false, true);
    }

    /**
     * Joins each non-null key and its value as key=value pairs separated by &, in HashMap
     * iteration order, which is unspecified. Example: {a=1, b="x y"} with encoding gives
     * a=1&b=x+y, possibly with the pairs swapped. With quoteValue and no encoding it gives
     * a="1"&b="x y". A null map returns null and an empty map returns an empty string.
     */
    public static String buildQueryString(final HashMap<String, Object> hashMap, boolean quoteValue, boolean encoding) {
        if (hashMap == null) {
            return null;
        }
        final Set<String> keys = hashMap.keySet();
        if (keys == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Tracks whether a separator is due, so no leading & is written and skipped keys add none.
        boolean first = true;
        try {
            for (String key : keys) {
                // A HashMap allows one null key; it is left out together with its separator.
                if (key == null) {
                    continue;
                }
                if (first) {
                    first = false;
                } else {
                    sb.append("&");
                }
                if (encoding) {
                    // UTF-8 is a charset every Java platform must support, so this catch is not
                    // expected to run.
                    try {
                        sb.append(URLEncoder.encode(key, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    sb.append(key);
                }

                // String.valueOf turns a null map value into the text "null", so a null-valued
                // entry comes out as key=null.
                String value = String.valueOf(hashMap.get(key));
                if (value == null) {
                    continue;
                }
                sb.append("=");
                if (quoteValue) {
                    sb.append("\"");
                }
                if (encoding) {
                    try {
                        sb.append(URLEncoder.encode(value, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    sb.append(value);
                }
                if (quoteValue) {
                    sb.append("\"");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("test", "builder.toString() " + sb.toString());
        return sb.toString();
    }

    /**
     * Posts an empty JSON object to URL with an Authorization header of "Bearer " plus token. A
     * null token returns at once without touching the listener, so the caller gets neither success
     * nor fail. The callbacks arrive later on the thread Volley delivers to, which is the main
     * thread for a queue made by Volley.newRequestQueue.
     */
    public void sendAuthorizedJson(Context context, String URL, final String token, final HttpCallbackListener listener) {
        if (token == null) {
            return;
        }

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        HashMap<String, String> map = new HashMap<String, String>();
        // The map is always empty, so the body sent is {}.
        JSONObject jsonObject = new JSONObject(map);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                URL, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // If listener.success throws, the exception is only printed; unlike in
                        // getJson, fail is not called afterwards.
                        try {
                            if (listener != null) {
                                listener.success(response);
                            }

                        } catch (Exception e) {
                            System.out.println(" === 02>>> " + e.toString());
                        }


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs once the retry policy gives up or the server answers with an error status;
                // the listener gets fail with no error details.
                System.out.println("=== init fail : " + error.getMessage());

                if (listener != null) {
                    listener.fail();
                }
            }
        }) {
            // The map returned here holds only the Authorization header; the JSON content type
            // comes from the request's body type, not from these headers.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> hs = new HashMap<String, String>();
                hs.put("Authorization", "Bearer " + token);
                return hs;
            }
        };
        // All three request methods use the tag obj, so cancelling that tag on the queue cancels
        // every pending request made here.
        jsonObjectRequest.setTag("obj");
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs,
                retryCount, 1.0f));
        // Only queues the request; this method returns before any callback runs.
        requestQueue.add(jsonObjectRequest);
    }

    public void getJson(final Context context, String baseUrl, HashMap<String, Object> paramsMap, final HttpCallbackListener callback) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        String url = baseUrl;
        if (paramsMap != null) {
            String params = buildQueryString(paramsMap);
            if (!TextUtils.isEmpty(params)) {
                url = baseUrl + "?" + params;
            }
        }

        // Passing a null body makes this Volley constructor use GET.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // If callback.success throws, the exception is printed and fail is called
                        // so the caller is not left waiting.
                        try {
                            if (callback != null) {
                                callback.success(response);
                            }

                        } catch (Exception e) {
                            System.out.println(" === 01 >>> " + e.toString());
                            if (callback != null) {
                                callback.fail();
                            }
                        }


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String msg = error.getMessage();

                if (callback != null) {
                    callback.fail();
                }
            }
        });

        jsonObjectRequest.setTag("obj");
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs,
                retryCount, 1.0f));
        requestQueue.add(jsonObjectRequest);
    }


    /**
     * Posts queryParams as a JSON object body to baseUrl, without adding anything to the URL. A
     * null map returns without any callback, so the caller hears nothing.
     */
    public void postJson(Context context, String baseUrl, HashMap<String, Object> queryParams, final HttpCallbackListener callback) {
        if (queryParams == null) {
            return;
        }

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        // Each map entry becomes a JSON member; for example {a=1, b="x"} is sent as
        // {"a":1,"b":"x"}.
        JSONObject jsonObject = new JSONObject(queryParams);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                baseUrl, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A non-empty error field is only printed, and success is still
                            // called, so the callback has to check that field itself.
                            String err = response.optString("error");
                            if (!TextUtils.isEmpty(err)) {
                                System.out.println(" === err >>> " + response.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // This call sits outside the try, so an exception from callback.success is
                        // not caught here and fail is not called.
                        if (callback != null) {
                            callback.success(response);
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("=== init fail : " + error.getMessage());
                if (callback != null) {
                    callback.fail();
                }
            }
        });
        jsonObjectRequest.setTag("obj");
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs,
                retryCount, 1.0f));
        requestQueue.add(jsonObjectRequest);
    }

}
