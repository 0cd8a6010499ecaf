/*
 * Signs in, checks in at a site by scanning a QR payload so BackgroundService starts location
 * updates, then logs out from the drawer. Logout must open LoginActivity, stop the updates and
 * unregister their callbacks, empty the session store and delete the aesKey keystore entry. The
 * token read before logout is then sent directly through CommonTask to check that the server has
 * ended it.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.location.LocationCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonParser;
import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.service.BackgroundService;
import com.jaltetix.m00.oscard.task.CommonTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;
import java.util.List;

public class LogoutTest extends AppTest {
    @Test
    public void logoutEndsTheTokenStopsLocationUpdatesAndForgetsTheSession() throws Exception {
        MainActivity main = signIn(ID_NO, PASSWORD);
        ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();
        // Checked in at the site through the home page's QR card; BackgroundService runs as the system would run it.
        ready();
        scan(main, "{\"csId\":\"1001\"}", "入場");
        // Keeps the list of registered location callbacks, which must be empty after logout.
        List<LocationCallback> registered = locationService(app);
        // Robolectric does not run started services by itself. The service is therefore built from
        // the intent the app started it with, then created and started by hand.
        Robolectric.buildService(BackgroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(app.isReceivingUpdates());

        SharedPreferences session = app.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The token must be read before logout, which clears it and deletes the key needed to
        // decrypt it.
        String token = KeyStoreHelper.getInstance(app).decryptAES(session.getString("token", ""), "token_IV");
        // The screen does not wait for the server's logout.
        answerOnly("logout", () -> ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0));

        awaitStarted(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(app.isReceivingUpdates());
        assertTrue(registered.isEmpty());
        assertTrue(session.getAll().isEmpty());
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertFalse(keyStore.containsAlias("aesKey"));
        // The old token no longer opens a session on the server.
        String reply = new CommonTask(app, "https://203.0.113.10/OSC/public/service/virtualOsCard/listMessage", "POST",
                "{\"account\":\"1100012345\",\"token\":\"" + token + "\"}", null).execute().get();
        // Status 2 is the expired-session reply, the same one ExpiredSessionTest shows clearing a
        // session.
        assertEquals("2", JsonParser.parseString(reply).getAsJsonObject().get("status").getAsString());
    }
}
