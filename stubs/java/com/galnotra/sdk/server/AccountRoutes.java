package com.galnotra.sdk.server;

/**
 * Part of the stand-in for the account SDK's servers (see AccountServer): the account API's sign-in endpoints (version check, login, register, account checks, codes, passwords, bind/unbind, real name, captcha), on the shared user and token store (AccountServer.store). Filled by the sign-in issue.
 * Routes are added with server.route(path, request -> json).
 */
public final class AccountRoutes {
    private AccountRoutes() {
    }

    public static void register(AccountServer server) {
    }
}
