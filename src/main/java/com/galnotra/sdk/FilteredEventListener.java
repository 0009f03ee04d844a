/*
 * Passes on only events whose id is in the given list, unpacking a positional array into success
 * or failure hooks.
 */
package com.galnotra.sdk;

import java.util.Map;

/**
 * 事件监听器基类，可以指定只接收某几类事件
 */
public class FilteredEventListener extends ThreadedUpdateListener {
    /**
     * Ids to accept; a null or empty array makes the listener ignore every event.
     */
    public int[] eventIds;

    /**
     * 构造一个事件监听器
     *
     * @param ids 需要监听的事件ID
     */
    public FilteredEventListener(int[] ids) {
        this.eventIds = ids;
    }

    /**
     * Final, so subclasses select events only through the id list and react only through the two
     * hooks.
     */
    @Override
    public final void onUpdate(int type, Object[] args) {
        if (eventIds == null || eventIds.length == 0)
            return;

        boolean matched = false;
        for (int id : eventIds) {
            if (id == type) {
                matched = true;
                break;
            }
        }
        if (!matched)
            return;

        // Arrays shorter than three entries are ignored. args[0] is the success flag, args[1] the
        // error code and args[2] the field map; any further entries are not passed on.
        if (args != null && args.length >= 3) {
            boolean success = (boolean) args[0];
            if (success) {
                onSuccess(type, (int) args[1], (Map<String, String>) args[2]);
            } else {
                onFailure(type, (int) args[1], (Map<String, String>) args[2]);
            }
        }
    }

    /**
     * 接收到事件成功通知
     *
     * @param type      事件id
     * @param errorCode 错误码
     * @param params    结果字段
     */
    public void onSuccess(int type, int errorCode, Map<String, String> params) {

    }

    /**
     * 接收到事件错误通知
     *
     * @param type      事件id
     * @param errorCode 错误码
     * @param params    结果字段
     */
    public void onFailure(int type, int errorCode, Map<String, String> params) {

    }

}
