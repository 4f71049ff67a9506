// Stand-in for the Facebook SDK, which can't be had here: the token of a signed-in
// stand-in profile, carrying that profile's id as its user id.
package com.facebook;

public class AccessToken {

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }
}
