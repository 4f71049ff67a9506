/*
 * Checks the app's Facebook sign-in path. A profile is signed in through LoginManager, the
 * Facebook button on LoginActivity is clicked, and the test waits for the screen to finish. It
 * then checks what was stored in preferences and the account the gateway holds for that profile.
 * Logging out after each test keeps one test's profile out of the next.
 */
package mtc.ps.openheart;

import android.content.Intent;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import mtc.ps.openheart.activites.LoginActivity;
import mtc.ps.openheart.activites.MainActivity;
import mtc.ps.openheart.settings.OHAPP;
import mtc.ps.openheart.settings.OHSharedPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FacebookLoginTest extends AppTestBase {

    @After
    public void signOutOfFacebook() {
        // Without this, the next test's sign-in would start with the previous profile still signed
        // in.
        LoginManager.getInstance().logOut();
    }

    /** Signs the profile in to the Facebook stand-in and clicks the app's Facebook button. */
    private LoginActivity facebookLogin(JSONObject profile) throws Exception {
        LoginManager.getInstance().signIn(profile);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.connectWithFbButton).performClick();
        // The login finishes only after the gateway has answered, so this polls for it.
        waitFor(() -> login.isFinishing());
        return login;
    }

    @Test
    public void facebookProfileStoresTheAccountAndOpensMain() throws Exception {
        // nanoTime gives a new Facebook id on each run, so each run registers a new account.
        String fbId = "fb" + System.nanoTime();
        LoginActivity login = facebookLogin(new JSONObject().put("id", fbId).put("name", "Face Book")
                .put("email", fbId + "@fb.example").put("gender", "male").put("birthday", "03/25/1990"));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        OHSharedPreferences stored = OHAPP.getInstance().getSharedPreferences();
        assertTrue(stored.readBoolean("is_lgoin"));
        assertEquals("Face Book", stored.readString("Ap_Name"));
        assertEquals(fbId + "@fb.example", stored.readString("Ap_Email"));
        assertEquals(fbId, stored.readString("Ap_Facebook_ID"));
        // Gender "male" is stored as "1".
        assertEquals("1", stored.readString("Ap_Gender"));
        // The MM/dd/yyyy birthday 03/25/1990 is stored as 25/03/1990.
        assertEquals("25/03/1990", stored.readString("Ap_Dob"));
    }

    /** Facebook gives MM/dd/yyyy; the gateway keeps the dd/MM/yyyy the app sends, and ages it. */
    @Test
    public void birthdayReachesTheGatewayAsDayMonthYear() throws Exception {
        // 12/01/1990 only passes if day and month are really swapped, and 02/29/2000 checks a leap
        // day.
        String[][] cases = {{"12/01/1990", "01/12/1990"}, {"02/29/2000", "29/02/2000"}, {"10/31/1985", "31/10/1985"}};
        for (String[] c : cases) {
            String fbId = "fb" + System.nanoTime();
            facebookLogin(new JSONObject().put("id", fbId).put("name", "Birthday")
                    .put("gender", "female").put("birthday", c[0]));
            // No e-mail shared: the account is id@mail.example, with the Facebook id as its password.
            JSONObject onGateway = gateway("UserLoginAndroid", "Username", fbId + "@mail.example", "Password", fbId)
                    .getJSONArray("Data").getJSONObject(0);
            assertEquals(c[1], onGateway.getString("Ap_Dob"));
            // Every year in these cases is 2000 or earlier, so an age of at least 20 shows the
            // gateway read the year from the reordered date.
            assertTrue(onGateway.getInt("Ap_Dob_Age") >= 20);
            // Gender "female" is stored on the gateway as "0".
            assertEquals("0", onGateway.getString("Ap_Gender"));
        }
    }
}
