package com.galnotra.sdk.server;

/**
 * Part of the stand-in for the account SDK's servers (see AccountServer): the account API's pay endpoints (pay extension, purchase). Filled by the purchase issue.
 * Routes are added with server.route(path, request -> json).
 */
public final class PayRoutes {
    private PayRoutes() {
    }

    public static void register(AccountServer server) {
    }
}
