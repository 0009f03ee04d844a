/*
 * Holds process-wide SDK settings as a lazily created singleton, mostly plain fields and accessors
 * that EnvConfigManager fills from the loaded environment. Only the proto version is persisted, in
 * this class's own preferences file. Changing it posts a proto-changed message later. The default
 * env hosts live in a static list, and the constructor's resource override takes effect only once
 * getInstance has run.
 */
package sh.lilith.lilithchat.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;

public class SdkSettings {
    private static SdkSettings instance;

    public JSONArray imConfigs;
    public JSONArray bizConfigs;
    private String clientTag = String.format(Locale.getDefault(), "LilithChat_%s", getSdkVersionName());
    private String imHost;
    private int imPort;
    private String serverUrl;
    private String bizName;
    private String version;
    private int protoVersion;
    private String serverName;
    private String envId;
    public HashSet<Long> uids;
    public boolean enabled = true;
    public boolean verbose = false;
    public boolean useBackupHost = false;
    public boolean forceUpdate = false;
    public boolean customServer = false;
    public boolean isTest = false;
    public boolean autoLogin = false;
    public int retryCount = 0;
    public volatile boolean ready = true;
    public boolean showLog = false;
    public boolean offline = false;
    private String protoString;
    private String userId;

    /**
     * Filled by the static initializer. Being final only fixes the reference, so the constructor
     * can still clear and refill the list.
     */
    public final static List<String> defaultHosts;

    private SdkSettings() {
        SharedPreferences sharedPreferences = LilithChatInternal.getAppContext().getSharedPreferences(SdkSettings.class.getName(), Context.MODE_PRIVATE);
        // Restores the last proto version written by setProtoVersion; with no stored value it
        // starts at 0.
        if (sharedPreferences.contains("llc_proto_version")) {
            protoVersion = sharedPreferences.getInt("llc_proto_version", 0);
        } else {
            this.protoVersion = 0;
        }
        // The app's config string lilithchat_sdk_env_host, when set, names the env host instead.
        Context context = LilithChatInternal.getAppContext();
        // getIdentifier returns 0 when no such resource exists, which leaves the built-in hosts.
        int envHost = context.getResources().getIdentifier("lilithchat_sdk_env_host", "string", context.getPackageName());
        if (envHost != 0) {
            // After the swap the list holds exactly one host, so EnvConfigManager's index modulo
            // the size always picks it.
            defaultHosts.clear();
            defaultHosts.add(context.getString(envHost));
        }
    }

    public static SdkSettings getInstance() {
        if (instance == null) {
            synchronized (SdkSettings.class) {
                if (instance == null) {
                    instance = new SdkSettings();
                }
            }
        }
        return instance;
    }

    public String getClientTag() {
        return clientTag;
    }

    public String getImHost() {
        return imHost;
    }

    public void setImHost(String imHost) {
        this.imHost = imHost;
    }

    public int getImPort() {
        return this.imPort;
    }

    public void setImPort(int port) {
        this.imPort = port;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getBizName() {
        return bizName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public int getProtoVersion() {
        return protoVersion;
    }

    /**
     * Persists on every call, even when the value is unchanged. Only a real change schedules the
     * message, which carries the new value captured in the final parameter.
     */
    public void setProtoVersion(final int version) {
        final boolean change = this.protoVersion != version;
        this.protoVersion = version;
        LilithChatInternal.getAppContext().getSharedPreferences(SdkSettings.class.getName(), Context.MODE_PRIVATE)
                .edit().putInt("llc_proto_version", version).apply();
        if (change) {
            // announce the proto version change after 3 seconds
            ThreadHelper.schedule(3000, new Runnable() {
                @Override
                public void run() {
                    MessageQueue.getInstance().post(Message2.MessageType.MESSAGE_PROTO_CHANGED, version);
                }
            });
        }
    }

    public static String getSdkVersionName() {
        return String.format(Locale.getDefault(), "%d.%d.%d", 5, 5, 6);
    }

    // "major.minor.patch" -> major * 1000000 + minor * 1000 + patch
    public static int getVersionCode() {
        SdkSettings setting = getInstance();
        if (setting.version == null || setting.version.length() == 0) {
            return 0;
        }
        int code = 0;
        // Example: "1.2.3" gives 1000000 + 2000 + 3 = 1002003, and "2.5" gives 2005000. Four or
        // more parts give 0, and a non-numeric part throws NumberFormatException.
        String[] nums = setting.version.split("\\.");
        if (nums.length == 1) {
            code = Integer.valueOf(nums[0]) * 1000000;
        } else if (nums.length == 2) {
            code += Integer.valueOf(nums[0]) * 1000000;
            code += Integer.valueOf(nums[1]) * 1000;
        } else if (nums.length == 3) {
            code += Integer.valueOf(nums[0]) * 1000000;
            code += Integer.valueOf(nums[1]) * 1000;
            code += Integer.valueOf(nums[2]);
        }
        return code;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String name) {
        this.serverName = name;
    }

    public String getEnvId() {
        return envId;
    }

    public void setEnvId(String envId) {
        this.envId = envId;
    }

    /**
     * Returns false and changes nothing for null or empty input. Otherwise it adds or removes
     * under the instance lock and returns true, creating the set on the first add. Removing before
     * any add changes nothing.
     */
    public boolean updateUids(HashSet<Long> uids, boolean remove) {
        if (uids != null && uids.size() != 0) {
            synchronized (this) {
                if (remove) {
                    if (this.uids != null) {
                        this.uids.removeAll(uids);
                    }
                } else {
                    if (this.uids == null) {
                        this.uids = new HashSet<>();
                    }
                    this.uids.addAll(uids);
                }
                return true;
            }
        } else {
            return false;
        }
    }

    public String getProtoString() {
        return protoString;
    }

    public void setProtoString(String protoString) {
        this.protoString = protoString;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Stored as a decimal string; EnvConfigManager passes the server game id here.
     */
    public void setUserId(long userId) {
        this.userId = String.valueOf(userId);
    }

    static {
        defaultHosts = new ArrayList<>();
        defaultHosts.add("imenv.chat.example");
        defaultHosts.add("imenv-bak.chat.example");
    }
}
