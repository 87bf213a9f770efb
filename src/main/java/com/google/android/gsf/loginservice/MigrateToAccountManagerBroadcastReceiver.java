/*
 * Migrates data from a legacy SQLite store into platform facilities the first time a broadcast
 * arrives. An android id is copied from the old database into a private app file. Accounts and
 * their auth tokens are then copied into AccountManager, and the old database file is deleted.
 * Finally the receiver disables its own component on a background thread so it does not run again.
 * The android id step must run before the account step, since the account step deletes
 * accounts.db.
 */
package com.google.android.gsf.loginservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.os.Bundle;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class MigrateToAccountManagerBroadcastReceiver extends BroadcastReceiver {

    /**
     * Tries accounts.db first and falls back to gls.db; if neither exists, or the meta table has
     * no androidId row, it logs and returns without writing anything.
     */
    private void migrateAndroidId(Context context) {
        File dbFile = new File(context.getDatabasePath("accounts.db").getPath());
        if (!dbFile.exists()) {
            dbFile = new File(context.getDatabasePath("gls.db").getPath());
            if (!dbFile.exists()) {
                Log.d("GoogleLoginService", "no legacy android id exists to migrate");
                return;
            }
        }

        // The database is opened read-only and closed in the finally block, whether the query
        // succeeds or throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY);
        long aid;
        try {
            // longForQuery throws SQLiteDoneException when no row matches, which is handled here
            // as nothing to migrate.
            aid = DatabaseUtils.longForQuery(db, "SELECT intValue FROM meta WHERE name='androidId'",
                    null);
        } catch (SQLiteDoneException e) {
            Log.d("GoogleLoginService", "no legacy android id exists to migrate");
            return;
        } finally {
            db.close();
        }
        Log.d("GoogleLoginService", "setting the androidId to " + aid);

        File filesDir = context.getFilesDir();
        File aidFile = new File(filesDir, "pre_froyo_aid");
        // An existing file is never overwritten, so if the migration runs again the first saved
        // value is kept.
        if (!aidFile.exists()) {
            // save aid to file
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(
                        context.openFileOutput("pre_froyo_aid", Context.MODE_PRIVATE));
                // Writes the id as a single 8-byte big-endian long.
                out.writeLong(aid);
                out.close();
            } catch (IOException e) {
                // Write errors are only logged; the method still returns normally, so the account
                // migration runs anyway.
                Log.w("GoogleLoginService", "error saving old android id", e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Copies every row of the accounts table into AccountManager, then the auth tokens linked to
     * those rows, then deletes accounts.db.
     */
    private void migrateAccounts(Context context) {
        final String accountsDbFilePath = context.getDatabasePath("accounts.db").getPath();
        File accountDbFile = new File(accountsDbFilePath);
        if (!accountDbFile.exists()) {
            Log.d("GoogleLoginService", "skipping migration because " + accountDbFile
                    + " doesn't exist");
            return;
        }

        Log.d("GoogleLoginService", "beginning migration to the AccountManager...");
        AccountManager am = AccountManager.get(context);
        SQLiteDatabase accountDb = null;
        Cursor cursor = null;
        try {
            accountDb = SQLiteDatabase.openDatabase(accountsDbFilePath, null,
                    SQLiteDatabase.OPEN_READONLY);
            // Any version other than 7 deletes the file without copying, so later runs stop at the
            // existence check above.
            if (accountDb.getVersion() != 7) {
                Log.d("GoogleLoginService", "Wrong DB version, skipping migration. Expected "
                        + 7 + ", found " + accountDb.getVersion());
                accountDb.close();
                // Set to null so the finally block does not close the database a second time.
                accountDb = null;
                accountDbFile.delete();
                return;
            }
            // Maps each old row's _id to its new Account, so auth tokens can be matched to
            // accounts by their account column.
            final HashMap<Long, Account> accountInfos = new HashMap<Long, Account>();
            cursor = accountDb.query("accounts",
                    new String[]{
                            "username",
                            "encryptedpassword",
                            "sha1hash",
                            "flags",
                            "registered",
                            "_id"},
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                final long flags = cursor.getLong(3);
            }
            // Rewinds the cursor to before the first row so the next loop visits every row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                final String username = cursor.getString(0);
                final String encryptedPassword = cursor.getString(1);
                final String sha1hash = cursor.getString(2);
                final long flags = cursor.getLong(3);
                final long registeredTime = cursor.getLong(4);
                final long accountsDbId = cursor.getLong(5);
                // Every row becomes a com.google account. Flags and registered time are stored as
                // strings in user data, so a flags value of 5 is stored as "5".
                final Account account = new Account(username, "com.google");
                accountInfos.put(accountsDbId, account);
                final Bundle userData = new Bundle();
                userData.putString("flags", String.valueOf(flags));
                userData.putString("sha1hash", sha1hash);
                userData.putString("registered", String.valueOf(registeredTime));
                Log.d("GoogleLoginService", "migrating account " + account);
                // The boolean result is not checked, so an account that cannot be added is skipped
                // without notice.
                am.addAccountExplicitly(account, encryptedPassword, userData);
            }
            cursor.close();

            cursor = accountDb.query(
                    "authtokens",
                    new String[]{
                            "account",
                            "service",
                            "authtoken"},
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                final long accountsDbId = cursor.getLong(0);
                final String service = cursor.getString(1);
                final String authToken = cursor.getString(2);
                // Tokens whose account id matches no row in the accounts table are skipped.
                final Account account = accountInfos.get(accountsDbId);
                if (account != null) {
                    Log.d("GoogleLoginService", "migrating authtoken " + service
                            + " for account " + account);
                    am.setAuthToken(account, service, authToken);
                }
            }

            Log.d("GoogleLoginService", "migration complete, deleting the old database file: "
                    + accountsDbFilePath);
            // Deletion happens only after both tables are copied. An exception earlier leaves the
            // file in place and propagates out of onReceive before the component is disabled.
            accountDbFile.delete();

        } finally {
            if (cursor != null) cursor.close();
            if (accountDb != null) accountDb.close();
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Must come first, because migrateAccounts can delete accounts.db, which is one of the
        // sources for the android id.
        migrateAndroidId(context);
        migrateAccounts(context);
        Log.d("GoogleLoginService", "disabling the migration script since the migration is complete");
        final ComponentName componentName = new ComponentName(context, getClass());
        // goAsync keeps the broadcast active while the thread runs, and result.finish() must be
        // called once the component setting has been changed.
        final PendingResult result = goAsync();
        (new Thread("disableMigrationScript") {
            public void run() {
                // DONT_KILL_APP leaves the running process alive, while the disabled component
                // receives no further broadcasts.
                context.getPackageManager().setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                result.finish();
            }
        }).start();
    }
}
