/*
 * Checks that when the server no longer knows the signed-in token, tapping Messages shows the
 * expired-login message. Confirming that message finishes MainActivity, opens LoginActivity and
 * empties the preference store.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.activity.MainActivity;

import org.junit.Test;

import standin.StandInServer;

public class ExpiredSessionTest extends AppTest {
    @Test
    public void statusTwoClearsTheSessionAndOpensLogin() throws Exception {
        MainActivity main = signIn(ID_NO, PASSWORD);
        // The server restarts and no longer knows the token.
        server.stop();
        // A new server replaces the old one in the shared server field, so the token issued at
        // sign-in means nothing to it.
        server = StandInServer.start().useAsHttpsProxy();

        assertEquals("登入狀態已失效，請重新登入", messageAfter(main.findViewById(R.id.navigation_message)::performClick));
        latestDialog().findViewById(R.id.btnConfirm).performClick();

        awaitStarted(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertEquals(0, main.getSharedPreferences("preference", Context.MODE_PRIVATE).getAll().size());
    }
}
