package com.galnotra.sdk.server;

/**
 * Part of the stand-in for the account SDK's servers (see AccountServer): the log service's token endpoint (/api/sdk/sls/token). Filled by the reporting issue.
 * Routes are added with server.route(path, request -> json).
 */
public final class LogRoutes {
    private LogRoutes() {
    }

    public static void register(AccountServer server) {
    }
}
