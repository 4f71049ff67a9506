/*
 * Drives one form that either creates an account or edits the stored profile, chosen by the
 * integer "type" extra: 1 means editing and any other value means sign-up. onCreate binds the
 * views, registers the validation rules and click listeners, and in edit mode fills the fields
 * from the app's shared preferences. Pressing the main button validates, checks the network and
 * posts either the sign-up or the update request through the shared Volley queue, whose callbacks
 * write profile data back to preferences. A picked photo is cropped square, kept in imageFile and
 * flagged in isImageChanged, which decides whether uploadPhoto runs alongside or after the text
 * request. signingUp and savingChages lock and unlock the form around requests, and mDialog holds
 * the upload progress dialog that onDestroy dismisses.
 */
package mtc.ps.openheart.activites;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.signature.StringSignature;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.leo.simplearcloader.ArcConfiguration;
import com.leo.simplearcloader.SimpleArcDialog;
import com.leo.simplearcloader.SimpleArcLoader;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.hawk.Hawk;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import mtc.ps.openheart.R;
import mtc.ps.openheart.settings.Config;
import mtc.ps.openheart.settings.OHAPP;
import mtc.ps.openheart.settings.TASK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose mode is fixed once in onCreate from the "type" extra; most fields are view
 * references bound there and read later by the listeners and network callbacks.
 */
public class SignUpActivity extends AppCompatActivity {


    EditText eTxtEmailAddress, eTxtPassword, eTxtMobileNumber, eTxtDate, eTxtNickName;
    Button btnSginUp;
    SimpleArcLoader progressBar, progressBar2;
    Animation anim, anim2;
    CoordinatorLayout activity_sign_up;
    AwesomeValidation mAwesomeValidation;
    ImageView imgClose, imgEditBack;
    CircularImageView userImage;
    RadioButton rBtnMale, rBtnFeMale;
    RadioGroup genderRadioGroup;
    Calendar myCalendar;
    /**
     * Request code that lets onActivityResult tell the image chooser's result apart from the
     * cropper's own request code.
     */
    private static final int SELECT_IMAGE = 2311;
    private final String boundary = "apiclient-" + System.currentTimeMillis();
    FloatingActionButton fabSelectImage;
    LinearLayout logo_name_layout, image_layout;
    TextView txtType;
    /**
     * A value of 1 puts the screen in edit-profile mode; the extra defaults to 0, which means
     * sign-up.
     */
    int type;
    /**
     * Becomes true only after a cropped image has been decoded and shown; both submit paths read
     * it to decide whether to upload the photo.
     */
    Boolean isImageChanged = false;
    ArcConfiguration configuration;
    /**
     * Progress dialog of whichever upload is running; the callbacks check it for null because
     * onDestroy clears it.
     */
    SimpleArcDialog mDialog = null;
    boolean isAttatced = false;
    /**
     * Cropped image file taken from the cropper result and passed to uploadPhoto; it stays null
     * until a crop succeeds.
     */
    File imageFile;

    /**
     * Binds the views, hides the image-edit controls, registers the validation rules and
     * listeners, then sets the screen up for edit or sign-up mode depending on type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TASK.getInstance(this).checkLocale();
        TASK.getInstance(this).setStatusBarColorDark(this);
        setContentView(R.layout.activity_sign_up);
        // Lifts all main-thread strict-mode checks, so disk or network work done on the UI thread
        // is neither reported nor penalised.
        StrictMode.ThreadPolicy policy =
                new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        imgClose = findViewById(R.id.imgClose);
        eTxtEmailAddress = findViewById(R.id.eTxtEmailAddress);
        eTxtPassword = findViewById(R.id.eTxtPassword);
        eTxtMobileNumber = findViewById(R.id.eTxtMobileNumber);
        eTxtDate = findViewById(R.id.eTxtDate);
        eTxtNickName = findViewById(R.id.eTxtNickName);
        genderRadioGroup = findViewById(R.id.genderRadioGroup);
        btnSginUp = findViewById(R.id.btnSginUp);
        progressBar = findViewById(R.id.progressBar);
        activity_sign_up = findViewById(R.id.activity_sign_up);
        userImage = findViewById(R.id.userImage);
        imgEditBack = findViewById(R.id.imgEditBack);
        fabSelectImage = findViewById(R.id.fabSelectImage);
        logo_name_layout = findViewById(R.id.logo_name_layout);
        image_layout = findViewById(R.id.image_layout);
        progressBar2 = findViewById(R.id.progressBar2);
        txtType = findViewById(R.id.txtType);
        // The edit overlay and picker button start hidden; the mode branch further down decides
        // which of them to show.
        fabSelectImage.setVisibility(View.INVISIBLE);
        imgEditBack.setVisibility(View.GONE);
        progressBar2.setVisibility(View.VISIBLE);
        fabSelectImage.hide();
        myCalendar = Calendar.getInstance();
        type = getIntent().getIntExtra("type", 0);
        anim2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate);
        // With the TEXT_INPUT_LAYOUT style each rule is attached to a wrapping input layout id,
        // and validate() checks them all together when the button is pressed.
        mAwesomeValidation = new AwesomeValidation(ValidationStyle.TEXT_INPUT_LAYOUT);
        // Passes when the nickname has at least one non-whitespace character, so an empty or
        // blank-only name fails.
        mAwesomeValidation.addValidation(this, R.id.nickname_text_input_layout, "^(?=\\s*\\S).*$", R.string.err_wanted);
        mAwesomeValidation.addValidation(this, R.id.email_text_input_layout, Patterns.EMAIL_ADDRESS, R.string.err_email);
        // Accepts any 9 to 14 characters; this pattern does not require digits.
        mAwesomeValidation.addValidation(this, R.id.mobile_text_input_layout, "^.{9,14}$", R.string.err_phone);
        // Accepts dd/MM/yyyy with each day range matched to its month and 29/02 only in leap
        // years: "29/02/2024" and "29/02/2000" pass, while "29/02/2023", "29/02/1900" and
        // "31/04/1990" fail. The year must start with a non-zero digit.
        mAwesomeValidation.addValidation(this, R.id.date_text_input_layout, "^(?:(?:(?:0[1-9]|1\\d|2[0-8])/(?:0[1-9]|1[0-2])|(?:29|30)/(?:0[13-9]|1[0-2])|31/(?:0[13578]|1[02]))/[1-9]\\d{3}|29/02/(?:[1-9]\\d(?:0[48]|[2468][048]|[13579][26])|(?:[2468][048]|[13579][26])00))$", R.string.err_date);
        // The password needs six or more characters of any kind.
        mAwesomeValidation.addValidation(this, R.id.password_text_input_layout, "^.{6,}$", R.string.err_more6_dights);
        rBtnMale = findViewById(R.id.rBtnMale);
        rBtnFeMale = findViewById(R.id.rBtnFeMale);
        // Closing finishes with the slide-down transition; overridePendingTransition has to follow
        // finish to replace the default exit animation.
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.pull_up_from_bottom,
                        R.anim.push_out_to_bottom);
            }
        });
        // Opens a picker seeded from myCalendar; the chosen date reaches the field through the
        // date listener and updateLabel.
        eTxtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(SignUpActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // earliest selectable date is one hundred years back
                Calendar c = Calendar.getInstance();
                c.add(Calendar.YEAR, -100);
                long hundredYearsAgo = c.getTimeInMillis();
                // With these bounds the picker cannot return a future date or one more than a
                // hundred years in the past.
                datePickerDialog.getDatePicker().setMinDate(hundredYearsAgo);
                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                datePickerDialog.show();
            }
        });
        // Tapping the avatar reveals the edit overlay and picker button; tapping the overlay hides
        // them again.
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgEditBack.setVisibility(View.VISIBLE);
                fabSelectImage.show();

            }
        });
        imgEditBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgEditBack.setVisibility(View.GONE);
                fabSelectImage.hide();

            }
        });
        // The preset text is 11 characters long, inside the 9 to 14 range of the mobile rule; edit
        // mode overwrites it with the stored number below.
        eTxtMobileNumber.setText("face_mobile");
        if (OHAPP.getInstance().getSharedPreferences().readString("Ap_Facebook_ID").equals("")) {
            findViewById(R.id.mobile_text_input_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.mobile_text_input_layout).setVisibility(View.GONE);
        }
        // Edit mode loads the current avatar and fills every field from preferences, leaving
        // password and mobile read-only.
        if (type == 1) {
            progressBar2.setVisibility(View.VISIBLE);
            imgEditBack.setVisibility(View.VISIBLE);
            // The random UUID signature gives each load a new cache key, so the avatar is fetched
            // again instead of being reused from Glide's cache; the id in the URL comes from the
            // preferences written at sign-up.
            Glide.with(this)
                    .load(Config.LOAD_IMAGE_USER_URL + OHAPP.getInstance().getSharedPreferences().readString("id"))
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.deafult_avatar)
                    .signature(new StringSignature(UUID.randomUUID().toString()))
                    .into(new BitmapImageViewTarget(userImage) {
                        // Runs once the bitmap arrives: it shows the bitmap, hides the overlay and
                        // spinner, and sets isAttatced.
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            userImage.setImageBitmap(resource);
                            imgEditBack.setVisibility(View.GONE);
                            progressBar2.setVisibility(View.GONE);
                            isAttatced = true;
                        }
                    });


            eTxtNickName.setText(OHAPP.getInstance().getSharedPreferences().readString("Ap_Name"));
            eTxtEmailAddress.setText(OHAPP.getInstance().getSharedPreferences().readString("Ap_Email"));
            eTxtPassword.setText(OHAPP.getInstance().getSharedPreferences().readString("Ap_Password"));
            eTxtPassword.setEnabled(false);
            eTxtMobileNumber.setText(OHAPP.getInstance().getSharedPreferences().readString("Ap_Mobile"));
            eTxtMobileNumber.setEnabled(false);

            eTxtDate.setText(OHAPP.getInstance().getSharedPreferences().readString("Ap_Dob"));
            // A stored gender of "1" selects male; any other stored value selects female.
            if (OHAPP.getInstance().getSharedPreferences().readString("Ap_Gender").equals("1")) {
                rBtnMale.setChecked(true);
                rBtnFeMale.setChecked(false);
            } else {
                rBtnMale.setChecked(false);
                rBtnFeMale.setChecked(true);
            }
            // Both modes hide the logo block and show the image area; only the title, the button
            // text and the picker visibility differ.
            logo_name_layout.setVisibility(View.GONE);
            image_layout.setVisibility(View.VISIBLE);
            txtType.setText(getResources().getString(R.string.edit_profile));
            btnSginUp.setText(getResources().getString(R.string.save_changes));
        } else {

            // Sign-up mode shows the picker button at once, since there is no existing avatar to
            // load.
            logo_name_layout.setVisibility(View.GONE);
            image_layout.setVisibility(View.VISIBLE);
            progressBar2.setVisibility(View.GONE);
            txtType.setText(getResources().getString(R.string.txtSginUp));
            btnSginUp.setText(getResources().getString(R.string.txtSginUp));
            imgEditBack.setVisibility(View.VISIBLE);
            fabSelectImage.show();

        }
        fabSelectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_image)), SELECT_IMAGE);
            }
        });


        // A request is sent only when every validation rule passes and the network check succeeds;
        // otherwise a rule error or a network toast is shown.
        btnSginUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard(SignUpActivity.this);
                if (mAwesomeValidation.validate()) {
                    if (TASK.getInstance(SignUpActivity.this).CheckNetworkConnection()) {
                        // The token can be null before Firebase issues one; signUp's parameters
                        // turn null into an empty string.
                        String token = FirebaseInstanceId.getInstance().getToken();
                        String gender = "";
                        // Gender is "1" for male, "0" for female, and stays empty if neither
                        // button is checked.
                        if (genderRadioGroup.getCheckedRadioButtonId() == R.id.rBtnMale) {

                            gender = "1";
                        } else if (genderRadioGroup.getCheckedRadioButtonId() == R.id.rBtnFeMale)
                            gender = "0";

                        // Removes every space in the address, not only the leading and trailing
                        // ones.
                        String email = eTxtEmailAddress.getText().toString().replace(" ", "");
                        // In edit mode the profile update and the photo upload are started back to
                        // back, so the two requests run independently of each other.
                        if (type == 1) {
                            saveChanges(eTxtNickName.getText().toString().trim(),
                                    email,
                                    eTxtPassword.getText().toString().trim(),
                                    gender,
                                    eTxtDate.getText().toString().trim());
                            if (isImageChanged) {
                                if (imageFile != null) {
                                    uploadPhoto(imageFile);
                                } else {
                                    // Reached when the change flag is set but no file is held; the
                                    // text update has already been sent.
                                    Toast.makeText(SignUpActivity.this, getResources().getString(R.string.change_selected_image), Toast.LENGTH_SHORT).show();
                                }

                            }
                        } else {
                            signUp(eTxtNickName.getText().toString().trim(),
                                    email,
                                    eTxtPassword.getText().toString().trim(),
                                    eTxtMobileNumber.getText().toString().trim(),
                                    gender,
                                    eTxtDate.getText().toString().trim(),
                                    token);
                        }

                    } else {
                        Toast.makeText(SignUpActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    // converts a zero-based Calendar month to a one-based month number
    public static int getTrueMonth(int calMonth) {
        // Inputs 1 to 11 map to one more (4 becomes 5, 11 becomes 12); every other input,
        // including 0 for January, maps to 1.
        return calMonth == 1 ? 2
                : calMonth == 2 ? 3
                : calMonth == 3 ? 4
                : calMonth == 4 ? 5
                : calMonth == 5 ? 6
                : calMonth == 6 ? 7
                : calMonth == 7 ? 8
                : calMonth == 8 ? 9
                : calMonth == 9 ? 10
                : calMonth == 10 ? 11
                : calMonth == 11 ? 12
                : 1;
    }

    /**
     * Zero-pads day and month to two digits so the text fits the date rule: day 5, month 3 and
     * year 1990 give "05/03/1990". The month passed in must already be one-based.
     */
    private void updateLabel(int day, int month, int year) {
        String finalDay = String.valueOf(day);
        String finalMonth = String.valueOf(month);
        if (day < 10) {
            finalDay = "0" + day;
        }
        if (month < 10) {
            finalMonth = "0" + month;
        }
        eTxtDate.setText(finalDay + "/" + finalMonth + "/" + year);
    }

    /**
     * Uses the same slide-down exit as the close icon instead of the default back animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_up_from_bottom,
                R.anim.push_out_to_bottom);
    }

    /**
     * Receives the picker's zero-based month and converts it before formatting: year 1990, month 2
     * and day 7 become "07/03/1990".
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            updateLabel(dayOfMonth, getTrueMonth(monthOfYear), year);
        }

    };

    /**
     * Locks the form, then posts the sign-up fields. On success the server's first Data record is
     * copied into preferences and the app moves to MainActivity; any failure unlocks the form and
     * shows a snackbar.
     */
    private void signUp(final String Name,
                        final String Email,
                        final String Password,
                        final String Mobile,
                        final String Gender,
                        final String DOB,
                        final String FCMToken) {
        signingUp(true);
        StringRequest signUpRequest = new StringRequest(Request.Method.POST,
                Config.SGIN_UP_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("reg response", response);
                try {
                    JSONObject result = new JSONObject(response);
                    // ErrorId 0 means success and 501 means the address is already registered; any
                    // other id, a missing key or unparseable text ends in the generic server
                    // error.
                    switch (result.getInt("ErrorId")) {
                        case 0:
                            // Each getString below throws if its key is absent, which lands in the
                            // JSONException branch after some of the keys may already have been
                            // written.
                            JSONObject data = result.getJSONArray("Data").getJSONObject(0);
                            // Hawk keeps the entered email and password; the password stored in
                            // preferences is also the typed one, not a value from the server.
                            Hawk.put("user", "" + Email);
                            Hawk.put("pass", "" + Password);
                            OHAPP.getInstance().getSharedPreferences().writeString("id", data.getString("id"));
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Usr_GUID", data.getString("Ap_Usr_GUID"));
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Name", data.getString("Ap_Name"));
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Mobile", data.getString("Ap_Mobile"));
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Email", data.getString("Ap_Email"));
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Password", Password);
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_TokenID", data.getString("Ap_TokenID"));
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Gender", data.getString("Ap_Gender"));
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Dob", data.getString("Ap_Dob"));
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Facebook_ID", data.getString("Ap_Facebook_ID"));
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Avatar", data.getString("Ap_Avatar"));
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Lat", data.getString("Ap_Lat"));
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Long", data.getString("Ap_Long"));
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Last_Activity", data.getString("Ap_Last_Activity"));
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Device_Type", data.getString("Ap_Device_Type"));
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Device_Type_Label", data.getString("Ap_Device_Type_Label"));
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Gender_Label", data.getString("Ap_Gender_Label"));
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Dob_Age", data.getString("Ap_Dob_Age"));
                            OHAPP.getInstance().getSharedPreferences().writeBoolean("is_lgoin", true);
                            // This has to come after the "id" write above, because uploadPhoto
                            // sends that stored id as accid.
                            if (isImageChanged) {
                                uploadPhoto(imageFile);
                            }
                            startActivity(new Intent(SignUpActivity.this, MainActivity.class));
                            // Finishes this activity and every activity below it in the task, so
                            // going back from MainActivity does not return to the form.
                            finishAffinity();
                            break;
                        case 501:
                            // Plays the translate animation on the email field to point at the
                            // conflict.
                            eTxtEmailAddress.startAnimation(anim2);
                            TASK.getInstance(SignUpActivity.this).ShowSnakBar(activity_sign_up, R.string.email_exist, Color.RED, 14, 4000, R.string.hide_action);
                            signingUp(false);
                            break;
                        default:
                            signingUp(false);
                            TASK.getInstance(SignUpActivity.this).ShowSnakBar(activity_sign_up, R.string.server_error, Color.RED, 15, 3000, R.string.hide_action);
                            break;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    signingUp(false);
                    TASK.getInstance(SignUpActivity.this).ShowSnakBar(activity_sign_up, R.string.server_error, Color.RED, 15, 3000, R.string.hide_action);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Network errors and timeouts reported by Volley unlock the form and show the
                // generic error.
                signingUp(false);
                TASK.getInstance(SignUpActivity.this).ShowSnakBar(activity_sign_up, R.string.server_error, Color.RED, 15, 3000, R.string.hide_action);
            }
        }) {
            // Volley calls this when building the POST body; the device type is always "0" and a
            // null token is sent as an empty string.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Ap_Name", Name);
                params.put("Ap_Email", Email);
                params.put("Ap_Password", Password);
                params.put("Ap_Mobile", Mobile);
                params.put("Ap_Gender", Gender);
                params.put("Ap_Dob", DOB);
                params.put("Ap_TokenID", FCMToken == null ? "" : FCMToken);
                params.put("Ap_Device_Type", "0");
                return params;
            }
        };
        OHAPP.getInstance().addToRequestQueue(signUpRequest);
    }

    /**
     * Posts the edited fields together with the currently stored email and password. Preferences
     * are overwritten only after a success, so the next request identifies the user by the new
     * values.
     */
    private void saveChanges(final String Name,
                             final String Email,
                             final String Password,
                             final String Gender,
                             final String DOB) {
        savingChages(true);
        StringRequest saveChangesRequest = new StringRequest(Request.Method.POST,
                Config.UPDATE_PROFILE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("save response", response + Gender);
                try {
                    JSONObject result = new JSONObject(response);
                    switch (result.getInt("ErrorId")) {
                        case 0:

                            // Only checks that Data is an array; a missing or non-array value goes
                            // to the JSONException branch.
                            result.getJSONArray("Data");
                             // Without a new image the screen closes right away; with one it stays
                             // open so the running upload can dismiss its dialog and show its own
                             // message.
                             if(isImageChanged == false) {
                                Toast.makeText(SignUpActivity.this, getResources().getString(R.string.update_done), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                             signingUp(false);
                            // Written only after success, so a failed update leaves the stored
                            // profile unchanged.
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Name", Name);
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Email", Email);
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Password", Password);
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Gender", Gender);
                            OHAPP.getInstance().getSharedPreferences().writeString("Ap_Dob", DOB);
                            break;
                        case 501:

                            eTxtEmailAddress.startAnimation(anim2);
                            TASK.getInstance(SignUpActivity.this).ShowSnakBar(activity_sign_up, R.string.email_exist, Color.RED, 14, 4000, R.string.hide_action);
                            savingChages(false);
                            break;
                        default:
                            savingChages(false);
                            TASK.getInstance(SignUpActivity.this).ShowSnakBar(activity_sign_up, R.string.server_error, Color.RED, 15, 3000, R.string.hide_action);
                            break;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    savingChages(false);
                    TASK.getInstance(SignUpActivity.this).ShowSnakBar(activity_sign_up, R.string.server_error, Color.RED, 15, 3000, R.string.hide_action);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                savingChages(false);
                TASK.getInstance(SignUpActivity.this).ShowSnakBar(activity_sign_up, R.string.server_error, Color.RED, 15, 3000, R.string.hide_action);
            }
        }) {
            // The old credentials are read from preferences when the body is built, before the
            // success callback replaces them.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Ap_Email", OHAPP.getInstance().getSharedPreferences().readString("Ap_Email"));
                params.put("Ap_Password", OHAPP.getInstance().getSharedPreferences().readString("Ap_Password"));
                params.put("New_Ap_Password", Password);
                params.put("New_Ap_Email", Email);
                params.put("New_Ap_Name", Name);
                params.put("New_Ap_Gender", Gender);
                params.put("New_Ap_Dob", DOB);
                return params;
            }
        };
        OHAPP.getInstance().addToRequestQueue(saveChangesRequest);
    }

    /**
     * true shows the spinner, hides the button and disables every input; false reverses this,
     * except that mobile and password stay disabled.
     */
    void signingUp(Boolean wait) {
        if (wait) {
            progressBar.setVisibility(View.VISIBLE);
            btnSginUp.setVisibility(View.GONE);
            eTxtEmailAddress.setEnabled(false);
            eTxtPassword.setEnabled(false);
            eTxtDate.setEnabled(false);
            eTxtMobileNumber.setEnabled(false);
            eTxtNickName.setEnabled(false);
            genderRadioGroup.setEnabled(false);
        } else {
            progressBar.setVisibility(View.GONE);
            btnSginUp.setVisibility(View.VISIBLE);
            eTxtEmailAddress.setEnabled(true);
            eTxtMobileNumber.setEnabled(false);
            eTxtPassword.setEnabled(false);
            eTxtDate.setEnabled(true);
            eTxtNickName.setEnabled(true);
            genderRadioGroup.setEnabled(true);
        }
    }

    /**
     * Same toggling as signingUp, applied around the profile update.
     */
    void savingChages(Boolean wait) {
        if (wait) {
            progressBar.setVisibility(View.VISIBLE);
            btnSginUp.setVisibility(View.GONE);
            eTxtEmailAddress.setEnabled(false);
            eTxtPassword.setEnabled(false);
            eTxtDate.setEnabled(false);
            eTxtNickName.setEnabled(false);
            eTxtMobileNumber.setEnabled(false);
            genderRadioGroup.setEnabled(false);
        } else {
            progressBar.setVisibility(View.GONE);
            btnSginUp.setVisibility(View.VISIBLE);
            eTxtEmailAddress.setEnabled(true);
            eTxtMobileNumber.setEnabled(false);
            eTxtPassword.setEnabled(false);
            eTxtDate.setEnabled(true);
            eTxtNickName.setEnabled(true);
            genderRadioGroup.setEnabled(true);
        }
    }

    /**
     * getCurrentFocus returns null when no view has focus; the resulting exception is caught and
     * ignored, so the call then does nothing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Handles two steps in order: the chooser result starts the cropper, and the cropper's result
     * sets the file, the preview and the change flag.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK) {

            // Clears the displayed image before the cropper starts.
            userImage.setImageURI(null);
            // Forces a 1:1 crop with guidelines and allows rotation; the cropper reports back
            // under its own request code.
            CropImage
                    .activity(data.getData())
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1, 1)
                    .setAllowRotation(true)
                    .setAllowCounterRotation(true)
                    .start(this);

        }
        else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
               // The file is set from the URI path before decoding, so it is kept even if the
               // bitmap read below fails, while isImageChanged stays false in that case.
               imageFile = new File(resultUri.getPath());
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                    userImage.setImageBitmap(bitmap);
                    imgEditBack.setVisibility(View.GONE);
                    progressBar2.setVisibility(View.GONE);
                    fabSelectImage.hide();
                    // Set last, only after the bitmap has been decoded and shown.
                    isImageChanged = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Shows a non-cancellable progress dialog, then posts the stored account id and the file as
     * multipart form data to uploader.aspx with the async client. Each outcome dismisses the
     * dialog and shows either a toast or the server-error snackbar.
     */
    private void uploadPhoto(File imageFile) {
        mDialog = new SimpleArcDialog(this);
        configuration = new ArcConfiguration(this);
        configuration.setLoaderStyle(SimpleArcLoader.STYLE.SIMPLE_ARC);
        if (type == 1) {
            configuration.setText(getResources().getString(R.string.editing_profile));
        } else {
            configuration.setText(getResources().getString(R.string.preapre_profile));

        }
        configuration.setAnimationSpeed(8);
        // Arabic text gets size 14 and any other locale gets 16.
        if (TASK.isArabicLocale()) {
            configuration.setTextSize(14);
        } else {
            configuration.setTextSize(16);
        }
        configuration.setColors(new int[]{getResources().getColor(R.color.colorPrimaryDark), getResources().getColor(R.color.colorPrimary)});
        mDialog.setConfiguration(configuration);
        mDialog.setCancelable(false);
        mDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // If the file cannot be opened, the exception is swallowed and the post goes out with only
        // accid set.
        try {
            params.put("accid", OHAPP.getInstance().getSharedPreferences().readString("id"));
            params.put("file", imageFile);
        } catch (FileNotFoundException e) {

        }

        client.post(this, Config.Base_Domain_URL + "uploader.aspx", params, new JsonHttpResponseHandler() {

            // A top-level JSON array is not an expected reply, so it is handled as a failure.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                onFailure(statusCode, headers, null, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                Log.e("upload image response", jsonObject.toString());
                try {
                    // ErrorId 0 is success and any other id shows the server error; a missing key
                    // falls through to onFailure.
                    switch (jsonObject.getInt("ErrorId")) {
                        case 0:
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            Toast.makeText(SignUpActivity.this, getResources().getString(R.string.update_done), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            TASK.getInstance(SignUpActivity.this).ShowSnakBar(activity_sign_up, R.string.server_error, Color.RED, 15, 3000, R.string.hide_action);
                            break;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(statusCode, headers, e, (JSONObject) null);
                }
            }

            // Every failure overload below routes here, so the dialog is dismissed and one
            // snackbar is shown whatever the failure type.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                TASK.getInstance(SignUpActivity.this).ShowSnakBar(activity_sign_up, R.string.server_error, Color.RED, 15, 3000, R.string.hide_action);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

        });
    }

    /**
     * Dismisses any open upload dialog so it does not outlive the window, then clears the field so
     * later callbacks skip their dismiss calls.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = null;
    }
    /**
     * Sends the image as a string in the Ap_Image_Content field, together with the stored email
     * and password, through Volley instead of as multipart data. Calls that pass a File resolve to
     * the other overload.
     */
    private void uploadPhoto(final String finalBase64) {
        mDialog = new SimpleArcDialog(this);
        configuration = new ArcConfiguration(this);
        configuration.setLoaderStyle(SimpleArcLoader.STYLE.SIMPLE_ARC);
        if (type == 1) {
            configuration.setText(getResources().getString(R.string.editing_profile));
        } else {
            configuration.setText(getResources().getString(R.string.preapre_profile));

        }
        configuration.setAnimationSpeed(8);
        // The text size is fixed at 16 here, with no locale check.
        configuration.setTextSize(16);
        configuration.setColors(new int[]{getResources().getColor(R.color.colorPrimaryDark), getResources().getColor(R.color.colorPrimary)});
        mDialog.setConfiguration(configuration);
        mDialog.setCancelable(false);
        mDialog.show();
        StringRequest uploadRequest = new StringRequest(Request.Method.POST,
                Config.UPLOAD_PIC_FOR_USER_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("reg response", response);
                try {
                    JSONObject result = new JSONObject(response);
                    switch (result.getInt("ErrorId")) {
                        case 0:

                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            // A missing or empty Data array throws after the dialog is already
                            // dismissed, so no toast is shown in that case.
                            result.getJSONArray("Data").getJSONObject(0);
                            Toast.makeText(SignUpActivity.this, getResources().getString(R.string.update_done), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }

                            TASK.getInstance(SignUpActivity.this).ShowSnakBar(activity_sign_up, R.string.server_error, Color.RED, 15, 3000, R.string.hide_action);
                            break;

                    }
                } catch (JSONException e) {
                    // A parse failure here only dismisses the dialog and shows no message.
                    e.printStackTrace();
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                TASK.getInstance(SignUpActivity.this).ShowSnakBar(activity_sign_up, R.string.server_error, Color.RED, 15, 3000, R.string.hide_action);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Ap_Email", OHAPP.getInstance().getSharedPreferences().readString("Ap_Email"));
                params.put("Ap_Password", OHAPP.getInstance().getSharedPreferences().readString("Ap_Password"));
                params.put("Ap_Image_Content", finalBase64);
                return params;
            }
        };
        OHAPP.getInstance().addToRequestQueue(uploadRequest);
    }

    /**
     * Returns the app-specific "temp" folder on external storage as an absolute File; the platform
     * creates that folder when it is requested.
     */
    public static File getTempStoreDirectory(Context context) {
        return context.getExternalFilesDir("temp").getAbsoluteFile();
    }

}
