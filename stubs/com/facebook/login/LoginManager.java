// Stand-in for the Facebook SDK, which can't be had here: it keeps the one signed-in
// profile. A run or a test signs a profile in with signIn; logOut signs it out.
package com.facebook.login;

import org.json.JSONObject;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    /** The signed-in profile, or null when nobody is signed in. */
    private static volatile JSONObject profile;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Signs a stand-in Facebook profile in. The profile has the fields LoginActivity
     * reads: id, name, email, gender ("male" or "female") and birthday (MM/dd/yyyy).
     */
    public void signIn(JSONObject profile) {
        LoginManager.profile = profile;
    }

    /** The signed-in profile, or null when nobody is signed in. */
    public JSONObject getProfile() {
        return profile;
    }

    public void logOut() {
        profile = null;
    }
}
