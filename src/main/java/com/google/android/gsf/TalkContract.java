package com.google.android.gsf;

import android.content.ContentQueryMap;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

/**
 * The chat store that {@code talk.TalkProvider} serves: accounts, roster contacts, presence,
 * chats, messages, group chat members, avatars and the chat settings.
 */
public final class TalkContract {
    public static final String AUTHORITY = "com.google.android.providers.talk";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static Uri uri(String path) {
        return Uri.withAppendedPath(CONTENT_URI, path);
    }

    /** Reads one column of the first row, or returns null. */
    private static String queryString(ContentResolver cr, Uri uri, String column,
            String selection, String... args) {
        Cursor c = cr.query(uri, new String[] { column }, selection, args, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The chat accounts: _id, name, username, pw, provider, last_login_state. */
    public static final class Account {
        public static final Uri CONTENT_URI = uri("accounts");
    }

    /** One row per account: account, presenceStatus, connStatus. */
    public static final class AccountStatus {
        public static final Uri CONTENT_URI = uri("accountStatus");
    }

    /** Name/value settings of an account (account 0 for those of no account). */
    public static final class AccountSettings {
        public static final Uri CONTENT_URI = uri("accountSettings");

        /** The notification settings of one account. */
        public static class QueryMap extends SettingsMap {
            public QueryMap(ContentResolver cr, long accountId, boolean keepUpdated,
                    Handler handlerForUpdateNotifications) {
                super(cr, CONTENT_URI, accountId, keepUpdated, handlerForUpdateNotifications);
            }

            /** "off", "popup" or "statusbar". */
            public String getTextNotification() {
                return getString("text_notification", "statusbar");
            }

            public boolean getNotifyFriendInvitation() {
                return getBoolean("notify_friend_invitation", true);
            }

            public String getTextRingtoneURI() {
                return getString("text_ringtone",
                        Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            }

            /** "always", "silent" (only when the ringer is on vibrate) or "never". */
            public String getTextVibrateWhen() {
                return getString("text_vibrate_when", "never");
            }
        }
    }

    /** Name/value settings of the chat service. */
    public static final class ProviderSettings {
        public static final Uri CONTENT_URI = uri("providerSettings");

        public static class QueryMap extends SettingsMap {
            public QueryMap(ContentResolver cr, boolean keepUpdated,
                    Handler handlerForUpdateNotifications) {
                super(cr, CONTENT_URI, -1, keepUpdated, handlerForUpdateNotifications);
            }

            public boolean getAutomaticallyConnectToGTalkServer() {
                return getBoolean("always_sign_in", true);
            }

            public boolean getShowMobileIndicator() {
                return getBoolean("show_mobile_indicator", true);
            }

            public boolean getShowAwayOnIdle() {
                return getBoolean("show_away_on_idle", true);
            }

            /** The heartbeat interval the server asked for, in ms; 0 for none. */
            public long getHeartbeatInterval() {
                return Long.parseLong(getString("heartbeat_interval", "0"));
            }

            public void setHeartbeatInterval(long interval) {
                put("heartbeat_interval", String.valueOf(interval));
            }

            public void setUploadHeartbeatStat(boolean upload) {
                put("upload_heartbeat_stat", String.valueOf(upload));
            }

            public String getJidResource() {
                return getString("jid_resource", null);
            }

            public void setJidResource(String resource) {
                put("jid_resource", resource);
            }
        }
    }

    /**
     * A name/value settings table read into memory; with keepUpdated it follows the table and
     * tells its observers of each change.
     */
    static class SettingsMap extends ContentQueryMap {
        private final ContentResolver mResolver;
        private final Uri mUri;
        private final long mAccountId;

        SettingsMap(ContentResolver cr, Uri uri, long accountId, boolean keepUpdated,
                Handler handler) {
            super(cr.query(uri, new String[] { "name", "value" },
                    accountId < 0 ? null : "account=?",
                    accountId < 0 ? null : new String[] { String.valueOf(accountId) }, null),
                    "name", keepUpdated, handler);
            mResolver = cr;
            mUri = uri;
            mAccountId = accountId;
        }

        String getString(String name, String defValue) {
            ContentValues row = getValues(name);
            String value = row == null ? null : row.getAsString("value");
            return value == null ? defValue : value;
        }

        boolean getBoolean(String name, boolean defValue) {
            return Boolean.parseBoolean(getString(name, String.valueOf(defValue)));
        }

        void put(String name, String value) {
            ContentValues values = new ContentValues();
            if (mAccountId >= 0) {
                values.put("account", mAccountId);
            }
            values.put("name", name);
            values.put("value", value);
            mResolver.insert(mUri, values);
        }
    }

    /** The chat services; "GTalk" is the one this app serves. */
    public static final class Provider {
        private static final Uri CONTENT_URI = uri("providers");

        /** Returns 0 for an unknown name. */
        public static long getProviderIdForName(ContentResolver cr, String name) {
            String id = queryString(cr, CONTENT_URI, "_id", "name=?", name);
            return id == null ? 0 : Long.parseLong(id);
        }

        public static String getProviderNameForId(ContentResolver cr, long providerId) {
            return queryString(cr, CONTENT_URI, "name", "_id=?", String.valueOf(providerId));
        }
    }

    /**
     * Roster contacts: _id, account, username, nickname, type, subscriptionStatus,
     * subscriptionType, qc, rejected, contactList, otr. A group chat room is a contact of type 2.
     */
    public static final class Contacts {
        public static final Uri CONTENT_URI = uri("contacts");
        public static final Uri CONTENT_URI_CONTACTS_BAREBONE = uri("contactsBarebone");
    }

    /** The roster versions of an account: account, etag, otr_etag. */
    public static final class ContactsEtag {
        public static final Uri CONTENT_URI = uri("contactsEtag");

        public static String getRosterEtag(ContentResolver cr, long accountId) {
            return queryString(cr, CONTENT_URI, "etag", "account=?", String.valueOf(accountId));
        }

        public static String getOtrEtag(ContentResolver cr, long accountId) {
            return queryString(cr, CONTENT_URI, "otr_etag", "account=?", String.valueOf(accountId));
        }
    }

    /**
     * One row per contact (inserted by contact_id or by account and username): mode, status,
     * priority, client_type, cap.
     */
    public static final class Presence {
        public static final Uri CONTENT_URI = uri("presence");
        public static final Uri CONTENT_URI_BY_ACCOUNT = uri("presenceByAccount");
    }

    /**
     * One open chat per contact (inserted by contact_id or by account and username):
     * jid_resource, groupchat, last_message_date, last_unread_message, local, otherClient,
     * unsent_composed_message.
     */
    public static final class Chats {
        public static final Uri CONTENT_URI = uri("chats");
        public static final Uri CONTENT_URI_BY_ACCOUNT = uri("chatsByAccount");
    }

    /**
     * Chat messages: _id, account, contact, thread_id (the contact's _id), nickname, body, type,
     * date, real_date, show_ts, packet_id, consolidation_key, is_muc, err_code, err_msg. Off the
     * record messages are kept apart. A second insert of a packet_id of the account gives null.
     */
    public static final class Messages {
        public static final Uri CONTENT_URI = uri("messages");
        public static final Uri OTR_MESSAGES_CONTENT_URI = uri("otrMessages");

        public static Uri getContentUriByThreadId(long threadId) {
            return ContentUris.withAppendedId(uri("messagesByThreadId"), threadId);
        }

        public static Uri getOtrMessagesContentUriByThreadId(long threadId) {
            return ContentUris.withAppendedId(uri("otrMessagesByThreadId"), threadId);
        }

        public static Uri getContentUriByAccount(long accountId) {
            return ContentUris.withAppendedId(uri("messagesByAccount"), accountId);
        }

        public static Uri getContentUriByContact(long accountId, String contact) {
            return byContact("messagesByAcctAndContact", accountId, contact);
        }

        public static Uri getOtrMessagesContentUriByContact(long accountId, String contact) {
            return byContact("otrMessagesByAcctAndContact", accountId, contact);
        }

        private static Uri byContact(String path, long accountId, String contact) {
            return uri(path).buildUpon().appendPath(String.valueOf(accountId))
                    .appendPath(contact).build();
        }
    }

    /** The members of a group chat, under the room contact's _id: groupId, nickname. */
    public static final class GroupMembers {
        public static final Uri CONTENT_URI = uri("groupMembers");
    }

    /** Contact pictures, under the account id: contact, data, hash. */
    public static final class Avatars {
        public static final Uri CONTENT_URI_AVATARS_BY = uri("avatarsBy");
    }

    /** The ids of the server's reliable messages received and not yet acknowledged: rmq_id. */
    public static final class ServerToDeviceRmqIds {
        public static final Uri CONTENT_URI = uri("s2dIds");
    }

    /**
     * The packets sent reliably and not yet acknowledged: account, rmq_id, type (frame tag), data.
     */
    public static final class OutgoingRmqMessages {
        public static final Uri CONTENT_URI = uri("outgoingRmqMessages");
    }
}
