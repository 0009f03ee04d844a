package com.galnotra.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.util.Pair;

import com.galnotra.sdk.base.js.JSCall;
import com.galnotra.sdk.base.js.LilithSDKJSInterface;
import com.galnotra.sdk.common.util.LLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LilithSDKWebApi
{
    /**
     * Volatile so that, under the double-checked lock in getInstance, other threads never see a
     * partly constructed instance.
     */
    public static volatile LilithSDKWebApi instance;

    public static final String TAG = "LilithSDKWebApi";
    /**
     * shouldHandleJsBridgeUrl compares against the literals "jsbridge" and "com.galnotra.sdk"
     * directly, so editing SCHEME or HOST alone does not change which URLs are matched.
     */
    public static final String SCHEME = "jsbridge";
    public static final String HOST = "com.galnotra.sdk";

    /**
     * Sink for javascript: URLs sent back to the page. WebViewHolder is the WebView-backed
     * implementation, and bridge callbacks receive one to send their reply.
     */
    public interface ILilithWebView {
        void llhLoadUrl(String url);
    }

    /**
     * Double-checked locking: the unsynchronized first check skips the lock once the instance
     * exists, and the second check inside the lock stops two racing threads from both constructing
     * it.
     */
    public static LilithSDKWebApi getInstance() {
        if (instance == null) {
            synchronized (LilithSDKWebApi.class) {
                if (instance == null) {
                    instance = new LilithSDKWebApi();
                }
            }
        }
        return instance;
    }

    public List<Pair<JsBridgeHandler, String>> createJsInterfaces(Activity activity, final ILilithWebView view) {
        List<Pair<JsBridgeHandler, String>> list = new ArrayList<Pair<JsBridgeHandler, String>>();
        // 构造LilithSDKJSInterface实例
        JsBridgeHandler handler = new LilithSDKJSInterface(activity, view);
        // 添加到list中
        list.add(new Pair<JsBridgeHandler, String>(handler, "lilith"));
        return list;
    }

    /**
     * The handler keeps only a weak reference to view. Every module goes through apply before the
     * handler is returned, so the method table is complete before any URL can reach it. Modules
     * sharing a name merge into one table, and a later method replaces an earlier one with the
     * same call name.
     */
    public LilithSDKWebHandler createHandler(Activity activity, final ILilithWebView view) {
        LilithSDKWebHandler handler = new LilithSDKWebHandler(view);
        // 构建js call的接口
        List<Pair<JsBridgeHandler, String>> interfaceList = createJsInterfaces(activity, view);
        // 遍历应用jsinterface
        for (Pair<JsBridgeHandler, String> pair : interfaceList) {
            // 使用LilithSDKWebHandler
            handler.apply(pair.first, pair.second);
        }

        return handler;
    }

    /**
     * A null client makes every forwarded callback fall back to WebViewClient's default behaviour.
     */
    public void start(Activity activity, WebView webView) {
        start(activity, webView, null);
    }

    /**
     * Does nothing for a null webView. Otherwise it overwrites whatever client the WebView already
     * has, so callers must pass their own client here. A later setWebViewClient call would remove
     * the bridge.
     */
    public void start(Activity activity, WebView webView, WebViewClient viewClient) {
        if (webView != null) {
            // Wrapped in a WebViewHolder so the handler holds the WebView only through a weak
            // reference.
            LilithSDKWebHandler handler = createHandler(activity, new WebViewHolder(webView));
            webView.setWebViewClient(new ClientDelegate(viewClient, handler));
        }
    }

    /**
     * Pairs the registered object with one reflected method; dispatch calls method.invoke(target,
     * params, callback).
     */
    public static class MethodBinding {
        public JsBridgeHandler target;
        public Method method;
    }

    /**
     * 代理，代理一堆函数
     */
    public final class ClientDelegate extends WebViewClient {
        /**
         * May be null. Each override then calls WebViewClient's own implementation, so apart from
         * URL loading the delegate behaves exactly like the wrapped client.
         */
        public WebViewClient client;
        /**
         * When null, no URL is intercepted and both shouldOverrideUrlLoading overloads forward
         * unchanged.
         */
        public LilithSDKWebHandler handler;

        public ClientDelegate(WebViewClient client, LilithSDKWebHandler handler) {
            this.client = client;
            this.handler = handler;
        }

        // 下面的这堆方法都是调用真正的client

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if(client == null) {
                super.doUpdateVisitedHistory(view, url, isReload);
            } else {
                client.doUpdateVisitedHistory(view, url, isReload);
            }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            if(client == null) {
                super.onFormResubmission(view, dontResend, resend);
            } else {
                client.onFormResubmission(view, dontResend, resend);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if(client == null) {
                super.onLoadResource(view, url);
            } else {
                client.onLoadResource(view, url);
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if(client == null) {
                super.onPageCommitVisible(view, url);
            } else {
                client.onPageCommitVisible(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(client == null) {
                super.onPageFinished(view, url);
            } else {
                client.onPageFinished(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(client == null) {
                super.onPageStarted(view, url, favicon);
            } else {
                client.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            if(client == null) {
                super.onReceivedClientCertRequest(view, request);
            } else {
                client.onReceivedClientCertRequest(view, request);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if(client == null) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            } else {
                client.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if(client == null) {
                super.onReceivedError(view, request, error);
            } else {
                client.onReceivedError(view, request, error);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if(client == null) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            } else {
                client.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if(client == null) {
                super.onReceivedHttpError(view, request, errorResponse);
            } else {
                client.onReceivedHttpError(view, request, errorResponse);
            }
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            if(client == null) {
                super.onReceivedLoginRequest(view, realm, account, args);
            } else {
                client.onReceivedLoginRequest(view, realm, account, args);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if(client == null) {
                super.onReceivedSslError(view, handler, error);
            } else {
                client.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if(client == null) {
                return super.onRenderProcessGone(view, detail);
            } else {
                return client.onRenderProcessGone(view, detail);
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if(client == null) {
                super.onScaleChanged(view, oldScale, newScale);
            } else {
                client.onScaleChanged(view, oldScale, newScale);
            }
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            if(client == null) {
                super.onTooManyRedirects(view, cancelMsg, continueMsg);
            } else {
                client.onTooManyRedirects(view, cancelMsg, continueMsg);
            }
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            if(client == null) {
                super.onUnhandledKeyEvent(view, event);
            } else {
                client.onUnhandledKeyEvent(view, event);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if(client == null) {
                return super.shouldInterceptRequest(view, request);
            } else {
                return client.shouldInterceptRequest(view, request);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if(client == null) {
                return super.shouldInterceptRequest(view, url);
            } else {
                return client.shouldInterceptRequest(view, url);
            }
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            if(client == null) {
                return super.shouldOverrideKeyEvent(view, event);
            } else {
                return client.shouldOverrideKeyEvent(view, event);
            }
        }

        /**
         * Bridge URLs are consumed before the wrapped client sees them, and that client's
         * shouldOverrideUrlLoading is never called for them. A jsbridge URL that the handler
         * cannot dispatch returns false and falls through to the client as a normal navigation.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // 检查handler，若需要handler处理，直接返回true，不然仍走原来的
            if(handler != null && handler.shouldHandleJsBridgeRequest(request)) {
                // True tells the WebView not to navigate to the jsbridge URL.
                return true;
            }
            if(client == null) {
                return super.shouldOverrideUrlLoading(view, request);
            } else {
                return client.shouldOverrideUrlLoading(view, request);
            }
        }

        /**
         * String overload. Both overloads end in shouldHandleJsBridgeUrl, so matching and dispatch
         * are identical whichever one the WebView calls.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 检查handler，若需要handler处理，直接返回true，不然仍走原来的
            if(handler != null && handler.shouldHandleJsBridgeUrl(url)) {
                return true;
            }
            if(client == null) {
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                return client.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    /**
     * Owns the dispatch table and a weak reference to the reply target. apply writes the table and
     * shouldHandleJsBridgeUrl only reads it; createHandler finishes every apply call before the
     * handler is attached to a WebView.
     */
    public static class LilithSDKWebHandler {
        /**
         * The outer key is the module name given to apply, such as "lilith", and the inner key is
         * the call name from parseJsCallName. These match the first and second path segments of a
         * bridge URL.
         */
        public final Map<String, Map<String, MethodBinding>> methodMap;
        /**
         * Stays null when the handler was built with a null view. The acknowledgement scripts are
         * then silently skipped.
         */
        public WeakReference<ILilithWebView> viewRef;

        public LilithSDKWebHandler(ILilithWebView view) {
            this.methodMap = new HashMap<String, Map<String, MethodBinding>>();
            if (view != null) {
                this.viewRef = new WeakReference<ILilithWebView>(view);
            }
        }

        // 根据func（一个Method）解析出JS调用名
        private String parseJsCallName(Method func) {
            // Returns null for any method that cannot be a bridge call, and apply skips it. A
            // method qualifies only if it is a non-static void method with exactly two parameters
            // carrying @JSCall. The first parameter must be a JSONObject type. The second must be
            // JsCallback or a supertype, because that check runs in the opposite direction. For
            // example, @JSCall void pay(JSONObject p, JsCallback cb) qualifies, but the same
            // method returning boolean or declared static does not.
            if (func == null)
                return null;
            // 返回类型必须为void，且不能是静态方法
            if (!void.class.equals(func.getReturnType()) || (func.getModifiers() & Modifier.STATIC) == Modifier.STATIC) {
                return null;
            }
            Class<?>[] paramTypes = func.getParameterTypes();
            // 参数类型数组必须不为空，参数个数等于2，第一个参数是JSONObject类或子类
            if (paramTypes == null || paramTypes.length != 2 || !JSONObject.class.isAssignableFrom(paramTypes[0]) || !paramTypes[1].isAssignableFrom(JsBridgeHandler.JsCallback.class)) {
                return null;
            }
            // 获取Annotation，没有则不添加
            JSCall call = func.getAnnotation(JSCall.class);
            if (call == null) {
                return null;
            }
            // 得到函数的名字，为null则直接使用反射得到函数名
            String name = call.name();
            // The resulting name is what page URLs must use as the second path segment.
            if (name == null) {
                name = func.getName();
            }

            return name;
        }

        // 转义拼接进js字符串字面量的内容
        private static String escapeJs(String value) {
            // Returns null for null. The String.format callers then render it as the text null
            // inside the quotes.
            if (value == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '%' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                    sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        /**
         * A null request or URL returns false, which lets ClientDelegate pass the navigation on to
         * the wrapped client.
         */
        public boolean shouldHandleJsBridgeRequest(WebResourceRequest request) {
            if (request == null || request.getUrl() == null) {
                return false;
            } else {
                return shouldHandleJsBridgeUrl(request.getUrl().toString());
            }
        }

        /**
         * Returns true only when the URL uses the jsbridge scheme and the com.galnotra.sdk host,
         * names a registered module and method, and the call was made. Non-bridge URLs return
         * false silently. Bridge URLs with too few segments or unknown names are logged and
         * acknowledged to the page like successful ones, then return false. Any throwable is
         * acknowledged too and then rethrown.
         */
        public boolean shouldHandleJsBridgeUrl(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            } else {
                Uri uri = Uri.parse(url);
                // 如果是lilithsdk的jsbridge协议，处理之
                if (!"jsbridge".equals(uri.getScheme()) || !"com.galnotra.sdk".equals(uri.getHost())) {
                    return false;
                } else {
                    LLog.d(TAG, String.format(Locale.US, "handling url %s", url));

                    // Holds the log message on the failure paths and the acknowledgement script on
                    // success.
                    String script;
                    boolean success = false;
                    try {
                        // Remains null only when dispatch succeeds. Each failure branch sets it
                        // before the !success log uses it.
                        String format = null;

                        // 获得url的segment，从里面取出模块名、功能名
                        List<String> sectors = uri.getPathSegments();
                        // Segments after the second are ignored. With fewer than two segments the
                        // URL takes the format-error path.
                        if (sectors != null && sectors.size() > 1) {
                            String sdkName = sectors.get(0);
                            String methodName = sectors.get(1);
                            // Both names must be registered. A known module with an unknown call
                            // name goes to the unknown-path branch.
                            if (methodMap.containsKey(sdkName) && methodMap.get(sdkName).containsKey(methodName)) {
                                JSONObject params = null;
                                // 从JavaScript中得到的参数JSONObject
                                String paramJsonStr = uri.getQueryParameter("params");
                                // A missing params value and malformed JSON both leave params
                                // null, and the bound method is still invoked with it.
                                if (paramJsonStr != null) {
                                    try {
                                        params = new JSONObject(paramJsonStr);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                JsBridgeHandler.JsCallback callback = null;
                                // 得到jsbridge的callbackid
                                final String callbackId = uri.getQueryParameter("callback_id");
                                // Without a callback_id the method receives a null callback and
                                // has no way to reply.
                                if (callbackId != null) {
                                    callback = new JsBridgeHandler.JsCallback() {
                                        @Override
                                        public void onResult(String name, ILilithWebView view, JSONObject result) {
                                            if (view == null) {
                                                return;
                                            }

                                            // 构造成一个Json串给html页面，就是callbackid为key的value
                                            String resultStr = (result == null) ? null : result.toString();
                                            // 组装js回调函数
                                            String js = String.format(Locale.US, "javascript:window.lilithBridge.handleCallbacks('%s', '%s', '%s')", escapeJs(name), escapeJs(callbackId), escapeJs(resultStr));
                                            // 调用js回调函数
                                            view.llhLoadUrl(js);
                                        }
                                    };
                                }
                                MethodBinding method = methodMap.get(sdkName).get(methodName);
                                // 调用java实现的功能
                                invokeBridgeMethod(method, params, callback);
                                // success becomes true even when the bound method threw.
                                // invokeBridgeMethod prints and swallows IllegalAccessException
                                // and InvocationTargetException, so only other throwables reach
                                // the catch below.
                                success = true;
                            } else {
                                format = "js bridge unknown path, %s";
                            }
                        } else {
                            format = "js bridge format error, %s";
                        }
                        if (!success) {
                            script = String.format(Locale.US, format, url);
                            LLog.d("LilithSDKWebApi", script);
                        }
                    } catch (Throwable e) {
                        // A throwable escaping dispatch, such as an IllegalArgumentException from
                        // Method.invoke, still sends the page the onBridgeRequested
                        // acknowledgement before it propagates into the WebView callback.
                        if (viewRef != null) {
                            ILilithWebView view = viewRef.get();
                            if (view != null) {
                                // Uri.decode undoes the percent-encoding so the page receives the
                                // readable URL. escapeJs then re-escapes it for the string
                                // literal.
                                view.llhLoadUrl(String.format(Locale.US, "javascript:window.lilithBridge.onBridgeRequested('%s')", escapeJs(Uri.decode(uri.toString()))));
                            }
                        }

                        throw e;
                    }
                    // 调用JS回调函数，false意味着失败
                    if (!success) {
                        if (viewRef != null) {
                            ILilithWebView view = viewRef.get();
                            if (view != null) {
                                view.llhLoadUrl(String.format(Locale.US, "javascript:window.lilithBridge.onBridgeRequested('%s')", escapeJs(Uri.decode(uri.toString()))));
                            }
                        }

                        // Returning false lets ClientDelegate hand the URL to the wrapped client
                        // or to the default handling.
                        return false;
                    }

                    // The acknowledgement is identical to the one sent on failure. The page can
                    // tell success from failure only through a handleCallbacks reply, and only if
                    // the method sends one.
                    script = String.format(Locale.US, "javascript:window.lilithBridge.onBridgeRequested('%s')", escapeJs(Uri.decode(uri.toString())));
                    if (viewRef != null) {
                        ILilithWebView view = viewRef.get();
                        if (view != null) {
                            view.llhLoadUrl(script);
                        }
                    }

                    return true;
                }
            }
        }

        // 应用jsbridge的处理对象
        public void apply(JsBridgeHandler jsBridgeHandler, String name) {
            // Null arguments are ignored. A module name that is already registered reuses its
            // inner map, so call names already present are replaced by the new bindings.
            if (jsBridgeHandler != null && name != null) {
                Map<String, MethodBinding> map;
                // methodMap中有的key
                if (methodMap.containsKey(name)) {
                    // 则获取
                    map = methodMap.get(name);
                } else { // 否则新建
                    map = new HashMap<String, MethodBinding>();
                    methodMap.put(name, map);
                }
                // 获得Class成员方法，这里是一个Method[]
                Method[] methods = jsBridgeHandler.getClass().getDeclaredMethods();
                // getDeclaredMethods returns only the methods declared on the handler's own class,
                // private ones included. @JSCall methods inherited from a superclass are therefore
                // never registered.
                if (methods != null && methods.length > 0) {
                    for (Method func : methods) {
                        // 根据Method提取到Call名字
                        String callName = parseJsCallName(func);
                        // 有效的！
                        if (callName != null) {
                            // 应用！把对象和函数放进去
                            MethodBinding binding = new MethodBinding();
                            binding.target = jsBridgeHandler;
                            binding.method = func;
                            // 修改访问权限，可以调用私有方法
                            func.setAccessible(true);
                            // 添加！
                            map.put(callName, binding);
                        }
                    }
                }

            }
        }

        // 调用反射进行调用，实际执行JSInterface里面定义的逻辑函数
        private void invokeBridgeMethod(MethodBinding binding, JSONObject params, JsBridgeHandler.JsCallback callback) {
            // Nothing happens when the binding, its method or its target is missing. Arguments go
            // in the order (params, callback) that parseJsCallName required, and either one may be
            // null.
            if (binding == null) {
                return;
            }
            if (binding.method != null && binding.target != null) {
                try {
                    binding.method.invoke(binding.target, new Object[]{params, callback});
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    // An exception thrown inside the bridged method arrives wrapped in this
                    // exception. It is printed and goes no further, so the caller still counts the
                    // call as completed.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds the WebView through a weak reference so the bridge does not keep it alive. llhLoadUrl
     * becomes a no-op once the WebView is collected.
     */
    public static final class WebViewHolder implements ILilithWebView {
        public WeakReference<WebView> viewRef;

        public WebViewHolder(WebView view) {
            this.viewRef = new WeakReference<WebView>(view);
        }

        @Override
        public void llhLoadUrl(String url) {
            if (viewRef == null) {
                return;
            }

            WebView view = viewRef.get();
            if (view == null) {
                return;
            }

            // Loading a javascript: URL runs the script in the current page. WebView requires this
            // call on its UI thread, so a bridge method replying from a worker thread must post
            // back to that thread first.
            view.loadUrl(url);
        }
    }
}
