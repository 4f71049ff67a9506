/*
 * Exercises SignUpActivity in its edit-profile mode, reached the way a user reaches it: the
 * account is stored as logged in, then SettingActivity's edit row is tapped and the intent it
 * starts is followed. The tests check that the stored fields are prefilled, that a new name and an
 * avatar are saved, that the upload dialog closes even after the screen pauses, and that another
 * account's e-mail is refused. Results are checked in the app's preferences, by toasts and
 * snackbars, and by logging in to the gateway again.
 */
package mtc.ps.openheart;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;
import mtc.ps.openheart.activites.SettingActivity;
import mtc.ps.openheart.activites.SignUpActivity;
import mtc.ps.openheart.settings.OHAPP;
import mtc.ps.openheart.settings.OHSharedPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditProfileTest extends AppTestBase {

    /** Logged in as the account, on the edit screen. */
    private static SignUpActivity openEditProfile(JSONObject account) throws Exception {
        // Storing the account writes the logged-in preferences that both SettingActivity and the
        // edit form read.
        storeAccount(account);
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        settings.findViewById(R.id.relativeEditProfile).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        // The default of -1 makes this fail if the type extra is missing. Type 1 is the edit mode
        // the tests below expect.
        assertEquals(1, next.getIntExtra("type", -1));
        // The screen is built from the captured intent so that it receives the same type extra.
        return Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
    }

    private static String text(SignUpActivity screen, int field) {
        return ((EditText) screen.findViewById(field)).getText().toString();
    }

    @Test
    public void editProfileShowsTheStoredFieldsAndSavesTheNewName() throws Exception {
        JSONObject account = register("Before", "07/08/1991");
        SignUpActivity edit = openEditProfile(account);
        // A button labelled save_changes instead of the sign-up text confirms the screen is in
        // edit mode.
        assertEquals(edit.getString(R.string.save_changes), ((Button) edit.findViewById(R.id.btnSginUp)).getText().toString());
        assertEquals("Before", text(edit, R.id.eTxtNickName));
        assertEquals(account.getString("Ap_Email"), text(edit, R.id.eTxtEmailAddress));
        assertEquals("07/08/1991", text(edit, R.id.eTxtDate));
        assertTrue(((RadioButton) edit.findViewById(R.id.rBtnMale)).isChecked());

        ((EditText) edit.findViewById(R.id.eTxtNickName)).setText("After");
        edit.findViewById(R.id.btnSginUp).performClick();
        // Saving runs asynchronously, and the screen finishing marks the end of the update.
        waitFor(() -> edit.isFinishing());
        assertEquals(edit.getString(R.string.update_done), ShadowToast.getTextOfLatestToast());
        assertEquals("After", OHAPP.getInstance().getSharedPreferences().readString("Ap_Name"));
        // A fresh gateway login with the same credentials shows the new name was saved there and
        // the birthday left as it was.
        JSONObject onGateway = gateway("UserLoginAndroid", "Username", account.getString("Ap_Email"), "Password", "secret1")
                .getJSONArray("Data").getJSONObject(0);
        assertEquals("After", onGateway.getString("Ap_Name"));
        assertEquals("07/08/1991", onGateway.getString("Ap_Dob"));
    }

    @Test
    public void changedAvatarIsUploadedAndShownNextTime() throws Exception {
        JSONObject account = register("Avatar", "01/01/1990");
        SignUpActivity edit = openEditProfile(account);
        // The picked image is 200 by 320, not square. The check below expects the gateway to serve
        // a square avatar for this account.
        SignUpTest.pickAvatar(edit, 200, 320);
        edit.findViewById(R.id.btnSginUp).performClick();
        SignUpTest.assertSquareAvatarServed(account.getString("id"));
        waitFor(() -> edit.getString(R.string.update_done).equals(ShadowToast.getTextOfLatestToast()));

        SignUpActivity again = openEditProfile(account);
        // The reopened screen loads the stored avatar, and progressBar2 turning GONE marks that
        // load as finished.
        waitFor(() -> again.findViewById(R.id.progressBar2).getVisibility() == View.GONE);
    }

    @Test
    public void leavingTheScreenDuringTheAvatarUploadStillClosesItsDialog() throws Exception {
        SignUpActivity edit = openEditProfile(register("Leaver", "01/01/1990"));
        SignUpTest.pickAvatar(edit, 200, 200);
        edit.findViewById(R.id.btnSginUp).performClick();
        // The latest dialog is the upload progress dialog the click opened.
        Dialog uploading = ShadowDialog.getLatestDialog();
        // The activity is paused while the upload is still running, and its dialog must still be
        // dismissed when the upload ends.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(edit);
        waitFor(() -> !uploading.isShowing());
    }

    @Test
    public void emailOfAnotherAccountSaysEmailExists() throws Exception {
        JSONObject other = register("Other", "01/01/1990");
        JSONObject account = register("Mine", "01/01/1990");
        SignUpActivity edit = openEditProfile(account);
        ((EditText) edit.findViewById(R.id.eTxtEmailAddress)).setText(other.getString("Ap_Email"));
        edit.findViewById(R.id.btnSginUp).performClick();
        // An e-mail already used by another account brings a snackbar, and the screen stays open.
        LoginTest.assertSnackbar(edit, R.string.email_exist);
        assertFalse(edit.isFinishing());
        OHSharedPreferences stored = OHAPP.getInstance().getSharedPreferences();
        // The refused e-mail is not written to preferences, so the account's own e-mail is still
        // stored.
        assertEquals(account.getString("Ap_Email"), stored.readString("Ap_Email"));
    }
}
