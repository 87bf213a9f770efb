package com.google.android.gsf;

import com.google.android.gsf.GoogleLoginCredentialsResult;
import com.google.android.gsf.LoginData;

/** The login service's own binder, for the setup screens and older clients. */
interface IGoogleLoginService {
    String[] getAccounts();
    String getPrimaryAccount();
    String getAccount(boolean preferGoogle);
    GoogleLoginCredentialsResult blockingGetCredentials(String accountPref, String service,
            boolean notifyAuthFailure);
    String peekCredentials(String accountPref, String service);
    void invalidateAuthToken(String authToken);
    long getAndroidId();
    int waitForAndroidId();
    void saveUsernameAndPassword(String username, String password, int tentativeFlags);
    void tryNewAccount(inout LoginData loginData);
    void saveNewAccount(inout LoginData loginData);
    void updatePassword(inout LoginData loginData);
    boolean verifyStoredPassword(String username, String password);
    void deleteOneAccount(String username);
    void deleteAllAccounts();
    void saveAuthToken(String username, String service, String authToken);
}
