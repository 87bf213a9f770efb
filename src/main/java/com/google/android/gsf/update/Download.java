/*
 * Wraps DownloadManager for the update flow, treating it as holding at most one download.
 * downloadUpdate first removes every existing download and then enqueues a new request. getStatus
 * reads only the first row of an unfiltered query and folds the manager's status flags into a
 * StatusInfo snapshot with completion, success, byte count and failure reason.
 */
package com.google.android.gsf.update;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.R;

import java.lang.reflect.Method;

public class Download {
    /**
     * Plain snapshot of one download; the -1 defaults mark values that were never read from a
     * cursor row.
     */
    public static class StatusInfo {
        public boolean completed = false;
        public String filename = null;
        public long id = -1;
        public long bytesSoFar = -1;
        public boolean successful = false;
        /**
         * Holds the manager's COLUMN_REASON value, filled in only when the status is exactly
         * pending, paused or failed; otherwise it stays 0.
         */
        public int reason = 0;

        @Override
        public String toString() {
            return "[id: " + id + " compl: " + completed + " succ: " + successful + " bytes: "
                    + bytesSoFar + " reason: " + reason + " fn: " + filename + "]";
        }
    }

    private final Context mContext;
    private String mNotificationPackage;
    private String mNotificationClass;
    /**
     * Obtained once in the constructor and shared by every query, remove and enqueue call.
     */
    private DownloadManager mDownloadManager;

    public Download(Context context) {
        mContext =  context;
        mNotificationPackage = mContext.getPackageName();
        mNotificationClass = SystemUpdateService.Receiver.class.getName();
        mDownloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Remove all system downloads. */
    public void removeAllDownloads() {
        // An empty Query has no id or status filter, so the cursor lists every download this app
        // has in the manager.
        final Cursor c = mDownloadManager.query(new DownloadManager.Query());
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // Remove from DownloadManager
            final long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
            // Removing by id while walking the cursor is fine here because the cursor rows are
            // already fetched; each loop step only needs the id column.
            mDownloadManager.remove(id);
            c.moveToNext();
        }
        c.close();
    }

    /** Get the status of the first download, or null if there is none. */
    public StatusInfo getStatus() {
        // Unfiltered query; with several downloads present, only whichever row the cursor returns
        // first is reported.
        final Cursor c = mDownloadManager.query(new DownloadManager.Query());
        try {
            if (c.getCount() == 0) return null;
            c.moveToFirst();
            final StatusInfo si = new StatusInfo();
            si.id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
            si.filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            si.bytesSoFar = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // The DownloadManager status constants are distinct bit values, so each test below
            // checks for one state.
            final int dmStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Pending, running and paused all mean the transfer may still progress; any other
            // status, such as successful or failed, counts as completed.
            if ((dmStatus & DownloadManager.STATUS_PENDING) != 0
                    || (dmStatus & DownloadManager.STATUS_RUNNING) != 0
                    || (dmStatus & DownloadManager.STATUS_PAUSED) != 0) {
                si.completed = false;
            } else {
                si.completed = true;
            }
            si.successful = (dmStatus & DownloadManager.STATUS_SUCCESSFUL) != 0;
            // Exact comparison, so the reason column is read only for these three states.
            if (dmStatus == DownloadManager.STATUS_PENDING
                    || dmStatus == DownloadManager.STATUS_PAUSED
                    || dmStatus == DownloadManager.STATUS_FAILED) {
                final int dmReason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                si.reason = dmReason;
            }
            return si;
        } finally {
            // The finally block closes the cursor on every path, including the early null return
            // for an empty result.
            c.close();
        }
    }

    private static final String TAG = "SystemUpdate.Download";

    /**
     * Download the given URL.
     * @return True if the download was started successfully. */
    public boolean downloadUpdate(final String url, String otaUpdateToken,
            final boolean showNotifications, final boolean allowOverRoaming,
            final boolean allowOverMobile) {
        // Clobber any other ongoing downloads.
        removeAllDownloads();
        // Enqueue
        boolean result = true;
        // Any exception while building or enqueuing the request turns into a false result instead
        // of propagating.
        try {
            // All network types, or all but mobile.
            final DownloadManager.Request r =
                    new DownloadManager.Request(Uri.parse(url))
                    .setShowRunningNotification(showNotifications)
                    .setVisibleInDownloadsUi(false)
                    .setAllowedOverRoaming(allowOverRoaming)
                    .setAllowedNetworkTypes(allowOverMobile ? ~0 : ~DownloadManager.Request.NETWORK_MOBILE)
                    .setTitle(mContext.getString(R.string.system_update_downloading_notification_title));
            // The method is looked up by name at run time so the request still works when it is
            // absent; any Throwable leaves the default destination in place.
            try {
                // Invoked by reflection.
                final Method setSystemCacheMethod = r.getClass().getMethod("setDestinationToSystemCache");
                setSystemCacheMethod.invoke(r);
            } catch (Throwable t) {
                // If this method is missing, proceed without it.
                Log.i(TAG, "setDestinationToSystemCache() missing, ignore");
            }
            // Null and empty tokens both skip the header, so the request is sent without
            // authorization.
            if (!TextUtils.isEmpty(otaUpdateToken)) {
                r.addRequestHeader("Authorization", otaUpdateToken);
            }
            // The returned id is only logged here; callers that need it must read it back through
            // getStatus.
            final long id = mDownloadManager.enqueue(r);
            Log.i(TAG, "Started a new update download: " + url + " (id " + id + "; allowMobile="
                    + allowOverMobile + ")");
        } catch (Exception e) {
            result = false;
            Log.e(TAG, "Could not start update download", e);
        }
        return result;
    }
}
