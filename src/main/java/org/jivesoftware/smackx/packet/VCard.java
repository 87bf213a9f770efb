package org.jivesoftware.smackx.packet;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The vCard IQ ("vCard", vcard-temp), of which only the photo is used. A GET carries the hash of
 * the avatar the device has; the server may then answer modified="false" without a photo.
 */
public class VCard extends IQ {
    private byte[] avatar;
    private String localAvatarHash;
    private Boolean modified;

    public byte[] getAvatar() {
        return avatar;
    }

    public void setAvatar(byte[] avatar) {
        this.avatar = avatar;
    }

    /** The avatar to upload with a SET. */
    public void setAvatarForUpload(byte[] avatar) {
        this.avatar = avatar;
    }

    /** The SHA-1 of the avatar in hex, or null without an avatar. */
    public String getAvatarHash() {
        if (avatar == null) {
            return null;
        }
        try {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(avatar)) {
                hash.append(Character.forDigit((b >> 4) & 0xf, 16))
                        .append(Character.forDigit(b & 0xf, 16));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setLocalAvatarHash(String hash) {
        localAvatarHash = hash;
    }

    /** Whether the server said if the vCard changed. */
    public boolean hasModified() {
        return modified != null;
    }

    public boolean isModified() {
        return modified != null && modified;
    }

    public void setModified(Boolean modified) {
        this.modified = modified;
    }

    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<vCard xmlns=\"vcard-temp\"");
        if (localAvatarHash != null) {
            buf.append(" hash=\"").append(StringUtils.escapeForXML(localAvatarHash)).append('"');
        }
        if (modified != null) {
            buf.append(" modified=\"").append(modified).append('"');
        }
        buf.append('>');
        if (avatar != null) {
            buf.append("<PHOTO><BINVAL>").append(Base64.encodeToString(avatar, Base64.NO_WRAP))
                    .append("</BINVAL></PHOTO>");
        }
        return buf.append("</vCard>").toString();
    }
}
