/*
 * Shows a splash screen for two seconds, then opens LoginActivity or MainActivity depending on the
 * stored "is_lgoin" flag. On the first launch it marks the app as launched and turns notifications
 * on by default. The login route animates the logo and app name as shared elements on Lollipop and
 * later, and falls back to a plain start if that fails. The splash finishes itself once hidden and
 * cancels its timer when destroyed.
 */
package mtc.ps.openheart.activites;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;

import mtc.ps.openheart.R;
import mtc.ps.openheart.settings.OHAPP;
import mtc.ps.openheart.settings.TASK;

public class SplashActivity extends AppCompatActivity {
    ImageView imgLogo;
    TextView txtAppName;
    TextView txtCopyRights;
    AVLoadingIndicatorView avi;
    Activity thisActivity;
    CountDownTimer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TASK.getInstance(this).checkLocale();
        TASK.getInstance(this);
        TASK.setStatusBarColorDark(this);
        setContentView(R.layout.activity_splash);
        thisActivity = this;
        imgLogo = findViewById(R.id.imgLogo);
        txtAppName = findViewById(R.id.txtAppName);
        txtCopyRights = findViewById(R.id.txtCopyRights);
        avi = findViewById(R.id.avi);
        // first launch: enable notifications by default
        boolean isFirst = OHAPP.getInstance().getSharedPreferencesSettings().readBoolean("is_first");
        // The default is written only on the first launch, so a later choice made in the settings
        // screen is not overwritten.
        if (!isFirst){
            OHAPP.getInstance().getSharedPreferencesSettings().writeBoolean("is_first",true);
            OHAPP.getInstance().getSharedPreferencesSettings().writeBoolean("setting_notification",true);
        }
        Log.e("lan ", ""+OHAPP.getInstance().getSharedPreferencesSettings().readInt("setting_language"));
        // Only onFinish matters: it runs 2000 ms after start. The one-second ticks do nothing.
        timer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long l) {
            }
            @Override
            public void onFinish() {
                if (!OHAPP.getInstance().getSharedPreferences().readBoolean("is_lgoin")) {
                    // open LoginActivity
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final Intent intent = new Intent(thisActivity, LoginActivity.class);
                        // The strings "logo" and "appName" are the shared-element names that the
                        // login screen's matching views must use for the transition.
                        final Pair<View, String> p1 = Pair.create((View) imgLogo, "logo");
                        final Pair<View, String> p2 = Pair.create((View) txtAppName, "appName");
                        ActivityOptions options =
                                ActivityOptions.makeSceneTransitionAnimation(thisActivity, p1, p2);

                        try {
                            startActivity(intent, options.toBundle());
                        } catch (Exception e) {
                            startActivity(new Intent(SplashActivity.this,LoginActivity.class));
                        }

                    } else {
                        startActivity(new Intent(SplashActivity.this,LoginActivity.class));
                    }
                } else {
                    // open MainActivity
                    startActivity(new Intent(SplashActivity.this,MainActivity.class));
                }
            }
        };
        timer.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop keeps the splash out of the back stack once the next screen covers it.
        // Going through the support transition call lets a running shared-element transition
        // complete.
        supportFinishAfterTransition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from opening a screen if the splash is destroyed before the
        // two seconds end.
        timer.cancel();
    }
}
