/*
 * Tests the links on LoginActivity. The forgot-password text opens ForgotPasswordActivity, which
 * checks the email field: it shows an error for a bad address and a "soon" toast for a good one,
 * and closes by its close icon or by back. The terms text opens a VIEW intent to the browser.
 * openForgotPassword captures the intent started by the login screen and builds the next activity
 * from it. findByText finds a view by its shown text.
 */
package mtc.ps.openheart;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import mtc.ps.openheart.activites.ForgotPasswordActivity;
import mtc.ps.openheart.activites.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginLinksTest extends AppTestBase {

    private ForgotPasswordActivity openForgotPassword() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.txtForgotPassword).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
        // Building from the captured intent gives the new activity the same intent and extras the
        // login screen sent.
        return Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
    }

    @Test
    public void forgotPasswordChecksTheAddressThenSaysSoon() {
        ForgotPasswordActivity forgot = openForgotPassword();
        TextInputLayout field = forgot.findViewById(R.id.email_text_input_layout);
        EditText email = forgot.findViewById(R.id.eTxtEmailAddress);
        View reset = forgot.findViewById(R.id.btnResetPassword);

        // The three invalid inputs are an empty field, an address with nothing after "@", and an
        // address with no "@".
        for (String invalid : new String[]{"", "name@", "name.mail.example"}) {
            email.setText(invalid);
            reset.performClick();
            // The input itself is the assertion message, so a failure names the case. For example,
            // "name@" must leave the err_email text on the layout.
            assertEquals(invalid, forgot.getString(R.string.err_email), String.valueOf(field.getError()));
            // A failed check must not toast, so the latest toast stays null through the whole
            // loop.
            assertNull(ShadowToast.getLatestToast());
        }
        email.setText("name@mail.example");
        reset.performClick();
        // A valid address clears the error left by the last invalid one.
        assertNull(field.getError());
        assertEquals(forgot.getString(R.string.soon), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeAndBackLeaveForgotPassword() {
        ForgotPasswordActivity forgot = openForgotPassword();
        forgot.findViewById(R.id.imgClose).performClick();
        // The close icon finishes the activity rather than starting another.
        assertTrue(forgot.isFinishing());

        // A fresh screen is opened because the first one is already finishing.
        ForgotPasswordActivity again = openForgotPassword();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void termsAndPolicyOpenInTheBrowser() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The terms link is found by its displayed string, not by an id.
        TextView terms = findByText(login.getWindow().getDecorView(), login.getString(R.string.terms_policy));
        terms.performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The exact data string is checked, so a change to the link text in code breaks this test.
        assertEquals("http://privacy.example/app/", browser.getDataString());
    }

    /**
     * Searches depth first in pre-order and returns the first TextView whose whole text equals
     * text exactly. It returns null when none matches. A ViewGroup with no children yields null
     * for its branch, and the search goes on with the next sibling.
     */
    private static TextView findByText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
