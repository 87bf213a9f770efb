/*
 * Posts and clears status-bar notifications for chat messages, contact subscription requests,
 * group chat invitations and authentication errors. The message-type entry points build a view
 * intent and display text, then pass them to the private notify. That method merges the message
 * into a per-account cache (NotificationInfo) under mNotificationLock, builds a Notification from
 * the merged cache item and posts it. The notification id is the account id cast to int, so each
 * post for an account replaces the previous one, and cancel paths reset the cached unread count
 * before cancelling that id. Contact avatars are read from the avatars provider and scaled to the
 * large-icon size, with a generic picture as fallback. Sounds and vibration are skipped within 3
 * seconds of the last notification that set a sound.
 */
package com.google.android.gsf.gtalkservice.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gsf.R;
import com.google.android.gsf.TalkContract;
import com.google.android.gsf.gtalkservice.ConnectionAuthErrorDialog;
import com.google.android.gsf.gtalkservice.Log;
import com.google.android.gsf.gtalkservice.LogTag;
import com.google.android.gtalkservice.GroupChatInvitation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.jivesoftware.smack.util.StringUtils;

public class StatusBarNotifier {

    /**
     * Single column read back as a blob at index 0 by getAvatarFromCursor.
     */
    private static final String[] AVATAR_PROJECTION = {
            "data"
    };

    private Context mContext;
    private NotificationManager mNotificationMgr;

    /**
     * Per-account cache of the latest message and unread count. It is created on the first notify;
     * until then the cancel paths treat it as having nothing cached.
     */
    private NotificationInfo mNotificationInfo;

    /** A lock object for synchronizing methods on */
    private final Object mNotificationLock = new Object();
    /**
     * Time of the last notification sound, used to suppress sounds played in
     * quick succession.
     */
    private long mLastSoundPlayedMs;

    /**
     * Hold a reference to the generic avatar that we draw when there is no
     * contact photo associated with a user.
     */
    private Bitmap mGenericAvatar;

    /**
     * Returns the generic avatar used when there is no avatar image
     * associated with the user.
     */
    private Bitmap getGenericAvatar() {
        // Loaded once and then reused, so the same Bitmap instance is returned on every call and
        // may be held by several cache items at the same time.
        if (mGenericAvatar == null) {
            BitmapDrawable bmd = (BitmapDrawable) mContext.getResources().getDrawable(
                    R.drawable.ic_contact_picture);
            mGenericAvatar = bmd.getBitmap();
        }
        return mGenericAvatar;
    }

    public StatusBarNotifier(Context context) {
        mContext = context;
        mNotificationMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Intentionally empty; no cleanup is done when the service is destroyed.
     */
    public void onServiceDestroyed() {
    }

    /**
     * @param jid: user id
     * @param nickname: user's name
     * @param body: last chat message
     * @param accountId: AccountId
     * @param threadId: nonzero if MUC
     * @param lightWeightNotify: if true, no notification is posted
     * @param haveMultipleAccounts: if true, the username is shown in the title
     */
    public void notifyChat(String jid, String nickname, String body, long accountId, String username,
            long threadId, boolean lightWeightNotify,
            TalkContract.AccountSettings.QueryMap accountSettings, boolean haveMultipleAccounts) {

        String textNotification = accountSettings.getTextNotification();

        Resources r;
        // A text-notification setting of "off" drops the message entirely. The value "popup" is
        // checked later in createNotification to choose the alert style.
        if ("off".equals(textNotification)) {
            if (Log.isLoggable("GTalkService", 3)) {
                log("notifyChat: notification not enabled");
            }
            return;
        }

        // Because of this early return, the lightWeightNotify passed to notify below is always
        // false when the call comes from here.
        if (lightWeightNotify) {
            if (Log.isLoggable("GTalkService", 3)) {
                log("notifyChat: lightWeightNotify");
            }
            return;
        }

        String host = StringUtils.parseBareAddress(jid);

        Uri u;
        // A nonzero thread id marks a multi-user chat, so the intent opens that thread; otherwise
        // it opens the account's message list.
        if (threadId != 0) {
            u = TalkContract.Messages.getContentUriByThreadId(threadId);
        } else {
            u = TalkContract.Messages.getContentUriByAccount(accountId);
        }

        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, u);
        // Reuses an existing instance of the chat activity at the top of its task instead of
        // stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        notificationIntent.putExtra("from", jid);
        notificationIntent.putExtra("accountId", accountId);
        notificationIntent.putExtra("from_notify", true);
        notificationIntent.putExtra("username", username);
        if (threadId != 0) {
            notificationIntent.putExtra("is_muc", true);
        }
        r = mContext.getResources();
        String caption;
        // When there are several accounts, the title also names the receiving account so the user
        // can tell which account got the message.
        if (haveMultipleAccounts) {
            caption = r.getString(R.string.multi_account_format, nickname, username);
        } else {
            caption = nickname;
        }

        String tickerText = r.getString(R.string.notification_format, nickname, body);

        // Only chat messages pass true for allowAlertStyleNotification, so only chats can produce
        // the popup full-screen intent.
        notify(accountId, host, nickname, caption, tickerText, body, notificationIntent,
                lightWeightNotify, accountSettings, true);
    }

    public void removeChatNotificationFor(String packetJid, long accountId,
            TalkContract.AccountSettings.QueryMap accountSettings) {
        cancelNotify(packetJid, accountId, accountSettings);
    }

    public void notifySubscriptionRequest(String from, String status, long accountId,
            TalkContract.AccountSettings.QueryMap accountSettings) {

        // Unlike the other log calls, this one is not gated by isLoggable.
        boolean notify = accountSettings.getNotifyFriendInvitation();
        if (!notify) {
            log("notifySubscriptionRequest: setting says no notify for invite");
            return;
        }

        if (Log.isLoggable("GTalkService", 3)) {
            log("notifyInvite: contact=" + from + ", msg=" + status);
        }
        String jid = from;

        // The bare address serves as the cache sender, the nickname and the "username" extra.
        String username = StringUtils.parseBareAddress(jid);

        String host = username;

        Intent notificationIntent = new Intent("android.intent.action.GTALK_MANAGE_SUBSCRIPTION", null);
        notificationIntent.setType("vnd.android.cursor.item/gtalk-contacts");
        notificationIntent.putExtra("from", from);
        notificationIntent.putExtra("accountId", accountId);
        notificationIntent.putExtra("from_notify", true);
        notificationIntent.putExtra("username", username);

        String tickerText = from;
        String body = status;

        // The arguments map by position to notify's parameters. The full "from" address becomes
        // the title, and status becomes both the ticker and the body. The alert style is disabled
        // for this notification.
        this.notify(accountId, host, username, tickerText, body, status, notificationIntent, false,
                accountSettings, false);
    }

    public void removeSubscriptionNotificationFor(String packetJid, long accountId,
            TalkContract.AccountSettings.QueryMap accountSettings) {
        // Stripping here is harmless because cancelNotify strips the address again.
        cancelNotify(StringUtils.parseBareAddress(packetJid), accountId, accountSettings);
    }

    /**
     * @param invitation the group chat invitation
     * @param p2pAccountId the account id
     */
    public void notifyGroupChatInvitation(GroupChatInvitation invitation, long p2pAccountId,
            TalkContract.AccountSettings.QueryMap accountSettings) {

        // Opens the messages of the group contact's thread, with the room address, inviter and
        // password attached as extras.
        Uri u = TalkContract.Messages.getContentUriByThreadId(invitation.getGroupContactId());
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, u);
        String jid = invitation.getRoomAddress();
        notificationIntent.putExtra("from", jid);
        notificationIntent.putExtra("accountId", p2pAccountId);
        notificationIntent.putExtra("is_muc", true);
        notificationIntent.putExtra("muc_inviter", invitation.getInviter());
        notificationIntent.putExtra("muc_password", invitation.getPassword());
        notificationIntent.putExtra("from_notify", true);
        notificationIntent.putExtra("state", true);

        String tickerText = mContext.getString(R.string.notify_groupchat_label);

        // The inviter's bare address is both the cache sender and the nickname. A later cancel for
        // that inviter therefore matches this item.
        String inviter = StringUtils.parseBareAddress(invitation.getInviter());
        String introduction = mContext.getString(R.string.group_chat_invite_notify_text, inviter);
        String inviterMessage = mContext.getString(R.string.group_chat_invite_dialog_text, inviter);

        // By position, the group-chat label becomes the title, introduction becomes the ticker and
        // inviterMessage becomes the body.
        this.notify(p2pAccountId, inviter, inviter, tickerText, introduction, inviterMessage,
                notificationIntent, false /* lightWeightNotify */, accountSettings, false);
    }

    /**
     * Returns true if a sound notification should be suppressed.
     */
    private boolean shouldSuppressSoundNotification() {
        // Example: if the last sound was recorded at 10,000 ms of elapsed time, a call at 12,500
        // ms gives 2,500 < 3000 and the sound is suppressed, while a call at 13,000 ms is not.
        // Because the field starts at 0, only the first 3 seconds after boot are suppressed before
        // any sound has been played.
        return (SystemClock.elapsedRealtime() - mLastSoundPlayedMs) < 3000;
    }

    private void notify(long accountId, String from, String nickname, String title,
            String tickerText, String body, Intent intent, boolean lightWeightNotify,
            TalkContract.AccountSettings.QueryMap accountSettings, boolean allowAlertStyleNotification) {

        // Update the notification information first, then build the
        // notification from the cached item for this account.
        String fixedTitle = null, fixedBody = null;
        // These defaults are used only when from is empty. In that case the notification has a
        // null title and body, the caller's intent, no avatar and no number.
        Intent fixedIntent = intent;
        int unreadCount = 0;
        Bitmap avatar = null;

        if (mNotificationInfo == null) {
            // The notifier's context is passed in; NotificationInfo stores it back into the
            // notifier's own mContext.
            mNotificationInfo = new NotificationInfo(mContext);
        }
        // Only cache the notification if the sender is known.
        if (!TextUtils.isEmpty(from)) {
            synchronized (mNotificationLock) {
                // Adding and then reading back under the same lock means the notification shows
                // the merged state. That state is the latest title, body and intent, the
                // accumulated unread count, and an avatar that is reloaded only when the sender
                // changed.
                mNotificationInfo.add(accountId, from, nickname, title, body, intent);
                NotificationInfo.Item item = mNotificationInfo.getItemForAccount(accountId);
                fixedTitle = item.mTitle;
                fixedBody = item.mMessage;
                fixedIntent = item.mNotificationIntent;
                unreadCount = item.mUnreadCount;
                avatar = item.mAvatar;
            }
        }
        Notification notification = createNotification(tickerText, fixedTitle, fixedBody,
                fixedIntent, lightWeightNotify, accountSettings, from, accountId, avatar,
                unreadCount, allowAlertStyleNotification);
        if (notification != null) {
            // When a full-screen intent is present, the account's existing notification is
            // cancelled first. The notify below therefore posts a new notification instead of
            // updating the one already shown.
            if (notification.fullScreenIntent != null) {
                mNotificationMgr.cancel((int) accountId);
            }
            mNotificationMgr.notify((int) accountId, notification);
        }
    }

    private void cancelNotify(String jid, long accountId, TalkContract.AccountSettings.QueryMap accountSettings) {
        jid = StringUtils.parseBareAddress(jid);
        if (Log.isLoggable("GTalkService", 3)) {
            log("cancelNotify for " + jid + ", accountId = " + accountId);
        }

        // Despite its name, the cancel-all path only cancels this account's notification id; it
        // does not touch other accounts.
        boolean cancelAll = false;
        if (mNotificationInfo == null) {
            if (Log.isLoggable("GTalkService", 3)) {
                log("cancelNotify: mNotificationInfo is null, cancel all");
            }
            cancelAll = true;
        }

        if (jid == null) {
            if (Log.isLoggable("GTalkService", 3)) {
                log("cancelNotify: jid is null, cancel all");
            }
            cancelAll = true;
        }

        if (cancelAll) {
            mNotificationMgr.cancel((int) accountId);
        } else {
            boolean modified = false;
            synchronized (mNotificationLock) {
                // This succeeds only when the account's cached item was last updated by this
                // sender. A notification whose latest message came from someone else is left
                // showing.
                modified = mNotificationInfo.removeForUser(jid, accountId);
                if (modified) {
                    mNotificationMgr.cancel((int) accountId);
                } else {
                    if (Log.isLoggable("GTalkService", 3)) {
                        log("cancelNotify: cannot find notification for " + jid);
                    }
                }
            }
        }
    }

    public void dismissAllNotifications() {
        internalRemoveAllNotifications();
    }

    public void dismissNotificationsForAccount(long accountId,
            TalkContract.AccountSettings.QueryMap accountSettings) {
        if (Log.isLoggable("GTalkService", 3)) {
            log("dismissNotificationsForAccount: account=" + accountId);
        }
        // The status-bar entry is cancelled even when nothing has been cached yet. The cached
        // item, if present, keeps its entry with the unread count reset to 0.
        mNotificationMgr.cancel((int) accountId);
        if (mNotificationInfo != null) {
            synchronized (mNotificationLock) {
                mNotificationInfo.removeForAccount(accountId);
            }
        }
    }

    /**
     * Only accounts that have a cache item get their notification ids cancelled. With no cache at
     * all, nothing is cancelled.
     */
    private void internalRemoveAllNotifications() {
        if (mNotificationInfo != null) {
            synchronized (mNotificationLock) {
                mNotificationInfo.cancelNotifications();
                mNotificationInfo.removeAll();
            }
        }
    }

    public void dismissNotificationFor(String buddy, long accountId,
            TalkContract.AccountSettings.QueryMap accountSettings) {
        cancelNotify(buddy, accountId, accountSettings);
    }

    private Notification createNotification(String tickerText, String title, String body,
            Intent intent, boolean lightWeightNotify, TalkContract.AccountSettings.QueryMap accountSettings,
            String from, long accountId, Bitmap avatar, int count,
            boolean allowAlertStyleNotification) {

        String textNotification = accountSettings.getTextNotification();

        boolean lightsOn = true;

        // Lightweight notifications carry no ticker text. The content PendingIntent uses request
        // code 0 with FLAG_UPDATE_CURRENT, so a matching pending intent already in the system gets
        // its extras replaced with this intent's extras.
        Notification.Builder notificationBuilder = new Notification.Builder(mContext).setTicker(
                (lightWeightNotify) ? null : tickerText).setWhen(System.currentTimeMillis())
                .setContentTitle(title).setContentText(body)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setSmallIcon(R.drawable.stat_notify_talk_text);

        // The number badge appears only from the second unread message onward.
        if (count > 1) {
            notificationBuilder.setNumber(count);
        }

        if (avatar != null) {
            log("createNotification: set notification's icon to the avatar " + avatar);
            notificationBuilder.setLargeIcon(avatar);
        }

        // lightsOn is always true, so every notification built here uses the default lights.
        int defaults = 0;
        if (lightsOn) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }

        /*
         * Put up an "Alert" style notification only when the settings ask for
         * popups and the message comes from a known sender.
         */
        if (!lightWeightNotify && (from != null) && (accountId > 0)
                && allowAlertStyleNotification) {
            boolean isAlertStyleNotification = "popup".equals(textNotification);
            if (isAlertStyleNotification) {
                // The popup broadcast carries the message details and wraps the original view
                // intent in EXTRA_INTENT. It is attached as a full-screen intent without the
                // high-priority flag.
                Intent broadcastIntent = new Intent("com.google.android.talk.RECEIVE_MESSAGE");
                broadcastIntent.putExtra("message", body);
                broadcastIntent.putExtra("from", from);
                broadcastIntent.putExtra("accountId", accountId);
                broadcastIntent.putExtra("timestamp", System.currentTimeMillis());

                String username = StringUtils.parseBareAddress(from);
                broadcastIntent.putExtra("username", username);

                broadcastIntent.putExtra(Intent.EXTRA_INTENT, intent);

                notificationBuilder.setFullScreenIntent(
                        PendingIntent.getBroadcast(mContext, 0, broadcastIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT),
                        false);
            }
        }

        boolean vibrate = false;
        // Sound and vibration are both skipped for lightweight notifications and during the
        // 3-second throttle window.
        if (!lightWeightNotify && !shouldSuppressSoundNotification()) {
            vibrate = setRinger(notificationBuilder, accountSettings);
        } else {
            if (LogTag.sDebug) {
                log("createNotification: suppress sound notification");
            }
        }
        if (vibrate) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        Notification notification;
        notificationBuilder.setDefaults(defaults);
        // Builds the notification with the legacy builder call. The lights and vibration defaults
        // are applied just before it.
        notification = notificationBuilder.getNotification();

        log("create notification returning: " + notification.toString());
        return notification;
    }

    private boolean setRinger(Notification.Builder notificationBuilder,
            TalkContract.AccountSettings.QueryMap accountSettings) {
        String ringtoneUri = accountSettings.getTextRingtoneURI();
        String vibrateWhen = accountSettings.getTextVibrateWhen();
        // vibrateWhen must be non-null because equals is called on it. "always" vibrates
        // unconditionally, "silent" vibrates only in vibrate ringer mode, and any other value
        // never vibrates.
        boolean vibrateAlways = vibrateWhen.equals("always");
        boolean vibrateSilent = false;
        if (!vibrateAlways) {
            vibrateSilent = vibrateWhen.equals("silent");
        }
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Only RINGER_MODE_VIBRATE counts as silent here; RINGER_MODE_SILENT does not.
        boolean nowSilent = audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;

        Uri notificationSoundUri;
        if (TextUtils.isEmpty(ringtoneUri)) {
            notificationSoundUri = null;
        } else {
            notificationSoundUri = Uri.parse(ringtoneUri);
        }

        notificationBuilder.setSound(notificationSoundUri);

        // The throttle timestamp is recorded only when a sound is set, and it is recorded at build
        // time. Notifications without a ringtone therefore never start the 3-second window.
        if (notificationSoundUri != null) {
            mLastSoundPlayedMs = SystemClock.elapsedRealtime();
        }

        if (LogTag.sVerbose) {
            log("setRinger: notificationSoundUri = " + notificationSoundUri);
        }

        // Example: a setting of "silent" with the ringer in vibrate mode gives true, while
        // "silent" with the normal ringer gives false.
        boolean vibrate = vibrateAlways || (vibrateSilent && nowSilent);
        log("setRinger returning " + vibrate + "; vibrateAlways == " + vibrateAlways
                + "; vibrateSilent == " + vibrateSilent + "; nowSilent == " + nowSilent);
        return vibrate;

    }

    /**
     * Create a notification indicating that there was an error
     * automatically authenticating.
     * 
     * @param username - the username from the account settings.
     */
    public void notifyAuthError(String username, long accountId,
            TalkContract.AccountSettings.QueryMap accountSettings) {

        // This uses the same notification id as the account's chat notification, so it replaces
        // any chat notification showing for that account. It clears itself when tapped.
        Notification.Builder notificationBuilder = new Notification.Builder(mContext)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setWhen(System.currentTimeMillis())
                .setTicker(mContext.getString(R.string.conn_auth_error_notify_ticker))
                .setAutoCancel(true);

        boolean vibrate = false;
        // The same sound throttle applies as for chat notifications. Posting this notification
        // sets a sound timestamp when a ringtone is configured.
        if (!shouldSuppressSoundNotification()) {
            vibrate = setRinger(notificationBuilder, accountSettings);
        }

        if (vibrate) {
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        // create an intent for the main alert dialog
        Intent notificationIntent = new Intent();
        // Explicitly targets the auth-error dialog activity, passing the account and username as
        // extras.
        notificationIntent.setClass(mContext, ConnectionAuthErrorDialog.class);
        notificationIntent.putExtra("accountId", accountId);
        notificationIntent.putExtra("username", username);

        notificationBuilder.setContentTitle(
                mContext.getString(R.string.conn_auth_error_notify_title))
                .setContentText(username)
                .setContentIntent(PendingIntent.getActivity(mContext, (int) accountId, notificationIntent, 0));
        mNotificationMgr.notify((int) accountId, notificationBuilder.getNotification());
    }

    /**
     * Loads the contact's avatar scaled to the notification icon size, or the
     * generic avatar if there is none.
     */
    public Bitmap getAvatarForContact(String bareAddress, long accountId) {
        // Returns null only for a null address. Otherwise it returns the contact's scaled avatar
        // or the generic avatar.
        Bitmap avatarCell = null;

        if (bareAddress == null) {
            Log.e("GTalkService", "getAvatarForContact: null contact!");
        } else {
            String[] selectionArgs = new String[] {
                    bareAddress
            };
            // Builds a per-account avatars URI by appending the account id, then filters the query
            // to rows for this contact.
            Uri.Builder builder = TalkContract.Avatars.CONTENT_URI_AVATARS_BY.buildUpon();
            ContentUris.appendId(builder, accountId);
            Cursor c = mContext.getContentResolver().query(builder.build(), AVATAR_PROJECTION,
                    "contact=?", selectionArgs, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        avatarCell = getAvatarFromCursor(c, 0);
                        if (avatarCell != null) {
                            final Resources mResource = mContext.getResources();
                            final int iconHeight = mResource
                                    .getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                            final int iconWidth = mResource
                                    .getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                            // Forces the exact icon size, which can change the aspect ratio.
                            // Example with a 64x64 icon: a 200x100 image is first reduced by
                            // decodeAvatar to 128x64, then squeezed here to 64x64. A smaller image
                            // is enlarged to 64x64.
                            avatarCell = Bitmap.createScaledBitmap(avatarCell, iconWidth,
                                    iconHeight, true);
                        }
                    }
                } finally {
                    // The cursor is closed even if decoding throws.
                    c.close();
                }
            } else {
                logEmptyCursor("getAvatarForContact");
            }
            // The fallback covers a missing row, a null blob and bytes that do not decode.
            if (avatarCell == null) {
                avatarCell = getGenericAvatar();
            }
        }
        return avatarCell;
    }

    private static byte[] loadAvatarData(Cursor c, int columnIndex) {
        return c.getBlob(columnIndex);
    }

    /**
     * Returns null for null data or for bytes BitmapFactory cannot decode.
     */
    private Bitmap decodeAvatar(byte[] data) {
        final Bitmap avatarBitmap;
        if (data == null) {
            avatarBitmap = null;
        } else {
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bm != null) {
                int dwidth = bm.getWidth();
                int dheight = bm.getHeight();

                final Resources mResource = mContext.getResources();
                int vwidth = mResource
                        .getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                int vheight = mResource
                        .getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

                // Images are only ever reduced here; an image that already fits within the icon
                // size is returned unchanged.
                if (dwidth > vwidth || dheight > vheight) {
                    // Taking the larger ratio makes the result cover the icon box on both sides.
                    // Example with a 64x64 box: a 256x128 image gets max(0.25, 0.5) = 0.5 and
                    // becomes 128x64.
                    float scale = Math.max((float) vwidth / (float) dwidth, (float) vheight
                            / (float) dheight);
                    Matrix m = new Matrix();
                    m.setScale(scale, scale);
                    Bitmap scaled = Bitmap.createBitmap(bm, 0, 0, dwidth, dheight, m, true);
                    // Only the scaled copy is kept, so the decoded original is recycled.
                    bm.recycle();
                    avatarBitmap = scaled;
                } else {
                    avatarBitmap = bm;
                }
            } else {
                avatarBitmap = null;
            }
        }
        return avatarBitmap;
    }

    private Bitmap getAvatarFromCursor(Cursor cursor, int column) {
        byte[] data = loadAvatarData(cursor, column);
        return decodeAvatar(data);
    }

    /**
     * Maps each account id to a single Item holding that account's latest message. As an inner
     * class it uses the notifier's notification manager and avatar loader. Each of its methods is
     * called under mNotificationLock.
     */
    class NotificationInfo {
        HashMap<Long, Item> mMap;

        public NotificationInfo(Context context) {
            mMap = new HashMap<Long, Item>();
            // NotificationInfo has no context field of its own, so this assigns the enclosing
            // notifier's mContext.
            mContext = context;
        }

        /**
         * Add a new notification information into the cache
         * 
         * @param from
         * @param body
         * @param intent
         * @return always true
         */
        public boolean add(long accountId, String from, String nickname, String title, String body,
                Intent intent) {
            // The first message for an account creates an item with an unread count of 1 and loads
            // its avatar. Later messages update the existing item in place.
            if (!mMap.containsKey(accountId)) {
                mMap.put(accountId, new Item(from, nickname, title, body, intent, accountId));
            } else {
                Item item = mMap.get(accountId);
                item.update(from, nickname, title, body, intent);
            }
            return true;
        }

        public boolean removeForUser(String jid, long accountId) {
            boolean modified = false;

            Item it = mMap.get(accountId);
            // jid must be non-null, which cancelNotify ensures. The comparison ignores case and
            // checks only the most recent sender.
            if (it != null && jid.equalsIgnoreCase(it.mUsername)) {
                // The item stays in the map with its count reset, so the next message for the
                // account counts from 1 again.
                it.mUnreadCount = 0;
                modified = true;
            }

            return modified;
        }

        public boolean removeForAccount(long accountId) {
            boolean modified = false;
            Item it = mMap.get(accountId);

            if (it != null) {
                it.mUnreadCount = 0;
                modified = true;
            }

            return modified;
        }

        public Item getItemForAccount(long accountId) {
            return mMap.get(accountId);
        }

        /**
         * Despite its name, this keeps every entry and only resets each unread count to 0.
         */
        public void removeAll() {
            Iterator<Entry<Long, Item>> iter = mMap.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<Long, Item> entry = iter.next();
                Item it = entry.getValue();
                it.mUnreadCount = 0;
            }
        }

        public void cancelNotifications() {
            Iterator<Entry<Long, Item>> iter = mMap.entrySet().iterator();

            while (iter.hasNext()) {
                Entry<Long, Item> entry = iter.next();
                Item it = entry.getValue();
                // Cancels by the item's account id, the same int id used when posting.
                mNotificationMgr.cancel((int) it.mAccountId);
            }
        }

        class Item {
            public Item(String username, String nickName, String title, String message, Intent intent,
                    long accountId) {
                mUsername = username;
                mNickname = nickName;
                mTitle = title;
                mMessage = message;
                mNotificationIntent = intent;
                mAccountId = accountId;
                // The avatar is loaded with a provider query as the item is built. When called
                // from add, that query runs while mNotificationLock is held.
                mAvatar = getAvatarForContact(username, accountId);
                mUnreadCount = 1;
            }

            public void update(String username, String nickName, String title, String message,
                    Intent intent) {
                // This comparison is case-sensitive, unlike removeForUser. A change of sender
                // reloads the avatar from the new sender's contact.
                if (!mUsername.equals(username)) {
                    mAvatar = getAvatarForContact(username, mAccountId);
                    mUsername = username;
                }
                mNickname = nickName;
                mTitle = title;
                mMessage = message;
                mNotificationIntent = intent;

                // The count accumulates across senders for the account. For example, two messages
                // from A and one from B give 3.
                mUnreadCount += 1;
            }

            @Override
            public boolean equals(Object it) {
                // Items compare equal by username alone; the account and message are ignored.
                return it instanceof Item ? mUsername.equals(((Item) it).mUsername) : false;
            }

            String mUsername;
            String mNickname;
            String mTitle;
            String mMessage;
            Intent mNotificationIntent;
            int mUnreadCount;
            Bitmap mAvatar;
            long mAccountId;
        }
    }

    private void log(String msg) {
        Log.d("GTalkService", "[StatusBarNotify] " + msg);
    }

    private void logEmptyCursor(String methodName) {
        // Used when the provider query returns a null cursor, not when the cursor has no rows.
        Log.e("GTalkService", "[StatusBarNotify] " + methodName
                + ": empty cursor, possibly low memory");
    }

}
