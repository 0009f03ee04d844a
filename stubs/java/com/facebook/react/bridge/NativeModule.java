// Stand-in for React Native (com.facebook.react.bridge.NativeModule).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
