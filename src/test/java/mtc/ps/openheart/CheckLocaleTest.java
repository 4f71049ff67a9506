package mtc.ps.openheart;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

import mtc.ps.openheart.activites.SplashActivity;
import mtc.ps.openheart.settings.OHAPP;

import static org.junit.Assert.assertEquals;

/**
 * TASK.checkLocale's rule for "setting_language", run by the app's start (SplashActivity): no
 * choice (-1) follows the device locale and stores it, 0 is Arabic, anything else English as 1.
 */
public class CheckLocaleTest extends AppTestBase {

    @Test
    public void languageFollowsTheDeviceUntilChosenThenTheStoredChoice() {
        //  stored before, device locale, stored after, shown app name
        Object[][] cases = {
                {null, "ar", 0, "قلب مفتوح"},
                {null, "en", 1, "Open Heart"},
                {0, "en", 0, "قلب مفتوح"},
                {7, "ar", 1, "Open Heart"},
        };
        for (Object[] c : cases) {
            String label = c[0] + "/" + c[1];
            if (c[0] == null) {
                OHAPP.getInstance().getSharedPreferences("open_heart_pref_settings", Context.MODE_PRIVATE)
                        .edit().remove("setting_language").commit();
            } else {
                OHAPP.getInstance().getSharedPreferencesSettings().writeInt("setting_language", (Integer) c[0]);
            }
            Locale.setDefault(new Locale((String) c[1]));
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertEquals(label, c[2], OHAPP.getInstance().getSharedPreferencesSettings().readInt("setting_language"));
            assertEquals(label, (Integer) c[2] == 0 ? "ar" : "en", Locale.getDefault().getLanguage());
            assertEquals(label, c[3], ((TextView) splash.findViewById(R.id.txtAppName)).getText().toString());
        }
    }
}
