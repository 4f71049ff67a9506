/*
 * Runs the app's sign-in screen, which offers two ways in. The email path checks the form, posts
 * the credentials and the Firebase token to the login endpoint, and toggles the form through
 * logging() while it waits. The Facebook path goes through the SDK login button, fetches the
 * user's Graph profile, maps its fields to the server's format and posts them from loginFb()
 * behind a blocking dialog. Both paths treat ErrorId 0 as success: they copy the returned user
 * record into shared preferences, set "is_lgoin", open MainActivity and finish the task's
 * activities. callbackManager must exist before onActivityResult forwards results, or the Facebook
 * callback never fires.
 */
package mtc.ps.openheart.activites;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.login.widget.ProfilePictureView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.leo.simplearcloader.ArcConfiguration;
import com.leo.simplearcloader.SimpleArcDialog;
import com.leo.simplearcloader.SimpleArcLoader;
import com.orhanobut.hawk.Hawk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mtc.ps.openheart.R;
import mtc.ps.openheart.settings.Config;
import mtc.ps.openheart.settings.OHAPP;
import mtc.ps.openheart.settings.TASK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network callback below runs on the main thread through Volley's delivery, so the view
 * fields can be touched directly from them.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Takes focus from the text fields before they are disabled in logging(), so no disabled field
     * keeps the cursor.
     */
    View focus_thief;
    ImageView imgLogo, fbImage;
    TextView txtAppName, txtSginUpNow, txtForgotPassword;
    EditText eTxtEmailAddress, eTxtPassword;
    Button btnLogin;
    /**
     * Shown in place of btnLogin only while an email login request is in flight.
     */
    SimpleArcLoader progressBar;
    CoordinatorLayout activity_login;
    LinearLayout info;
    /**
     * anim fades in the info panel on creation; anim2 is played on both input fields when the
     * server answers ErrorId 404.
     */
    Animation anim;
    Animation anim2;
    ProfilePictureView profilePictureView;
    LoginButton loginButton;
    /**
     * Created in onCreate and fed by onActivityResult; it routes the Facebook login result to the
     * callback registered on loginButton.
     */
    CallbackManager callbackManager;
    /**
     * Blocking dialog used by loginFb and uploadPhoto. It stays null until one of them runs, which
     * is why uploadPhoto checks for null before dismissing.
     */
    SimpleArcDialog mDialog = null;
    ArcConfiguration configuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before setContentView because the inflated layout holds the SDK's
        // LoginButton and ProfilePictureView widgets.
        FacebookSdk.sdkInitialize(getApplicationContext());
        TASK.getInstance(this);
        TASK.setStatusBarColorDark(this);
        TASK.getInstance(this).checkLocale();
        setContentView(R.layout.activity_login);
        focus_thief = findViewById(R.id.focus_thief);
        imgLogo = findViewById(R.id.imgLogo);
        txtAppName = findViewById(R.id.txtAppName);
        info = findViewById(R.id.info);
        txtForgotPassword = findViewById(R.id.txtForgotPassword);
        txtSginUpNow = findViewById(R.id.txtSginUpNow);
        eTxtEmailAddress = findViewById(R.id.eTxtEmailAddress);
        eTxtPassword = findViewById(R.id.eTxtPassword);
        btnLogin = findViewById(R.id.btnLogin);
        progressBar = findViewById(R.id.progressBar);
        activity_login = findViewById(R.id.activity_login);


        anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_info);
        anim2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate);
        // The info panel is made visible before the fade-in starts, so the animation plays on a
        // shown view.
        info.setVisibility(View.VISIBLE);
        info.startAnimation(anim);
        loginButton = findViewById(R.id.connectWithFbButton);
        profilePictureView = findViewById(R.id.image);

        txtForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), ForgotPasswordActivity.class));
                overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.push_out_to_bottom);
            }
        });
        txtSginUpNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent anIntent = new Intent(LoginActivity.this, SignUpActivity.class);
                anIntent.putExtra("type", 0);
                startActivity(anIntent);
                overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.push_out_to_bottom);
            }
        });
        // Read once when the screen is created. FirebaseInstanceId.getToken() returns null if no
        // token has been issued yet, so "fcm_token" and the email login can receive null.
        // checkParams later turns that null into "".
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        OHAPP.getInstance().getSharedPreferences().writeString("fcm_token", refreshedToken);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.hideSoftKeyboard(LoginActivity.this);
                // Both fields are trimmed before the check, so a field holding only spaces counts
                // as empty and no request is sent.
                if (eTxtEmailAddress.getText().toString().trim().equals("") || eTxtPassword.getText().toString().trim().equals("")) {
                    TASK.getInstance(v.getContext()).ShowSnakBar(activity_login, R.string.string_enter_email_or_password, Color.RED, 13, 3000, R.string.hide_action);
                } else {
                    if (TASK.getInstance(v.getContext()).CheckNetworkConnection()) {
                        String email = eTxtEmailAddress.getText().toString().replace(" ", "");
                        login(email, eTxtPassword.getText().toString().trim(), refreshedToken);
                    } else {
                        TASK.getInstance(v.getContext()).ShowSnakBarSetting(activity_login, R.string.network_error, Color.RED, 15, 5000, R.string.network_error_action);
                    }
                }
            }
        });
        // The manager must be created before registerCallback, and onActivityResult relies on it
        // being non-null.
        callbackManager = CallbackManager.Factory.create();
        // Set permissions
        loginButton.setReadPermissions(Arrays.asList(
                "public_profile", "email", "user_birthday"));
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(final LoginResult loginResult) {
                // The token is fetched again here rather than reusing refreshedToken, so a token
                // issued after onCreate is picked up.
                final String fcmToken = FirebaseInstanceId.getInstance().getToken();

                // Asks the Graph API for the signed-in user with the fresh access token. The
                // response only arrives later, in onCompleted.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {

                            @Override
                            public void onCompleted(JSONObject json_object,
                                                    GraphResponse response) {
                                Log.e("GraphResponse", response.toString());
                                try {

                                    // getString throws JSONException if id, name, birthday or
                                    // gender is absent. The catch below swallows it, so loginFb
                                    // never runs and the user sees no dialog or message.
                                    JSONObject object = response.getJSONObject();
                                    String id = object.getString("id");
                                    profilePictureView.setProfileId(id);
                                    // The Facebook id doubles as the account password
                                    String Ap_Password = object.getString("id");
                                    String Ap_Name = object.getString("name");
                                    // Fallback address when Facebook shares no e-mail
                                    String Ap_Email = object.getString("id") + "@mail.example";
                                    // A null or missing "email" keeps the id-based fallback, so
                                    // the server always receives some address.
                                    if (!object.isNull("email")) {
                                        Ap_Email = object.getString("email");
                                    }
                                    String Ap_Dob = object.getString("birthday");
                                    // A birthday without two slashes makes convertDate throw
                                    // ArrayIndexOutOfBoundsException. This is caught by the catch
                                    // (Exception) below, with the same silent result.
                                    Ap_Dob = convertDate(Ap_Dob);
                                    String Ap_Gender = object.getString("gender");
                                    // Only the exact string "male" maps to "1"; "female" and every
                                    // other value map to "0".
                                    if (Ap_Gender.equals("male")) {
                                        Ap_Gender = "1";
                                    } else {
                                        Ap_Gender = "0";
                                    }
                                    // The literal "face_mobile" is sent as the mobile value, since
                                    // the Graph request has no phone field.
                                    loginFb(Ap_Name, Ap_Email, Ap_Password, "face_mobile", Ap_Gender, Ap_Dob, fcmToken);

                                } catch (Exception e) {
                                    e.printStackTrace();

                                }

                            }

                        });

                Bundle parameters = new Bundle();
                // This field list decides which keys the Graph response can contain. email and
                // birthday come back only if the user granted the matching read permissions.
                parameters.putString("fields", "id, name, email, gender, birthday, picture");
                request.setParameters(parameters);
                // Runs off the calling thread; onCompleted fires when the Graph call finishes.
                request.executeAsync();

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
            }


        });


    }


    @Override
    public void onBackPressed() {
        // Finishes the activity and plays the reverse of any shared-element enter transition,
        // instead of the default back animation.
        supportFinishAfterTransition();
    }

    /**
     * Passing true locks the form and shows the progress loader; passing false restores it.
     * login() calls it with true before sending, and with false on every failure path. The success
     * path never resets it because the activity finishes.
     */
    void logging(Boolean wait) {
        // Focus moves to focus_thief first, so the text fields lose focus before they are
        // disabled.
        focus_thief.requestFocus();
        if (wait) {
            progressBar.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.GONE);
            eTxtEmailAddress.setEnabled(false);
            eTxtPassword.setEnabled(false);
            txtForgotPassword.setEnabled(false);
            txtSginUpNow.setEnabled(false);
        } else {
            progressBar.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
            eTxtEmailAddress.setEnabled(true);
            eTxtPassword.setEnabled(true);
            txtForgotPassword.setEnabled(true);
            txtSginUpNow.setEnabled(true);
        }
    }


    /**
     * Posts the credentials and token to Config.LGOIN_URL. ErrorId 0 stores the profile and enters
     * the app, 404 means wrong credentials, and any other id, unparsable body or transport error
     * shows the generic server error.
     */
    private void login(final String Email, final String Password, final String newToken) {
        this.logging(true);
        StringRequest loginRequest = new StringRequest(Request.Method.POST,
                Config.LGOIN_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("login response", response);
                        try {
                            JSONObject object = new JSONObject(response);
                            // A body that is not JSON, or has no integer ErrorId, throws
                            // JSONException and takes the catch path below.
                            switch (object.getInt("ErrorId")) {
                                case 0:
                                    // The raw email and password are also kept in Hawk, separately
                                    // from the shared-preference copies below.
                                    Hawk.put("user", Email + "");
                                    Hawk.put("pass", Password + "");
                                    JSONArray array = object.getJSONArray("Data");
                                    // Only the first element of Data is read. An empty array makes
                                    // getJSONObject(0) throw, which leads to the server-error
                                    // snackbar.
                                    JSONObject data = array.getJSONObject(0);
                                    // The writes run in order. If any key is missing, getString
                                    // throws partway through, so the earlier keys stay written
                                    // while is_lgoin is not set.
                                    OHAPP.getInstance().getSharedPreferences().writeString("id", data.getString("id"));
                                    OHAPP.getInstance().getSharedPreferences().writeString("Ap_Usr_GUID", data.getString("Ap_Usr_GUID"));
                                    OHAPP.getInstance().getSharedPreferences().writeString("Ap_Name", data.getString("Ap_Name"));
                                    OHAPP.getInstance().getSharedPreferences().writeString("Ap_Mobile", data.getString("Ap_Mobile"));
                                    OHAPP.getInstance().getSharedPreferences().writeString("Ap_Email", data.getString("Ap_Email"));
                                    // The password comes from the local argument, not the
                                    // response, so it is stored exactly as it was sent.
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
                                    // Set only after every profile key has been written, so it is
                                    // true only when the whole record was stored.
                                    OHAPP.getInstance().getSharedPreferences().writeBoolean("is_lgoin", true);
                                    OHAPP.getInstance().getSharedPreferencesSettings().writeBoolean("setting_notification", true);
                                    // Language setting 0 is stored for an Arabic locale and 1
                                    // otherwise, along with notifications turned on.
                                    if (TASK.isArabicLocale()) {
                                        OHAPP.getInstance().getSharedPreferencesSettings().writeInt("setting_language", 0);
                                    } else {
                                        OHAPP.getInstance().getSharedPreferencesSettings().writeInt("setting_language", 1);
                                    }

                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    // Finishes this activity and those below it in the task, so
                                    // Back from MainActivity does not return to the login screen.
                                    LoginActivity.this.finishAffinity();
                                    break;
                                case 404:
                                    // Both fields play the same animation together with the
                                    // credential-error snackbar, and the form is then unlocked for
                                    // another try.
                                    eTxtEmailAddress.startAnimation(anim2);
                                    eTxtPassword.startAnimation(anim2);
                                    TASK.getInstance(LoginActivity.this).ShowSnakBar(activity_login, R.string.string_error_email_or_password,
                                            Color.RED, 14, 4000, R.string.hide_action);
                                    logging(false);
                                    break;
                                default:
                                    logging(false);
                                    TASK.getInstance(LoginActivity.this).ShowSnakBar(activity_login, R.string.server_error,
                                            Color.RED, 15, 3000, R.string.hide_action);
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            logging(false);
                            TASK.getInstance(LoginActivity.this).ShowSnakBar(activity_login, R.string.server_error,
                                    Color.RED, 15, 3000, R.string.hide_action);

                        }

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logging(false);
                        TASK.getInstance(LoginActivity.this).ShowSnakBar(activity_login, R.string.server_error,
                                Color.RED, 15, 3000, R.string.hide_action);
                    }
                }) {

            // Volley calls this when it builds the form-encoded POST body. Device_Type is fixed at
            // "0".
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Username", Email);
                params.put("Password", Password);
                params.put("New_Token", newToken);
                params.put("Device_Type", "0");
                // A null value would otherwise reach Volley's body encoding, so nulls become empty
                // strings first.
                return checkParams(params);
            }

            // Replaces null values with empty strings
            private Map<String, String> checkParams(Map<String, String> map) {
                Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    if (pairs.getValue() == null) {
                        // Replacing the value of a key that already exists is not a structural
                        // change to a HashMap, so this put does not trigger a
                        // ConcurrentModificationException from the live iterator. For example,
                        // New_Token=null becomes New_Token="".
                        map.put(pairs.getKey(), "");
                    }
                }
                return map;
            }

        };
        // The request goes into the app-wide queue kept by OHAPP; the listeners above fire when it
        // completes.
        OHAPP.getInstance().addToRequestQueue(loginRequest);

    }


    /**
     * If no view has focus, getCurrentFocus() returns null. The resulting NullPointerException is
     * swallowed and the keyboard is left as it is.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards every activity result to the Facebook SDK, which triggers onSuccess, onCancel
        // or onError on loginButton's callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Posts the mapped Facebook profile to Config.LGOIN_FACEBOOK_URL behind a non-cancelable
     * dialog. On ErrorId 0 it stores the same profile keys as login(), but writes nothing to Hawk
     * or the settings store. It has no 404 branch: every non-zero id gives the generic server
     * error.
     */
    private void loginFb(final String Name, final String Email, final String Password, final String Mobile, final String Gender, final String DOB, final String FCMToken) {

        // A new dialog and configuration are built on each call, replacing whatever mDialog held
        // before.
        mDialog = new SimpleArcDialog(this);
        configuration = new ArcConfiguration(this);
        configuration.setLoaderStyle(SimpleArcLoader.STYLE.SIMPLE_ARC);
        configuration.setText(getResources().getString(R.string.preapre_profile));
        configuration.setAnimationSpeed(8);
        // The loader text uses size 14 under an Arabic locale and 16 otherwise; uploadPhoto always
        // uses 16.
        if (TASK.isArabicLocale()) {
            configuration.setTextSize(14);
        } else {
            configuration.setTextSize(16);
        }

        configuration.setColors(new int[]{getResources().getColor(R.color.colorPrimaryDark), getResources().getColor(R.color.colorPrimary)});
        mDialog.setConfiguration(configuration);
        // The user cannot dismiss the dialog, so every response and error path below calls
        // mDialog.dismiss() to release the screen.
        mDialog.setCancelable(false);
        mDialog.show();

        StringRequest loginRequest = new StringRequest(Request.Method.POST,
                Config.LGOIN_FACEBOOK_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("login response", response);
                        try {
                            JSONObject object = new JSONObject(response);
                            switch (object.getInt("ErrorId")) {
                                case 0:

                                    JSONArray array = object.getJSONArray("Data");
                                    JSONObject data = array.getJSONObject(0);
                                    OHAPP.getInstance().getSharedPreferences().writeString("id", data.getString("id"));
                                    OHAPP.getInstance().getSharedPreferences().writeString("Ap_Usr_GUID", data.getString("Ap_Usr_GUID"));
                                    OHAPP.getInstance().getSharedPreferences().writeString("Ap_Name", data.getString("Ap_Name"));
                                    OHAPP.getInstance().getSharedPreferences().writeString("Ap_Mobile", data.getString("Ap_Mobile"));
                                    OHAPP.getInstance().getSharedPreferences().writeString("Ap_Email", data.getString("Ap_Email"));
                                    // The stored password is the Password argument, which the
                                    // Graph callback fills with the Facebook id.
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
                                    // The dialog is dismissed before the new activity starts and
                                    // this task's activities are finished.
                                    mDialog.dismiss();
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    LoginActivity.this.finishAffinity();


                                    break;
                                default:
                                    mDialog.dismiss();
                                    TASK.getInstance(LoginActivity.this).ShowSnakBar(activity_login, R.string.server_error,
                                            Color.RED, 15, 3000, R.string.hide_action);
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mDialog.dismiss();
                            TASK.getInstance(LoginActivity.this).ShowSnakBar(activity_login, R.string.server_error,
                                    Color.RED, 15, 3000, R.string.hide_action);

                        }

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mDialog.dismiss();
                        TASK.getInstance(LoginActivity.this).ShowSnakBar(activity_login, R.string.server_error,
                                Color.RED, 15, 3000, R.string.hide_action);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Ap_Name", Name);
                params.put("Ap_Email", Email);
                params.put("Ap_Password", Password);
                params.put("Ap_Mobile", Mobile);
                params.put("Ap_Gender", Gender);
                params.put("Ap_Dob", DOB);
                // Only the token is guarded against null here. The other values come from the
                // Graph callback, which has already read each of them with getString.
                params.put("Ap_TokenID", FCMToken == null ? "" : FCMToken);
                params.put("Ap_Device_Type", "0");
                return params;
            }

        };
        OHAPP.getInstance().addToRequestQueue(loginRequest);

    }

    /**
     * Shows the same blocking loader and posts a bitmap with the email and password read back from
     * shared preferences. Every outcome only dismisses the dialog; a successful upload just writes
     * a log line.
     */
    private void uploadPhoto(final Bitmap bitmap) {
        mDialog = new SimpleArcDialog(this);
        configuration = new ArcConfiguration(this);
        configuration.setLoaderStyle(SimpleArcLoader.STYLE.SIMPLE_ARC);
        configuration.setText(getResources().getString(R.string.preapre_profile));
        configuration.setAnimationSpeed(8);
        configuration.setTextSize(16);
        configuration.setColors(new int[]{getResources().getColor(R.color.colorPrimaryDark), getResources().getColor(R.color.colorPrimary)});
        mDialog.setConfiguration(configuration);
        mDialog.setCancelable(false);
        mDialog.show();
        StringRequest uploadRequest = new StringRequest(Request.Method.POST,
                Config.UPLOAD_PIC_FOR_USER_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("fb response", response);
                        try {
                            JSONObject object = new JSONObject(response);
                            switch (object.getInt("ErrorId")) {
                                case 0:

                                    if (mDialog != null) {
                                        mDialog.dismiss();
                                    }
                                    Log.e("face done", "done");
                                    break;
                                default:
                                    if (mDialog != null) {
                                        mDialog.dismiss();
                                    }
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }

                        }

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }

                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                // The credentials come from the values login() or loginFb() stored, so this only
                // has them after a successful sign-in has written them.
                params.put("Ap_Email", OHAPP.getInstance().getSharedPreferences().readString("Ap_Email"));
                params.put("Ap_Password", OHAPP.getInstance().getSharedPreferences().readString("Ap_Password"));
                // The bitmap is encoded to text by TASK.encodeTobase64Final when Volley builds the
                // body, not when uploadPhoto is called.
                params.put("Ap_Image_Content", TASK.encodeTobase64Final(bitmap));


                return params;
            }

        };
        OHAPP.getInstance().addToRequestQueue(uploadRequest);

    }

    // Swaps the first two parts of a Facebook "MM/dd/yyyy" date
    private String convertDate(String facebookDate) {
        // For example, "12/31/1990" splits into ["12","31","1990"] and returns "31/12/1990". Any
        // part beyond the third is dropped. With fewer than three parts, parts[2] throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = facebookDate.split("/");
        return parts[1] + "/" + parts[0] + "/" + parts[2];
    }

    /**
     * Public, takes a View and returns void, which is the signature an android:onClick attribute
     * in a layout expects.
     */
    public void ourTermPolicy(View view) {
        String url = "http://privacy.example/app/";
        // ACTION_VIEW hands the address to whichever installed app handles it. startActivity
        // throws ActivityNotFoundException if no app can.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }


}
