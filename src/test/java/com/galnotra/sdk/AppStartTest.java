package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.galnotra.sdk.abroad.SDKRemoteAbroad;
import com.galnotra.sdk.base.model.ConfigParmsInfo;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.core.bean.ParkWayInfo;
import com.galnotra.sdk.special.uiless.LilithUILess;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Closeable;

/** The program's start: the launcher, the bound SDK service, park-way init and the SDK's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsTheSdkAndCallsMadeBeforeTheBindArriveAfterIt() throws Exception {
        AppTestKit kit = AppTestKit.prepare();
        try {
            assertNull(LilithSDK.getInstance().getRemoteService());
            LilithSDK.getInstance().initSDKConfig("start_queued_dev", kit.initCallback);

            kit.launch(Uri.parse("game://invite/42"));

            assertTrue(LilithSDK.getInstance().getRemoteService() instanceof SDKRemoteAbroad);
            assertEquals(Uri.parse("game://invite/42"), SdkRuntime.getInstance().getReporterCenter().getLaunchUri());
            assertTrue(kit.idleUntil(() -> !kit.initResults.isEmpty(), AppTestKit.WAIT_MS));
            assertTrue(kit.initResults.get(0));

            // a deep link arriving later replaces the launch link on the SDK side, also for a host
            // activity that keeps its launch intent
            LilithSDK.getInstance().reportOnNewIntent(kit.activity(), new Intent(Intent.ACTION_VIEW, Uri.parse("game://invite/43")));
            kit.idle();
            assertEquals(Uri.parse("game://invite/43"), SdkRuntime.getInstance().getReporterCenter().getLaunchUri());
        } finally {
            kit.close();
        }
    }

    @Test
    public void initSdkConfigAppliesTheParkWayConfigOrFailsWhenTheServerIsAway() throws Exception {
        AppTestKit kit = AppTestKit.start();
        try {
            assertTrue(kit.initConfig("start_config_dev"));
            assertEquals("start_config_dev", LilithSDK.getInstance().getAppId());
            assertTrue(StrategyFactory.getInstance().isLoginTypeEnabled(LoginType.TYPE_GOOGLE_LOGIN));
            assertNotNull(StrategyFactory.loginStrategies.get(LoginType.TYPE_GOOGLE_LOGIN));
            assertTrue(StrategyFactory.getInstance().isPayTypeEnabled(PayType.TYPE_GOOGLE));
            assertNotNull(StrategyFactory.payStrategies.get(PayType.TYPE_GOOGLE));
            assertTrue(kit.server.requests.get(0).path.endsWith("/park/parkway/start_config_dev.json"));
            // a QQ app id is kept without its "tencent" prefix, and a bare one as it is
            for (String id : new String[] {"tencent1101", "1101"}) {
                ParkWayInfo info = new Gson().fromJson("{\"qq\":{\"qq_app_id\":\"" + id + "\"}}", ParkWayInfo.class);
                assertEquals("1101", new ConfigAssembler().fillConfigParms(new ConfigParmsInfo(), info).getQqAppId());
            }

            try (Closeable away = kit.serverAway()) {
                assertFalse(kit.initConfig("start_config_dev"));
            }
        } finally {
            kit.close();
        }
    }

    @Test
    public void theGamesObserverReceivesTheSdkBroadcasts() throws Exception {
        AppTestKit kit = AppTestKit.start();
        try {
            // startInit (39), sent when the launcher reports its creation
            assertTrue(kit.idleUntil(() -> kit.hasUpdate(39), AppTestKit.WAIT_MS));
            assertTrue(kit.initConfig("start_observer_dev"));

            // an unbind without a signed-in user ends in a failed bind result (4), also asked
            // through the UI-less variant the game's calls use
            LilithSDK.getInstance(LilithUILess.class).unBind(kit.activity(), LoginType.TYPE_FACEBOOK_LOGIN);
            kit.drive(500, AppTestKit.WAIT_MS);
            assertTrue(kit.idleUntil(() -> kit.hasUpdate(4), AppTestKit.WAIT_MS));
            assertEquals(false, kit.update(4)[0]);
        } finally {
            kit.close();
        }
    }
}
