package com.google.android.gsf.login;

/**
 * A setup server call that got an answer other than 200 OK, or none it could read.
 */
public class HttpHelperException extends Exception {
    public HttpHelperException(String message) {
        super(message);
    }
}
