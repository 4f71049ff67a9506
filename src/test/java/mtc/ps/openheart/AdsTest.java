/*
 * Checks two things. When no ad is served, ChatActivity hides its banner and still shows the
 * thread's user name in its toolbar. Leaving SettingActivity with back starts MainActivity. The
 * account is registered on the gateway server and stored as logged in before any screen is built.
 */
package mtc.ps.openheart;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import mtc.ps.openheart.activites.ChatActivity;
import mtc.ps.openheart.activites.MainActivity;
import mtc.ps.openheart.activites.SettingActivity;
import mtc.ps.openheart.modules.ChatThread;
import mtc.ps.openheart.settings.OHAPP;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: the ad stand-in serves no ad; the banner hides and the screens carry on. */
public class AdsTest extends AppTestBase {

    @Test
    public void job20NoAdHidesTheBannerAndBackStillLeavesSettings() throws Exception {
        JSONObject me = register("Ads", "01/02/1990");
        storeAccount(me);
        // Thread 1001 with user 9100, named "Other", with no unread messages; the toolbar title
        // checked below comes from this username.
        ChatThread thread = new ChatThread(1001, me.getInt("id"), 9100, "", "Other", "", "", false, 0);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(OHAPP.getInstance(), ChatActivity.class).putExtra("object", thread)).create();
        ChatActivity chat = controller.get();
        View banner = chat.findViewById(R.id.adView);
        banner.setVisibility(View.VISIBLE);   // the layout starts it GONE; the stand-in's answer is still queued
        controller.start().resume().visible();
        // Idling runs the queued main-thread work, including the ad result, before the banner is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("Other", ((TextView) chat.findViewById(R.id.txtToolBarTitle)).getText().toString());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Lets the settings screen's timers run before back is pressed.
        passTime(100);
        settings.onBackPressed();   // shows the interstitial only if one loaded
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
