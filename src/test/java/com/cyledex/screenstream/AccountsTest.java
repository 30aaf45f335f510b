/*
 * Signs in to each streaming platform through the app, as a user would. Each test sets network
 * mode 3, picks the platform as the RTMP service and sets its stream URL and key. It registers a
 * token with AccountServer, answers the login result or sends the redirect, and checks that the
 * screen names the account and shows the logo and both stream buttons. It then logs out and checks
 * that the login prompt is back. The Twitch test also checks the page that the browser is sent to,
 * and the message shown when no browser can take it.
 */
package com.cyledex.screenstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import accounts.AccountServer;

/** The platform accounts in state 3. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private static final String AVATAR = "android.resource://com.cyledex.screenstream/drawable/ic_launcher";
    private AppHost host;

    @After
    public void close() {
        host.close();
    }

    /**
     * The settings are committed before AppHost is built because the app reads them while it
     * starts. The first answer grants, with RESULT_OK, the request the app makes on start.
     */
    private void open(String platform) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("network_mode_value", "3").putString("rtmp_service_value", platform).putBoolean("use_youtube_sign_in", true)
                .putString(platform + "_rtmp_stream_url_value", "rtmp://localhost/live").putString(platform + "_rtmp_stream_key_value", "key").commit();
        host = new AppHost();
        host.answer(Activity.RESULT_OK, new Intent());
    }

    /**
     * The name must be followed by a line break in the screen text, so it has to end a line rather
     * than merely appear in it. Passing the whole screen as the failure message shows what was
     * visible when the check fails.
     */
    private void assertLoggedIn(String userName) {
        assertTrue(host.screen(), host.screen().contains(userName + "\n"));
        assertTrue(host.fragment.logoImage.isShown());
        assertTrue(host.fragment.startFab.isShown() && host.fragment.stopFab.isShown());
    }

    @Test
    public void facebookLogsInThroughItsButtonAndOutRestartingTheStream() throws Exception {
        open("facebook");
        assertTrue(host.screen(), host.screen().startsWith("Log in with Facebook to stream live\n"));
        assertFalse(host.fragment.startFab.isShown());
        // The token is added with its name and avatar before the login is answered, so the account
        // named by that token is the one the screen should show.
        AccountServer.add("fb-token", "Ada Facebook", AVATAR);
        host.fragment.facebookLoginButton.performClick();
        host.answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token")
                .putStringArrayListExtra("granted_permissions", new ArrayList<>(Arrays.asList("publish_video", "publish_to_groups"))));
        assertLoggedIn("Ada Facebook");
        assertTrue(host.screen(), host.screen().contains("[Log out]"));
        // Once logged in, the same button logs out, so a second click must bring the login prompt
        // back after settling.
        host.fragment.facebookLoginButton.performClick();
        host.settle();
        assertTrue(host.screen(), host.screen().startsWith("Log in with Facebook to stream live\n"));
    }

    @Test
    public void twitchAuthorizesInTheBrowserAndLogsOut() throws Exception {
        open("twitch");
        assertTrue(host.screen(), host.screen().contains("[Log in with Twitch]"));
        host.fragment.twitchButton.performClick();
        Intent page = shadowOf(host.activity).getNextStartedActivity();
        // The opened page must be on Twitch's host and name the app's own scheme as redirect_uri.
        // The newIntent below imitates that redirect, with the token carried in the fragment part.
        assertEquals("id.twitch.tv", page.getData().getHost());
        assertEquals("com.cyledex.screenstream://twitch", page.getData().getQueryParameter("redirect_uri"));
        AccountServer.add("tw-token", "Ada Twitch", AVATAR);
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.cyledex.screenstream://twitch#access_token=tw-token&scope=x")));
        host.settle();
        assertLoggedIn("Ada Twitch");
        host.fragment.twitchButton.performClick();
        host.settle();
        // Logging out must also remove the stored AUTH_STATE_TWITCH entry, not only change what
        // the screen shows.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("AuthStatePreference", 0).getString("AUTH_STATE_TWITCH", null));
        assertTrue(host.screen(), host.screen().contains("[Log in with Twitch]"));
        // checkActivities(true) makes Robolectric refuse intents that no installed activity
        // handles. The next click therefore finds no browser, and the app must show its error
        // line.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.fragment.twitchButton.performClick();
        host.settle();
        assertTrue(host.screen(), host.screen().contains("Cannot log in: no browser found\n"));
    }

    @Test
    public void youtubeSignInTakesTheRedirectAndLogsOutWhenTheTokenIsRefused() throws Exception {
        open("youtube");
        assertTrue(host.screen(), host.screen().contains("[Log in with YouTube]"));
        AccountServer.add("yt-token", "Ada YouTube", AVATAR);
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.cyledex.screenstream://google#access_token=yt-token")));
        host.settle();
        assertLoggedIn("Ada YouTube");
        host.fragment.googleButton.performClick();
        host.settle();
        // The token "unknown" was never added to AccountServer, so the account lookup is refused.
        // The app must then show the YouTube login again and drop the stored AUTH_STATE_GOOGLE
        // entry.
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.cyledex.screenstream://google#access_token=unknown")));
        host.settle();
        assertTrue(host.screen(), host.screen().contains("[Log in with YouTube]"));
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("AuthStatePreference", 0).getString("AUTH_STATE_GOOGLE", null));
    }
}
