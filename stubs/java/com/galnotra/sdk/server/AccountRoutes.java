// Stand-in for the account SDK's sign-in API on its server (part of the AccountServer stand-in): accounts, tokens, mailed codes, bindings, share links.
package com.galnotra.sdk.server;

import com.galnotra.sdk.BroadcastActions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the stand-in for the account SDK's servers (see AccountServer): the account API's sign-in
 * endpoints (version check, login, auto-login reset, register, account checks, codes, passwords,
 * bind/unbind, Vietnam real name) and the share link (a link to the sent pool id), answering from
 * what is sent. It issues users and tokens, keeps accounts and bindings (AccountServer.store
 * "accounts"), writes each verification code it "mails" to the server's log, and refuses every
 * activation code and, while the version check asks for one, every login or register that would
 * make a new account (150, as a refused code).
 * Answers: {"code":0,"msg":"","data":{...}}; a refusal is {"code":n,"msg":key}, the key being what
 * the SDK's ServerErrorCodeManager turns into text.
 */
public final class AccountRoutes {

    /** The server's accounts, codes and settings (AccountServer.store "accounts"). */
    public static final class Accounts {
        public final Map<Long, Account> byUid = new ConcurrentHashMap<>();
        /** Verification code last sent, by account (e-mail). */
        public final Map<String, String> codes = new ConcurrentHashMap<>();
        /** Tokens handed out for a verified code: token to account. */
        public final Map<String, String> codeTokens = new ConcurrentHashMap<>();
        final AtomicLong nextUid = new AtomicLong(100001);
        /** The terms version the version check announces. */
        public volatile long eulaVersion = 1;
        /** Whether the version check asks new players for an activation code. */
        public volatile boolean activationCodeRequired;
        /** The newest game version: a lower sent version is told to upgrade. */
        public volatile long latestVersion;
        /** A maintenance notice: while set, logins are refused with it (no link). */
        public volatile String maintenance;
    }

    /** One account: a guest (device), an account name or e-mail with a password, and bound sign-ins. */
    public static final class Account {
        public final long appUid;
        public final long uid;
        public volatile String appToken;
        public volatile String accessToken;
        public volatile String deviceId;
        public volatile String name;
        /** Encoded password (md5 hex, as the SDK sends it); "" when none is set. */
        public volatile String pass = "";
        /** Third-party sign-ins: login type to open id. */
        public final Map<Integer, String> bindings = new ConcurrentHashMap<>();
        public volatile boolean realName;
        /** Marked unsafe for payments: login answers charge_limit.is_safe 1 (the SDK reads 0 as safe). */
        public volatile boolean chargeLimited;

        Account(long appUid) {
            this.appUid = appUid;
            this.uid = appUid + 900000;
            this.appToken = token();
            this.accessToken = token();
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountRoutes() {
    }

    public static Accounts accounts(AccountServer server) {
        return (Accounts) server.store.computeIfAbsent("accounts", k -> new Accounts());
    }

    /** The account with this uid and token, or null (for the other routes' token checks). */
    public static Account user(AccountServer server, String appUid, String appToken) {
        Account a = accounts(server).byUid.get(parseLong(appUid));
        return a != null && a.appToken.equals(appToken) ? a : null;
    }

    /** An account with a name (or e-mail) and an encoded password, as a player made it earlier. */
    public static Account addAccount(AccountServer server, String name, String encodedPass) {
        Account a = create(accounts(server));
        a.name = name;
        a.pass = encodedPass;
        return a;
    }

    public static void register(final AccountServer server) {
        final Accounts accounts = accounts(server);
        server.route(BroadcastActions.ApiEndpoints.VERSION_PATH, r -> {
            long version = parseLong(r.param("version"));
            boolean upgrade = accounts.latestVersion > version;
            return AccountServer.ok(new JSONObject()
                    .put("upgrade", upgrade).put("notify", upgrade)
                    .put("msg", upgrade ? "version " + accounts.latestVersion + " is out" : "")
                    .put("url", upgrade ? server.getOrigin() + "/download" : "")
                    .put("is_code_necessary", accounts.activationCodeRequired)
                    .put("code_url", accounts.activationCodeRequired ? server.getOrigin() + "/activation" : "")
                    .put("eula_version", accounts.eulaVersion));
        });
        server.route(BroadcastActions.ApiEndpoints.LOGIN_PATH, r -> login(server, accounts, r));
        server.route(BroadcastActions.ApiEndpoints.RESET_AUTO_LOGIN_PATH, r -> {
            Account a = user(server, r.param("app_uid"), r.param("app_token"));
            if (a == null) {
                return refuse(113, "token_invalid");
            }
            a.appToken = token();
            return AccountServer.ok(new JSONObject().put("app_token", a.appToken));
        });
        server.route(BroadcastActions.ApiEndpoints.REGISTER_PATH, r -> {
            if (accounts.activationCodeRequired || !r.param("activation_code").isEmpty()) {
                return refuseActivation(server, r.param("activation_code"));
            }
            String name = r.param("player_id");
            if (name.isEmpty() || r.param("pass").isEmpty()) {
                return refuse(100, "bad_request");
            }
            if (byName(accounts, name) != null) {
                return refuse(103, "account_exists");
            }
            Account a = create(accounts);
            a.name = name;
            a.pass = r.param("pass");
            return AccountServer.ok(answer(a, true));
        });
        server.route(BroadcastActions.ApiEndpoints.CHECK_ACCOUNT_PATH, r -> {
            Account a = byName(accounts, r.param("account"));
            if (a == null) {
                return refuse(903, "account_not_found");
            }
            return AccountServer.ok(new JSONObject().put("has_app_uid", true).put("has_pass", !a.pass.isEmpty()));
        });
        server.route(BroadcastActions.ApiEndpoints.LILITH_SEND_CODE_PATH, r -> {
            String account = server.decrypt(r.param("account"));
            if (!account.contains("@")) {
                return refuse(100, "bad_request");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            accounts.codes.put(account, code);
            server.log.add("verification code for " + account + ": " + code);
            return AccountServer.ok(null);
        });
        server.route(BroadcastActions.ApiEndpoints.LILITH_VERIFY_CODE_PATH, r -> {
            String account = r.param("account");
            if (!codeMatches(accounts, account, r.param("code"))) {
                return refuse(116, "code_wrong");
            }
            String token = token();
            accounts.codeTokens.put(token, account);
            return AccountServer.ok(new JSONObject().put("token", token));
        });
        server.route(BroadcastActions.ApiEndpoints.LILITH_CODE_RESET_PASS_PATH, r -> {
            String account = r.param("account");
            if (!account.equals(accounts.codeTokens.get(r.param("token"))) || r.param("pass").isEmpty()) {
                return refuse(116, "code_wrong");
            }
            Account a = byName(accounts, account);
            if (a == null && accounts.activationCodeRequired) {
                return refuseActivation(server, "");
            }
            if (a == null) {
                a = create(accounts);
                a.name = account;
            }
            a.pass = r.param("pass");
            return AccountServer.ok(new JSONObject().put("app_token", a.appToken));
        });
        server.route(BroadcastActions.ApiEndpoints.LILITH_OLDPASS_SET_PASS_PATH, r -> {
            Account a = user(server, r.param("app_uid"), r.param("app_token"));
            if (a == null) {
                return refuse(113, "token_invalid");
            }
            if (a.name == null || !a.name.equals(r.param("account")) || !a.pass.equals(r.param("old_pass"))) {
                return refuse(113, "pass_wrong");
            }
            a.pass = r.param("pass");
            return AccountServer.ok(null);
        });
        AccountServer.Route bindAccount = r -> {
            Account a = user(server, r.param("app_uid"), r.param("app_token"));
            if (a == null) {
                return refuse(113, "token_invalid");
            }
            // An account name with a password (register-and-bind), or an e-mail proven by its code.
            String name = r.params.containsKey("account") ? r.param("account") : r.param("player_id");
            boolean proven = name.equals(accounts.codeTokens.get(r.param("token")));
            if (name.isEmpty() || (!proven && r.param("pass").isEmpty())) {
                return refuse(100, "bad_request");
            }
            if (name.contains("@") && !proven) {
                return refuse(116, "code_wrong");
            }
            Account owner = byName(accounts, name);
            if (owner != null && owner != a) {
                return refuse(12006, "already_bound");
            }
            a.name = name;
            if (r.param("pass").matches("[0-9a-f]{32}")) {
                a.pass = r.param("pass");
            }
            return AccountServer.ok(answer(a, false).put("player_id", name));
        };
        server.route(BroadcastActions.ApiEndpoints.BIND_V2_PATH, bindAccount);
        server.route(BroadcastActions.ApiEndpoints.BIND_PATH, r -> {
            Account a = user(server, r.param("app_uid"), r.param("app_token"));
            if (a == null) {
                return refuse(113, "token_invalid");
            }
            int type = (int) parseLong(r.param("type"));
            String openId = r.param("player_id");
            if (openId.isEmpty() || r.param("pass").isEmpty()) {
                return refuse(100, "bad_request");
            }
            Account owner = byBinding(accounts, type, openId);
            if (owner != null && owner != a) {
                return refuse(12006, "already_bound");
            }
            a.bindings.put(type, openId);
            return AccountServer.ok(answer(a, false));
        });
        server.route(BroadcastActions.ApiEndpoints.UNBIND_PATH, r -> {
            Account a = user(server, r.param("app_uid"), r.param("app_token"));
            if (a == null) {
                return refuse(113, "token_invalid");
            }
            int type = (int) parseLong(r.param("type"));
            if (type == 1 ? a.name == null : !a.bindings.containsKey(type)) {
                return refuse(122, "not_bound");
            }
            if (type == 1) {
                a.name = null;
                a.pass = "";
            } else {
                a.bindings.remove(type);
            }
            return AccountServer.ok(new JSONObject().put("app_uid", a.appUid).put("app_token", a.appToken));
        });
        server.route(BroadcastActions.ApiEndpoints.SHARELINK_PATH, r -> r.param("pool_id").isEmpty() ? refuse(100, "bad_request")
                : new JSONObject().put("code", 0).put("msg", "success")
                        .put("data", new JSONArray().put(server.getOrigin() + "/share/" + r.param("pool_id"))));
        server.route(BroadcastActions.ApiEndpoints.RN_AUTH_VIETNAM_PATH, r -> {
            Account a = user(server, r.param("app_uid"), r.param("app_token"));
            if (a == null) {
                return refuse(113, "token_invalid");
            }
            for (String field : new String[] {"name", "birthday", "identity_code"}) {
                if (r.param(field).isEmpty()) {
                    return refuse(100, "bad_request");
                }
            }
            a.realName = true;
            return AccountServer.ok(new JSONObject().put("result", "success"));
        });
    }

    private static JSONObject login(AccountServer server, Accounts accounts, AccountServer.Request r) throws Exception {
        if (accounts.maintenance != null) {
            return refuse(100, accounts.maintenance).put("maint", new JSONObject().put("is_maint", 0).put("msg", accounts.maintenance));
        }
        String code = r.param("activation_code");
        if (!code.isEmpty()) {
            return refuseActivation(server, code);
        }
        int type = (int) parseLong(r.param("type"));
        String playerId = r.param("player_id");
        String pass = r.param("pass");
        Account a;
        boolean reg = false;
        if (type == 0) {
            // guest: the device's id
            if (playerId.isEmpty()) {
                return refuse(100, "bad_request");
            }
            a = null;
            for (Account each : accounts.byUid.values()) {
                if (playerId.equals(each.deviceId)) {
                    a = each;
                }
            }
            if (a == null) {
                a = create(accounts);
                a.deviceId = playerId;
                reg = true;
            }
        } else if (type == 7) {
            // auto login: the saved uid and token
            a = accounts.byUid.get(parseLong(playerId));
            if (a == null || !a.appToken.equals(pass)) {
                return refuse(113, "token_invalid");
            }
        } else if (type == 1) {
            // account name or e-mail: a password, a mailed code, or a verified code's token
            String name = playerId.isEmpty() ? r.param("account") : playerId;
            a = byName(accounts, name);
            boolean proven = name.equals(accounts.codeTokens.get(r.param("token"))) || codeMatches(accounts, name, pass);
            if (!proven) {
                if (a == null) {
                    return refuse(903, "account_not_found");
                }
                if (a.pass.isEmpty() || !a.pass.equals(pass)) {
                    return refuse(113, "pass_wrong");
                }
            } else if (a == null) {
                a = create(accounts);
                a.name = name;
                reg = true;
            }
            // a new session: the token other devices keep for auto login no longer works
            a.appToken = token();
        } else if (type > 1 && type <= 13) {
            // a third-party sign-in: its open id (and its access token as pass)
            if (playerId.isEmpty() || pass.isEmpty()) {
                return refuse(100, "bad_request");
            }
            a = byBinding(accounts, type, playerId);
            if (a == null) {
                a = create(accounts);
                a.bindings.put(type, playerId);
                reg = true;
            }
        } else {
            return refuse(100, "bad_request");
        }
        if (reg && accounts.activationCodeRequired) {
            // a new player while the version check asks for an activation code: refused as a code is
            accounts.byUid.remove(a.appUid);
            return refuseActivation(server, code);
        }
        return AccountServer.ok(answer(a, reg));
    }

    private static JSONObject answer(Account a, boolean reg) throws Exception {
        JSONArray bindings = new JSONArray();
        JSONArray lilith = new JSONArray();
        if (a.name != null) {
            bindings.put(1);
            lilith.put(new JSONObject().put("type", 0).put("id", a.name).put("lilith_id", "L" + a.appUid)
                    .put("has_pass", !a.pass.isEmpty()));
        }
        for (Integer type : a.bindings.keySet()) {
            bindings.put(type.intValue());
        }
        JSONObject data = new JSONObject()
                .put("app_uid", a.appUid).put("app_token", a.appToken).put("is_reg", reg)
                .put("uid", a.uid).put("access_token", a.accessToken)
                .put("region", "SG").put("ip", "127.0.0.1").put("open_id", "o" + a.appUid)
                .put("bindings", bindings).put("lilith_bindings", lilith)
                .put("identity", new JSONObject().put("is_rn", a.realName).put("is_adult", false))
                .put("charge_limit", new JSONObject().put("is_safe", a.chargeLimited ? 1 : 0).put("limit_devices", 0));
        if (a.name != null && a.name.contains("@")) {
            data.put("email", a.name);
        }
        if (a.bindings.containsKey(2)) {
            data.put("fb_nickname", a.bindings.get(2));
        }
        if (a.bindings.containsKey(9)) {
            data.put("gpl_nickname", a.bindings.get(9));
        }
        return data;
    }

    private static JSONObject refuseActivation(AccountServer server, String code) throws Exception {
        server.log.add("activation code refused: " + code);
        return refuse(150, "activation_refused");
    }

    /** A refusal: code and message key, no data (the SDK then reads "code" from the body). */
    private static JSONObject refuse(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static Account create(Accounts accounts) {
        Account a = new Account(accounts.nextUid.getAndIncrement());
        accounts.byUid.put(a.appUid, a);
        return a;
    }

    private static Account byName(Accounts accounts, String name) {
        for (Account a : accounts.byUid.values()) {
            if (name != null && name.equalsIgnoreCase(a.name)) {
                return a;
            }
        }
        return null;
    }

    private static Account byBinding(Accounts accounts, int type, String openId) {
        for (Account a : accounts.byUid.values()) {
            if (openId.equals(a.bindings.get(type))) {
                return a;
            }
        }
        return null;
    }

    private static boolean codeMatches(Accounts accounts, String account, String code) {
        String sent = accounts.codes.get(account);
        return sent != null && sent.equals(code);
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static String token() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
