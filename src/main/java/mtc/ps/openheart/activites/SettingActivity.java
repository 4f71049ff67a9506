/*
 * Shows and edits the user's settings: notification and language flags in OHAPP's settings
 * preferences, plus account actions that go through the session preferences, the local database
 * and the server. onCreate reads the stored values into the labels and switch, then wires each row
 * to a dialog or another activity. Switching language writes the new index and restarts this
 * screen through the overridden recreate. A password change is checked on the device first, then
 * posted by changePassword, which updates the stored password only after the server accepts it.
 * Lifecycle callbacks keep the "is_app_opend" flag true while the screen is open, and back
 * navigation always leads to MainActivity.
 */
package mtc.ps.openheart.activites;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.HashMap;
import java.util.Map;

import mtc.ps.openheart.R;
import mtc.ps.openheart.settings.Config;
import mtc.ps.openheart.settings.DatabaseHandler;
import mtc.ps.openheart.settings.OHAPP;
import mtc.ps.openheart.settings.TASK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen. Every row's behaviour is set up inside onCreate, and the fields hold the views
 * and dialogs that those listeners reach later.
 */
public class SettingActivity extends AppCompatActivity {

    //ToolBar
    TextView txtToolBarTitle;
    TextView txtNotificationStatus;
    TextView txtLanguageStatus;
    RelativeLayout relativeChangeLanguage;
    RelativeLayout relativeEditProfile;
    RelativeLayout relativeEditPassword;
    RelativeLayout relativeLogOut;
    RelativeLayout relativeDeleteAllChats;
    /**
     * Shared database handle from the application object, used by the log-out and clear-chats
     * actions.
     */
    final DatabaseHandler db = OHAPP.getInstance().getDb();

    SwitchButton notificationOnOff;

    /**
     * Order matters here: the views are looked up before any listener is attached, and the switch
     * is set to its stored state before its change listener exists.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TASK.getInstance(this);
        TASK.setStatusBarColorDark(this);
        TASK.getInstance(this).checkLocale();
        setContentView(R.layout.activity_setting);

        //set open state
        OHAPP.getInstance().getSharedPreferences().writeBoolean("is_app_opend", true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {

            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        }
        setSupportActionBar(toolbar);

        txtToolBarTitle = findViewById(R.id.txtToolBarTitle);
        txtNotificationStatus = findViewById(R.id.txtNotificationStatus);
        txtLanguageStatus = findViewById(R.id.txtLanguageStatus);
        notificationOnOff = findViewById(R.id.notificationOnOff);
        relativeChangeLanguage = findViewById(R.id.relativeChangeLanguage);
        relativeEditProfile = findViewById(R.id.relativeEditProfile);
        relativeEditPassword = findViewById(R.id.relativeEditPassword);
        relativeLogOut = findViewById(R.id.relativeLogOut);
        relativeDeleteAllChats = findViewById(R.id.relativeDeleteAllChats);
        //set title
        txtToolBarTitle.setText(getResources().getString(R.string.action_settings));
        passView = findViewById(R.id.passView);
        // The label and switch mirror the stored flag. Because setChecked runs before the listener
        // is set further down, restoring the state does not fire the listener's write back to
        // preferences.
        if (OHAPP.getInstance().getSharedPreferencesSettings().readBoolean("setting_notification")) {
            OHAPP.getInstance().getSharedPreferencesSettings().writeBoolean("setting_notification", true);
            txtNotificationStatus.setText(getResources().getString(R.string.enable_notification_status_true));
            notificationOnOff.setChecked(true);
        } else if (!OHAPP.getInstance().getSharedPreferencesSettings().readBoolean("setting_notification")) {
            OHAPP.getInstance().getSharedPreferencesSettings().writeBoolean("setting_notification", false);
            txtNotificationStatus.setText(getResources().getString(R.string.enable_notification_status_false));
            notificationOnOff.setChecked(false);
        }
        Log.e("notif", "" + OHAPP.getInstance().getSharedPreferencesSettings().readBoolean("setting_notification"));
        // 0 = arabic, 1 = english
        if (OHAPP.getInstance().getSharedPreferencesSettings().readInt("setting_language") == 0) {
            txtLanguageStatus.setText(getResources().getString(R.string.language_status_arabic));
        } else if (OHAPP.getInstance().getSharedPreferencesSettings().readInt("setting_language") == 1) {
            txtLanguageStatus.setText(getResources().getString(R.string.language_status_english));
        } else {
            // For a stored value other than 0 or 1, no language label is set, and only the locale
            // check runs again.
            TASK.getInstance(this).checkLocale();
        }
        Log.e("lan", "" + OHAPP.getInstance().getSharedPreferencesSettings().readInt("setting_language"));
        // Profile editing reuses SignUpActivity, passing the extra "type" = 1.
        relativeEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent anIntent = new Intent(SettingActivity.this, SignUpActivity.class);
                anIntent.putExtra("type", 1);
                startActivity(anIntent);
                overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.push_out_to_bottom);
            }
        });
        // The dialog always offers the other language. From 0 it offers English, which writes 1;
        // from 1 it offers Arabic, which writes 0. Any other stored value opens no dialog.
        relativeChangeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OHAPP.getInstance().getSharedPreferencesSettings().readInt("setting_language") == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                    builder.setPositiveButton(getResources().getString(R.string.language_status_english), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            txtLanguageStatus.setText(getResources().getString(R.string.language_status_english));
                            OHAPP.getInstance().setEnglishLocale();
                            OHAPP.getInstance().getSharedPreferencesSettings().writeInt("setting_language", 1);
                            // This calls the recreate override below, which finishes and restarts
                            // this activity with its original intent so the layout is inflated
                            // again under the new locale.
                            SettingActivity.this.recreate();
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    });
                    builder.setTitle(getResources().getString(R.string.language) + "!");
                    builder.setMessage(getResources().getString(R.string.use_english));
                    builder.setCancelable(true);
                    builder.setIcon(R.drawable.ic_language_white_48dp);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // The window animation is set after show(), once the dialog's window exists.
                    dialog.getWindow().setWindowAnimations(R.style.dialog_zoom_animation);
                } else if (OHAPP.getInstance().getSharedPreferencesSettings().readInt("setting_language") == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);

                    builder.setPositiveButton(getResources().getString(R.string.language_status_arabic), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            txtLanguageStatus.setText(getResources().getString(R.string.language_status_arabic));
                            OHAPP.getInstance().setArabicLocale();
                            OHAPP.getInstance().getSharedPreferencesSettings().writeInt("setting_language", 0);
                            SettingActivity.this.recreate();
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    });
                    builder.setTitle(getResources().getString(R.string.language) + "!");
                    builder.setMessage(getResources().getString(R.string.use_arabic));
                    builder.setCancelable(true);
                    builder.setIcon(R.drawable.ic_language_white_48dp);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    dialog.getWindow().setWindowAnimations(R.style.dialog_zoom_animation);
                }
            }
        });

        // Each toggle is saved at once, so the stored flag always matches the switch while this
        // screen is open.
        notificationOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txtNotificationStatus.setText(getResources().getString(R.string.enable_notification_status_true));
                    OHAPP.getInstance().getSharedPreferencesSettings().writeBoolean("setting_notification", true);
                } else {
                    txtNotificationStatus.setText(getResources().getString(R.string.enable_notification_status_false));
                    OHAPP.getInstance().getSharedPreferencesSettings().writeBoolean("setting_notification", false);
                }
            }
        });
        // password change only for accounts not logged in with facebook
        if (OHAPP.getInstance().getSharedPreferences().readString("Ap_Facebook_ID").equals("")) {
            relativeEditPassword.setVisibility(View.VISIBLE);
            // passView is hidden or shown together with the password row.
            passView.setVisibility(View.VISIBLE);
        } else {
            relativeEditPassword.setVisibility(View.GONE);
            passView.setVisibility(View.GONE);
        }
        // Each click inflates a fresh password dialog, so the fields start empty every time.
        relativeEditPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater li = LayoutInflater.from(SettingActivity.this);
                View promptsView = li.inflate(R.layout.dialog_change_password_layout, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
                alertDialogBuilder.setView(promptsView);

                final EditText eTextOldPassword = promptsView.findViewById(R.id.eTextOldPassword);
                final EditText eTextNewPassword = promptsView.findViewById(R.id.eTextNewPassword);
                final EditText eTextRepeatNewPassword = promptsView.findViewById(R.id.eTextRepeatNewPassword);
                Button btnChange = promptsView.findViewById(R.id.btnChange);
                btnChange.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The checks run in order and stop at the first failure: both fields
                        // filled, both at least 6 characters, new equals repeat, old equals the
                        // stored password. Lengths are measured before trimming, so " abcde"
                        // counts as 6. The match checks compare trimmed text, so a new "abcdef"
                        // with a repeat of "abcdef " passes.
                        if (eTextOldPassword.getText().toString().equals("") || eTextNewPassword.getText().toString().equals("")) {
                            Toast.makeText(SettingActivity.this, "أدخل كلمة المرور القديمة والجديدة", Toast.LENGTH_SHORT).show();
                        } else if (eTextOldPassword.getText().length() < 6 || eTextNewPassword.getText().length() < 6) {
                            Toast.makeText(SettingActivity.this, "كلمة المرور يجب ان تكون اكثر من 6 أحرف", Toast.LENGTH_SHORT).show();
                        } else if (!eTextNewPassword.getText().toString().trim().equals(eTextRepeatNewPassword.getText().toString().trim())) {
                            Toast.makeText(SettingActivity.this, getResources().getString(R.string.didnt_match), Toast.LENGTH_SHORT).show();
                        } else if (!eTextOldPassword.getText().toString().trim().equals(OHAPP.getInstance().getSharedPreferences().readString("Ap_Password"))) {
                            Toast.makeText(SettingActivity.this, getResources().getString(R.string.error_old_password), Toast.LENGTH_SHORT).show();
                        } else {
                            // Only the trimmed new password is sent, and it is saved locally only
                            // if the server reports success.
                            changePassword(eTextNewPassword.getText().toString().trim());
                        }
                    }
                });

                // The dialog is kept in a field so that changePassword's success handler can close
                // it. The request can only start from a button inside this dialog, so the field is
                // always set by then.
                changePasswordDialog = alertDialogBuilder.create();
                changePasswordDialog.show();
                changePasswordDialog.getWindow().setWindowAnimations(R.style.dialog_slide_animation);
            }
        });
        relativeLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                // Log-out first removes the local chat threads, blocked users and photos. It then
                // ends the Facebook session and wipes the session preferences, which include the
                // "is_lgoin" flag the splash screen checks.
                builder.setPositiveButton(getResources().getString(R.string.lgo_out), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // delete all data related to user
                        db.deleteAllChatThreads();
                        db.deleteAllBlockedUsers();
                        db.deleteAllPhotos();
                        LoginManager.getInstance().logOut();
                        OHAPP.getInstance().getSharedPreferences().clearAllData();
                        // finishAffinity closes this activity and those below it in the task, so
                        // back from the login screen cannot return to a signed-in screen.
                        finishAffinity();
                        startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setTitle(getResources().getString(R.string.lgo_out) + "!");
                builder.setMessage(getResources().getString(R.string.sure_dialog_log_out_message));
                builder.setCancelable(true);
                builder.setIcon(R.drawable.ic_exit_to_app_white_48dp);
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setWindowAnimations(R.style.dialog_zoom_animation);
            }
        });
        relativeDeleteAllChats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                // Only the chat threads are removed here. Blocked users and photos stay.
                builder.setPositiveButton(getResources().getString(R.string.clear_chat), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        db.deleteAllChatThreads();
                        Toast.makeText(SettingActivity.this, getResources().getString(R.string.done_delete_chats), Toast.LENGTH_SHORT).show();
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setTitle(getResources().getString(R.string.clear_chat) + "!");
                builder.setMessage(getResources().getString(R.string.sure_dialog_clear_all_chats));
                builder.setCancelable(true);
                builder.setIcon(R.drawable.ic_delete_forever_white_48dp);
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setWindowAnimations(R.style.dialog_zoom_animation);

            }
        });

        // init ads
        mInterstitialAd = new InterstitialAd(this);
        // The interstitial starts loading as soon as the screen is created, so it may be ready by
        // the time the user goes back.
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.wagdyinterstantial));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the ad only if loading has finished. Otherwise nothing happens and no retry is made.
     */
    private void showInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * The toolbar's home arrow behaves like back, opening MainActivity with a slide direction
     * chosen by locale, but no ad is shown. The super call still runs for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, MainActivity.class));
            if (TASK.isArabicLocale()) {
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            } else {
                overridePendingTransition(R.anim.slide_out_2, R.anim.slide_in_2);
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        if (TASK.isArabicLocale()) {
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else {
            overridePendingTransition(R.anim.slide_out_2, R.anim.slide_in_2);
        }
        finish();
        showInterstitial();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is cleared whenever the screen leaves the foreground and set again in onResume.
        OHAPP.getInstance().getSharedPreferences().writeBoolean("is_app_opend", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        OHAPP.getInstance().getSharedPreferences().writeBoolean("is_app_opend", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OHAPP.getInstance().getSharedPreferences().writeBoolean("is_app_opend", false);
    }

    /**
     * Set by the password row's click listener and dismissed on a successful change.
     */
    AlertDialog changePasswordDialog;
    //ads
    InterstitialAd mInterstitialAd;
    View passView;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // recreate activity according to locale
    public void recreate() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }


    /**
     * Posts the full profile to the update endpoint. The current email, name, gender and date of
     * birth come from preferences and are sent unchanged as the "New_" values, next to the new
     * password.
     */
    private void changePassword(final String Password) {
        StringRequest changePasswordRequest = new StringRequest(Request.Method.POST, Config.UPDATE_PROFILE_URL,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        Log.e("reg response", response);
                        try {
                            JSONObject result = new JSONObject(response);
                            // ErrorId 0 means success, and any other value shows the generic
                            // server error. A success reply must also carry a "Data" array: if it
                            // is missing, getJSONArray throws and the catch shows the same error,
                            // and the password is not saved.
                            switch (result.getInt("ErrorId")) {
                                case 0:
                                    result.getJSONArray("Data");
                                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.change_password_done), Toast.LENGTH_SHORT).show();
                                    // The stored password is replaced only here. Later
                                    // old-password checks in the dialog then compare against the
                                    // new value.
                                    OHAPP.getInstance().getSharedPreferences().writeString("Ap_Password", Password);
                                    changePasswordDialog.dismiss();
                                    break;
                                default:
                                    Toast.makeText(SettingActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(SettingActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(SettingActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Ap_Email", OHAPP.getInstance().getSharedPreferences().readString("Ap_Email"));
                params.put("Ap_Password", OHAPP.getInstance().getSharedPreferences().readString("Ap_Password"));
                params.put("New_Ap_Password", Password);
                params.put("New_Ap_Email", OHAPP.getInstance().getSharedPreferences().readString("Ap_Email"));
                params.put("New_Ap_Name", OHAPP.getInstance().getSharedPreferences().readString("Ap_Name"));
                params.put("New_Ap_Gender", OHAPP.getInstance().getSharedPreferences().readString("Ap_Gender"));
                params.put("New_Ap_Dob", OHAPP.getInstance().getSharedPreferences().readString("Ap_Dob"));
                return params;
            }

        };
        OHAPP.getInstance().addToRequestQueue(changePasswordRequest);
    }
}
