/*
 * Checks that reports reach their services. In the SDK's process, the game's reports go to every
 * enabled reporter, or only to the one named by its ReporterConstants key, and role info and
 * install logs are written to the kept cache files. The SDK's trace, error and game logs reach the
 * producer after the log token, and the token is fetched again when it expires.
 * ThreadSleepSystemClock is installed as a shadow for every test. Services are checked through
 * ShadowLog messages, and producer output through the cache files read by kept.
 */
package com.galnotra.sdk;

import static com.galnotra.sdk.ServicesTestKit.await;
import static com.galnotra.sdk.ServicesTestKit.kept;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.galnotra.sdk.abroad.activity.AbroadAutoLoginActivity;
import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.common.constant.ReporterConstants;
import com.galnotra.sdk.logalihelper.ConfigRefreshScheduler;
import com.galnotra.sdk.logalihelper.base.SLSCallbackInfo;
import com.galnotra.sdk.server.LogRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1 and 2 of the services: the game's reports and the SDK's logs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSleepSystemClock.class)
public class ReportingTest {

    private AppTestKit kit;

    @Before
    public void startApp() throws Exception {
        // The process and the log process are reset before the app starts, so no state from an
        // earlier test remains.
        SignInKit.newProcess();
        ServicesTestKit.newLogProcess();
        kit = AppTestKit.start();
    }

    @After
    public void closeApp() {
        kit.close();
    }

    /**
     * True when any message logged under the tag contains the text.
     */
    private static boolean logs(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** Job 1: in the SDK's process every enabled reporter hands the game's reports to its service. */
    @Test
    public void gameReportsReachEveryReportServiceInTheSdkProcess() throws Exception {
        assertTrue(kit.initConfig("svc_report_dev"));
        RemoteService game = kit.startSdkProcess();
        assertTrue(LilithSDK.getInstance().isSDKProcess());
        game.initSDKConfig("svc_report_dev");
        // Two init results are expected: the one from initConfig and the one from the game's call
        // through the remote service.
        assertTrue(kit.idleUntil(() -> kit.initResults.size() == 2, AppTestKit.WAIT_MS));
        game.initReportCenter();
        // The install log is kept only after the report center starts; await polls for it.
        assertTrue(kit.server.log + " " + kit.events, await(() -> kept(kit, "ex_cache.dat").contains("lilith_install")));
        assertTrue(logs("AdWordsConversion", "lilith_sdk_adwords_conversion_id/lilith_sdk_adwords_install_label"));

        game.report("level_up", "adj_token_7", new String[] {"level", "7"});
        assertTrue(logs("Adjust", "trackEvent AdjustEvent{adj_token_7, {new_event_name=level_up"));
        assertTrue(logs("AppsFlyerLib", "logEvent level_up"));
        assertTrue(logs("AppEventsLogger", "logEvent level_up"));
        assertTrue(logs("FirebaseAnalytics", "logEvent level_up"));

        game.reportWithRevenue("adj_rev_9", "USD", "Purchase", 4.99, new String[0]);
        assertTrue(logs("Adjust", "4.99 USD"));
        assertTrue(logs("AppEventsLogger", "logPurchase 4.99 USD"));

        // A report for one service (the game's ReporterConstants key) reaches that service only.
        game.report(ReporterConstants.ADJUST_REPORTER, "keyed_event", "adj_token_3", new String[0]);
        assertTrue(logs("Adjust", "new_event_name=keyed_event"));
        // A keyed report must not reach other services, so its name must be absent from their
        // logs.
        assertFalse(logs("AppEventsLogger", "keyed_event"));

        Bundle role = new Bundle();
        role.putSerializable("roleInfo", new RoleInfo("r9", "12"));
        game.reportRoleInfo(1, role);
        // Role info reaches the producer as an event named role_info.
        assertTrue(await(() -> kept(kit, "cp_cache.dat").contains("\"event_name\":\"role_info\"")));

        // A new player registers; back again, the player logs in.
        SignInKit.loginAsGuest(kit);
        assertTrue(logs("FirebaseAnalytics", "logEvent sign_up"));
        assertTrue(logs("AppsFlyerLib", "logEvent activation"));
        LilithSDK.getInstance().proxy.startLogin(kit.activity());
        SignInKit.launch(kit, AbroadAutoLoginActivity.class);
        assertTrue(kit.idleUntil(() -> logs("FirebaseAnalytics", "logEvent login"), AppTestKit.WAIT_MS));
    }

    /**
     * Job 2: after the token, the trace, error and game logs reach the log producer, the install
     * log carries the SDK's fields, and the token is fetched again when it runs out.
     */
    @Test
    public void sdkLogsReachTheProducerAfterTheTokenAndTheTokenIsRefreshed() throws Exception {
        // Set before initConfig, so the first token expires after 1 second.
        kit.server.store.put(LogRoutes.EXPIRATION_SECONDS, 1);
        try {
            assertTrue(kit.initConfig("svc_logs_dev"));
            assertTrue(kit.server.log + " " + kit.events, await(() -> kept(kit, "ex_cache.dat").contains("lilith_install")));
            assertTrue(kept(kit, "ex_cache.dat").contains("\"env_id\":\"svc_logs_dev\""));

            LilithSDK.getInstance().reportTraceLog("trace_tag", 0, "trace-msg");
            LilithSDK.getInstance().reportTraceLog("error_tag", 1, "error-msg");
            LilithSDK.getInstance().reportJsonToLilithImmediate("cp_event", "{\"k\":\"v\"}");
            assertTrue(kit.server.log + " " + kit.events, await(() -> kept(kit, "e_cache.dat").contains("trace-msg") && kept(kit, "e_cache.dat").contains("error-msg")));
            assertTrue(kept(kit, "cp_cache.dat").contains("\"event_name\":\"cp_event\""));

            // At least two token requests show that the token was fetched again after expiring.
            assertTrue(kit.server.log + " " + kit.events, await(() -> SignInKit.requests(kit, LogRoutes.TOKEN_PATH) >= 2));
        } finally {
            // The refresh runs on for the rest of this JVM: back to the service's usual hour.
            SLSCallbackInfo hour = new SLSCallbackInfo();
            hour.setExpiration_seconds("3600");
            ConfigRefreshScheduler.getInstance().scheduleRefresh(kit.app, hour, "");
        }
    }
}
