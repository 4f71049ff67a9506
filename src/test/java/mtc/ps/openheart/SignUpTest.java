/*
 * Drives SignUpActivity under Robolectric as a user would and checks what ends up on the device
 * and on the gateway. openSignUp reaches the screen by clicking the sign-up link on LoginActivity
 * and building SignUpActivity from the intent that click started. type writes into the EditTexts
 * and error reads back the TextInputLayout messages. One test completes a full sign-up with a
 * picked date and a cropped avatar, then checks the stored preferences, the account a gateway
 * login returns, and the served avatar. The others cover the field rules, the day/month/year date
 * rule, getTrueMonth, and an email that is already taken. Each new email embeds System.nanoTime so
 * that every run signs up a fresh address.
 */
package mtc.ps.openheart;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import mtc.ps.openheart.activites.LoginActivity;
import mtc.ps.openheart.activites.MainActivity;
import mtc.ps.openheart.activites.SignUpActivity;
import mtc.ps.openheart.settings.OHAPP;
import mtc.ps.openheart.settings.OHSharedPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTestBase {

    /**
     * Starting from the login screen also tests the link itself: the started intent must name
     * SignUpActivity and carry type 0, and the -1 default makes a missing extra fail. Building
     * SignUpActivity from that same intent hands it exactly the extras the app passes.
     */
    private static SignUpActivity openSignUp() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.txtSginUpNow).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("type", -1));
        return Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Gives null when the layout shows no error, so a test can assertNull on a field that passed
     * its rule.
     */
    private static String error(Activity activity, int layout) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    /** The avatar as a user picks it: the chooser, a picked image file, then the cropper's result. */
    static void pickAvatar(SignUpActivity screen, int width, int height) throws Exception {
        screen.findViewById(R.id.fabSelectImage).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("image/*", getContent.getType());

        // The nanoTime in the name makes every pick a new file in the activity's cache directory.
        File picked = new File(screen.getCacheDir(), "picked" + System.nanoTime() + ".png");
        // The image is deliberately not square in the full sign-up (300 by 200), so a square
        // avatar on the gateway shows that the crop step really ran.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent cropIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
        // Only create() is run, and the next line asserts that the cropper has finished by then.
        // Its result code and intent are then handed back to the sign-up screen as the cropper's
        // answer.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).create().get();
        assertTrue(crop.isFinishing());
        shadowOf(screen).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Waits until the gateway serves a square avatar for the account. */
    static void assertSquareAvatarServed(String accountId) throws Exception {
        URL url = new URL(SERVER.getBaseUrl() + "GetUserImage.aspx?userid=" + accountId);
        // Each poll opens a new connection, so the gateway is asked again until it answers 200.
        // Only then is the image read below.
        waitFor(() -> ((HttpURLConnection) url.openConnection()).getResponseCode() == 200);
        BufferedImage avatar = ImageIO.read(url);
        // Equal sides show that the 300 by 200 pick was uploaded after square cropping.
        assertEquals(avatar.getWidth(), avatar.getHeight());
    }

    @Test
    public void signUpWithPickedDateAndAvatarStoresTheAccountAndUploadsIt() throws Exception {
        SignUpActivity signUp = openSignUp();
        String email = "new" + System.nanoTime() + "@mail.example";
        type(signUp, R.id.eTxtNickName, "Newcomer");
        type(signUp, R.id.eTxtEmailAddress, email);
        type(signUp, R.id.eTxtPassword, "secret1");
        signUp.findViewById(R.id.eTxtDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so (1990, 2, 5) is 5 March 1990. The field must show
        // that as 05/03/1990, day first.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click left queued on the main looper, so the date listener has filled
        // the field before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05/03/1990", ((EditText) signUp.findViewById(R.id.eTxtDate)).getText().toString());
        pickAvatar(signUp, 300, 200);

        signUp.findViewById(R.id.btnSginUp).performClick();
        // The screen finishes only after the gateway has answered, so the test waits here before
        // reading the started activity and the preferences.
        waitFor(() -> signUp.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        OHSharedPreferences stored = OHAPP.getInstance().getSharedPreferences();
        assertTrue(stored.readBoolean("is_lgoin"));
        assertEquals(email, stored.readString("Ap_Email"));
        // No gender is chosen in this test, so this pins the value stored when none is picked.
        assertEquals("1", stored.readString("Ap_Gender"));
        // A gateway login with the same email and password proves the account was created with
        // that password. Its id must equal the id stored on the device.
        JSONObject onGateway = gateway("UserLoginAndroid", "Username", email, "Password", "secret1")
                .getJSONArray("Data").getJSONObject(0);
        assertEquals(stored.readString("id"), onGateway.getString("id"));
        assertEquals("Newcomer", onGateway.getString("Ap_Name"));
        assertEquals("05/03/1990", onGateway.getString("Ap_Dob"));
        assertSquareAvatarServed(onGateway.getString("id"));
    }

    @Test
    public void fieldRulesStopTheSignUp() throws Exception {
        SignUpActivity signUp = openSignUp();
        // With every field empty, each of the four layouts gets its own message, not just the
        // first one that fails.
        signUp.findViewById(R.id.btnSginUp).performClick();
        assertEquals(signUp.getString(R.string.err_wanted), error(signUp, R.id.nickname_text_input_layout));
        assertEquals(signUp.getString(R.string.err_email), error(signUp, R.id.email_text_input_layout));
        assertEquals(signUp.getString(R.string.err_date), error(signUp, R.id.date_text_input_layout));
        assertEquals(signUp.getString(R.string.err_more6_dights), error(signUp, R.id.password_text_input_layout));

        // A nickname of only spaces must still fail err_wanted. A five-character password must
        // fail the six-character minimum, while the email and date now pass.
        type(signUp, R.id.eTxtNickName, "  ");
        type(signUp, R.id.eTxtEmailAddress, "rule" + System.nanoTime() + "@mail.example");
        type(signUp, R.id.eTxtDate, "01/01/1990");
        type(signUp, R.id.eTxtPassword, "12345");
        signUp.findViewById(R.id.btnSginUp).performClick();
        assertEquals(signUp.getString(R.string.err_wanted), error(signUp, R.id.nickname_text_input_layout));
        assertNull(error(signUp, R.id.email_text_input_layout));
        assertNull(error(signUp, R.id.date_text_input_layout));
        assertEquals(signUp.getString(R.string.err_more6_dights), error(signUp, R.id.password_text_input_layout));
        // One second later the screen is still open and nobody is logged in, so a failed
        // validation starts no sign-up.
        passTime(1000);
        assertFalse(signUp.isFinishing());
        assertFalse(OHAPP.getInstance().getSharedPreferences().readBoolean("is_lgoin"));
    }

    @Test
    public void dateRuleTakesRealDaysInDayMonthYear() {
        SignUpActivity signUp = openSignUp();
        // The valid dates include leap days in 2024 and in 2000, which divides by 400. The invalid
        // ones include 2023 and 1900, a century not divisible by 400, along with 31 April,
        // month-first order, single digits, zero day or month, month 13, year 0990 and dashes.
        String[] valid = {"31/12/1999", "30/04/1990", "28/02/2001", "29/02/2024", "29/02/2000", "01/01/1920"};
        String[] invalid = {"31/04/1990", "30/02/2000", "29/02/2023", "29/02/1900", "12/31/1990",
                "1/2/1990", "00/01/1990", "01/00/1990", "01/13/1990", "01/01/0990", "01-01-1990"};
        for (String date : valid) {
            type(signUp, R.id.eTxtDate, date);
            signUp.findViewById(R.id.btnSginUp).performClick();
            // The date is the assertion message, so a failure names the string that broke the
            // rule.
            assertNull(date, error(signUp, R.id.date_text_input_layout));
        }
        for (String date : invalid) {
            type(signUp, R.id.eTxtDate, date);
            signUp.findViewById(R.id.btnSginUp).performClick();
            assertEquals(date, signUp.getString(R.string.err_date), error(signUp, R.id.date_text_input_layout));
        }
    }

    @Test
    public void trueMonthCountsFromOne() {
        // Calendar months 0 to 11 must come out as 1 to 12.
        for (int calendarMonth = 0; calendarMonth < 12; calendarMonth++) {
            assertEquals(calendarMonth + 1, SignUpActivity.getTrueMonth(calendarMonth));
        }
    }

    @Test
    public void takenEmailSaysEmailExists() throws Exception {
        // Registering first makes this email already taken on the gateway when the form is sent.
        JSONObject existing = register("Taken", "01/01/1990");
        SignUpActivity signUp = openSignUp();
        type(signUp, R.id.eTxtNickName, "Second");
        type(signUp, R.id.eTxtEmailAddress, existing.getString("Ap_Email"));
        type(signUp, R.id.eTxtDate, "02/02/1992");
        type(signUp, R.id.eTxtPassword, "secret2");
        signUp.findViewById(R.id.btnSginUp).performClick();
        // A taken email shows the email_exist snackbar, leaves the screen open and logs nobody in.
        LoginTest.assertSnackbar(signUp, R.string.email_exist);
        assertFalse(signUp.isFinishing());
        assertFalse(OHAPP.getInstance().getSharedPreferences().readBoolean("is_lgoin"));
    }
}
