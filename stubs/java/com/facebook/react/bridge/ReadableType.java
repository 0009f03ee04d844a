// Stand-in for React Native (com.facebook.react.bridge.ReadableType): value kinds of bridge maps and arrays.
package com.facebook.react.bridge;

public enum ReadableType {
    Null, Boolean, Number, String, Map, Array
}
