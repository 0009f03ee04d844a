// Stand-in for the account SDK's servers (see the class comment and the README's stand-in table).
package com.galnotra.sdk.server;

import com.galnotra.sdk.BroadcastActions;
import com.galnotra.sdk.logalihelper.SlsSigner;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Part of the stand-in for the account SDK's servers (see AccountServer): the services' endpoints,
 * the log service's token (/api/sdk/sls/token) and the captcha check (304).
 * <p>
 * Token: a signed request (app_id, os_type, channel_id, lang, version, nonce_str, env_id, sign)
 * or a user's refresh (app_id, app_uid, app_token, env_id) gets fresh temporary log keys, the log
 * project and stores, and their lifetime in seconds; a wrong sign or user token is refused (404).
 * The store key {@link #EXPIRATION_SECONDS} sets the lifetime (default 3600), {@link #REFUSALS} a
 * number of coming requests to refuse, as a service that is down would.
 */
public final class LogRoutes {
    public static final String TOKEN_PATH = "/api/sdk/sls/token";
    public static final String EXPIRATION_SECONDS = "sls.expiration_seconds";
    public static final String REFUSALS = "sls.refusals";

    private LogRoutes() {
    }

    public static void register(AccountServer server) {
        server.route(TOKEN_PATH, request -> token(server, request));
        server.route(BroadcastActions.ApiEndpoints.CAPTCHA_PATH, request -> captcha(server, request));
    }

    /**
     * Captcha, for a signed-in user: a ticket and random string from the captcha dialog are checked
     * once (a ticket seen before is refused, code 11028); the answer carries a token for the game.
     * The notice to the game's notify_url is only written to the server's log, so notify_result
     * stays empty.
     */
    private static JSONObject captcha(AccountServer server, AccountServer.Request request) throws Exception {
        if (AccountRoutes.user(server, request.param("app_uid"), request.param("app_token")) == null) {
            return AccountServer.fail(113, "token_invalid");
        }
        String ticket = request.param("captcha_ticket");
        if (ticket.isEmpty() || request.param("captcha_randstr").isEmpty()) {
            return AccountServer.fail(11027, "captcha missing");
        }
        if (server.store.putIfAbsent("captcha." + ticket, request.param("app_uid")) != null) {
            return AccountServer.fail(11028, "captcha used");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        String notify = request.param("notify_url");
        server.log.add("captcha: " + request.param("captcha_type") + " passed, token " + token
                + (notify.isEmpty() ? "" : ", notify " + notify + " ext=" + request.param("ext")));
        return AccountServer.ok(new JSONObject().put("token", token).put("notify_result", ""));
    }

    private static synchronized JSONObject token(AccountServer server, AccountServer.Request request) throws Exception {
        int refusals = (Integer) server.store.getOrDefault(REFUSALS, 0);
        if (refusals > 0) {
            server.store.put(REFUSALS, refusals - 1);
            server.log.add("sls token: refused (service down)");
            return null;
        }
        String appId = request.param("app_id");
        if (!"POST".equals(request.method) || appId.isEmpty()) {
            return null;
        }
        if (!request.param("app_uid").isEmpty()) {
            if (AccountRoutes.user(server, request.param("app_uid"), request.param("app_token")) == null) {
                server.log.add("sls token: token of user " + request.param("app_uid") + " refused");
                return null;
            }
        } else {
            String sign = request.param("sign");
            boolean signed = false;
            for (boolean overseas : new boolean[] {true, false}) {
                String expected = SlsSigner.getInstance().buildSignature(appId, signed(request, "channel_id"), signed(request, "lang"),
                        signed(request, "nonce_str"), signed(request, "os_type"), signed(request, "version"), overseas);
                signed |= expected.toUpperCase().equals(sign);
            }
            if (!signed) {
                server.log.add("sls token: bad sign for " + appId);
                return null;
            }
        }
        String envId = request.param("env_id");
        JSONObject answer = new JSONObject();
        answer.put("access_key_id", "STS." + UUID.randomUUID().toString().replace("-", ""));
        answer.put("access_key_secret", UUID.randomUUID().toString().replace("-", ""));
        answer.put("security_token", UUID.randomUUID().toString());
        answer.put("endpoint", server.getOrigin());
        answer.put("expedite_endpoint", server.getOrigin());
        answer.put("project", "sdk-" + envId);
        answer.put("logstore", "sdk_trace");
        answer.put("sdk_error_logstore", "sdk_error");
        answer.put("dgc_project_name", "diagnose-" + envId);
        answer.put("dgc_log_store_name", "network_diagnose");
        answer.put("expiration_seconds", String.valueOf(server.store.getOrDefault(EXPIRATION_SECONDS, 3600)));
        server.log.add("sls token: issued " + answer.getString("access_key_id") + " for " + appId
                + (request.param("app_uid").isEmpty() ? "" : " user " + request.param("app_uid")));
        return answer;
    }

    /** A field as the client put it into the signed text: a field it left out was null. */
    private static String signed(AccountServer.Request request, String name) {
        String value = request.params.get(name);
        return value == null ? "null" : value;
    }
}
