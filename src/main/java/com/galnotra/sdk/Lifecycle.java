/*
 * Two hooks, one at creation and one at teardown, that registries, managers and reporters
 * implement.
 */
package com.galnotra.sdk;

/**
 * 生命周期：各中心、管理器和上报器在创建和销毁时被调用。
 */
public interface Lifecycle {

    void onCreate();

    void onDestroy();
}
