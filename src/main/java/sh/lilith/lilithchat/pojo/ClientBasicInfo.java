/*
 * Plain holder of device and app facts, filled field by field through the setters (or directly,
 * since every field is public) and then passed on as one object; it does no validation or
 * derivation of its own.
 */
package sh.lilith.lilithchat.pojo;

/**
 * Device and app facts handed to the native IM layer (setBasicInfo), which reads the fields.
 */
public class ClientBasicInfo {
    /**
     * versionCode and protoVersion are ints and stay 0 when never set; every String field stays
     * null until its setter runs.
     */
    public int versionCode;
    public String appDataRoot;
    public String sdcardRoot;
    public String model;
    public String packageName;
    public String appVersion;
    public String osVersion;
    public String androidId;
    public String openId;
    public String googleAid;
    public String deviceId;
    public String mac;
    public String sourceFrom;
    public int protoVersion;

    /**
     * Each setter only assigns its field, with no check, so a null or empty argument is stored
     * exactly as given.
     */
    public void setVersionCode(int versionCode) { this.versionCode = versionCode; }
    public void setAppDataRoot(String appDataRoot) { this.appDataRoot = appDataRoot; }
    public void setSdcardRoot(String sdcardRoot) { this.sdcardRoot = sdcardRoot; }
    public void setModel(String model) { this.model = model; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
    public void setAndroidId(String androidId) { this.androidId = androidId; }
    public void setOpenId(String openId) { this.openId = openId; }
    public void setGoogleAid(String googleAid) { this.googleAid = googleAid; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public void setMac(String mac) { this.mac = mac; }
    public void setSourceFrom(String sourceFrom) { this.sourceFrom = sourceFrom; }
    public void setProtoVersion(int protoVersion) { this.protoVersion = protoVersion; }
}
