package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;

/**
 * Tells the server whether the device is idle, and whether to show the user away meanwhile.
 */
public class Idle extends IQ {
    private boolean mIdle;
    private boolean mSendAwayPresenceWhenIdle;

    public Idle() {
        setType(Type.SET);
    }

    public void setIdle(boolean idle) {
        mIdle = idle;
    }

    public void setSendAwayPresenceWhenIdle(boolean sendAway) {
        mSendAwayPresenceWhenIdle = sendAway;
    }

    @Override
    public String getChildElementXML() {
        return "<idle xmlns=\"google:mobile:idle\" idle=\"" + mIdle + "\" away=\""
                + mSendAwayPresenceWhenIdle + "\"/>";
    }
}
