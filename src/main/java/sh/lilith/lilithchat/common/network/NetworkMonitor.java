/*
 * Works out the kind of active connection from the ConnectivityManager's active NetworkInfo: wifi,
 * a mobile generation with WAP variants, or unavailable. It then attaches a network name and the
 * operator name and caches the result in a static field. getNetworkType returns the cached value
 * when there is one. onNetworkChanged forces a new detection, passes the state's ordinal to the
 * native layer through LilithChatInternal and posts NETWORK_STATE_CHANGED on MessageQueue.
 */
package sh.lilith.lilithchat.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import sh.lilith.lilithchat.common.message.Message2.MessageType;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.jni.LilithChatInternal;

/**
 * 网络监听
 */
public class NetworkMonitor {
    /**
     * Written at the end of every detection, UNAVAILABLE results included, and read by later
     * non-forced calls.
     */
    private static NetworkState cachedNetworkType;

    public static NetworkState getNetworkType(Context context) {
        return detectNetworkType(context, false);
    }

    public static NetworkState detectNetworkType(Context context, boolean forceDetect) {
        // Without forceDetect the first result is reused even after the connection changes, until
        // onNetworkChanged forces a new detection.
        if (!forceDetect && cachedNetworkType != null) {
            return cachedNetworkType;
        }

        // Stays UNAVAILABLE when not connected, when the type is neither wifi nor mobile, or when
        // an exception is thrown before a type is chosen.
        NetworkState retstate = NetworkState.UNAVAILABLE;
        NetworkInfo networkInfo = null;
        try {
            boolean isAvailable = NetworkMonitor.isNetworkConnected(context);
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Held outside the try so its name can still be read below even if classification
            // throws.
            networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
            if (isAvailable) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    retstate = NetworkState.WIFI;
                }

                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GSM:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            // 2G and 3G types split into WAP and plain variants by the extra info.
                            if (isWapApn(networkInfo.getExtraInfo())) {
                                retstate = NetworkState.WAP_2G;
                            } else {
                                retstate = NetworkState.NET_2G;
                            }
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            if (isWapApn(networkInfo.getExtraInfo())) {
                                retstate = NetworkState.WAP_3G;
                            } else {
                                retstate = NetworkState.NET_3G;
                            }
                            break;
                        // These 4G types, like 5G below, skip the WAP check.
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                        case 19: // LTE_CA，系统隐藏的常量
                            retstate = NetworkState.NET_4G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_NR:
                            retstate = NetworkState.NET_5G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        default:
                            // Unknown or unlisted subtypes fall back to the subtype name; a
                            // connected mobile link with any other name is reported as
                            // UNAVAILABLE.
                            String subtypeName = networkInfo.getSubtypeName();
                            if ("TD-SCDMA".equalsIgnoreCase(subtypeName)
                                    || "WCDMA".equalsIgnoreCase(subtypeName)
                                    || "CDMA2000".equalsIgnoreCase(subtypeName)) {
                                retstate = NetworkState.NET_3G;
                            } else {
                                retstate = NetworkState.UNAVAILABLE;
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 填充更多信息
        if (retstate == NetworkState.WIFI) {
            // NetworkState values are enum constants, each a single shared instance, so these
            // setters act on that constant for every holder of it.
            retstate.setExtraInfo("wifi");
        } else {
            // For non-wifi results, UNAVAILABLE included, the name is set only when active network
            // info was obtained.
            if (networkInfo != null) {
                String name = getNetworkName(networkInfo);
                retstate.setExtraInfo(name);
            }
        }

        // 填充运营商的名字
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperatorName = telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "";
        // A null or empty operator name becomes "unknown".
        retstate.setOperatorName(TextUtils.isEmpty(networkOperatorName) ? "unknown" : networkOperatorName);

        cachedNetworkType = retstate;

        return retstate;
    }

    private static String getNetworkName(NetworkInfo networkInfo) {
        // 优先使用extra info，没有时使用subtype name
        String networkName = networkInfo.getExtraInfo();
        // Extra info is preferred; the subtype name is used only when it is null.
        if (networkName == null) {
            networkName = networkInfo.getSubtypeName();
        }
        return networkName;
    }

    public static boolean isWapApn(String extraInfo) {
        // Case-sensitive substring test; null extra info counts as not WAP.
        return (extraInfo != null && extraInfo.contains("wap"));
    }

    public static boolean isNetworkConnected(Context context) {
        // A null context, no active network or any exception all give false.
        if (context != null) {
            try {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    return networkInfo.isConnected();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void onNetworkChanged(Context context) {
        // Forced detection also refreshes the cache that getNetworkType returns.
        NetworkState state = NetworkMonitor.detectNetworkType(context, true);
        boolean isAvailable = NetworkMonitor.isNetworkConnected(context);
        Log.e("MessengerSdk",
                ">>>>>>>>> network state changed, isAvailable = " + isAvailable + ", state name: " + state.getName() + ", state ordinal: " + state.ordinal());

        // 设置网络变化到底层
        LilithChatInternal.setNetworkType((isAvailable ? state : NetworkState.UNAVAILABLE).ordinal());

        // 通知上层
        MessageQueue.getInstance().post(MessageType.NETWORK_STATE_CHANGED, isAvailable ? 1 : 0, 2);
    }
}
