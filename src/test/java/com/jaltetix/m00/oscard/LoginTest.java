/*
 * Covers password login's other outcomes. Empty, wrong and offline submissions keep the user on
 * LoginActivity with a message, and the offline case starts no request. An expired password leads
 * to SetPasswordActivity, which validates its input locally before sending, and the new password
 * then signs in. When face login on the device is bound to another account, login asks first:
 * cancelling stores nothing, while confirming clears the old binding and stores the encrypted
 * account and token.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.activity.SetPasswordActivity;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Password login's branches (SignInTest has the plain success). */
public class LoginTest extends AppTest {

    @Test
    public void emptyRefusedAndOfflineLoginsStayOnTheScreenWithTheReason() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // A password of one space gets the empty-input message, so whitespace alone counts as
        // empty.
        assertEquals(login.getString(R.string.msg_emptyAccountPassword), messageAfter(() -> submitLogin(login, ID_NO, " ")));
        // the privacy consent is kept: it is asked once
        assertTrue(login.getSharedPreferences("preference2", Context.MODE_PRIVATE).getBoolean("checkboxAgree", false));
        assertEquals("身分證號或密碼錯誤", messageAfter(() -> submitLogin(login, ID_NO, "wrong")));

        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports the active network as a disconnected wifi connection, which the login checks
        // before sending anything.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(login.getString(R.string.msg_NoNetwork), messageAfter(() -> submitLogin(login, ID_NO, PASSWORD)));
        // no request started: its onStart would show the progress bar
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
        // Nothing was started, so no other screen opened.
        assertNull(nextStarted());
        assertFalse(prefs().getBoolean("isLogin", false));
    }

    @Test
    public void expiredPasswordMustBeReplacedBeforeSigningIn() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // This account's password is expired on the server, so submitting it leads to
        // SetPasswordActivity rather than MainActivity.
        submitLogin(login, "C134567890", "Old12345");
        SetPasswordActivity set = launch(SetPasswordActivity.class, awaitStarted(SetPasswordActivity.class));
        assertEquals(set.getString(R.string.title_setNewPassword2), text(set.getWindow().getDecorView(), R.id.tvTitle));
        assertFalse(prefs().getBoolean("isLogin", false));

        // setPassword returns the message shown. An empty confirmation and a mismatching one are
        // both refused before any request is sent.
        assertEquals(set.getString(R.string.msg_emptyPassword), setPassword(set, "New12345", ""));
        assertEquals(set.getString(R.string.msg_checkPassword), setPassword(set, "New12345", "New12346"));
        // The user leaves the screen before the server answers: the new password is still set.
        type(set, R.id.etPasswordAgain, "New12345");
        assertEquals("密碼已重設，請重新登入", messageAfter(() -> leaveWhileTheServerAnswers(set, set.findViewById(R.id.btnFinish)::performClick)));
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        awaitStarted(LoginActivity.class);
        // Signing in with the new password proves the server stored it.
        signIn("C134567890", "New12345");
    }

    @Test
    public void faceLoginBoundToAnotherAccountAsksBeforeSigningIn() {
        // face login on this device was set up by another account
        SharedPreferences pref2 = RuntimeEnvironment.getApplication().getSharedPreferences("preference2", Context.MODE_PRIVATE);
        // Marks face login as on and bound on this device before this account has signed in.
        pref2.edit().putBoolean("faceSetting", true).putString("bindId", "9a8b7c6d-5e4f-4a3b-8c2d-1e0f9a8b7c6d").commit();
        LoginActivity login = launch(LoginActivity.class, new Intent());

        assertEquals(login.getString(R.string.msg_bindAccount), messageAfter(() -> submitLogin(login, ID_NO, PASSWORD)));
        // Cancelling must leave the session unwritten and open no screen.
        latestDialog().findViewById(R.id.btnCancel).performClick();
        assertFalse(prefs().contains("laborAccount"));
        assertNull(nextStarted());

        // The same question appears again; its text was checked above, so only the confirm path
        // matters now.
        messageAfter(() -> submitLogin(login, ID_NO, PASSWORD));
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        awaitStarted(MainActivity.class);
        // Confirming removes both keys from preference2, rather than merely turning faceSetting
        // off.
        assertFalse(pref2.contains("bindId") || pref2.contains("faceSetting"));
        assertTrue(prefs().getBoolean("isLogin", false));
        KeyStoreHelper keys = KeyStoreHelper.getInstance(login);
        // The account and token are stored encrypted. Decrypting with their IV names gives the
        // account JSON and a 32-character token.
        assertTrue(keys.decryptAES(prefs().getString("laborAccount", ""), "laborAccount_IV").contains("\"account\":\"1100012345\""));
        assertEquals(32, keys.decryptAES(prefs().getString("token", ""), "token_IV").length());
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preference", Context.MODE_PRIVATE);
    }
}
