/*
 * Checks that signing in logs the account's external id into OneSignal. The test first waits until
 * the logout has cleared the id, then signs in and waits for it to appear, because both changes
 * show up only later.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertTrue;

import com.onesignal.OneSignal;

import org.junit.Test;

public class PushRegistrationTest extends AppTest {
    private static final String UUID = "7c9e6679-7425-40de-944b-e07fc1f90ae7";

    @Test
    public void signInLogsTheAccountsUuidInToOneSignal() {
        // ApplicationClass set OneSignal up when the app started.
        assertTrue(OneSignal.isInitialized());
        // A device left signed in by an earlier test in this process starts anonymous again.
        OneSignal.logout();
        await(() -> !UUID.equals(OneSignal.getUser().getExternalId()));
        signIn(ID_NO, PASSWORD);
        await(() -> UUID.equals(OneSignal.getUser().getExternalId()));
    }
}
