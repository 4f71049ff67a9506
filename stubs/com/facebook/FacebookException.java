// Stand-in for the Facebook SDK, which can't be had here: the error a login may report.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }
}
