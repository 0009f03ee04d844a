/*
 * Loads the chat environment configuration for an env id, first from SharedPreferences and then
 * from the server, and pushes it into SdkSettings, the native layer and the host rotator.
 * startLoading must run before whenLoaded: it records the env id and creates the Deferred whose
 * body runs fetchConfig on a worker thread. fetchConfig emits as soon as the cached config is
 * applied when the stored env id matches; otherwise it emits only after a network result arrives.
 * A successful fetch is applied and saved, and may renew the socket. Failed fetches reschedule
 * themselves every five seconds and rotate through the default hosts, until the shared retry
 * counter reaches ten.
 */
package sh.lilith.lilithchat.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.network.AddressRotator;
import sh.lilith.lilithchat.common.network.NetworkMonitor;
import sh.lilith.lilithchat.jni.HostConfig;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.jni.NetworkCheckManager;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.task.Deferred;
import sh.lilith.lilithchat.lib.task.TaskBody;
import sh.lilith.lilithchat.lib.task.TaskCallback;
import sh.lilith.lilithchat.lib.task.TaskEmitter;
import sh.lilith.lilithchat.sdk.SDKConfigLoader.IMConfigModel;
import sh.lilith.lilithchat.sdk.SDKConfigLoader.ServerEnvInfo;
import sh.lilith.lilithchat.session.UserSession;

public class EnvConfigManager {
    private static EnvConfigManager instance;
    /**
     * Shared by all fetchConfig attempts and incremented on each failed fetch. Zero means use the
     * URL from NetworkCheckManager; any higher value picks a default host by index modulo the list
     * size.
     */
    private static int retryCount = 0;
    /**
     * Set once by startLoading; a non-null value makes later startLoading calls return false.
     */
    private Deferred<JSONObject> loader;
    /**
     * Sent as env_id and compared with the env id stored from the last saved config to decide
     * whether the cache applies.
     */
    private String envId;

    /**
     * Lazily creates the single manager under the class lock.
     */
    public static EnvConfigManager getInstance() {
        if (instance == null) {
            synchronized (EnvConfigManager.class) {
                if (instance == null) {
                    instance = new EnvConfigManager();
                }
            }
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return UserSession.getInstance().getUser() != null;
    }

    /**
     * Runs on a worker thread from startLoading and again from the retry scheduler with the same
     * emitter. It builds the params, chooses the URL, applies the cache if the env id matches,
     * then fetches and either applies the server result or schedules a retry.
     */
    private void fetchConfig(TaskEmitter<JSONObject> emitter) {
        // uid stays 0 when no user is logged in, so the request still goes out with user_id 0.
        long uid = 0L;
        if (UserSession.getInstance().getUser() != null) {
            uid = UserSession.getInstance().getUser().uid;
        }

        JSONObject params = new JSONObject();
        // Failures are only printed; the request is still sent with whatever keys were added.
        try {
            params.put("env_id", envId);
            params.put("user_id", uid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = NetworkCheckManager.getInstance().getEnvUrl();
        // Example: with two default hosts, retryCount 1 picks index 1 and retryCount 2 picks index
        // 0, so after the first failure on the primary URL the retries alternate between the
        // hosts.
        if (retryCount > 0) {
            url = "https://" + SdkSettings.defaultHosts.get(retryCount % SdkSettings.defaultHosts.size()) + "/api/im/env";
        }

        // Read up front because both the cached ServerEnvInfo built below and applyHosts need
        // them.
        List<IMConfigModel> cachedImConfigs = readImHosts();
        List<String> cachedBizList = readBizList();

        SharedPreferences preferences = LilithChatInternal.getAppContext()
                .getSharedPreferences(EnvConfigManager.class.getName(), Context.MODE_PRIVATE);
        // Holds the md5 from the last saved server info, which decides whether the cache belongs
        // to the requested envId.
        String lastEnvId = preferences.getString("llc_load_config_env_id_v2", null);
        int lastAccessType = preferences.getInt("llc_load_config_access_type_v2", -1);
        String lastProtoVer = preferences.getString("llc_load_config_info_v2_proto_version", null);
        String lastServerName = preferences.getString("llc_load_config_info_v2_server_name", "");
        long lastGameId = preferences.getLong("llc_load_config_info_v2_server_gameid", 0);

        boolean network = false;

        //load from cache
        if (lastEnvId == null || !lastEnvId.equals(envId)) {
            network = true;
        } else {
            // Prefers the full JSON snapshot written by saveConfig, and otherwise rebuilds the
            // info from the separate keys. If the snapshot can't be parsed,
            // createFromServerEnvInfo gives null and applySettings then does nothing.
            String lastServerEnvInfoStr = preferences.getString("llc_load_config_info_v2_all", "");
            ServerEnvInfo cachedEnvInfo;
            if (!TextUtils.isEmpty(lastServerEnvInfoStr)) {
                cachedEnvInfo = SDKConfigLoader.createFromServerEnvInfo(lastServerEnvInfoStr);
            } else {
                cachedEnvInfo = new ServerEnvInfo()
                        .setAccessType(lastAccessType)
                        .setBizConfigs(cachedBizList)
                        .setImConfigs(cachedImConfigs)
                        .setGameId(lastGameId)
                        .setImProtoVersion(lastProtoVer)
                        .setName(lastServerName)
                        .setMd5(lastEnvId);
            }
            // Applying the cache and emitting lets whenLoaded callbacks run without waiting for
            // the network; the fetch below still runs to refresh the config.
            applySettings(cachedEnvInfo);
            applyHosts(cachedImConfigs, cachedBizList);
            emitter.emit(null);
        }

        ServerEnvInfo serverEnvInfo = null;

        // With no connectivity serverEnvInfo stays null, which takes the retry path.
        if (NetworkMonitor.isNetworkConnected(LilithChatInternal.getAppContext())) {

            serverEnvInfo = SDKConfigLoader.loadConfig(url, params);
        }

        if (serverEnvInfo != null) {

            boolean shouldUpdateConnection = false;

            // A new proto version, or none stored yet, calls for the connection to be rebuilt. The
            // comparison uses the stored value, not SdkSettings.
            if (TextUtils.isEmpty(lastProtoVer) || !lastProtoVer.equalsIgnoreCase(serverEnvInfo.imProtoVersion)) {
                shouldUpdateConnection = true;
            }

            if (serverEnvInfo.imConfigs != null && !serverEnvInfo.imConfigs.isEmpty()) {
                // Compares the current SdkSettings host and port, which the cache step may have
                // just set, with the server's first IM entry. Any difference, or no host yet,
                // means a reconnect.
                String currimHost = SdkSettings.getInstance().getImHost();
                int currimPort = SdkSettings.getInstance().getImPort();

                if (TextUtils.isEmpty(currimHost) || !(currimHost.equalsIgnoreCase(serverEnvInfo.imConfigs.get(0).imHost) && (currimPort == serverEnvInfo.imConfigs.get(0).imPort))) {
                    shouldUpdateConnection = true;
                }
            }

            // Must come after the comparisons above, because it overwrites the host, port and
            // proto values they read.
            applySettings(serverEnvInfo);
            applyHosts(serverEnvInfo.imConfigs, serverEnvInfo.bizConfigs);
            // Saving after applying means the next start with the same env id takes the cache
            // path.
            saveConfig(serverEnvInfo);

            // When the cache was skipped, the first emit happens here and no socket renewal is
            // requested. When the cache was already emitted, a connection change renews the socket
            // on a work thread instead.
            if (network || shouldUpdateConnection) {
                if (network) {
                    emitter.emit(null);
                } else {
                    ThreadHelper.runOnWorkThread(new Runnable() {
                        @Override
                        public void run() {
                            LilithChatInternal.renewSocket();
                        }
                    });
                }
            }
        } else {
            // The shared counter caps retries: failures 1 to 9 each schedule another attempt 5
            // seconds later, and the increment to 10 returns without scheduling.
            if (++retryCount == 10) {
                return;
            }

            // Reuses the same emitter so a later success still completes the Deferred.
            ThreadHelper.schedule(5 * 1000, new Runnable() {
                @Override
                public void run() {
                    fetchConfig(emitter);
                }
            });
        }
    }

    /**
     * Returns false if a loader already exists, so the env id of the first call wins. The task
     * body hands fetchConfig to ThreadHelper.execute, so the body itself returns at once.
     */
    public static boolean startLoading(String envId) {
        synchronized (EnvConfigManager.class) {
            EnvConfigManager manager = getInstance();

            if (manager.loader != null) {
                return false;
            }

            manager.envId = envId;
            manager.loader = Deferred.create(new TaskBody<JSONObject>() {
                @Override
                public void run(final TaskEmitter<JSONObject> emitter) {
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            manager.fetchConfig(emitter);
                        }
                    });
                }
            });

            return true;
        }
    }

    /**
     * Registers onLoaded to run when the loader emits, which needs startLoading to have created
     * the loader first. The emitted value is null and the callback ignores it.
     */
    public static void whenLoaded(final Runnable onLoaded) {
        getInstance().loader.then(new TaskCallback<JSONObject>() {
            @Override
            public JSONObject apply(JSONObject object) {
                onLoaded.run();
                return null;
            }
        });
    }

    /**
     * Copies the info into HostConfig, the native layer and SdkSettings; a null info, such as from
     * an unparsable cache, changes nothing. Only the first IM entry and the first biz entry become
     * the current host and biz name.
     */
    private void applySettings(ServerEnvInfo serverEnvInfo) {

        if (serverEnvInfo != null) {
            HostConfig.getInstance().setPort(serverEnvInfo.accessType);
            LilithChatInternal.setAccessType(serverEnvInfo.accessType);

            if (serverEnvInfo.imConfigs != null && serverEnvInfo.imConfigs.size() > 0) {//Update connection
                SdkSettings.getInstance().setImHost(serverEnvInfo.imConfigs.get(0).imHost);
                SdkSettings.getInstance().setImPort(serverEnvInfo.imConfigs.get(0).imPort);
            }

            if (serverEnvInfo.bizConfigs != null && serverEnvInfo.bizConfigs.size() > 0) {
                SdkSettings.getInstance().setBizName(serverEnvInfo.bizConfigs.get(0));
            }

            // Only the exact string "v2" maps to proto version 1; anything else, including null or
            // empty, gives 0. setProtoVersion posts a change message when the value differs.
            if (serverEnvInfo.imProtoVersion != null && serverEnvInfo.imProtoVersion.equals("v2")) {
                SdkSettings.getInstance().setProtoVersion(1);
            } else {
                SdkSettings.getInstance().setProtoVersion(0);
            }

            LilithChatInternal.setProtoVersion(SdkSettings.getInstance().getProtoVersion());

            SdkSettings.getInstance().setServerName(serverEnvInfo.name);
            SdkSettings.getInstance().setEnvId(serverEnvInfo.md5);
            // The server game id becomes the SdkSettings user id string.
            SdkSettings.getInstance().setUserId(serverEnvInfo.gameId);
        }

    }

    /**
     * Hands over the full lists as fallbacks. A null or empty list leaves the previous backup
     * hosts or rotator hosts as they were.
     */
    public void applyHosts(List<IMConfigModel> imList, List<String> bizList) {
        //backup im config
        if (imList != null && imList.size() > 0) {
            LilithChatInternal.setBackupHosts(imList);
        }

        if (bizList != null && bizList.size() > 0) {
            AddressRotator.getInstance().setHosts(bizList);
        }
    }

    /**
     * Writes each field under its own key plus the full JSON snapshot. Empty lists and empty
     * strings are not written, so the previous values under those keys stay. Access type, game id
     * and the snapshot are written every time.
     */
    public void saveConfig(ServerEnvInfo info) {
        if (info == null) return;

        SharedPreferences preferences = LilithChatInternal.getAppContext()
                .getSharedPreferences(EnvConfigManager.class.getName(), Context.MODE_PRIVATE);

        if (info.imConfigs != null && info.imConfigs.size() > 0) {
            JSONArray imArray = new JSONArray();
            for (IMConfigModel imConfig : info.imConfigs) {
                // An entry that fails to serialise is dropped from the array rather than stopping
                // the save.
                try {
                    imArray.put(imConfig.toJSONObject());
                } catch (JSONException e) {
                }
            }
            String imStr = imArray.toString();
            if (imStr != null) {
                preferences.edit().putString("llc_load_config_info_v2_im_list", imStr).apply();
            }
        }

        if (info.bizConfigs != null && info.bizConfigs.size() > 0) {
            JSONArray bizArray = new JSONArray();
            for (String bizConfig : info.bizConfigs) {
                bizArray.put(bizConfig);
            }
            String bizStr = bizArray.toString();
            if (bizStr != null) {
                preferences.edit().putString("llc_load_config_info_v2_biz_list", bizStr).apply();
            }
        }

        preferences.edit().putInt("llc_load_config_access_type_v2", info.accessType).apply();

        if (!TextUtils.isEmpty(info.imProtoVersion)) {
            preferences.edit().putString("llc_load_config_info_v2_proto_version", info.imProtoVersion).apply();
        }
        if (!TextUtils.isEmpty(info.name)) {
            preferences.edit().putString("llc_load_config_info_v2_server_name", info.name).apply();
        }
        if (!TextUtils.isEmpty(info.md5)) {
            // This md5 is what fetchConfig compares with the requested env id to decide whether
            // the cache is valid.
            preferences.edit().putString("llc_load_config_env_id_v2", info.md5).apply();
        }

        preferences.edit().putLong("llc_load_config_info_v2_server_gameid", info.gameId).apply();

        preferences.edit().putString("llc_load_config_info_v2_all", info.toString()).apply();
    }

    /**
     * Parses the stored IM list. A missing key gives an empty list, and a parse error returns the
     * entries read before it. Accepts both camelCase keys and the snake_case keys that
     * IMConfigModel.toJSONObject writes.
     */
    private List<IMConfigModel> readImHosts() {
        SharedPreferences preferences = LilithChatInternal.getAppContext()
                .getSharedPreferences(EnvConfigManager.class.getName(), Context.MODE_PRIVATE);
        String imArrayStr = preferences.getString("llc_load_config_info_v2_im_list", null);

        List<IMConfigModel> list = new ArrayList<>();
        if (imArrayStr != null) {
            try {
                JSONArray imArray = new JSONArray(imArrayStr);
                for (int i = 0; i < imArray.length(); i++) {
                    JSONObject imObj = imArray.getJSONObject(i);
                    IMConfigModel imItem = new IMConfigModel();
                    if (imObj.has("imHost")) {
                        imItem.imHost = imObj.getString("imHost");
                    } else {
                        imItem.imHost = imObj.optString("host");
                    }
                    if (imObj.has("imPort")) {
                        imItem.imPort = imObj.getInt("imPort");
                    } else {
                        imItem.imPort = imObj.optInt("port");
                    }
                    if (imObj.has("detectPort")) {
                        imItem.detectPort = imObj.getInt("detectPort");
                    } else {
                        imItem.detectPort = imObj.optInt("detect_port");
                    }
                    list.add(imItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Same pattern for biz hosts: an absent key gives an empty list, and a parse error returns the
     * entries read so far.
     */
    private List<String> readBizList() {
        SharedPreferences preferences = LilithChatInternal.getAppContext()
                .getSharedPreferences(EnvConfigManager.class.getName(), Context.MODE_PRIVATE);
        String bizArrayStr = preferences.getString("llc_load_config_info_v2_biz_list", null);

        List<String> list = new ArrayList<>();
        if (bizArrayStr != null) {
            try {
                JSONArray bizArray = new JSONArray(bizArrayStr);
                for (int i = 0; i < bizArray.length(); i++) {
                    list.add(bizArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }
}
