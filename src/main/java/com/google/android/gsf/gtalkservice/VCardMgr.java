/*
 * Keeps contacts' avatars in the avatars provider in step with the hashes their presence
 * advertises, and uploads the user's own avatar. Registered as the listener for Presence and
 * BatchPresence, it checks each available, non-group-chat presence carrying an avatar hash against
 * the stored hash. If that hash is missing or different, a vCard GET goes out through the IQ
 * packet manager. A VCardLoader then handles the reply: it stores the bytes and hash, then either
 * broadcasts an avatar change or signals a roster change. While a request is in flight its user
 * sits in mCurrentlyLoadingList, and further presences from that user are skipped. init must
 * precede initConnection and any packet. Uploads go through VCardUploader as vCard SETs sent from
 * the connection's user.
 */
package com.google.android.gsf.gtalkservice;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.TalkContract;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AccountIdFilter;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.BatchPresence;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * @hide
 */
public class VCardMgr implements PacketListener {

    private static final String[] AVATAR_HASH_PROJECTION = new String[] {
        "hash"
    };

    private GTalkConnectionContext mGTalkConnectionContext;
    /**
     * Users added through addToNotificationMap get a broadcast when their avatar is stored, and
     * all others only a roster change. This class only adds entries.
     */
    private HashMap<String, String> mAvatarChangedNotificationMap =
        new HashMap<String, String>();

    private ContentResolver mResolver; 
    /**
     * The per-account avatars URI, computed once in init from the account id and used for all hash
     * and data lookups.
     */
    private Uri mAvatarUri;
    /**
     * A one-slot array that getStoredAvatarHashForContact overwrites before each query.
     */
    private String[] mAvatarHashSelectionArgs;
    /**
     * Used as a set of users with a vCard request in flight. Values are a placeholder, and all
     * access is synchronized on the map itself.
     */
    private Map<String, Object> mCurrentlyLoadingList;
    
    private PacketFilter mPresenceFilter;
    private PacketFilter mBatchPresenceFilter;

    /**
     * Taken from the connection in initConnection and used as the sender of uploaded vCards.
     * Before that it is null.
     */
    private String mUsername;
    
    public void init(Context context, GTalkConnectionContext gTalkConnectionContext) {
        mGTalkConnectionContext = gTalkConnectionContext;
        mResolver = context.getContentResolver();
        mAvatarUri = getAvatarUri(mGTalkConnectionContext.getGtalkAccountId());
        mAvatarHashSelectionArgs = new String[1];
        mCurrentlyLoadingList = new HashMap<String, Object>();
    }
    
    /**
     * A null connection is ignored and leaves the previous user name in place. The filters are
     * created on the first call and reused, and this object is registered once for each filter.
     */
    void initConnection(XMPPConnection connection) {
        if (connection == null) return;
        mUsername = connection.getUser();

        AccountIdFilter accountIdFilter = mGTalkConnectionContext.getGTalkConnectionAccountIdFilter();
        if (mPresenceFilter == null) {
            mPresenceFilter = new AndFilter(new PacketTypeFilter(Presence.class), accountIdFilter);
        }
        connection.addPacketListener(this, mPresenceFilter);
        if (mBatchPresenceFilter == null) {
            mBatchPresenceFilter = new AndFilter(
                    new PacketTypeFilter(BatchPresence.class), accountIdFilter);
        }
        connection.addPacketListener(this, mBatchPresenceFilter);
    }
    
    private void addToLoadingList(String user) {
        synchronized (mCurrentlyLoadingList) {
            mCurrentlyLoadingList.put(user, "");            
        }
    }
    
    private void removeFromLoadingList(String user) {
        synchronized (mCurrentlyLoadingList) {
            mCurrentlyLoadingList.remove(user);            
        }
    }
    
    /**
     * The null test works as a membership check because every stored value is a non-null
     * placeholder.
     */
    private boolean isCurrentlyLoadingVCard(String user) {
        synchronized (mCurrentlyLoadingList) {
            return mCurrentlyLoadingList.get(user) != null;
        }
    }
    
    /**
     * Upload avatar of the specified bitmap to the gtalk  server.
     * The owner of the gtalk connection must have signed in with the username/password pairs in order
     * for this function to work.
     *
     * @param bitmap the avatar image to be uploaded.
     */
    public void uploadAvatar(Bitmap bitmap) {
        
        // Passes null straight through to the byte-array upload.
        if (bitmap == null) {
            uploadAvatar((byte[]) null);
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Scales down by a whole-number factor taken from the larger side. Example: 192x144 gives
        // factor 2 and 96x72. The factor is rounded up so both sides fit in 96; the new sides
        // are truncated.
        if (width > 96 || height > 96) {
            int max = width > height ? (width + 95) / 96 : (height + 95) / 96;
            width /= max;
            height /= max;
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Re-encodes the possibly scaled bitmap as JPEG at quality 75 before upload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
        byte[] buffer = baos.toByteArray();
        uploadAvatar(buffer);
    }

    /**
     * Reads the data blob of the first avatar row for this contact id. With no row or a null
     * cursor the avatar stays null and that null is uploaded. Non-null data must decode and fit in
     * 96x96, or nothing is uploaded and an error is logged.
     */
    public void uploadAvatarFromDb(String contactId) {
        Cursor cursor = mResolver.query(mAvatarUri,
                new String[]{"data"}, "contact=?",
                new String[]{contactId}, null);
        byte[] avatar = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                avatar = cursor.getBlob(
                        cursor.getColumnIndexOrThrow("data"));
            }         
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // only upload avatar if its valid
        if ((avatar == null) || validateAvatar(avatar)) {
            uploadAvatar(avatar);
        } else {
            Log.e("GTalkService", "uploadAvatarFromDb: avatar data invalid");
        }
    }
    
    /**
     * Fails when the bytes do not decode to a bitmap or when either side is larger than 96 pixels.
     */
    private boolean validateAvatar(byte[] bytes) {
        Bitmap avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return (avatar != null && avatar.getWidth() <= 96 && avatar.getHeight() <= 96);
    }
    
    /**
     * Each call creates a fresh uploader, which also serves as the response handler for that one
     * request.
     */
    public void uploadAvatar(byte[] buffer) {
        VCardUploader cb = new VCardUploader();
        cb.uploadToServer(buffer);
    }

    @Override
    public void processPacket(Packet packet) {
        if ((packet instanceof Presence)) {
            processPresencePacket(packet);
        } else if ((packet instanceof BatchPresence)) {
            BatchPresence bp = (BatchPresence) packet;
            for (Presence p : bp.getPresenceStanzaList()) {
                processPresencePacket(p);
            }                    
        }
    }

    /**
     * Only AVAILABLE presences are considered. A user whose vCard request is still in flight is
     * skipped, so a burst of presences triggers only one load.
     */
    private void processPresencePacket(Packet packet) {
        Presence presence = (Presence)packet;
        Presence.Type type = presence.getType();
        // This is the "normalized" from (without resource).
        final String from = StringUtils.parseBareAddress(presence.getFrom());

        // ignore for group chats
        if (XmppUtils.isGroupChat(from)) {
            return;
        }

        boolean available = (type == Presence.Type.AVAILABLE);
        if (!available || isCurrentlyLoadingVCard(from)) {
            return;
        }

        checkAvatarUpdates(presence, from);
    }

    private void checkAvatarUpdates(Presence presence, final String from) {
        // When CURRENT_VERSION is 1, the hash comes from the "photo" child of the
        // vcard-temp:x:update extension, and only the first such name is read because of the
        // break. Otherwise the presence's own avatar hash accessor is used. A missing or empty
        // hash loads nothing.
        if (XMPPConnection.CURRENT_VERSION == 1) {
            // extract the user's avatar hash from the vcard-temp:x:update extension
            PacketExtension pEx = presence.getExtension("x", "vcard-temp:x:update");
            if (pEx != null) {
                DefaultPacketExtension ex = (DefaultPacketExtension) pEx;
                Iterator i = ex.getNames();
                while (i.hasNext()) {
                    String name = (String) i.next();
                    if ("photo".equals(name)) {
                        String value = ex.getValue(name);

                        // if update(old hash) != stored_hash ( or stored_hash is null )
                        if (!TextUtils.isEmpty(value)) {
                            checkAndLoadVCard(from, value);
                        }
                        break;
                    }
                }
            }
        } else {
            String hash = presence.getAvatarHash();
            if (!TextUtils.isEmpty(hash)) {
                checkAndLoadVCard(from, hash);
            }
        }        
    }

    /**
     * Loads when no hash is stored or the stored one differs. The request carries the old stored
     * hash, not the advertised one, and the stored hash changes only when the response is stored.
     */
    private void checkAndLoadVCard(final String from, final String hash) {
        String oldhash = getStoredAvatarHashForContact(from);
        if (oldhash == null || !oldhash.equals(hash)) {
            // if vcard data is outdated, load new vcard data
            // We set the VCARD hash _after_ we receive the the vcard in IQ packet handler.
                
            loadAvatarForUser(from, oldhash);
        }
    }
    
    /**
     * Key and value are the same address, so storeAvatarData only needs a non-null lookup.
     */
    public void addToNotificationMap(String from) {
        mAvatarChangedNotificationMap.put(from, from);
    }

    public void loadAvatarForUser(String from, String avatarHash) {
        VCardLoader cb = new VCardLoader(from, avatarHash);
        cb.sendLoadRequest();
    }

    /**
     * Appends the account id as a path segment to the avatars-by URI, e.g. account 7 gives that
     * URI followed by "/7".
     */
    private Uri getAvatarUri(long accountId) {
        Uri.Builder builder = TalkContract.Avatars.CONTENT_URI_AVATARS_BY.buildUpon();
        ContentUris.appendId(builder, accountId);
        return builder.build();
    }
    
    /**
     * Returns the hash of the first matching row. It returns null when the contact is null, when
     * no row matches, or when the cursor is null, and the null cursor is also logged.
     */
    public String getStoredAvatarHashForContact(String contact) {
        String hash = null;

        if (contact == null) {
            Log.e("GTalkService", "getStoredAvatarHashForContact: null contact!");
            return null;
        }
        
        mAvatarHashSelectionArgs[0] = contact;
        Cursor cursor = mResolver.query(mAvatarUri,
                AVATAR_HASH_PROJECTION, "contact=?",
                mAvatarHashSelectionArgs, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    hash = cursor.getString(0);
                }
            } else {
                logEmptyCursor("getStoredAvatarHashForContact");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }            
        }
        return hash;
    }

    /**
     * Inserts into a URI rebuilt from the context's current account id rather than the cached
     * mAvatarUri. The data and hash may be null, as when the server clears an avatar.
     */
    public void storeAvatarData(String from, byte[] data, String hash) {
        ContentValues values = new ContentValues(3);
        values.put("contact", from);
        values.put("data", data);
        values.put("hash", hash);

        long accountId = mGTalkConnectionContext.getGtalkAccountId();
        mResolver.insert(getAvatarUri(accountId), values);
        if (mAvatarChangedNotificationMap.get(from) != null) {
            notifyAvatarChanged(from, accountId);
        } else {
            mGTalkConnectionContext.getRosterHandler().notifyRosterChanged();            
        }
    }

    /**
     * The broadcast carries the bare address under "from" and the account id under "accountId".
     */
    private void notifyAvatarChanged(String from, long accountId) {
        if (LogTag.sDebug) {
            log("### notifyAvatarChanged for " + from);
        }

        Intent intent = new Intent("android.intent.action.GTALK_AVATAR_CHANGED");
        intent.putExtra("from", from);
        intent.putExtra("accountId", accountId);
        mGTalkConnectionContext.getContext().sendBroadcast(intent);
    }
    
    private void log(String msg) {
        Log.v("GTalkService", "[VCargMgr] " + msg);
    }
    
    private void logEmptyCursor(String from) {
        Log.e("GTalkService", "[VCardMgr] " + from + ": empty cursor, possibly low memory");
    }

    /**
     * One instance per request. It keeps the contact and the previously stored hash that is sent
     * as the local hash.
     */
    private class VCardLoader implements IQPacketHandler {
        private String mContact;
        private String mAvatarHash;
        VCardLoader(String contact, String avatarHash) {
            mContact = contact;
            mAvatarHash = avatarHash;
        }
        
        void sendLoadRequest() {
            if (LogTag.sVerbose) {
                log("load vcard for user " + mContact);
            }
            // Marked before sending, so presences arriving meanwhile are skipped. handlePacket
            // clears the mark first, whatever kind of response arrives.
            addToLoadingList(mContact);
            IQPacketManager mgr = mGTalkConnectionContext.getIQPacketManager();
            VCard vcard = new VCard();
            vcard.setTo(mContact);
            vcard.setType(IQ.Type.GET);
            vcard.setLocalAvatarHash(mAvatarHash);
            mgr.sendPacket(vcard, this);
        }
        
        @Override
        public void handlePacket(IQ response) {
            removeFromLoadingList(mContact);
            if (!(response instanceof VCard)) {
                if (LogTag.sDebug) {
                    // ignore the response packet
                    log("VCardLoader.handlePacket: got packet of class " +
                            response.getClass().getName() + ", ignore");
                }
            } else {
                VCard vcard = (VCard) response;
                // if the server reports the vcard as not modified, keep the local data.
                boolean hasModified = vcard.hasModified();
                boolean isModified = vcard.isModified();
                // If the server flags the vCard as not modified, nothing is stored. Otherwise the
                // avatar is stored when bytes are present, or when the server explicitly reports a
                // modification even with no bytes, which records the new hash with null data. With
                // no modified flag and no bytes, nothing is stored.
                if (hasModified && !isModified) {
                    // the vcard is not changed on server or is empty.
                } else {
                    byte[] avatar = vcard.getAvatar();
                    // store the hash even when avatar is null and server says it's modified
                    if (avatar != null || (hasModified && isModified)) {
                        String newHash = vcard.getAvatarHash();
                        storeAvatarData(mContact, avatar, newHash);                
                    }
                }
            }
        }
    }
    
    /**
     * Sends the avatar as a vCard SET and acts as its response handler. An ERROR reply is logged,
     * and a RESULT reply needs no action.
     */
    private class VCardUploader implements IQPacketHandler {
        void uploadToServer(byte[] buffer) {
            if (LogTag.sDebug) {
                log("upload vcard for user");
            }
            IQPacketManager mgr = mGTalkConnectionContext.getIQPacketManager();
            VCard vcard = new VCard();
            vcard.setFrom(mUsername);
            vcard.setType(IQ.Type.SET);
            vcard.setAvatarForUpload(buffer);
            mgr.sendPacket(vcard, this, true);
        }

        @Override
        public void handlePacket(IQ response) {
            IQ.Type type = response.getType();
            if (type == IQ.Type.RESULT) {
                // nothing to do on success
            } else if (type == IQ.Type.ERROR) {
                Log.e("GTalkService", "VCardUploader: upload avatar failed!");
            }
        }
    }
    
}
