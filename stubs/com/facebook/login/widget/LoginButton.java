// Stand-in for the Facebook SDK, which can't be had here: a plain button. A click
// reports onSuccess with a token for the profile signed in through LoginManager.signIn,
// or onCancel when nobody is signed in.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.List;

public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText() == null || getText().length() == 0) {
            setText("Facebook");
        }
    }

    public void setReadPermissions(List<String> permissions) {
        // The stand-in grants whatever the signed-in profile holds.
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (callback != null) {
            JSONObject profile = LoginManager.getInstance().getProfile();
            if (profile == null) {
                callback.onCancel();
            } else {
                String userId = profile.optString("id");
                callback.onSuccess(new LoginResult(new AccessToken("stand-in-token-" + userId, userId)));
            }
        }
        return true;
    }
}
