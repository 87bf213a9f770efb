package com.google.android.gsf.gtalkservice;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.RemoteException;

import com.google.android.gsf.Device;
import com.google.android.gsf.IGoogleLoginService;
import com.google.android.gsf.gtalkservice.service.GTalkService;
import com.google.android.gsf.loginservice.GoogleLoginService;
import com.google.android.gsf.stubs.ChatServer;
import com.google.android.gsf.stubs.SignInServer;
import com.google.android.gtalkservice.IGTalkService;
import com.google.android.gtalkservice.IImSession;

import java.util.ConcurrentModificationException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device of the chat tests: the sign-in and chat stand-ins, the settings that point the app
 * at them, and accounts whose mail token the login service got from the sign-in stand-in. Tests
 * register {@code @Config(shadows = {DeviceAccountManager.class,
 * ChatServer.DeviceSocketFactory.class})}.
 */
final class ChatDevice {
    static final String ANN = "ann.tv@gmail.com";
    static final String BOB = "bob.tv@gmail.com";
    static final String PASSWORD = "Chat password 1";

    final SignInServer signIn;
    final ChatServer chat;

    ChatDevice() throws Exception {
        // The device grants the app what its manifest asks for; background data is on.
        shadowOf(Device.app()).grantPermissions(Device.app().getPackageManager().getPackageInfo(
                Device.app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(Device.app().getSystemService(ConnectivityManager.class))
                .setBackgroundDataSetting(true);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        signIn = new SignInServer();
        chat = new ChatServer((account, token) -> signIn.isValidToken(account, "mail", token));
        Device.settings(signIn.settings());
        Device.settings(chat.settings());
        Device.settings("android_id", "3054", "gtalk_min_reconnect_delay_short", "1000",
                "gtalk_reconnect_variant_short", "1");
    }

    /** Adds a Google account as the setup screens do, and gets its mail token. */
    String addAccount(String name) throws Exception {
        signIn.addAccount(name, PASSWORD, SignInServer.State.ACTIVE);
        IGoogleLoginService gls = IGoogleLoginService.Stub.asInterface(Device.bind(
                new Intent().setClassName(Device.app(), GoogleLoginService.class.getName())));
        gls.saveUsernameAndPassword(name, PASSWORD, 1);
        // AccountManager asks the authenticator for features; the shadow keeps them.
        shadowOf(AccountManager.get(Device.app())).setFeatures(new Account(name, "com.google"),
                new String[] {"legacy_hosted_or_google"});
        return gls.blockingGetCredentials(name, "mail", false).getCredentialsString();
    }

    /** Stops the chat service, as the system does, and the stand-ins. */
    void close() {
        GTalkService service = Device.service(GTalkService.class);
        if (service != null) {
            service.stopSelf();
            Device.run();
        }
        chat.close();
        signIn.close();
    }

    /**
     * Waits until the service's connections have logged in: the connected broadcasts are out and
     * each connection's heartbeat alarm, its last step, listens.
     */
    static void awaitConnected(int connections) {
        Device.waitFor("connected", () -> broadcasts("android.intent.action.GTALK_CONNECTED")
                >= connections && count(() -> shadowOf(Device.app()).getRegisteredReceivers()
                        .stream().map(r -> r.getIntentFilter().getAction(0)),
                        "com.google.android.intent.action.GTALK_HEARTBEAT") >= connections);
    }

    static long broadcasts(String action) {
        return count(() -> shadowOf(Device.app()).getBroadcastIntents().stream()
                .map(Intent::getAction), action);
    }

    /** How many of the device's actions are the action, while the app's threads add more. */
    private static long count(Supplier<Stream<String>> actions, String action) {
        while (true) {
            try {
                return actions.get().filter(action::equals).count();
            } catch (ConcurrentModificationException e) {
                // counted again
            }
        }
    }

    /** The connection state of an IM session (4: online). */
    static int state(IImSession session) {
        try {
            return session.getConnectionState().getState();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** The chat service, bound as a client app binds it. */
    static IGTalkService bind() {
        return IGTalkService.Stub.asInterface(
                Device.bind(new Intent(IGTalkService.class.getName())
                        .setPackage(Device.app().getPackageName())));
    }
}
