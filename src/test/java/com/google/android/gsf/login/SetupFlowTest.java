/*
 * Walks the account setup screens the way the setup wizard does, against a SignInServer. Each test
 * starts AccountIntroActivity, then repeatedly runs the main looper until the app starts another
 * activity. It builds that activity from the started intent with Robolectric, then types into it
 * and clicks it. mScreens holds the live controllers: show reuses one for a CLEAR_TOP intent, next
 * destroys finished screens, and handBack delivers a finished screen's result to the screen that
 * asked for it. setUp resets the flow's static BaseActivity fields. tearDown waits for the
 * check-in and update services a sign-in starts to end before closing the server.
 */
package com.google.android.gsf.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gsf.Device;
import com.google.android.gsf.R;
import com.google.android.gsf.checkin.CheckinService;
import com.google.android.gsf.loginservice.GoogleLoginService;
import com.google.android.gsf.stubs.DeviceAccountManager;
import com.google.android.gsf.stubs.SignInServer;
import com.google.android.gsf.update.SystemUpdateService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

/**
 * The account setup flow against the sign-in stand-in, started as the setup wizard starts it:
 * the intro screen by its intent, then each screen the app starts, with the results handed back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class SetupFlowTest {
    private static final String NAME = "ann.tv@gmail.com";
    private static final String PASSWORD = "Right password 1";

    private SignInServer mServer;
    /**
     * Controllers of the screens still alive, in start order; show searches them before building a
     * new one.
     */
    private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each test is a fresh setup; the flow keeps its state in statics of the process.
        BaseActivity.mUserData.clear();
        BaseActivity.isNewAccount = false;
        BaseActivity.doRestore = null;
        mServer = new SignInServer();
        mServer.addAccount(NAME, PASSWORD, SignInServer.State.ACTIVE);
        Device.settings(mServer.settings());
        Device.settings("android_id", "1234567");
        // Grants every permission the app's manifest requests, so no screen stops at a permission
        // check.
        shadowOf(Device.app()).grantPermissions(Device.app().getPackageManager()
                .getPackageInfo(Device.app().getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        // What binding the login service gives the screens.
        Intent gls = new Intent(Device.app(), GoogleLoginService.class);
        // A bind to GoogleLoginService from any screen gets the binder of the real service that
        // Device.bind started.
        shadowOf(Device.app()).setComponentNameAndServiceForBindService(
                new ComponentName(Device.app(), GoogleLoginService.class), Device.bind(gls));
    }

    @After
    public void tearDown() {
        // A sign-in asks for a check-in, which then starts the system update: both end here.
        Device.waitFor("the check-in a sign-in asked for", () -> Device.service(CheckinService.class)
                == null && Device.service(SystemUpdateService.class) == null);
        mServer.close();
    }

    /** Starts the flow as the setup wizard does. */
    private Activity intro(boolean firstRun) {
        return show(new Intent(Device.app(), AccountIntroActivity.class)
                .putExtra("firstRun", firstRun).putExtra("allowSkip", true));
    }

    private Activity show(Intent intent) {
        for (ActivityController<? extends Activity> screen : mScreens) {
            // A started screen is reused, through newIntent, only for a CLEAR_TOP intent to a
            // component already shown. Any other intent builds a new instance, even of the same
            // class.
            if (screen.get().getComponentName().equals(intent.getComponent())
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                screen.newIntent(intent);
                return screen.get();
            }
        }
        ActivityController<? extends Activity> screen;
        try {
            // setup() takes the activity through create, start and resume before it is returned.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        mScreens.add(screen);
        return screen.get();
    }

    /** Runs the app until it starts another screen. */
    private static Intent started() {
        Intent[] started = new Intent[1];
        Device.waitFor("the next screen", () -> {
            // Each poll runs the main looper for 100 ms so that posted work and server replies
            // advance. getNextStartedActivity takes the intent off the queue.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return (started[0] = shadowOf(Device.app()).getNextStartedActivity()) != null;
        });
        return started[0];
    }

    /** Runs the app until it starts another screen, shows that screen, closes finished ones. */
    private Activity next() {
        Activity next = show(started());
        // Iterates over a copy because entries are removed during the loop. Every finishing screen
        // except the one just shown is taken through pause, stop and destroy.
        for (ActivityController<? extends Activity> screen : new ArrayList<>(mScreens)) {
            if (screen.get().isFinishing() && screen.get() != next) {
                screen.pause().stop().destroy();
                mScreens.remove(screen);
            }
        }
        return next;
    }

    private static Activity click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return screen;
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** The screen is done: its result goes back to the screen that asked for it. */
    private static void handBack(Activity screen, Activity caller) {
        // Only a finishing screen has a result. It is delivered with that screen's own intent as
        // the request, plus its result code and data.
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    private Activity signIn(boolean firstRun, String name, String password) {
        // Intro, then its next button, then the sign-in button, which leads to the login screen.
        Activity login = press(press(intro(firstRun), R.id.next_button), R.id.sign_in_button);
        type(login, R.id.username, name);
        type(login, R.id.password, password);
        click(login, R.id.next_button);
        // The first next() is the progress screen shown while signing in. The second returns the
        // screen that follows it.
        next(); // signing in
        return next();
    }

    /** Clicks the screen's button and returns the screen that the app shows next. */
    private Activity press(Activity screen, int id) {
        click(screen, id);
        return next();
    }

    /** After sign-in: the last screens, then the flow's result to the setup wizard. */
    private void assertAdded(Activity close, boolean firstRun, String name) {
        assertEquals(CloseAndLaunchActivity.class, close.getClass());
        // Only a first run shows location sharing before the sync intro. Both hand their results
        // to CloseAndLaunchActivity.
        if (firstRun) {
            handBack(click(next(), R.id.next_button), close); // location sharing
        }
        handBack(click(next(), R.id.next_button), close); // sync intro
        Activity intro = next();
        assertEquals(AccountIntroActivity.class, intro.getClass());
        // The intro screen ends the flow with RESULT_OK and the added account's name in
        // authAccount.
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertEquals(name, shadowOf(intro).getResultIntent().getStringExtra("authAccount"));
        assertEquals(new Account(name, "com.google"),
                AccountManager.get(Device.app()).getAccountsByType("com.google")[0]);
    }

    @Test
    public void signsInAnExistingAccount() {
        assertAdded(signIn(true, NAME, PASSWORD), true, NAME);
        assertTrue(GoogleLoginService.verifyStoredPasswordInternal(Device.app(), NAME, PASSWORD));
    }

    @Test
    public void backupStaysOffWhenTheUserDeclinesIt() {
        // With this package installed, the flow asks for backup consent after location sharing.
        PackageInfo backup = new PackageInfo();
        backup.packageName = "com.google.android.backup";
        shadowOf(Device.app().getPackageManager()).installPackage(backup);
        Activity close = signIn(true, NAME, PASSWORD);
        handBack(click(next(), R.id.next_button), close); // location sharing
        Intent consent = started();
        assertEquals("android.intent.action.BACKUP_CONSENT", consent.getAction());
        // Cancelling the consent must start BackupEnabler with BACKUP_ENABLE false. The loop skips
        // any other services started before it.
        shadowOf(close).receiveResult(consent, Activity.RESULT_CANCELED, null);
        Intent enabler = shadowOf(Device.app()).getNextStartedService();
        while (!"com.google.android.backup.BackupEnabler".equals(enabler.getAction())) {
            enabler = shadowOf(Device.app()).getNextStartedService();
        }
        assertFalse(enabler.getBooleanExtra("BACKUP_ENABLE", true));
        handBack(click(next(), R.id.next_button), close); // sync intro
    }

    /** From the password screen to the security question's screen. */
    private Activity choosePassword(Activity choose, String password) {
        assertEquals(ChoosePasswordActivity.class, choose.getClass());
        type(choose, R.id.password_edit, password);
        type(choose, R.id.confirm_password_edit, password);
        return press(choose, R.id.next_button);
    }

    /** From the password screen to the account's creation, as the new account's owner. */
    private Activity createWithPassword(Activity choose, String password) {
        // After the security answer, next shows the terms screen, and clicking its next button
        // accepts them.
        Activity security = choosePassword(choose, password);
        type(security, R.id.answer_edit, "Blue");
        click(press(security, R.id.next_button), R.id.next_button); // terms accepted
        next(); // creating the account
        return next();
    }

    /** A new account's names and address, up to the screen that follows the address check. */
    private Activity create(String first, String last, String username) {
        // Not a first run. Intro, then next, then the create-account button, which leads to the
        // names form.
        Activity create = press(press(intro(false), R.id.next_button), R.id.create_account_button);
        type(create, R.id.first_name_edit, first);
        type(create, R.id.last_name_edit, last);
        type(create, R.id.username_edit, username);
        // press returns the progress screen shown during the address check; next() then returns
        // the screen after it.
        press(create, R.id.next_button); // checking the address
        return next();
    }

    @Test
    public void createsAnAccount() {
        assertAdded(createWithPassword(create("Bo", "Viewer", "bo.viewer"), "NewPassword2"), false,
                "bo.viewer@gmail.com");
        assertTrue(GoogleLoginService.verifyStoredPasswordInternal(
                Device.app(), "bo.viewer@gmail.com", "NewPassword2"));
    }

    @Test
    public void refusesTheNewAddressAsItsOwnSecondEmail() {
        Activity security = choosePassword(create("Bo", "Viewer", "bo.viewer"), "NewPassword2");
        type(security, R.id.answer_edit, "Blue");
        type(security, R.id.secondary_email_edit, "bo.viewer@gmail.com");
        // A secondary email equal to the new account's own address must keep the next button
        // disabled.
        assertFalse(security.findViewById(R.id.next_button).isEnabled());
    }

    @Test
    public void givesAGoogleAccountAGmailAddress() {
        mServer.addAccount("viewer@example.com", "Other password 4", SignInServer.State.NO_GMAIL);
        Activity suggest = signIn(true, "viewer@example.com", "Other password 4");
        assertEquals(NonGmailCreateActivity.class, suggest.getClass());
        press(suggest, R.id.next_button); // the first suggestion, checked
        assertAdded(createWithPassword(next(), "NewPassword5"), true, "viewer@gmail.com");
    }

    @Test
    public void anEmptyAddressIsRefusedOnItsField() {
        // The server has no suggestion for so short a name.
        mServer.addAccount("eve@example.org", "Other password 4", SignInServer.State.NO_GMAIL);
        Activity suggest = signIn(true, "eve@example.org", "Other password 4");
        // Clearing the field and clicking next must put the invalid_username error on the field
        // itself.
        type(suggest, R.id.username_edit, "");
        click(suggest, R.id.next_button);
        assertEquals(suggest.getString(R.string.invalid_username),
                ((TextView) suggest.findViewById(R.id.username_edit)).getError().toString());
    }

    @Test
    public void reactivatesADeletedAccount() {
        mServer.addAccount("old.tv@gmail.com", "Old password 3", SignInServer.State.DELETED);
        Activity reactivate = signIn(true, "old.tv@gmail.com", "Old password 3");
        assertEquals(ReactivateAccountActivity.class, reactivate.getClass());
        click(reactivate, R.id.next_button);
        // next() skips the progress screen; the one after it is CloseAndLaunchActivity.
        next(); // reactivating
        assertAdded(next(), true, "old.tv@gmail.com");
    }

    private static String subtitle(Activity error) {
        assertEquals(ShowErrorActivity.class, error.getClass());
        return ((TextView) error.findViewById(R.id.error_subtitle)).getText().toString();
    }

    @Test
    public void refusesATakenAddressAWrongPasswordAndAnAccountAlreadyAdded() {
        // NAME is already on the server, so its local part is taken. The suggestion screen must
        // say so and offer at least one alternative.
        Activity suggest = create("Ann", "Other", "ann.tv");
        assertEquals(SuggestUsernameActivity.class, suggest.getClass());
        assertEquals("ann.tv@gmail.com is not available.",
                ((TextView) suggest.findViewById(R.id.suggest_message)).getText().toString());
        assertNotNull(((ListView) suggest.findViewById(R.id.suggestions_list))
                .getAdapter().getItem(0));

        AccountManager accounts = AccountManager.get(Device.app());
        // A wrong password ends on ShowErrorActivity with the login-failed subtitle, and no
        // account is added.
        Activity error = signIn(false, NAME, "wrong password");
        assertEquals(error.getString(R.string.error_login_failed), subtitle(error));
        assertEquals(0, accounts.getAccountsByType("com.google").length);

        // An account already on the device is refused, and stays.
        accounts.addAccountExplicitly(new Account(NAME, "com.google"), null, null);
        // Signing in to an account already added ends on an error. The existing account stays, so
        // the count is still 1.
        assertEquals(NAME + " is already on this device.", subtitle(signIn(false, NAME, PASSWORD)));
        assertEquals(1, accounts.getAccountsByType("com.google").length);
    }
}
