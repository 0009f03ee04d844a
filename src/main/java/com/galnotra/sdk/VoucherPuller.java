/*
 * Both lifecycle callbacks are empty, so it holds no state and does no work.
 */
package com.galnotra.sdk;

/**
 * 游戏礼券拉取器，随 SdkRuntime 创建。仓库中没有任何拉取请求或其结果的使用方，所以这里只参与生命周期。
 */
public class VoucherPuller implements Lifecycle {

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }
}
