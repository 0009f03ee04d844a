/*
 * Checks that CrashRoutineManager keeps only its first initialize. After a second call with
 * session 8, starting the routine must log exactly one CrashRoutine line that names session 7.
 */
package com.dravovik.crashsight;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.dravovik.crashsight.service.CrashRoutineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashRoutineManagerTest {

    @Test
    public void initializedRoutineStartsOnce() {
        CrashRoutineManager.initialize(RuntimeEnvironment.getApplication(), 7, 60, 1, true);
        // If this call replaced the first, no log line would mention session 7 and the count would
        // be 0.
        CrashRoutineManager.initialize(RuntimeEnvironment.getApplication(), 8, 60, 1, true);
        CrashRoutineManager.getInstance().startRoutine();
        long starts = ShadowLog.getLogsForTag("CrashRoutine").stream()
                .filter(log -> log.msg.contains("session 7")).count();
        assertEquals(1, starts);
    }
}
