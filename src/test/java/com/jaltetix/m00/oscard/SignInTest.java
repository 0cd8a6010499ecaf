/*
 * Logs in with a password on LoginActivity and checks the signed-in state in MainActivity: the
 * isLogin flag in the "preference" file, that the stored token opens a listMessage request once
 * decrypted, and the user's name in the drawer header.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonParser;
import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.task.CommonTask;

import org.junit.Test;

public class SignInTest extends AppTest {
    @Test
    public void passwordLoginOpensMainWithTheNameInTheDrawer() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // The user leaves the screen before the server answers, and the photo is waited for off
        // the main thread: the login still ends in MainActivity.
        answerOnly("login", () -> leaveWhileTheServerAnswers(login, () -> submitLogin(login, ID_NO, PASSWORD)));
        MainActivity main = launch(MainActivity.class, awaitStarted(MainActivity.class));
        SharedPreferences pref = main.getSharedPreferences("preference", Context.MODE_PRIVATE);
        assertTrue(pref.getBoolean("isLogin", false));
        // the stored token is the one the server issued: it opens a session
        String token = KeyStoreHelper.getInstance(main).decryptAES(pref.getString("token", ""), "token_IV");
        String reply = new CommonTask(main, "https://203.0.113.10/OSC/public/service/virtualOsCard/listMessage", "POST",
                "{\"account\":\"1100012345\",\"token\":\"" + token + "\"}", null).execute().get();
        // Passes only if the reply is a JSON object whose status reads "1"; a reply without status
        // makes get() return null, and the NullPointerException fails the test.
        assertEquals("1", JsonParser.parseString(reply).getAsJsonObject().get("status").getAsString());
        // The name sits in the drawer's first header view, not in the activity's content, so it is
        // looked up there.
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("王大明", text(header, R.id.tvLaborName));
    }
}
