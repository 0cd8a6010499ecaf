package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonParser;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.task.CommonTask;

import org.junit.Test;

public class SignInTest extends AppTest {
    @Test
    public void passwordLoginOpensMainWithTheNameInTheDrawer() throws Exception {
        MainActivity main = signIn(ID_NO, PASSWORD);
        SharedPreferences pref = main.getSharedPreferences("preference", Context.MODE_PRIVATE);
        assertTrue(pref.getBoolean("isLogin", false));
        // the stored token is the one the server issued: it opens a session
        String token = KeyStoreHelper.getInstance(main).decryptAES(pref.getString("token", ""), "token_IV");
        String reply = new CommonTask(main, "https://203.0.113.10/OSC/public/service/virtualOsCard/listMessage", "POST",
                "{\"account\":\"1100012345\",\"token\":\"" + token + "\"}", null).execute().get();
        assertEquals("1", JsonParser.parseString(reply).getAsJsonObject().get("status").getAsString());
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("王大明", text(header, R.id.tvLaborName));
    }
}
