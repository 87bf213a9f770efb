package com.google.android.gsf;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.google.android.gsf.checkin.CheckinServer;
import com.google.android.gsf.loginservice.GoogleLoginService;
import com.google.android.gsf.stubs.ChatServer;
import com.google.android.gsf.stubs.DeviceAccountManager;
import com.google.android.gsf.stubs.SignInServer;
import com.google.android.gsf.update.DeviceRecovery;
import com.google.android.gsf.update.DeviceUsers;
import com.google.android.gsf.update.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The app's start under its host: the stand-in servers come up on 127.0.0.1, the settings point
 * the app at them, and the device boots, delivering BOOT_COMPLETED and a connectivity change to
 * the receivers the manifest declares. Each part then says what it did.
 * Run it with {@code mvn test -Dtest=DeviceStart}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceAccountManager.class, ChatServer.DeviceSocketFactory.class,
        DeviceRecovery.class, DeviceUsers.PendingIntents.class, DeviceUsers.Notifications.class})
public class DeviceStart {

    @Test
    public void boot() throws Exception {
        // The device grants the app what its manifest asks for; it has no sync adapters.
        shadowOf(Device.app()).grantPermissions(Device.app().getPackageManager().getPackageInfo(
                Device.app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);

        // The stand-in servers, and the settings that point the app at them.
        Device.settings("device_start", "1");
        SignInServer signIn = new SignInServer();
        signIn.addAccount("owner.tv@gmail.com", "Owner password 1", SignInServer.State.ACTIVE);
        Device.settings(signIn.settings());
        // check-in: its stand-in, which hands the settings it is given (checkin.setting(name,
        // value)) to the device, and the rule that sends the app's check-ins there. On SDK 35
        // background data is always allowed; Robolectric's default says otherwise.
        CheckinServer checkin = new CheckinServer();
        for (int i = 0; i < signIn.settings().length; i += 2) {
            checkin.setting(signIn.settings()[i], signIn.settings()[i + 1]);
        }
        // system update: its stand-in server, named to the device by the check-in; the device has
        // been set up (updates wait for that).
        UpdateServer update = new UpdateServer(UpdateServer.updatePackage(300000)).start();
        checkin.setting("update_url", update.url()).setting("update_urgency", "3");
        Settings.Global.putInt(Device.app().getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        // chat: its stand-in checks the login tokens the sign-in stand-in issued.
        ChatServer chat = new ChatServer((account, token) -> signIn.isValidToken(account, "mail", token));
        for (int i = 0; i < chat.settings().length; i += 2) {
            checkin.setting(chat.settings()[i], chat.settings()[i + 1]);
        }
        checkin.start();
        Device.settings(checkin.urlRule());
        shadowOf(Device.app().getSystemService(ConnectivityManager.class))
                .setBackgroundDataSetting(true);

        Device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.waitFor("check-in", () -> shadowOf(Device.app()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.google.android.checkin.CHECKIN_COMPLETE".equals(i.getAction())));
        say("check-in", checkin.requests().size() + " check-in(s) at " + checkin.url()
                + ", android_id " + Gservices.getString(Device.app().getContentResolver(), "android_id"));

        SharedPreferences updatePrefs = Device.app().getSharedPreferences("update", 0);
        Device.waitFor("system update", () -> updatePrefs.getInt("status", -1) == 4);
        say("system update", "the check-in named " + update.url() + "; downloaded "
                + updatePrefs.getLong("dl.size", 0) + " bytes, verified by recovery, status 4: ready, a"
                + " notification asks the user to install");

        // Provisioning: the start command of the login service adds the device's account.
        Device.app().startService(new Intent(Device.app(), GoogleLoginService.class)
                .putExtra("username", "owner.tv@gmail.com").putExtra("password", "Owner password 1"));
        Device.run();
        IGoogleLoginService gls = IGoogleLoginService.Stub.asInterface(Device.bind(
                new Intent().setClassName(Device.app(), GoogleLoginService.class.getName())));
        String mail = gls.blockingGetCredentials("owner.tv@gmail.com", "mail", false).getCredentialsString();
        say("login service", "account " + String.join(", ", gls.getAccounts()) + " added at the start;"
                + " its mail token is " + (signIn.isValidToken("owner.tv@gmail.com", "mail", mail)
                ? "accepted" : "refused") + " by the sign-in server");
        // AccountManager asks the authenticator for the account's features; the shadow keeps them.
        // The system tells the apps that the accounts changed; the chat service connects.
        shadowOf(AccountManager.get(Device.app())).setFeatures(
                new Account("owner.tv@gmail.com", "com.google"), new String[] {"legacy_hosted_or_google"});
        Device.broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        Device.waitFor("chat", () -> chat.jid("owner.tv@gmail.com") != null);
        say("chat service", "owner.tv@gmail.com connected to the chat server at 127.0.0.1:"
                + chat.port() + " as " + chat.jid("owner.tv@gmail.com"));
        say("settings store", Gservices.getStringsByPrefix(Device.app().getContentResolver(), "")
                .size() + " settings");
    }

    private static void say(String part, String what) {
        System.out.println("[start] " + part + ": " + what);
    }
}
