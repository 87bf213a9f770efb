/*
 * Drives the Google login service through the authenticator binder that AccountManager would bind,
 * against a SignInServer that holds one active account, and checks what ends up in the device's
 * AccountManager. setUp registers the account on the server, loads the server's settings into the
 * device and grants the app its requested permissions plus ACCOUNT_MANAGER. tearDown waits for the
 * check-in and system update that a sign-in triggers to stop, and only then closes the server. The
 * helpers authenticator and addAccount build each call, and the tests read Response.mResult as
 * soon as the binder call returns, so they rely on the answer arriving within that call. The
 * migration tests write an old accounts.db and boot the device so that it is copied into
 * AccountManager.
 */
package com.google.android.gsf.loginservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.gsf.Device;
import com.google.android.gsf.R;
import com.google.android.gsf.checkin.CheckinService;
import com.google.android.gsf.stubs.DeviceAccountManager;
import com.google.android.gsf.stubs.SignInServer;
import com.google.android.gsf.update.SystemUpdateService;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The login service against the sign-in stand-in. AccountManager is played as Android plays it:
 * it binds GoogleLoginService with the authenticator action and calls its binder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class GoogleLoginServiceTest {
    /**
     * The account that every test except the lock-out one signs in as; setUp registers it on the
     * server with PASSWORD.
     */
    private static final String NAME = "ann.tv@gmail.com";
    private static final String PASSWORD = "Right password 1";

    /**
     * A new server per test from setUp, closed in tearDown; tests also ask it whether a token is
     * one it issued.
     */
    private SignInServer mServer;
    private AccountManager mAccountManager;

    /** AccountManager's side of a call: the authenticator's answer. */
    private static final class Response extends IAccountAuthenticatorResponse.Stub {
        /**
         * Stays null until the authenticator answers; onError also fills it, so a test reads
         * success and failure from the same Bundle.
         */
        Bundle mResult;

        public void onResult(Bundle result) {
            mResult = result;
        }

        public void onRequestContinued() {
        }

        /**
         * The message is dropped; tests only check KEY_ERROR_CODE, as in the refused addAccount
         * case.
         */
        public void onError(int code, String message) {
            mResult = new Bundle();
            mResult.putInt(AccountManager.KEY_ERROR_CODE, code);
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = new SignInServer();
        mServer.addAccount(NAME, PASSWORD, SignInServer.State.ACTIVE);
        // Loads the server's settings into the device so the login service signs in against this
        // server.
        Device.settings(mServer.settings());
        // Used only to read back results; every write goes through the authenticator binder.
        mAccountManager = AccountManager.get(Device.app());
        // The device grants the app what its manifest asks for; the caller is the system's
        // AccountManager.
        shadowOf(Device.app()).grantPermissions(Device.app().getPackageManager().getPackageInfo(
                Device.app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(Device.app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // Leaves the content resolver with an empty list of sync adapter types for the account
        // code to find.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
    }

    @After
    public void tearDown() {
        // A sign-in asks for a check-in, which then starts the system update: both end here.
        Device.waitFor("the check-in a sign-in asked for", () -> Device.service(CheckinService.class)
                == null && Device.service(SystemUpdateService.class) == null);
        // Closed only after the wait, so no check-in or update still running talks to a closed
        // server.
        mServer.close();
    }

    /**
     * Binds by the authenticator action, limited to this package, as the system does, and wraps
     * the returned binder in the AIDL interface.
     */
    private static IAccountAuthenticator authenticator() {
        return IAccountAuthenticator.Stub.asInterface(Device.bind(
                new Intent("android.accounts.AccountAuthenticator").setPackage(Device.app().getPackageName())));
    }

    /**
     * Passes the username and password in the options rather than through a screen, with account
     * type com.google and null token type and features, then returns whatever the Response holds
     * right after the call.
     */
    private static Bundle addAccount(String password, Response response) throws Exception {
        Bundle options = new Bundle();
        options.putString("username", NAME);
        options.putString(AccountManager.KEY_PASSWORD, password);
        authenticator().addAccount(response, "com.google", null, null, options);
        return response.mResult;
    }

    @Test
    public void addsAnAccountOnlyWithItsPassword() throws Exception {
        // A wrong password must answer ERROR_CODE_BAD_REQUEST and leave no com.google account
        // behind.
        Bundle refused = addAccount("wrong", new Response());
        assertEquals(AccountManager.ERROR_CODE_BAD_REQUEST, refused.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(0, mAccountManager.getAccountsByType("com.google").length);

        Bundle added = addAccount(PASSWORD, new Response());
        assertEquals(NAME, added.getString(AccountManager.KEY_ACCOUNT_NAME));
        // Index 0 is the only account, since the refused call above added none.
        Account account = mAccountManager.getAccountsByType("com.google")[0];
        assertEquals(NAME, account.name);
        // The flags user data is stored as a decimal string.
        assertEquals("49", mAccountManager.getUserData(account, "flags"));
        // The password is also kept where the service's own password check can verify it.
        assertTrue(GoogleLoginService.verifyStoredPasswordInternal(Device.app(), NAME, PASSWORD));
    }

    @Test
    public void getsAMailTokenAndKeepsIt() throws Exception {
        // getAuthToken needs the account to exist first.
        addAccount(PASSWORD, new Response());
        Account account = new Account(NAME, "com.google");
        Response response = new Response();
        authenticator().getAuthToken(response, account, "mail", new Bundle());

        String token = response.mResult.getString(AccountManager.KEY_AUTHTOKEN);
        // The token must be one the server issued for this account and the mail service, and
        // AccountManager must have cached it under the same type.
        assertTrue(mServer.isValidToken(NAME, "mail", token));
        assertEquals(token, mAccountManager.peekAuthToken(account, "mail"));
    }

    @Test
    public void aFailedSignInGivesTheScreenThatSignsIn() throws Exception {
        // Provisioned with the start command, then the password changed on the server.
        Device.app().startService(new Intent(Device.app(), GoogleLoginService.class)
                .putExtra("username", NAME).putExtra("password", "old password"));
        // Runs the queued service work so the start command has stored the account before it is
        // read.
        Device.run();
        Account account = new Account(NAME, "com.google");
        // The stored password is the old one, so the token request below is refused by the server.
        assertNotNull(mAccountManager.getPassword(account));

        Response response = new Response();
        authenticator().getAuthToken(response, account, "mail", new Bundle());
        // A refused sign-in answers with an intent instead of a token, and the intent names
        // LoginActivity.
        Intent intent = response.mResult.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the returned intent; once it signs in, the same Response receives the token,
        // as the check below shows.
        Activity screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.password_edit)).setText(PASSWORD);
        screen.findViewById(R.id.ok_button).performClick();
        // The sign-in completes asynchronously, so the test waits for the screen to finish before
        // checking results.
        Device.waitFor("the sign-in", screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(mServer.isValidToken(NAME, "mail",
                response.mResult.getString(AccountManager.KEY_AUTHTOKEN)));
        // The new password has replaced the old one in storage.
        assertTrue(GoogleLoginService.verifyStoredPasswordInternal(Device.app(), NAME, PASSWORD));
    }

    @Test
    public void aLockedPromptStillHandsOffToTheScreenItNeeds() throws Exception {
        // Another account, so that its lock-out stays out of the other tests.
        String name = "dev.tv@gmail.com";
        // Registered only for this test; the loop below piles up failures on it.
        mServer.addAccount(name, PASSWORD, SignInServer.State.ACTIVE);
        Device.app().startService(new Intent(Device.app(), GoogleLoginService.class)
                .putExtra("username", name).putExtra("password", "old password"));
        Device.run();
        Account account = new Account(name, "com.google");
        // Three rounds, each with a wrong password on the prompt and a token request made with the
        // stored old password, which the server refuses.
        for (int i = 0; i < 3; i++) {
            // A wrong password on the prompt, and the stored one refused by the server.
            Response confirm = new Response();
            // confirmCredentials with null options answers with a prompt intent, not with a
            // result.
            authenticator().confirmCredentials(confirm, account, null);
            Activity prompt = Robolectric.buildActivity(LoginActivity.class,
                    confirm.mResult.<Intent>getParcelable(AccountManager.KEY_INTENT)).setup().get();
            ((EditText) prompt.findViewById(R.id.password_edit)).setText("wrong");
            prompt.findViewById(R.id.ok_button).performClick();
            Device.waitFor("the check", prompt::isFinishing);
            // The Response is discarded; only the failure the server records matters here.
            authenticator().getAuthToken(new Response(), account, "mail", new Bundle());
        }

        // The server now asks for a captcha, and the locked prompt hands off to its screen.
        Response response = new Response();
        authenticator().getAuthToken(response, account, "mail", new Bundle());
        Activity screen = Robolectric.buildActivity(LoginActivity.class,
                response.mResult.<Intent>getParcelable(AccountManager.KEY_INTENT)).setup().get();
        // A positive credential timeout shows that the account's prompt is locked.
        assertTrue(GoogleLoginService.getCredentialTimeout(account) > 0);
        // Even while locked, the screen starts CaptchaActivity as soon as it is set up.
        assertEquals(CaptchaActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** A pre-AccountManager accounts.db holding NAME, and the device's id when withId is set. */
    private static void oldDatabase(boolean withId) {
        // Written straight to the app's database path, where the migration looks for it.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                Device.app().getDatabasePath("accounts.db"), null);
        db.execSQL("CREATE TABLE meta (name TEXT PRIMARY KEY, intValue INTEGER)");
        if (withId) {
            // Stored as an integer under androidId; the migration test reads it back as a long
            // from pre_froyo_aid.
            db.execSQL("INSERT INTO meta VALUES ('androidId', 4660)");
        }
        db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, username TEXT,"
                + " encryptedpassword TEXT, sha1hash TEXT, flags INTEGER, registered INTEGER)");
        // Row id 7 ties the account to the auth token row below; the password, flags and token are
        // the values the migration tests expect to find in AccountManager.
        db.execSQL("INSERT INTO accounts VALUES (7, ?, 'secret', 'hash', 17, 99)", new Object[] {NAME});
        db.execSQL("CREATE TABLE authtokens (account INTEGER, service TEXT, authtoken TEXT)");
        db.execSQL("INSERT INTO authtokens VALUES (7, 'mail', 'old token')");
        db.setVersion(7);
        db.close();
    }

    /** Boots the device and waits for the migration receiver to disable itself. */
    private static void bootAndMigrate() {
        // The boot broadcast is what sets off MigrateToAccountManagerBroadcastReceiver.
        Device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ComponentName receiver = new ComponentName(Device.app(), MigrateToAccountManagerBroadcastReceiver.class);
        PackageManager pm = Device.app().getPackageManager();
        // The receiver disabling itself is the signal that the migration has ended, so the wait
        // checks for it.
        Device.waitFor("the migration to end", () -> pm.getComponentEnabledSetting(receiver)
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    @Test
    public void migrationCopiesAnOldAccountOnce() throws Exception {
        oldDatabase(true);
        bootAndMigrate();

        Account account = new Account(NAME, "com.google");
        // The password, flags and token all come from the rows that oldDatabase wrote.
        assertEquals("secret", mAccountManager.getPassword(account));
        assertEquals("17", mAccountManager.getUserData(account, "flags"));
        assertEquals("old token", mAccountManager.peekAuthToken(account, "mail"));
        // The old id is written to pre_froyo_aid as an 8-byte long.
        try (DataInputStream aid = new DataInputStream(Device.app().openFileInput("pre_froyo_aid"))) {
            assertEquals(4660, aid.readLong());
        }
    }

    @Test
    public void migrationEndsWhenTheOldDatabaseHoldsNoId() {
        // Without the meta row the migration must still finish and copy the account.
        oldDatabase(false);
        bootAndMigrate();
        assertEquals("secret", mAccountManager.getPassword(new Account(NAME, "com.google")));
    }
}
