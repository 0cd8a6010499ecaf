/*
 * Launches WelcomeActivity in several states and follows the screens it opens: a first start
 * against a later one, a signed-in start that refetches the profile, a photo that cannot be
 * written, and the first-use screen's buttons and language choice. One test makes
 * FakeAppUpdateManager report a newer version and checks that LoginActivity starts an immediate
 * update. The tests share the "preference" and "preference2" files and the app's files folder, so
 * each one clears or sets up what it checks first.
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
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.activity.LoginFirstActivity;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.activity.RegisterActivity;
import com.jaltetix.m00.oscard.activity.WelcomeActivity;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.ShadowAppUpdateManagerFactory;

/** The launcher (WelcomeActivity), the first-use screen and the update check at login. */
public class StartTest extends AppTest {

    @Test
    public void firstStartOpensTheFirstUseScreenAndLaterTheLogin() {
        launch(WelcomeActivity.class, new Intent());
        awaitStarted(LoginFirstActivity.class);
        launch(WelcomeActivity.class, new Intent());
        awaitStarted(LoginActivity.class);
        // the application's set-up: a device id and the phone's language (English here)
        SharedPreferences pref2 = RuntimeEnvironment.getApplication().getSharedPreferences("preference2", Context.MODE_PRIVATE);
        // Only the length of appId is checked, not its content.
        assertEquals(36, pref2.getString("appId", "").length());
        assertEquals("en", pref2.getString("language", ""));
    }

    @Test
    public void signedInStartRefreshesTheProfileAndShowsTheUnreadCount() {
        signIn(ID_NO, PASSWORD);
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences pref = app.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Removing the profile values and the photo forces the start to fetch them again, so the
        // assertions below prove the refresh wrote them anew; commit() writes synchronously, so
        // they are gone before the launch.
        pref.edit().remove("trainingInfo").remove("photoTestResult").commit();
        app.deleteFile("photo.png");

        // The user leaves the splash screen before the server answers, and the photo and the
        // message count are waited for off the main thread.
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent());
        // setup() takes the activity through create, start and resume; pause() and stop() then
        // leave the screen while the request is still in flight.
        answerOnly("getProfile", () -> welcome.setup().pause().stop());
        Intent toLogin = awaitStarted(LoginActivity.class);
        launch(LoginActivity.class, toLogin);
        MainActivity main = launch(MainActivity.class, awaitStarted(MainActivity.class));

        // no message read yet: all three of the server's messages are new
        assertEquals("3", text(main.getWindow().getDecorView(), R.id.tvMessageBadge));
        assertEquals("Y", pref.getString("photoTestResult", ""));
        // trainingInfo is stored encrypted and is decrypted with its own IV name before the record
        // id is looked for.
        assertTrue(KeyStoreHelper.getInstance(app).decryptAES(pref.getString("trainingInfo", ""),
                "trainingInfo_IV").contains("TR110052001"));
        // File.length() is 0 for a file that does not exist, so a value above 0 proves the photo
        // was written.
        assertTrue(new File(app.getFilesDir(), "photo.png").length() > 0);
    }

    @Test
    public void aPhotoThatCannotBeSavedOpensTheLoginOnceWithTheError() throws Exception {
        signIn(ID_NO, PASSWORD);
        Context app = RuntimeEnvironment.getApplication();
        // The photo's file cannot be written: a folder stands in its place.
        app.deleteFile("photo.png");
        // A folder at the file's path makes writing the photo fail; mkdir returns false when
        // anything is already there, which is why the file is deleted first.
        assertTrue(new File(app.getFilesDir(), "photo.png").mkdir());

        launch(WelcomeActivity.class, new Intent());
        assertEquals(app.getString(R.string.msg_systemError), awaitStarted(LoginActivity.class).getStringExtra("msgContent"));
        // The second of waiting and the idle looper give late callbacks time to open the login a
        // second time, which the null check rules out.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted());
    }

    @Test
    public void firstUseScreenOpensLoginRegistrationAndRestartsForALanguage() {
        launch(WelcomeActivity.class, new Intent());
        Intent firstUse = awaitStarted(LoginFirstActivity.class);

        LoginFirstActivity first = launch(LoginFirstActivity.class, firstUse);
        assertEquals(first.getString(R.string.msg_registerAttention), messageAfter(first.findViewById(R.id.btnRegister)::performClick));
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        Intent register = awaitStarted(RegisterActivity.class);
        // The default is true, so the check passes only when the extra is present and false.
        assertFalse(register.getBooleanExtra("isForgetPassword", true));

        TextView link = first.findViewById(R.id.tvToLoginPage);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        awaitStarted(LoginActivity.class);

        // A new LoginFirstActivity from the same intent, since the earlier one has already opened
        // the login.
        first = launch(LoginFirstActivity.class, firstUse);
        ((Spinner) first.findViewById(R.id.spLanguage)).setSelection(3);
        // idle() runs the work the selection queued on the main looper before the assertions read
        // its results.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ja", first.getSharedPreferences("preference2", Context.MODE_PRIVATE).getString("language", ""));
        awaitStarted(WelcomeActivity.class);
        // The language change restarts the app: WelcomeActivity is started and this screen
        // finishes.
        assertTrue(first.isFinishing());
    }

    @Test
    public void anAvailableUpdateStartsTheImmediateUpdateFlow() {
        FakeAppUpdateManager store = ShadowAppUpdateManagerFactory.fake(RuntimeEnvironment.getApplication());
        // FakeAppUpdateManager offers an update with the given version code; one above the build's
        // own makes it newer than the installed app.
        store.setUpdateAvailable(BuildConfig.VERSION_CODE + 1);
        launch(LoginActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // isImmediateFlowVisible turns true only once the app has started an IMMEDIATE update flow
        // on the fake manager.
        assertTrue(store.isImmediateFlowVisible());
    }
}
