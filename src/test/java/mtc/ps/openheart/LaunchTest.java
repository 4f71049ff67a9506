/*
 * Tests what SplashActivity does at launch. On a first run it turns notifications on and stores
 * language 1 in the settings preferences, then opens LoginActivity only after a delay. With a
 * stored account it opens MainActivity instead, and leaving early opens nothing. Each test builds
 * the splash with Robolectric, lets time pass with passTime, and reads the next started intent
 * from the activity's shadow.
 */
package mtc.ps.openheart;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import mtc.ps.openheart.activites.LoginActivity;
import mtc.ps.openheart.activites.MainActivity;
import mtc.ps.openheart.activites.SplashActivity;
import mtc.ps.openheart.settings.OHAPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    @Test
    public void firstRunTurnsNotificationsOnAndOpensLoginAfterTwoSeconds() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertTrue(OHAPP.getInstance().getSharedPreferencesSettings().readBoolean("setting_notification"));
        assertEquals(1, OHAPP.getInstance().getSharedPreferencesSettings().readInt("setting_language"));
        passTime(1000);
        // After 1000 ms nothing has been started yet, so the switch is delayed.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // With 2100 ms passed in total, the launch has fired. The delay therefore lies between one
        // and two point one seconds.
        passTime(1100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loggedInOpensMain() throws Exception {
        // The account is registered and stored before the splash is created, so the splash sees a
        // logged-in user when it starts.
        storeAccount(register("Launch", "01/02/1990"));
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        passTime(2100);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void leavingWithinTwoSecondsOpensNothing() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        passTime(500);
        // Back is pressed and the lifecycle runs through destroy while the delay is still pending.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Enough time passes for any pending launch to fire. The null next intent shows that
        // leaving cancelled it.
        passTime(2000);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
