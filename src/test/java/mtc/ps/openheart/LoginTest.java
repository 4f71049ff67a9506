/*
 * Drives LoginActivity through logIn, which fills the email and password fields and clicks the
 * login button. The tests then check each outcome. With the right password, the account fields are
 * written to the shared preferences and MainActivity opens. A blank field, no network, a wrong
 * password, an unreachable gateway or an unreadable answer each show a snackbar, leave the user
 * logged out and keep the form usable. The answer comes later than the click, so assertSnackbar
 * polls with waitFor, and hasSnackbar walks the view tree for a snackbar_text view with the
 * expected text.
 */
package mtc.ps.openheart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import mtc.ps.openheart.activites.LoginActivity;
import mtc.ps.openheart.activites.MainActivity;
import mtc.ps.openheart.settings.OHAPP;
import mtc.ps.openheart.settings.OHSharedPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    /**
     * Returns right after the click. Callers must wait for any result through waitFor or
     * assertSnackbar.
     */
    private LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.eTxtEmailAddress)).setText(email);
        ((EditText) login.findViewById(R.id.eTxtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void rightPasswordStoresTheAccountAndOpensMain() throws Exception {
        JSONObject account = register("Login", "15/06/1995");
        // The email is padded with spaces, yet login is expected to succeed, so surrounding blanks
        // must not break it.
        LoginActivity login = logIn(" " + account.getString("Ap_Email") + " ", "secret1");
        // Polls until the activity finishes before reading the started intent. Reading it earlier
        // could find nothing.
        waitFor(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        OHSharedPreferences stored = OHAPP.getInstance().getSharedPreferences();
        assertTrue(stored.readBoolean("is_lgoin"));
        // Every stored value is compared with what register returned or was given. This covers the
        // id, name, password and date of birth.
        assertEquals(account.getString("id"), stored.readString("id"));
        assertEquals("Login", stored.readString("Ap_Name"));
        assertEquals("secret1", stored.readString("Ap_Password"));
        assertEquals("15/06/1995", stored.readString("Ap_Dob"));
    }

    @Test
    public void emptyFieldOrNoNetworkSaySoWithoutLoggingIn() throws Exception {
        // A password of a single space must count as empty and trigger the enter-email-or-password
        // snackbar.
        LoginActivity login = logIn("someone@mail.example", " ");
        assertSnackbar(login, R.string.string_enter_email_or_password);

        ConnectivityManager connectivity = (ConnectivityManager) OHAPP.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline before any request is made.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        JSONObject account = register("Offline", "01/01/1990");
        LoginActivity offline = logIn(account.getString("Ap_Email"), "secret1");
        assertSnackbar(offline, R.string.network_error);
        // Time is passed after the snackbar to show that no delayed login still happens.
        passTime(1000);
        assertFalse(OHAPP.getInstance().getSharedPreferences().readBoolean("is_lgoin"));
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordSaysSoAndLetsTheUserTryAgain() throws Exception {
        JSONObject account = register("Wrong", "01/01/1990");
        LoginActivity login = logIn(account.getString("Ap_Email"), "secret2");
        assertSnackbar(login, R.string.string_error_email_or_password);
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
        assertTrue(login.findViewById(R.id.eTxtPassword).isEnabled());
        assertFalse(OHAPP.getInstance().getSharedPreferences().readBoolean("is_lgoin"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void unreachableGatewaySaysServerError() throws Exception {
        JSONObject account = register("Unreachable", "01/01/1990");
        int closedPort;
        // Binding port 0 takes a free port. Closing the socket at the end of the try leaves that
        // port closed, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Sends all HTTP traffic through a proxy on the closed port, so the gateway cannot be
        // reached.
        Proxy deadProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort));
        ProxySelector original = ProxySelector.getDefault();
        // The selector returns the dead proxy for every URI. connectFailed does nothing, so no
        // other route is offered.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(deadProxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            LoginActivity login = logIn(account.getString("Ap_Email"), "secret1");
            assertSnackbar(login, R.string.server_error);
            assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
            assertFalse(OHAPP.getInstance().getSharedPreferences().readBoolean("is_lgoin"));
        } finally {
            // The default selector is restored in finally, so later tests are not routed to the
            // dead proxy even when an assertion fails.
            ProxySelector.setDefault(original);
        }
    }

    @Test
    public void unreadableAnswerSaysServerErrorAndLetsTheUserTryAgain() throws Exception {
        // The gateway answers with an HTML page instead of the expected response. Because of this,
        // the email need not belong to a registered account.
        gatewayAnswers("<html>Service unavailable</html>");
        LoginActivity login = logIn("someone@mail.example", "secret1");
        assertSnackbar(login, R.string.server_error);
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
        assertTrue(login.findViewById(R.id.eTxtPassword).isEnabled());
    }

    /** Waits until the activity shows a snackbar with that text. */
    static void assertSnackbar(Activity activity, int text) throws Exception {
        // The text is resolved once, so every poll compares against the same string.
        String expected = activity.getString(text);
        waitFor(() -> hasSnackbar(activity.getWindow().getDecorView(), expected));
    }

    /**
     * Walks the tree depth first and matches a view only when its id is snackbar_text and its text
     * equals text exactly. It stops at the first match.
     */
    private static boolean hasSnackbar(View view, String text) {
        if (view.getId() == R.id.snackbar_text && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasSnackbar(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
