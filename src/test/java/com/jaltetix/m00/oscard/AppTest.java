package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.HostStandIns;
import standin.StandInServer;

/**
 * Base of the app's tests: the host's stand-ins, a fresh stand-in server reached through the proxy
 * setting, and the waits that the app's AsyncTasks need.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The data file's signed-up account. */
    protected static final String ID_NO = "A123456789";
    protected static final String PASSWORD = "Pass1234";

    protected StandInServer server;

    @Before
    public void startStandIns() throws Exception {
        HostStandIns.install();
        server = StandInServer.start().useAsHttpsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (requests run on real threads). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of that class and returns its intent. */
    protected static Intent awaitStarted(Class<? extends Activity> cls) {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent i = nextStarted();
            while (i != null && !cls.getName().equals(i.getComponent().getClassName())) {
                i = nextStarted();
            }
            found[0] = i;
            return i != null;
        });
        return found[0];
    }

    /** Starts the activity from the intent the app made, as the system would. */
    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        return c.setup().get();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Signs in through LoginActivity as a user does and returns the MainActivity it opens. */
    protected MainActivity signIn(String idNo, String password) {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.etMemId, idNo);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        Dialog privacy = latestDialog();
        if (privacy != null && privacy.isShowing()) {
            ((android.widget.CheckBox) privacy.findViewById(R.id.checkboxAgree)).setChecked(true);
            privacy.findViewById(R.id.btnConfirm).performClick();
        }
        return launch(MainActivity.class, awaitStarted(MainActivity.class));
    }
}
