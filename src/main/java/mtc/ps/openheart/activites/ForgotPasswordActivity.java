/*
 * Shows a form that takes an email address and checks it against the standard email pattern. When
 * the address is valid and the network check passes, it shows only a short message; no reset
 * request is sent. Tapping the close image or pressing back ends the screen, and back also plays
 * an exit animation.
 */
package mtc.ps.openheart.activites;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import mtc.ps.openheart.R;
import mtc.ps.openheart.settings.TASK;

public class ForgotPasswordActivity extends AppCompatActivity {

    EditText eTxtEmailAddress;
    ImageView imgClose;
    Button btnResetPassword;
    AwesomeValidation mAwesomeValidation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TASK.getInstance(this);
        TASK.setStatusBarColorDark(this);
        // The locale check runs before setContentView, so the layout is inflated after it.
        TASK.getInstance(this).checkLocale();
        setContentView(R.layout.activity_forgot_password);

        imgClose = findViewById(R.id.imgClose);
        eTxtEmailAddress = findViewById(R.id.eTxtEmailAddress);
        btnResetPassword = findViewById(R.id.btnResetPassword);

        /**
         * Form Validations
         */

        mAwesomeValidation = new AwesomeValidation(ValidationStyle.TEXT_INPUT_LAYOUT);
        // This is the only rule registered, so validate() depends on the email field alone.
        mAwesomeValidation.addValidation(this, R.id.email_text_input_layout, Patterns.EMAIL_ADDRESS, R.string.err_email);

        /**
         * Image Close on Click
         */

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        /**Reset Password event on click Listener*/

        btnResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A failing validate() shows the error on the input layout and does nothing else.
                if (mAwesomeValidation.validate()) {
                    // If the connection check returns false, no message is shown here.
                    if (TASK.getInstance(ForgotPasswordActivity.this).CheckNetworkConnection()){
                        Toast.makeText(ForgotPasswordActivity.this, getResources().getString(R.string.soon), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called right after finish() so this exit uses these animations instead of the default.
        overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.push_out_to_bottom);
    }
}
