/*
 * Each constant carries a fixed name string plus two mutable values that are set after
 * construction.
 */
package sh.lilith.lilithchat.common.network;

/**
 * The network kinds; the ordinal is what the native layer receives, so the order is fixed.
 * Extra info (e.g. the APN or "wifi") and the operator name are set when the network is detected.
 */
public enum NetworkState {
    UNAVAILABLE("unavailable"),
    WIFI("wifi"),
    WAP_2G("wap2g"),
    NET_2G("2g"),
    WAP_3G("wap3g"),
    NET_3G("3g"),
    NET_4G("4g"),
    NET_5G("5g");

    private final String name;
    /**
     * Enum constants are single shared instances, so this value is global for its kind. volatile
     * makes a write visible to other threads, and the last write wins.
     */
    private volatile String extraInfo;
    private volatile String operatorName;

    NetworkState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getOperatorName() {
        return operatorName;
    }
}
