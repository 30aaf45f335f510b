/*
 * Robolectric tests of the notice shown when free streaming time runs out. Each test starts a
 * stream through AppHost, runs the main looper past ScreenStreamService.FREE_STREAMING_TIME, and
 * checks that the service stopped and the start button is hidden. With rewarded ads on, a fully
 * watched video lifts the stop; with them off, the restart button exits the process and relaunches
 * StartupSplashActivity.
 */
package com.cyledex.screenstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cyledex.screenstream.service.ScreenStreamService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.time.Duration;

import unnamed.AppSettings;
import unnamed.RewardedAdHelper;
import unnamed.StreamControlFragment;

/** The notice once the free streaming time is up. */
@RunWith(RobolectricTestRunner.class)
public class TimeLimitTest {
    private AppHost host;

    @After
    public void close() {
        // The flag is static, so the false set by the restart test would otherwise carry into
        // later tests run in the same process.
        AppSettings.rewardedAdsEnabled = true;
        host.close();
    }

    private void streamPastTheLimit() throws Exception {
        host = new AppHost();
        host.answer(Activity.RESULT_OK, new Intent());
        host.fragment.startFab.performClick();
        // Advancing the main looper by exactly the free time lets any main-thread work timed for
        // the limit run without real waiting; refreshStatus and settle then bring the stopped
        // state onto the fragment before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenStreamService.FREE_STREAMING_TIME));
        StreamControlFragment.refreshStatus(host.fragment);
        host.settle();
        assertTrue(host.service.unsupportedDevice);
        assertEquals("STOPPED", host.service.pipelineState);
        assertFalse(host.fragment.startFab.isShown());
    }

    @Test
    public void aWatchedRewardedVideoGivesTheTimeAgain() throws Exception {
        streamPastTheLimit();
        assertTrue(host.screen(), host.screen().contains("Watch a short video to stream again.\n[Watch a video]"));
        host.fragment.rewardButton.performClick();
        // The first tap finds no ad loaded and only requests one.
        assertEquals(1, RewardedAdHelper.rewardedAd.loadRequests);
        RewardedAdHelper.rewardedAd.fill();
        host.fragment.rewardButton.performClick();
        // A video closed before its end grants nothing, so the device stays flagged as
        // unsupportedDevice.
        RewardedAdHelper.rewardedAd.finish(false);
        assertTrue(host.service.unsupportedDevice);
        RewardedAdHelper.rewardedAd.fill();
        host.fragment.rewardButton.performClick();
        // Only a fully watched video reaches the reward listener; after it, the status must read
        // Stopped with the notice hidden, and start must play again.
        RewardedAdHelper.rewardedAd.finish(true);
        StreamControlFragment.refreshStatus(host.fragment);
        host.settle();
        assertTrue(host.screen(), host.screen().startsWith("Stopped\n"));
        assertFalse(host.fragment.noticeContainer.isShown());
        host.fragment.startFab.performClick();
        assertEquals("PLAYING", host.service.pipelineState);
    }

    @Test
    public void theRestartButtonOpensTheLauncherInANewProcess() throws Exception {
        AppSettings.rewardedAdsEnabled = false;
        streamPastTheLimit();
        assertTrue(host.screen(), host.screen().contains("Restart the app to stream again.\n[Restart the app]"));
        // The manager turns System.exit into a SecurityException so the test JVM survives; the
        // empty checkPermission lets every other check pass, including the reset to null in
        // finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            host.fragment.restartButton.performClick();
            fail("the process goes on");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The relaunch intent is started before the exit, so it is still recorded on the
        // activity's shadow.
        Intent restart = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(StartupSplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
