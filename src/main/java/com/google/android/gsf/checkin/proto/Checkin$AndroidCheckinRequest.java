package com.google.android.gsf.checkin.proto;

import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.List;

/** A check-in request: a message over {@link CheckinMessageTypes#ANDROID_CHECKIN_REQUEST}. */
public class Checkin$AndroidCheckinRequest extends ProtoBuf {
    /** The repeated text tag that carries the account cookies. */
    public static final int ACCOUNT_COOKIE = 11;

    public Checkin$AndroidCheckinRequest() {
        super(CheckinMessageTypes.ANDROID_CHECKIN_REQUEST);
    }

    public List<String> getAccountCookieList() {
        List<String> cookies = new ArrayList<String>();
        for (int i = 0; i < getCount(ACCOUNT_COOKIE); i++) {
            cookies.add(getString(ACCOUNT_COOKIE, i));
        }
        return cookies;
    }
}
