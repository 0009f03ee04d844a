/*
 * Implementers must accept a null content in onSuccess, because plain connects pass none.
 */
package com.seltavo.base.prots;

/**
 * Result of one network probe: onSuccess with what the peer answered (null for a plain connect),
 * onError with a code (-1) and the reason.
 */
public interface IResponse {
    void onSuccess(String content);

    void onError(int code, String message);
}
