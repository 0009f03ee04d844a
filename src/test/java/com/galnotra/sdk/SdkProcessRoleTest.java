package com.galnotra.sdk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** What the code keeps for the ":lilith_sdk" process, run in that process role. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSleepSystemClock.class)
public class SdkProcessRoleTest {

    @Test
    public void reportsFromTheGameReachTheReportServicesInTheSdkProcess() throws Exception {
        AppTestKit kit = AppTestKit.start();
        try {
            assertTrue(kit.initConfig("start_role_dev"));
            RemoteService game = kit.startSdkProcess();
            assertTrue(LilithSDK.getInstance().isSDKProcess());

            game.initSDKConfig("start_role_dev");
            assertTrue(kit.idleUntil(() -> kit.initResults.size() == 2, AppTestKit.WAIT_MS));
            game.initReportCenter();
            kit.idle();
            game.report("level_up", "adj_token_7", new String[] {"7"});
            kit.idle();

            assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(l -> l.msg.startsWith("trackEvent")));
        } finally {
            kit.close();
        }
    }
}
