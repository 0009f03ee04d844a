/*
 * Callback that delivers the parsed ParkWayInfo configuration on success, or signals failure
 * without giving a reason.
 */
package com.galnotra.sdk.core.libcoreInterface;

import com.galnotra.sdk.core.bean.ParkWayInfo;

public interface ParmsCallbackListener {
    void getParmsSuccess(ParkWayInfo json);

    void getParmsFail();
}
