/*
 * Progress is reported as an int, so it moves in whole percent steps.
 */
package com.seltavo.base.prots;

/**
 * Observer of a ProgressUtil: the percentage 0..100, then onComplete once it reaches 100.
 */
public interface IProgress {
    void onProgress(int percent);

    void onComplete(String content);
}
