/*
 * Stand-in for the interface of the device's sign-in service (an outside app), with the calls
 * that this service makes. stubs.LoginService answers it.
 */
package com.google.android.googleapps;

interface IGoogleLoginService {
    /** The primary account's name, or null when the device has none. */
    String getAccount(boolean requireGoogle);

    /** The names of all accounts on the device. */
    String[] getAccounts();

    /** The cached token of this type for the account, or null. */
    String peekCredentials(String username, String authType);

    /** The device's Android id; 0 while it is not known. */
    long getAndroidId();
}
