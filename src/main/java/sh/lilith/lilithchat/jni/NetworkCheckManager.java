/*
 * Times connections to the configured default hosts and to an image server through native calls,
 * keeps the quickest host for building the environment URL, and keeps a bounded log of check
 * messages. checkHosts starts one worker task per host through ThreadHelper, and each task reports
 * back through appendLog and updateFastest. Those two methods and getEnvUrl all take the one
 * shared lock, so the tasks can finish in any order. Until some host check has succeeded,
 * getEnvUrl falls back to the first default host.
 */
package sh.lilith.lilithchat.jni;

import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sh.lilith.lilithchat.common.network.NetworkMonitor;
import sh.lilith.lilithchat.im.storage.CheckResult;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.f.Logger;
import sh.lilith.lilithchat.sdk.SDKConfigLoader;
import sh.lilith.lilithchat.sdk.SdkSettings;

/**
 * 该类用于判断各域名、配置地址连接情况
 */
public class NetworkCheckManager {
    public static final NetworkCheckManager instance = new NetworkCheckManager();
    private final Lock lock = new ReentrantLock();
    /**
     * Host and measured time of the quickest successful check so far; null until one succeeds, and
     * only touched under lock.
     */
    private Pair<String, Long> fastest;
    private List<CheckResult<String, Long, Boolean>> hostCheckResults = new ArrayList<>();
    private List<CheckResult<SDKConfigLoader.IMConfigModel, Long, Boolean>> configCheckResults = new ArrayList<>();
    private List<String> logLines = new ArrayList<>();
    public static native long testConnection( String host, String port);
    public static native long testConnectionNoLoop(String host, String port, int connectTimeout);
    public static native long testImServerAccessible(String host, String port, int connectTimeout);

    private NetworkCheckManager(){}

    public static NetworkCheckManager getInstance() {
        return instance;
    }

    public void checkHosts(){
        // Nothing starts while offline, so fastest keeps whatever value it had before.
        if (!NetworkMonitor.isNetworkConnected(LilithChatInternal.getAppContext())) {
            return;
        }
        for (final String host : SdkSettings.defaultHosts) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    final Uri uri = Uri.parse("https://" + host);
                    final String port = uri.getPort() != -1 ? String.valueOf(uri.getPort()) : uri.getScheme();
                    long result = NetworkCheckManager.testConnection(uri.getHost(), port);
                    final String msg = String.format(Locale.getDefault(), "checkIMConfig host = %s, time = %d", host, result);
                    Logger.info(msg);
                    appendLog(msg);
                    // -1 means the check failed; any other time is offered as a candidate for
                    // fastest.
                    if (result != -1){
                        Pair<String, Long> pair = new Pair<>(host, result);
                        updateFastest(pair);
                    }
                }
            });
        }
    }

    public String getEnvUrl(){
        lock.lock();
        try {
            return "https://" + (fastest != null ? fastest.first : SdkSettings.defaultHosts.get(0)) + "/api/im/env";
        } finally {
            lock.unlock();
        }
    }

    public void appendLog(String s){
        lock.lock();
        try {
            // Once the log holds more than 200 lines the oldest is dropped before adding, so it
            // peaks at 201: 201 lines drop to 200, then grow back to 201.
            if (logLines.size() > 200) {
                logLines.remove(0);
            }
            logLines.add(s);
        }finally {
            lock.unlock();
        }

    }

    public void updateFastest(Pair<String, Long> result){
        if (result == null) return;
        lock.lock();
        try {
            // The first successful result is taken as-is, whatever its time.
            if (fastest == null) {
                fastest = result;
                return;
            }
            // Only a strictly smaller time replaces the current host; on a tie the host that
            // reported first stays.
            if(result.second < fastest.second){
                fastest = result;
            }
        }finally {
            lock.unlock();
        }
    }


    /**
     * 检测图片服务器是否可用
     */
    public void checkImageServer() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                long cost = NetworkCheckManager.testConnectionNoLoop("images.cdn.example", String.valueOf(80), 3000);
                // Only a positive cost sets ready; zero or a negative result marks the server
                // unavailable.
                if (cost > 0) {
                    SdkSettings.getInstance().ready = true;
                } else {
                    SdkSettings.getInstance().ready = false;
                }
            }
        });
    }

}
