/*
 * Publishes SDK settings to React Native as module LLCConfig. get and the public static getConfig
 * build a new map from the SdkSettings singleton on every call, so JS sees the values as they
 * stand at that moment. getConstants supplies fixed host and support values, which React Native
 * reads when it sets up the module rather than on each call.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;

import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.sdk.SdkSettings;

public class RNConfigWrapper extends ReactContextBaseJavaModule {
    public RNConfigWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void get(Promise promise) {
        promise.resolve(getConfig());
    }

    /**
     * Returns null when ReactMapFactory cannot create a map, and get then resolves null too.
     * Otherwise every key below is written on each call, except the two channel-list keys, which
     * are left out while their settings are null.
     */
    public static WritableMap getConfig() {
        SdkSettings config = SdkSettings.getInstance();
        WritableMap writableMap = ReactMapFactory.createMap();
        if (writableMap == null)
            return null;
        writableMap.putString("imHost", config.getImHost());
        writableMap.putInt("imPort", config.getImPort());
        writableMap.putString("bizHostWithSchemeAndPort", config.getBizName());
        writableMap.putString("locale", config.getServerUrl());
        writableMap.putString("version", config.getVersion());
        writableMap.putBoolean("isShowTranslation", config.enabled);
        writableMap.putInt("versionCode", 5005006);
        writableMap.putString("versionName", SdkSettings.getSdkVersionName());
        writableMap.putString("userAgent", config.getClientTag());
        writableMap.putString("sysLocale", config.getServerUrl());
        writableMap.putInt("viewVersion", SdkSettings.getVersionCode());
        writableMap.putInt("protoVersion", SdkSettings.getInstance().getProtoVersion());
        writableMap.putBoolean("isShowSendGiftEntrance", SdkSettings.getInstance().verbose);
        writableMap.putBoolean("isShowPrivateChatSendGiftEntrance", SdkSettings.getInstance().useBackupHost);
        writableMap.putBoolean("isShowCustomChatSendGiftEntrance", SdkSettings.getInstance().forceUpdate);
        writableMap.putBoolean("isShowGiftCollect", SdkSettings.getInstance().customServer);
        writableMap.putInt("giftShareType", SdkSettings.getInstance().retryCount);
        writableMap.putBoolean("isCollectSendMessage", SdkSettings.getInstance().isTest);
        writableMap.putBoolean("isShowPrivateChatGiftCollect", SdkSettings.getInstance().showLog);
        writableMap.putBoolean("isShowCustomChatGiftCollect", SdkSettings.getInstance().offline);
        // These list values are sent as their toString text, so JS receives a string here rather
        // than a nested array or map.
        if (SdkSettings.getInstance().imConfigs != null) {
            writableMap.putString("sendGiftEntranceChannelList", SdkSettings.getInstance().imConfigs.toString());
        }
        if (SdkSettings.getInstance().bizConfigs != null) {
            writableMap.putString("isShowGiftCollectChannelList", SdkSettings.getInstance().bizConfigs.toString());
        }
        writableMap.putString("serverName", SdkSettings.getInstance().getServerName());
        writableMap.putString("md5", SdkSettings.getInstance().getEnvId());
        writableMap.putBoolean("isPrimaryCDNAvailable", SdkSettings.getInstance().ready);
        writableMap.putString("serverVersion", SdkSettings.getInstance().getProtoString());
        return writableMap;
    }

    @Override
    public String getName() {
        return "LLCConfig";
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> map = new HashMap<>();
        map.put("ServerHostConfigHost", SdkSettings.defaultHosts.get(0));
        map.put("ServerHostConfigPort", 80);
        map.put("CdnHostPrimary", "imimg.cdn.example");
        map.put("CdnHostBackup", "imimg-backup.cdn.example");
        map.put("ServerConfigUrl", SdkSettings.defaultHosts.get(0));
        map.put("ConfigIsShowSupport", false);
        map.put("ConfigSupportPublicAccountId", 10000L);
        return map;
    }
}
