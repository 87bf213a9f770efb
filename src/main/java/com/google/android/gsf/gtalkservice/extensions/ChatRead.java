package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Says, through the server, that the chat with a user has been read: sent when the user reads
 * it here, received when another client of the user read it.
 */
public class ChatRead extends IQ {
    private final String mUser;

    public ChatRead(String user) {
        mUser = user;
        setType(Type.SET);
    }

    public String getUser() {
        return mUser;
    }

    @Override
    public String getChildElementXML() {
        return "<read xmlns=\"google:mobile:chat\" jid=\"" + StringUtils.escapeForXML(mUser)
                + "\"/>";
    }
}
