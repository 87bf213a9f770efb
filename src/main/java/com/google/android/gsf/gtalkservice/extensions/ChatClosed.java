package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Says, from the server, that another client of the user closed the chat with a user.
 */
public class ChatClosed extends IQ {
    private final String mUser;

    public ChatClosed(String user) {
        mUser = user;
        setType(Type.SET);
    }

    public String getUser() {
        return mUser;
    }

    @Override
    public String getChildElementXML() {
        return "<closed xmlns=\"google:mobile:chat\" jid=\"" + StringUtils.escapeForXML(mUser)
                + "\"/>";
    }
}
