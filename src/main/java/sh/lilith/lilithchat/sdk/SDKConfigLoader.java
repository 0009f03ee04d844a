/*
 * Fetches the environment configuration over HTTP and models it. loadConfig posts the params as a
 * form and expects a JSON body whose result is "success". It parses env_info into a ServerEnvInfo
 * through createFromServerEnvInfo and returns null on any failure. ServerEnvInfo round-trips
 * through JSON: its String constructor reads the snake_case keys that toString writes, which is
 * how EnvConfigManager stores a full snapshot in preferences. All requests go through one shared
 * OkHttpClient.
 */
package sh.lilith.lilithchat.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.log.ErrorLogger;
import sh.lilith.lilithchat.lib.log.Logger;

public class SDKConfigLoader {

    /**
     * One IM endpoint. toJSONObject uses the snake_case keys that both the ServerEnvInfo parser
     * and EnvConfigManager's reader accept.
     */
    public static class IMConfigModel {
        public String imHost;
        public int imPort;
        public int detectPort;

        public JSONObject toJSONObject() throws JSONException {
            JSONObject jsobj = new JSONObject();
            jsobj.put("host", imHost);
            jsobj.put("port", imPort);
            jsobj.put("detect_port", detectPort);
            return jsobj;
        }
    }

    /**
     * Built through the no-arg constructor, the fields default to null or 0; each setter returns
     * this so calls chain.
     */
    public static class ServerEnvInfo {
        public List<IMConfigModel> imConfigs;
        public List<String> bizConfigs;
        /**
         * Parsed and serialised, but no chained setter sets it, so an info built with setters
         * keeps 0.
         */
        public int bizDetectPort;
        public String imProtoVersion;
        public int accessType;
        public String name;
        public String md5;
        public long gameId;

        public ServerEnvInfo() {
        }

        public ServerEnvInfo setAccessType(int type) {
            this.accessType = type;
            return this;
        }

        public ServerEnvInfo setBizConfigs(List<String> configs) {
            this.bizConfigs = configs;
            return this;
        }

        public ServerEnvInfo setImConfigs(List<IMConfigModel> configs) {
            this.imConfigs = configs;
            return this;
        }

        public ServerEnvInfo setImProtoVersion(String version) {
            this.imProtoVersion = version;
            return this;
        }

        public ServerEnvInfo setGameId(long gameId) {
            this.gameId = gameId;
            return this;
        }

        public ServerEnvInfo setMd5(String md5) {
            this.md5 = md5;
            return this;
        }

        public ServerEnvInfo setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Parses the snake_case JSON form. A list stays null when its key is absent, and IM
         * entries that aren't objects are skipped. biz_detect_port and game_id use strict getters,
         * so a missing key throws JSONException, which createFromServerEnvInfo turns into null.
         */
        public ServerEnvInfo(String info) throws JSONException {
            JSONObject infoObj = new JSONObject(info);

            accessType = infoObj.optInt("access_type");

            {//IM config
                JSONArray jsonArray = infoObj.optJSONArray("im_configs");
                if (jsonArray != null) {
                    List<IMConfigModel> array = new ArrayList<>();
                    IMConfigModel item;
                    JSONObject jsonObject;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.optJSONObject(i);

                        if (jsonObject != null) {
                            item = new IMConfigModel();
                            item.imHost = jsonObject.optString("host");
                            item.imPort = jsonObject.optInt("port");
                            item.detectPort = jsonObject.optInt("detect_port");
                            array.add(item);
                        }
                    }

                    imConfigs = array;
                }
            }
            {//Biz config
                JSONArray array = infoObj.optJSONArray("biz_configs");

                if (array != null) {
                    List<String> bizList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        bizList.add(array.optString(i));
                    }
                    bizConfigs = bizList;
                }
            }
            bizDetectPort = infoObj.getInt("biz_detect_port");

            // optString gives an empty string, not null, for a missing key, and applySettings then
            // chooses proto version 0.
            imProtoVersion = infoObj.optString("im_proto_version");

            name = infoObj.optString("name");

            md5 = infoObj.optString("md5");

            gameId = infoObj.getLong("game_id");
        }

        @Override
        public String toString() {
            try {
                JSONObject infoObj = new JSONObject();

                infoObj.put("access_type", accessType);
                {
                    JSONArray jsonArray = new JSONArray();

                    if (imConfigs != null) {
                        for (IMConfigModel configModel : imConfigs) {
                            jsonArray.put(configModel.toJSONObject());
                        }
                    }

                    infoObj.put("im_configs", jsonArray);
                }
                {
                    JSONArray array = new JSONArray();

                    if (bizConfigs != null) {
                        for (String bizConfig : bizConfigs) {
                            array.put(bizConfig);
                        }
                    }

                    infoObj.put("biz_configs", array);
                }
                infoObj.put("biz_detect_port", bizDetectPort);

                if (imProtoVersion != null) {
                    infoObj.put("im_proto_version", imProtoVersion);
                }

                infoObj.put("name", name);

                infoObj.put("md5", md5);

                infoObj.put("game_id", gameId);

                return infoObj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "{}";
        }
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpClient sOkHttpClient;

    /**
     * load sdk config
     *
     * @param url
     * @param params return null means failed
     */
    public static ServerEnvInfo loadConfig(String url, JSONObject params) {
        // Each param becomes a form field holding its string value; getString turns numbers such
        // as user_id into text. A key that can't be read is skipped.
        FormBody.Builder builder = new FormBody.Builder();

        Iterator<String> keys = params.keys();
        String key;
        while (keys.hasNext()) {
            key = keys.next();

            try {
                builder.add(key, params.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        Logger.log("Load SDK config url = %s", url);
        ServerEnvInfo result = null;
        try {
            // execute blocks the calling thread until the response or a timeout; fetchConfig calls
            // it from worker or scheduler threads.
            Response response = getOkHttpClient().newCall(request).execute();

            if (response.isSuccessful()) {
                ResponseBody body = response.body();

                if (body != null) {
                    String responseStr = body.string();

                    Logger.log("Load SDK config = %s", responseStr);
                    JSONObject responseObj = new JSONObject(responseStr);

                    // getString throws if result is missing; that and any other exception land in
                    // the catch and leave result null. A result other than "success" also gives
                    // null, without logging.
                    if ("success".equals(responseObj.getString("result"))) {
                        result = createFromServerEnvInfo(responseObj.getJSONObject("env_info").toString());
                    }
                }
            } else {
                // A non-2xx response logs its status code and body, for example "code=503,<body>",
                // under a throttled log type.
                String extra = "code=" + response.code();
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    extra += ("," + responseBody.string());
                }
                ErrorLogger.logThrottled(extra, "llc_log_type_get_server_host");
            }
        } catch (Exception e) {
            Logger.log("Load SDK config = %s", e.toString());
            e.printStackTrace();
            ErrorLogger.logThrottled(e.toString(), "llc_log_type_get_server_host");
        }
        return result;
    }

    /**
     * Lazily builds the shared client under the class lock, with up to 5 idle connections kept 1
     * minute, a 5 s connect timeout and 20 s read and write timeouts.
     */
    public static OkHttpClient getOkHttpClient() {
        if (sOkHttpClient == null) {
            synchronized (SDKConfigLoader.class) {
                if (sOkHttpClient == null) {
                    sOkHttpClient = new OkHttpClient.Builder()
                            .connectionPool(new ConnectionPool(5,
                                    1, TimeUnit.MINUTES))
                            .connectTimeout(5L, TimeUnit.SECONDS)
                            .readTimeout(20L, TimeUnit.SECONDS)
                            .writeTimeout(20L, TimeUnit.SECONDS)
                            .build();
                }
            }
        }

        return sOkHttpClient;
    }

    /**
     * Returns null for null or empty input and for any parse failure, so callers only need a null
     * check.
     */
    public static ServerEnvInfo createFromServerEnvInfo(String info) {
        if (TextUtils.isEmpty(info)) {
            return null;
        }

        ServerEnvInfo server = null;
        try {
            server = new ServerEnvInfo(info);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return server;
    }
}
