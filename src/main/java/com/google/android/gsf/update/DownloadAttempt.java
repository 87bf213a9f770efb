/*
 * Downloads one update file over HTTP on a background thread and can resume it across attempts.
 * The URL, auth token, file name, total size and bytes written are kept in shared preferences. The
 * constructor reloads them when the URL is unchanged and wipes them, with the download directory,
 * when it differs. start() runs doInBackground once, which preallocates the file with zeros, sends
 * a Range request when bytes are already saved, writes each chunk at its offset and saves the
 * position every 128 KiB. The integer result stays in mStatus, and completion or cancellation
 * starts SystemUpdateService to collect it.
 */
package com.google.android.gsf.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadAttempt extends AsyncTask<Void, Integer, Integer> {
    private static final String TAG = "DownloadAttempt";

    /* Number of bytes between saves of the download position. */
    private static final long UPDATE_STEP = 131072L;

    /**
     * Both fields are volatile because the worker thread writes them while callers read them
     * through getCurrentStatus(). A status of 1 is the only one doInBackground will run from.
     */
    volatile int mStatus = 1;
    volatile boolean mStartPending = false;

    Context mContext;
    SharedPreferences mSharedPrefs;
    /**
     * Both are -1 until the first response supplies a size. After that they are the byte offset
     * written so far and the total length.
     */
    long mDownloaded;
    long mSize;
    String mCurrentUrl;
    String mAuthToken;
    File mCurrentFile;

    URL mUrl;

    /**
     * Only a quoted name of letters, digits, underscore, dot or hyphen is accepted, so a name
     * containing a slash leaves the default "update.zip".
     */
    static Pattern DISPOSITION_MATCH = Pattern.compile(".*filename=\"([a-zA-Z0-9_.-]+)\"");

    public DownloadAttempt(Context context, SharedPreferences sharedPrefs,
                           String url, String authToken) {
        mContext = context;
        mSharedPrefs = sharedPrefs;
        SharedPreferences.Editor editor = sharedPrefs.edit();

        mCurrentUrl = sharedPrefs.getString("dl.url", null);

        // url must not be null. A saved URL of null, as on a first run, counts as a change.
        if (!url.equals(mCurrentUrl)) {
            Log.i(TAG, "URL changed from last attempt; resetting");
            // clear() applies its own removals first, so the new URL put into editor and applied
            // at the end is the value that remains.
            clear(context, sharedPrefs);

            editor.putString("dl.url", url);

            if (authToken != null) {
                editor.putString("dl.authtoken", authToken);
            } else {
                editor.remove("dl.authtoken");
            }

            mCurrentUrl = url;
            mAuthToken = authToken;
            mCurrentFile = null;
            mSize = -1;
            mDownloaded = -1;
        } else {
            mSize = sharedPrefs.getLong("dl.size", -1);
            mDownloaded = sharedPrefs.getLong("dl.downloaded", -1);
            mAuthToken = authToken;
        }

        try {
            mUrl = new URL(mCurrentUrl);
        } catch (MalformedURLException badUrl) {
            // Returning here skips editor.apply(), so the bad URL is not stored. Since mStatus is
            // no longer 1, doInBackground later refuses to run.
            clear(context, sharedPrefs);
            mStatus = 5;
            return;
        }

        // The file name is only learned from the first response. Reusing it lets a later attempt
        // resume into the same file.
        String filename = sharedPrefs.getString("dl.filename", null);
        if (filename != null) {
            File dir = context.getDir("download", Context.MODE_PRIVATE);
            mCurrentFile = new File(dir, filename);
            Log.i(TAG, "current file is " + mCurrentFile.getAbsolutePath());
        } else {
            mCurrentFile = null;
            Log.i(TAG, "current file is null");
        }

        Log.i(TAG, "mSize " + mSize + " mDownloaded " + mDownloaded);

        // An earlier attempt that finished is reported at once. For example, a size of 5000 with
        // 5000 downloaded gives status 0 without any network work.
        if (mCurrentFile != null && mSize > 0 && mDownloaded == mSize) {
            mStatus = 0;
        }

        editor.apply();
    }

    public static void clear(Context context, SharedPreferences sharedPrefs) {
        sharedPrefs.edit()
            .remove("dl.url")
            .remove("dl.authtoken")
            .remove("dl.filename")
            .remove("dl.size")
            .remove("dl.downloaded")
            .apply();

        /* Delete all files in the download dir. */
        File dir = context.getDir("download", Context.MODE_PRIVATE);
        // Only the files directly in the private download directory are deleted.
        for (File f : dir.listFiles()) {
            Log.i(TAG, " deleting " + f.getAbsolutePath());
            f.delete();
        }
    }

    public String getFilename() {
        if (mCurrentFile == null) return null;
        return mCurrentFile.getAbsolutePath();
    }

    public int getCurrentStatus() {
        // Between start() and the worker thread clearing mStartPending, a ready attempt already
        // reads as status 2.
        if (mStartPending && mStatus == 1) {
            return 2;
        }

        return mStatus;
    }

    public void start() {
        // The flag is set before execute() so that a status read right after start() is correct.
        // An AsyncTask can run only once, so each attempt needs a new instance.
        mStartPending = true;
        execute();
    }

    @Override
    protected Integer doInBackground(Void... v) {
        mStartPending = false;
        if (mStatus != 1) {
            Log.i(TAG, "attempting to start download from non-ready state");
            return 5;
        }

        mStatus = 2;

        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = null;

        // A full Wi-Fi lock keeps the radio awake during the transfer. It is acquired only after
        // preallocation succeeds and is released in the finally block if held.
        if (wm != null) lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "system update download");

        HttpURLConnection conn = null;
        boolean receivedData = false;

        try {
            // When a size is known from an earlier attempt, the zero fill happens before any
            // connection. A write failure gives status 3.
            if (!extend()) {
                mStatus = 3;
                return mStatus;
            }

            if (lock != null) lock.acquire();

            Log.i(TAG, "mUrl is " + mUrl);
            if (mUrl == null) {
                Log.w(TAG, "no url to download");
                mStatus = 5;
                return mStatus;
            }

            if (mSize > 0 && mSize == mDownloaded) {
                Log.i(TAG, "already completed");
                mStatus = 0;
                return mStatus;
            }

            int expectStatus = HttpURLConnection.HTTP_OK;

            conn = (HttpURLConnection) mUrl.openConnection();
            // Asking for identity encoding keeps the received bytes, the content length and the
            // Range offsets all counting the same uncompressed bytes.
            conn.setRequestProperty("Accept-Encoding", "identity");

            if (mAuthToken != null) {
                conn.setRequestProperty("Authorization", mAuthToken);
                Log.i(TAG, " including auth header");
            } else {
                Log.i(TAG, " including no auth header");
            }

            // With 262144 bytes saved, the request sends "bytes=262144-" and expects 206. A plain
            // 200 would carry the whole body from offset 0, so it is rejected with status 5.
            if (mDownloaded > 0) {
                String range = "bytes=" + Long.toString(mDownloaded) + "-";
                conn.setRequestProperty("Range", range);
                Log.i(TAG, "sending range request: " + range);
                expectStatus = HttpURLConnection.HTTP_PARTIAL;
            }

            conn.setInstanceFollowRedirects(true);

            int httpStatus = conn.getResponseCode();
            Log.i(TAG, "response is " + httpStatus);

            if (httpStatus != expectStatus) {
                mStatus = 5;
                return mStatus;
            }

            if (mCurrentFile == null) {
                String fn = "update.zip";
                String disp = conn.getHeaderField("Content-Disposition");
                Log.i(TAG, "disposition header: " + disp);
                if (disp != null) {
                    Matcher m = DISPOSITION_MATCH.matcher(disp);
                    if (m.matches()) {
                        fn = m.group(1);
                    }
                }

                // The chosen name is saved before any data is written, so a resumed attempt opens
                // the same file.
                mSharedPrefs.edit().putString("dl.filename", fn).apply();

                File dir = mContext.getDir("download", Context.MODE_PRIVATE);
                mCurrentFile = new File(dir, fn);
                Log.i(TAG, "current file now " + mCurrentFile.getAbsolutePath());
            }

            String etag = conn.getHeaderField("ETag");
            Log.i(TAG, "etag is " + etag);

            long contentLength = conn.getContentLength();
            Log.i(TAG, "contentLength is " + contentLength);

            if (mSize == -1) {
                // On the first response the size comes from Content-Length and the offset starts
                // at 0. Preallocation then runs with the now known size.
                mSize = contentLength;
                mDownloaded = 0;
                if (!extend()) {
                    mStatus = 3;
                    return mStatus;
                }

                mSharedPrefs.edit().putLong("dl.size", mSize)
                    .putLong("dl.downloaded", mDownloaded)
                    .apply();
            }

            Log.i(TAG, "downloaded " + mDownloaded + " / " + mSize + " bytes");
            if (mSize > 0) {
                setProgress((int) (mDownloaded * 100 / mSize));
            } else {
                setProgress(0);
            }

            // Example: resuming at 300000, the position is next saved once 431072 bytes are
            // reached.
            long nextUpdate = mDownloaded + UPDATE_STEP;
            RandomAccessFile raf = new RandomAccessFile(mCurrentFile, "rw");

            try {
                InputStream ins = conn.getInputStream();

                byte[] buffer = new byte[4096];
                // Each read asks for at most the 4096-byte buffer or the bytes still missing,
                // whichever is smaller, so the loop never writes past mSize.
                while (mDownloaded < mSize) {
                    long toRead = mSize - mDownloaded;
                    if (toRead > buffer.length) toRead = buffer.length;

                    int r = ins.read(buffer, 0, (int) toRead);
                    // The stream ended early: an I/O error after a saved offset. The next
                    // attempt sees mDownloaded below mSize and resumes.
                    if (r < 0) {
                        mSharedPrefs.edit().putLong("dl.downloaded", mDownloaded).apply();
                        mStatus = 4;
                        return mStatus;
                    }

                    // The seek places each chunk at its absolute offset in the preallocated file,
                    // whatever position the file pointer had.
                    raf.seek(mDownloaded);
                    raf.write(buffer, 0, r);

                    mDownloaded += r;

                    if (mDownloaded >= nextUpdate) {
                        mSharedPrefs.edit().putLong("dl.downloaded", mDownloaded).apply();
                        nextUpdate = mDownloaded + UPDATE_STEP;
                        // receivedData turns true only after a checkpoint is saved. An IOException
                        // then yields 4 instead of 5, marking progress that a later attempt can
                        // resume.
                        receivedData = true;
                    }

                    if (mSize > 0) {
                        setProgress((int) (mDownloaded * 100 / mSize));
                    }

                    // Cancellation is checked after each chunk. Bytes written since the last
                    // checkpoint are not recorded as downloaded, so a later attempt rewrites them.
                    if (isCancelled()) {
                        mStatus = 6;
                        return mStatus;
                    }
                }
            } finally {
                raf.close();
            }

            // The final offset is saved so that the next constructor sees mDownloaded equal to
            // mSize and reports status 0.
            mSharedPrefs.edit().putLong("dl.downloaded", mDownloaded).apply();
            mStatus = 0;
            return mStatus;
        } catch (IOException ioe) {
            Log.i(TAG, "caught ioexception", ioe);
            // An IOException after a saved checkpoint gives 4, and one before any checkpoint gives
            // 5.
            mStatus = receivedData ? 4 : 5;
            return mStatus;
        } finally {
            if (conn != null) conn.disconnect();
            if (lock != null && lock.isHeld()) lock.release();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        /* Let the service pick up the result of the download. */
        mContext.startService(new Intent(mContext, SystemUpdateService.class));
    }

    @Override
    protected void onCancelled(Integer result) {
        /* Let the service pick up the result of the download. */
        mContext.startService(new Intent(mContext, SystemUpdateService.class));
    }

    /**
     * This starts at -1 on each new instance, so the first percentage of every attempt is
     * published, even one that was reported before.
     */
    int mLastProgress = -1;

    private void setProgress(int percent) {
        // Progress only moves forward. For example, 1500000 of 3000000 bytes gives 50, and later
        // calls with 50 or less are ignored.
        if (percent > mLastProgress) {
            mLastProgress = percent;
            mSharedPrefs.edit()
                .putInt("download_progress", mLastProgress).apply();

            publishProgress(mLastProgress);
            Log.i(TAG, "progress now " + mLastProgress + "%");
        }
    }

    /*
     * Fill the file with zeros up to the expected size to make sure
     * we have sufficient space to write the update to disk.
     */
    private boolean extend() {
        RandomAccessFile zeroFile = null;

        try {
            // No preallocation is needed when the size is unknown, no file is chosen yet, or the
            // file already reaches mSize.
            if (mSize <= 0 || mCurrentFile == null ||
                (mCurrentFile.exists() && mCurrentFile.length() >= mSize)) {
                return true;
            }

            Log.i(TAG, "writing zero file");

            zeroFile = new RandomAccessFile(mCurrentFile, "rw");
            byte[] buffer = new byte[4096];
            // Whole 4096-byte blocks are written first, then the remainder. For 10000 bytes that
            // is two blocks and then 1808 bytes.
            for (long i = 0; i < mSize / 4096; i++) {
                zeroFile.write(buffer);
            }

            zeroFile.write(buffer, 0, (int) (mSize % 4096));
            Log.i(TAG, "file extended to " + mCurrentFile.length() + " bytes");
            return true;
        } catch (IOException writeFailed) {
            // A partial zero file is deleted so that a later check does not mistake it for a
            // preallocated one.
            if (mCurrentFile != null) mCurrentFile.delete();
            return false;
        } finally {
            if (zeroFile != null) {
                try {
                    zeroFile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
