// Stand-in for React Native (com.facebook.react.bridge.PromiseImpl): a promise that keeps its answer for whoever
// asked (no JS runs here).
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
    public boolean settled;
    public Object value;
    public String code;
    public String message;
    public Throwable throwable;

    @Override
    public void resolve(Object value) {
        this.settled = true;
        this.value = value;
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, throwable == null ? null : throwable.getMessage(), throwable);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        this.settled = true;
        this.code = code;
        this.message = message;
        this.throwable = throwable;
    }

    @Override
    public void reject(Throwable throwable) {
        // The code stays null here; React Native's PromiseImpl sends EUNSPECIFIED when no code is
        // given.
        reject(null, throwable);
    }
}
