/*
 * Runtime retention lets handler code find marked methods and read their names by reflection while
 * the app runs; the annotation applies to methods only.
 */
package com.galnotra.sdk.base.js;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a JsBridgeHandler method that web pages may call; name is the method name used in
 * jsbridge:// URLs. The method takes (JSONObject params, JsCallback callback) and returns void.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSCall {
    String name();
}
