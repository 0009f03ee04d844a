/*
 * Runs a staged network diagnosis of the chat connection and uploads a signed report of it.
 * start() pauses the chat core and, on a background thread, begins with connection tests against
 * the default config hosts. Each stage runs on a ThreadHelper task and hands the next stage to the
 * step field, in the order CHECK_CONF, GET_CONF, CHECK_IP, CHECK_IM, UPLOAD_REPORT. Stages can be
 * skipped when a check fails. Every stage first checks that enabled is set and that step names its
 * own stage, so after stop() any task still in flight returns without acting. Log lines pile up in
 * a shared buffer, progress goes out through the message queue, and uploadReport() always ends the
 * run by calling stop(), which resumes the chat core.
 */
package sh.lilith.lilithchat.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.facebook.react.bridge.WritableMap;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.message.Message2;
import sh.lilith.lilithchat.common.message.MessageQueue;
import sh.lilith.lilithchat.jni.HostConfig;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.jni.NetworkCheckManager;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.http.HttpClientProvider;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.util.KeyUtils;
import sh.lilith.lilithchat.lib.util.TimeAgoUtils;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.sdk.EnvConfigManager;
import sh.lilith.lilithchat.sdk.SDKConfigLoader;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.sdk.logger.LogDeviceInfo;
import sh.lilith.lilithchat.session.UserSession;

public class DiagnoseManager {
    /** Where reports go: the diagnosis host's upload URL, a setting the host app (or a run on this machine) may change. */
    public static volatile String uploadUrl = "http://im-diag.example:8080/diag/upload";

    /**
     * Stages in the order they run; NONE means no diagnosis is in progress.
     */
    public enum DiagnoseStep {
        NONE,
        CHECK_CONF,
        GET_CONF,
        CHECK_IP,
        CHECK_IM,
        UPLOAD_REPORT
    }
    /**
     * Created eagerly, so the single instance exists before any caller asks for it.
     */
    private static DiagnoseManager instance = new DiagnoseManager();
    public static DiagnoseManager getInstance() {
        return instance;
    }

    /**
     * A StringBuffer, so appends from several pool threads each land whole; its text is the report
     * body that uploadReport encodes.
     */
    private StringBuffer log = new StringBuffer();
    private volatile boolean enabled = false;
    private NetworkCheckManager networkChecker = NetworkCheckManager.getInstance();

    /**
     * Counts the config hosts that answered in the current CHECK_CONF round; it is changed only
     * while the pendingHosts lock is held.
     */
    private volatile int successCount = 0;

    /**
     * Config hosts not yet tested; it also serves as the lock for the CHECK_CONF tasks, and the
     * shown code never reassigns it.
     */
    private volatile LinkedList<String> pendingHosts = new LinkedList<>();
    /**
     * The stage now allowed to run; the stage methods compare it with their own stage to drop
     * stale work.
     */
    private volatile DiagnoseStep step = DiagnoseStep.NONE;

    private DiagnoseManager() {
    }

    /**
     * Tests every default config host in parallel and, once the last one is done, picks the next
     * stage from how many answered.
     */
    private void checkConfServers() {
        synchronized (pendingHosts) {
            pendingHosts.clear();
            pendingHosts.addAll(SdkSettings.defaultHosts);
            successCount = 0;
        }

        // One task is queued per host, but each task takes whichever host is next in the list, not
        // the i-th one.
        final int total = SdkSettings.defaultHosts.size();
        for (int i = 0; i < total; ++i) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // Checked before taking the lock, so tasks queued after stop() exit without
                    // waiting on it.
                    if (step != DiagnoseStep.CHECK_CONF || !enabled) {
                        Logger.d("checkConfServerConnection fail,enablediag=" +enabled);
                        return;
                    }

                    // Hosts are checked one at a time while holding the lock
                    synchronized (pendingHosts) {
                        if (pendingHosts == null || pendingHosts.size() == 0) {
                            return;
                        }

                        String host = "";
                        if (pendingHosts.size() > 0) {
                            host = pendingHosts.removeFirst();
                        }

                        // Counted after the removal, so with 4 hosts the first task gets 1 and the
                        // last gets 4.
                        final int checkedCount = total - pendingHosts.size();
                        long delay = -1L;
                        try {
                            Uri uri = Uri.parse("https://" + host);
                            // Uses a port that is written in the host string, otherwise the https
                            // port. A result of -1 means the connection failed.
                            delay = NetworkCheckManager.testConnectionNoLoop(uri.getHost(), uri.getPort() != -1 ? String.valueOf(uri.getPort()) : "443", 3000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Checked again because stop() may have run during the test, which can
                        // take up to 3000 ms.
                        if (step != DiagnoseStep.CHECK_CONF || !enabled) {
                            Logger.d("checkConfServerConnection fail-2,enablediag=" +enabled);
                            return;
                        }

                        appendLog(String.format("config_check %s connect %s ", host, delay == -1 ? "fail" : "ok"));

                        if (delay != -1L) {
                            ++successCount;
                            Pair<String, Long> prop = new Pair<>(host, delay);
                            networkChecker.updateFastest(prop);
                        }

                        // The check phase spans 0 to 0.6 of the progress bar; with 4 hosts and 1
                        // checked this sends 0.6 * 1 / 4 = 0.15.
                        reportProgress(0, 0.6 * checkedCount / total);
                        // Only the task that empties the list gets past this, so the next stage is
                        // started exactly once.
                        if (pendingHosts.size() == 0) {
                            if (successCount > 0) {
                                appendLog(String.format("config_get from %s", networkChecker.getEnvUrl()));
                                reportProgress(0, 0.6);
                                step = DiagnoseStep.GET_CONF;
                                fetchImConfig();
                            } else {
                                appendLog("config_check fail");
                                String imHost = SdkSettings.getInstance().getImHost();
                                int imPort = SdkSettings.getInstance().getImPort();
                                // Without any config host reachable, the IM address already in the
                                // settings is still tested if a host is set and the port is not
                                // negative; otherwise the run goes straight to the report.
                                if (!TextUtils.isEmpty(imHost) && imPort >= 0) {
                                    step = DiagnoseStep.CHECK_IP;
                                    checkImAddress(imHost, imPort);
                                } else {
                                    step = DiagnoseStep.UPLOAD_REPORT;
                                    uploadReport();
                                }
                            }
                            // Reset so that a later round counts from zero.
                            successCount = 0;
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks the config host chosen as fastest for the environment info, applies any changes to the
     * SDK settings, then moves on to the IM address check.
     */
    private void fetchImConfig() {
        if (!enabled || step != DiagnoseStep.GET_CONF) {
            return;
        }

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                long uid = 0;
                if (UserSession.getInstance().getUser() != null) {
                    uid = UserSession.getInstance().getUser().uid;
                }

                // Reads the values last saved in the preferences file named after
                // EnvConfigManager, so they can be compared with the new answer.
                SharedPreferences prefs = LilithChatInternal.getAppContext().getSharedPreferences(EnvConfigManager.class.getName(), Context.MODE_PRIVATE);
                String envId = prefs.getString("llc_load_config_env_id_v2", null);
                int accessType = prefs.getInt("llc_load_config_access_type_v2", -1);
                String protoVersion = prefs.getString("llc_load_config_info_v2_proto_version", null);

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("env_id", envId);
                    jsonObject.put("user_id", uid);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The guard after this call catches a stop() that happened while the config was
                // being loaded.
                SDKConfigLoader.ServerEnvInfo envInfo = SDKConfigLoader.loadConfig(NetworkCheckManager.getInstance().getEnvUrl(), jsonObject);
                if (!enabled || step != DiagnoseStep.GET_CONF) {
                    Logger.d("getImConfigFromConfServer fail,enablediag=" +enabled);
                    return;
                }

                if (envInfo != null) {
                    // A missing stored value reads as -1, so any other returned access type is
                    // applied and saved.
                    if (accessType != envInfo.accessType) {
                        HostConfig.getInstance().setPort(envInfo.accessType);
                        LilithChatInternal.setAccessType(envInfo.accessType);
                        prefs.edit().putInt("llc_load_config_access_type_v2", envInfo.accessType).apply();
                    }

                    if (TextUtils.isEmpty(protoVersion) || !protoVersion.equalsIgnoreCase(envInfo.imProtoVersion)) {
                        prefs.edit().putString("llc_load_config_info_v2_proto_version", envInfo.imProtoVersion).apply();

                        // Only the text "v2" selects protocol 1; any other value, null included,
                        // selects 0.
                        if (String.valueOf("v2").equals(envInfo.imProtoVersion)) {
                            SdkSettings.getInstance().setProtoVersion(1);
                        } else {
                            SdkSettings.getInstance().setProtoVersion(0);
                        }
                        LilithChatInternal.setProtoVersion(SdkSettings.getInstance().getProtoVersion());
                    }

                    if (envInfo.imConfigs != null) {
                        String host = SdkSettings.getInstance().getImHost();
                        int port = SdkSettings.getInstance().getImPort();
                        // The settings take only the first IM config entry, and they are written
                        // only when the host differs ignoring case or the port differs.
                        if (TextUtils.isEmpty(host) || !host.equalsIgnoreCase(envInfo.imConfigs.get(0).imHost) || port != envInfo.imConfigs.get(0).imPort) {
                            SdkSettings.getInstance().setImHost(envInfo.imConfigs.get(0).imHost);
                            SdkSettings.getInstance().setImPort(envInfo.imConfigs.get(0).imPort);
                        }
                    }

                    if (envInfo.bizConfigs != null) {
                        SdkSettings.getInstance().setBizName(envInfo.bizConfigs.get(0));
                    }

                    EnvConfigManager.getInstance().applyHosts(envInfo.imConfigs, envInfo.bizConfigs);
                    EnvConfigManager.getInstance().saveConfig(envInfo);
                }

                // The result is logged whether or not the fetch worked; a null envInfo logs
                // "fail".
                appendLog(String.format("config_get :%s", envInfo == null ? "fail" : envInfo.toString()));

                String imHost = SdkSettings.getInstance().getImHost();
                int imPort = SdkSettings.getInstance().getImPort();
                // The host and port read here may just have been changed by the block above.
                reportProgress(0, 0.7);
                if (!TextUtils.isEmpty(imHost) && imPort >= 0) {
                    step = DiagnoseStep.CHECK_IP;
                    checkImAddress(imHost, imPort);
                } else {
                    step = DiagnoseStep.UPLOAD_REPORT;
                    uploadReport();
                }
            }
        });
    }

    /**
     * Sends an echo to the IM server at the host and port in the settings, logs which part of the
     * exchange worked, and then starts the upload.
     */
    private void checkImServer() {
        if (!enabled || step != DiagnoseStep.CHECK_IM) {
            return;
        }

        final String host = SdkSettings.getInstance().getImHost();
        final int port = SdkSettings.getInstance().getImPort();
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                long delay = NetworkCheckManager.testImServerAccessible(host, String.valueOf(port), 3000);
                if (!enabled || step != DiagnoseStep.CHECK_IM) {
                    Logger.d("checkImServerConnection fail,enablediag=" + enabled);
                    return;
                }

                // The test result is a delay in ms, or a code: -1 means the socket connected but
                // the echo failed, -2 means the echo was sent but no response came, and 0 means
                // the socket did not connect.
                if (delay == -1L) {
                    appendLog(String.format(Locale.getDefault(), "socket_connect ok, ip: %s ,port:%d", host, port));
                    appendLog(String.format(Locale.getDefault(), "send_echo failed, proto:%d ", SdkSettings.getInstance().getProtoVersion()));
                } else if (delay == -2) {
                    appendLog(String.format(Locale.getDefault(), "socket_connect ok, ip: %s ,port:%d", host, port));
                    appendLog(String.format(Locale.getDefault(), "send_echo ok,receive response fail, proto:%d ", SdkSettings.getInstance().getProtoVersion()));
                } else if (delay == 0) {
                    appendLog(String.format(Locale.getDefault(), "socket_connect fail, ip: %s ,port:%d", host, port));
                } else {
                    appendLog(String.format(Locale.getDefault(), "socket_connect ok, ip: %s ,port:%d", host, port));
                    appendLog(String.format(Locale.getDefault(), "send_echo ok,receive response ok,proto:%d", SdkSettings.getInstance().getProtoVersion()));
                }
                step = DiagnoseStep.UPLOAD_REPORT;
                reportProgress(0, 0.9);
                uploadReport();
            }
        });
    }

    /**
     * Resolves the IM host by DNS on the caller's thread; when called from checkConfServers that
     * is still inside the pendingHosts lock.
     */
    private void checkImAddress(final String host, final int port) {
        if (!enabled || step != DiagnoseStep.CHECK_IP) {
            Logger.d("checkImServerNetworkAddress fail,enablediag=" +enabled);
            return;
        }

        try {
            InetAddress address = InetAddress.getByName(host);
            appendLog(String.format("config_dns_parse host: %s ,ip:%s ", host, address.getHostAddress()));
            reportProgress(0, 0.8);
            // The IM check starts only for a non-empty address; a failed lookup throws and goes to
            // the upload instead.
            if (!TextUtils.isEmpty(address.getHostAddress())) {
                step = DiagnoseStep.CHECK_IM;
                checkImServer();
            }
        } catch (Exception e) {
            e.printStackTrace();
            step = DiagnoseStep.UPLOAD_REPORT;
            appendLog(String.format(Locale.getDefault(), "config_dns_parse fail,host: %s,port:%d", host, port));
            uploadReport();
        }
    }

    /**
     * Sends the collected log, Base64-encoded and signed, to uploadUrl, reports the outcome as the
     * final progress event, and ends the run.
     */
    private void uploadReport() {
        if (!enabled || step != DiagnoseStep.UPLOAD_REPORT) {
            Logger.d("uploadDiagnoseReport fail,enablediag="+enabled);
            return;
        }

        // Set before the upload, so any later call returns at the guard.
        step = DiagnoseStep.NONE;
        try {
            // Android's DEFAULT flags wrap the output into lines, and this wrapped text is the one
            // both sent and signed.
            String info = new String(Base64.encode(log.toString().getBytes("utf-8"), Base64.DEFAULT), "utf-8");
            JSONObject json = new JSONObject();
            int accessType = HostConfig.getInstance().getPort();
            json.put("accessType", accessType);
            long uid = UserSession.getInstance().getUser().uid;
            json.put("uid", uid);
            // The timestamp is in seconds, not ms.
            long ts = System.currentTimeMillis() / 1000;
            json.put("timestamp", ts);
            String version = String.valueOf(5005006);
            json.put("version", version);
            json.put("info", info);
            // The signature covers a fixed prefix and then accessType, uid, ts, version and info
            // joined with no separator, so changing any field or their order changes the
            // signature.
            String signature = KeyUtils.sign("<DIAG_SIGN_SALT>" + String.valueOf(accessType) + String.valueOf(uid) + String.valueOf(ts) + version + info);
            json.put("signature", signature);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
            Request request = (new Request.Builder()).url(uploadUrl).post(body).build();
            Response r = HttpClientProvider.getClient().newCall(request).execute();
            if (r.isSuccessful()) {
                byte[] respData = r.body().bytes();
                String dataString = new String(respData, "utf-8");
                Logger.d("uploadDiagnoseReport response:" + dataString);
                JSONObject response = new JSONObject(dataString);
                // Success needs both an HTTP success code and "ok" in the ret field; otherwise the
                // data field is passed on as the failure text.
                if ("ok".equals(response.optString("ret"))) {
                    reportProgress(1, 1.0F);
                } else {
                    reportProgress(-1, 0, response.optString("data"));
                }
            } else {
                r.close();
                reportProgress(-1, 0, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportProgress(-1, 0, "");
            Logger.d("uploadDiagnoseReport error:" + e.getMessage());
        }
        // Reached on every path, including exceptions, so each run ends by clearing the state and
        // resuming the chat core.
        stop();
    }

    private void reportProgress(int status, double progress) {
        reportProgress(status, progress, "");
    }

    /**
     * Posts a progress event; status 0 means running, 1 done, -1 failed, and progress runs from 0
     * to 1.
     */
    private void reportProgress(int status, double progress, String description) {
        WritableMap writableMap = ReactMapFactory.createMap();
        try {
            writableMap.putInt("status", status);
            writableMap.putDouble("progress", progress);
            // The description is added only when it is non-empty; a failure that had no message
            // sends none.
            if (!TextUtils.isEmpty(description)) {
                writableMap.putString("despcription", description);
            }
            MessageQueue.getInstance().post(Message2.MessageType.DIAGNOSE_UPLOAD_PROGRESS_CHANGED, writableMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while a run is active, but enabled is set only when the background task runs,
     * not on return.
     */
    public void start() {
        if (enabled) {
            return;
        }

        // Clears the previous report, because stop() clears it only while a run is active.
        if (log.length() > 0) {
            log.delete(0, log.length());
        }

        log.append("==== diagnose start==== \n");
        // Appended directly: appendLog drops lines until enabled is set. Throws if there is no
        // user.
        log.append(String.format("user:%d,platform:android,os:%s,model:%s\n", UserSession.getInstance().getUser().uid, LogDeviceInfo.getOsVersion(), LogDeviceInfo.getModel()));
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // The chat core is paused before the checks so they test the network alone; stop()
                // resumes it.
                LilithChatInternal.stop();
                enabled = true;
                step = DiagnoseStep.CHECK_CONF;
                checkConfServers();
            }
        });
    }

    /**
     * Ends the run: later stage tasks fail their guards, the log is dropped, and the host queue is
     * cleared on a pool thread before the chat core resumes.
     */
    public void stop() {
        if (!enabled) {
            return;
        }

        enabled = false;
        if (log.length() > 0) {
            log.delete(0, log.length());
        }

        step = DiagnoseStep.NONE;
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (pendingHosts) {
                    pendingHosts.clear();
                    successCount = 0;
                }
                LilithChatInternal.resume();
            }
        });
    }

    /**
     * Open to other classes; lines are timestamped and dropped whenever no run is active.
     */
    public void appendLog(String line) {
        if (enabled) {
            String f = String.format("%s %s \n", TimeAgoUtils.formatTime(System.currentTimeMillis()), line);
            log.append(f);
        }
    }

}
