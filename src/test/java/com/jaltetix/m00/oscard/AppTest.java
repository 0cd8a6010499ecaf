/*
 * Gives the app's Robolectric tests a common frame: each test runs against a freshly started
 * StandInServer set as the HTTPS proxy, and teardown stops it and forgets the launched activities.
 * Requests run on real threads, while the main looper moves only when idled, so await alternates
 * idling and sleeping until a condition holds. The waits built on it are chained into user-like
 * steps such as signIn and scan. Holding the server's monitor keeps it from answering, which
 * leaveWhileTheServerAnswers and answerOnly use to order app actions against the server's replies.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.activity.ScanQrcodeActivity;
import com.jaltetix.m00.oscard.activity.SetPasswordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import standin.HostStandIns;
import standin.StandInServer;

/**
 * Base of the app's tests: the host's stand-ins, a fresh stand-in server reached through the proxy
 * setting, the waits that the app's AsyncTasks need and the steps that several tests take.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The data file's signed-up account. */
    protected static final String ID_NO = "A123456789";
    /**
     * The password the data file holds for ID_NO, so signIn(ID_NO, PASSWORD) is expected to reach
     * MainActivity.
     */
    protected static final String PASSWORD = "Pass1234";

    protected StandInServer server;

    /** The controllers of the activities that launch() started, to leave and return to them. */
    private static final List<ActivityController<?>> CONTROLLERS = new ArrayList<>();

    @Before
    public void startStandIns() throws Exception {
        HostStandIns.install();
        // useAsHttpsProxy returns the same server, so the field holds the running instance that
        // tests query with lastRequest.
        server = StandInServer.start().useAsHttpsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
        // The list is static, so without clearing it a finished test's controllers would remain
        // and controller() could match old activities.
        CONTROLLERS.clear();
    }

    /** Runs the main looper until the condition holds (requests run on real threads). */
    protected static void await(BooleanSupplier condition) {
        // Twenty-second deadline. The check follows the idle, so main-thread work posted by a
        // finished request has run before the condition is tested.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test once the deadline has passed with the condition still false, instead
            // of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives the request threads time to post their results before the next
            // idle.
            sleep(20);
        }
    }

    /**
     * The user leaves the screen (pause and stop, as the home button does) right after the action
     * sent a request, before the server answers it, and comes back (restart and resume). The
     * stand-in server answers one call at a time under its own lock, so holding that lock keeps
     * it from answering.
     */
    protected void leaveWhileTheServerAnswers(Activity screen, Runnable action) {
        // Looked up first, so an activity not started through launch() fails before the action
        // runs.
        ActivityController<?> controller = controller(screen);
        // While this monitor is held the server cannot answer, so the request the action sent is
        // still pending when the screen is paused and stopped.
        synchronized (server) {
            action.run();
            controller.pause().stop();
        }
        // Runs after the lock is released, so the reply may come while the screen is stopped or
        // after it resumes; the calling tests then check that it still reaches the screen.
        controller.restart().resume();
    }

    /** The controller of an activity that launch() started (or recreated). */
    protected static ActivityController<?> controller(Activity activity) {
        // Matches by identity. orElseThrow throws NoSuchElementException when no recorded
        // controller holds this activity.
        return CONTROLLERS.stream().filter(c -> c.get() == activity).findFirst().orElseThrow();
    }

    /**
     * Runs the action, which sends the app's call of that name, lets the server answer that call
     * alone, and then runs the app's main thread for a second while the server answers nothing
     * more; fails if the main thread waits for an answer in the action or meanwhile.
     */
    protected void answerOnly(String call, Runnable action) {
        // The call's last recorded request before the action, possibly null. A different object
        // later means a new request of that call has been answered.
        JsonObject before = server.lastRequest(call);
        long began = System.currentTimeMillis();
        // Replies are held back while the action runs, so an action that waits on its reply can
        // only return by timing out, which the five-second check below detects.
        synchronized (server) {
            action.run();
        }
        assertTrue("the main thread waited for the server", System.currentTimeMillis() - began < 5000);
        // lastRequest waits for the server's lock: the call has been answered when it changes
        while (server.lastRequest(call) == before) {
            sleep(10);
        }
        // Held again for the one-second idle, so any further call the app makes stays unanswered
        // and only the named call's reply is processed.
        synchronized (server) {
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < 1000) {
                shadowOf(Looper.getMainLooper()).idle();
                sleep(20);
            }
            // One second of idling should end just past a second. Five seconds or more means an
            // idle blocked waiting for a reply.
            assertTrue("the main thread waited for the server", System.currentTimeMillis() - start < 5000);
        }
    }

    /**
     * Turns an interrupt into an AssertionError, so the test fails and callers need no throws
     * clause.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        // Each call removes the intent it returns from Robolectric's queue of started activities.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of that class and returns its intent. */
    protected static Intent awaitStarted(Class<? extends Activity> cls) {
        // A one-slot array lets the lambda hand the matching intent out of await.
        Intent[] found = new Intent[1];
        await(() -> {
            Intent i = nextStarted();
            // Intents for other classes, and implicit ones without a component, are taken from the
            // queue and dropped while searching.
            while (i != null && (i.getComponent() == null || !cls.getName().equals(i.getComponent().getClassName()))) {
                i = nextStarted();
            }
            found[0] = i;
            return i != null;
        });
        return found[0];
    }

    /** The next activity the activity started for a result with that action, or null. */
    protected static IntentForResult startedForResult(Activity activity, String action) {
        // The same consuming search as in awaitStarted, on this activity's for-result queue and
        // matched by action. Requests that don't match are lost.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        while (started != null && !action.equals(started.intent.getAction())) {
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        return started;
    }

    /** Starts the activity from the intent the app made, as the system would. */
    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        // Recorded so that controller() can later pause, stop, restart or resume this screen.
        CONTROLLERS.add(c);
        // setup runs create, start and resume and makes the activity visible before it is
        // returned.
        return c.setup().get();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the action and returns the message of the new dialog it brings up. */
    protected static String messageAfter(Runnable action) {
        // Remembered so that a dialog still showing from earlier is not taken for the new one.
        Dialog before = latestDialog();
        action.run();
        await(() -> latestDialog() != before && latestDialog().isShowing());
        // Assumes the new dialog's layout has R.id.tvMessage. The text is read from the dialog
        // window's decor view.
        return text(latestDialog().getWindow().getDecorView(), R.id.tvMessage);
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the button and agrees to the privacy policy when it is asked for. */
    protected static void clickAgreeing(View button) {
        button.performClick();
        Dialog privacy = latestDialog();
        // The privacy dialog is recognised by its agree checkbox, so any other dialog that shows
        // after the click is left alone. When consent was already given, the click alone is the
        // whole step.
        if (privacy != null && privacy.isShowing() && privacy.findViewById(R.id.checkboxAgree) != null) {
            ((CheckBox) privacy.findViewById(R.id.checkboxAgree)).setChecked(true);
            privacy.findViewById(R.id.btnConfirm).performClick();
        }
    }

    /** Logs in as a user does, with the privacy consent the first time. */
    protected static void submitLogin(LoginActivity login, String idNo, String password) {
        type(login, R.id.etMemId, idNo);
        type(login, R.id.etPassword, password);
        // Clicks only after both fields are filled, so the app reads the typed values.
        clickAgreeing(login.findViewById(R.id.btnLogin));
    }

    /** Signs in through LoginActivity as a user does and returns the MainActivity it opens. */
    protected MainActivity signIn(String idNo, String password) {
        // Starts LoginActivity with an empty intent. awaitStarted then waits for the login reply
        // to start MainActivity, which is launched from that same intent.
        submitLogin(launch(LoginActivity.class, new Intent()), idNo, password);
        return launch(MainActivity.class, awaitStarted(MainActivity.class));
    }

    /** Types the new password and its repeat into SetPasswordActivity, taps finish and returns the message. */
    protected static String setPassword(SetPasswordActivity set, String password, String again) {
        // Both fields are filled inside the action, so messageAfter sees only the dialog raised by
        // btnFinish.
        return messageAfter(() -> {
            type(set, R.id.etPassword, password);
            type(set, R.id.etPasswordAgain, again);
            set.findViewById(R.id.btnFinish).performClick();
        });
    }

    /** The code in the stand-in's SMS to that phone. */
    protected static String smsCode(String phone) throws IOException {
        // Takes the first run of six digits in the phone's file under target/standin-sms. For the
        // text "Your code is 123456." it returns "123456".
        Matcher code = Pattern.compile("\\d{6}").matcher(
                Files.readString(Paths.get("target", "standin-sms", phone + ".txt")));
        // Fails the test when the file holds no six-digit run, rather than returning null.
        assertTrue(code.find());
        return code.group();
    }

    /** Taps the bottom bar's labor item and returns the page. */
    protected static View openLabor(MainActivity main) {
        main.findViewById(R.id.navigation_labor).performClick();
        // Idling lets the page switch posted by the click run before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.frameLayout);
    }

    /** The user allows the camera, and the phone has a camera app. */
    protected static void cameraAllowed() {
        // Both parts are needed: the permission lets the app use the camera, and the resolve info
        // makes the capture intent resolve to an app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** The camera app returns RESULT_OK without writing a photo; returns the message that brings up. */
    protected static String noPhoto(Activity activity) {
        IntentForResult capture = camera(activity);
        // Deletes whatever is at the output URI the app passed in EXTRA_OUTPUT, so the app finds
        // nothing to decode.
        activity.getContentResolver().delete(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null);
        // as on a phone, a missing file decodes to no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        return messageAfter(() -> shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent()));
    }

    /** Waits for the activity to open the camera app and returns that request. */
    protected static IntentForResult camera(Activity activity) {
        IntentForResult[] started = new IntentForResult[1];
        // The assignment inside the condition keeps the found request. startedForResult consumes
        // other requests on the way.
        await(() -> (started[0] = startedForResult(activity, MediaStore.ACTION_IMAGE_CAPTURE)) != null);
        return started[0];
    }

    /** A JPEG of that size. */
    protected static byte[] jpeg(int width, int height) throws IOException {
        // Example: jpeg(400, 300) fills a 200 by 150 oval at (100, 75), centred in the image, then
        // encodes it as JPEG bytes.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillOval(width / 4, height / 4, width / 2, height / 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The picker's result: JPEGs of that size that the picker offers under those content URIs. */
    protected static Intent pickerResult(int width, int height, String... uris) throws IOException {
        // Stays null when no URIs are given, which leaves the result with no clip data.
        ClipData clip = null;
        for (String uri : uris) {
            // Each URI gets its own bytes, and the supplier opens a new stream on them for every
            // read, so the app can open a picture more than once.
            byte[] bytes = jpeg(width, height);
            Uri picture = Uri.parse(uri);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(bytes));
            if (clip == null) {
                // The first URI creates the ClipData and later ones are added as items, keeping
                // the order given.
                clip = ClipData.newRawUri("", picture);
            } else {
                clip.addItem(new ClipData.Item(picture));
            }
        }
        Intent result = new Intent();
        result.setClipData(clip);
        return result;
    }

    /** The permissions the QR card asks for, granted. */
    protected static void grantQrPermissions() {
        // Camera, fine and background location, and Bluetooth scan are all granted, so the QR
        // card's permission check passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * The phone's location service from now on: records the callbacks the app registers with it
     * (and drops those it removes). Set it after the scanner opened, before the service starts.
     */
    protected static List<LocationCallback> locationService(ApplicationClass app) {
        List<LocationCallback> registered = new ArrayList<>();
        // Replaces the app's client with a proxy whose every method returns null. Only
        // registration and removal of callbacks are recorded.
        app.setFusedLocationClient((FusedLocationProviderClient) Proxy.newProxyInstance(
                app.getClassLoader(), new Class<?>[]{FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("requestLocationUpdates")) {
                        // The callback is the second argument of requestLocationUpdates and the
                        // first of removeLocationUpdates.
                        registered.add((LocationCallback) args[1]);
                    } else if (method.getName().equals("removeLocationUpdates")) {
                        registered.remove(args[0]);
                    }
                    return null;
                }));
        // A live list that keeps changing as the app registers or removes callbacks after this
        // returns.
        return registered;
    }

    /** The QR card's checks met: permissions granted, battery exemption given. */
    protected static void ready() {
        Application app = RuntimeEnvironment.getApplication();
        grantQrPermissions();
        // Marks this package as exempt in the shadow PowerManager, so the card does not open the
        // battery settings request.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /**
     * Taps the QR card (confirming the first time's hint), gives the scanner it opens the QR text and
     * confirms the dialog that shows the expected text.
     */
    protected static ScanQrcodeActivity scan(MainActivity main, String qr, String shown) {
        main.findViewById(R.id.cardViewQrcode).performClick();
        Dialog hint = latestDialog();
        // A hint is confirmed only when one shows after the tap. Otherwise the tap has already
        // started the scanner.
        if (hint != null && hint.isShowing()) {
            hint.findViewById(R.id.btnConfirm).performClick();
        }
        ScanQrcodeActivity scanner = launch(ScanQrcodeActivity.class, awaitStarted(ScanQrcodeActivity.class));
        // The scan result carries only the text and the QR format, with no raw bytes and no result
        // points.
        String message = messageAfter(() -> scanner.handleResult(new Result(qr, null, null, BarcodeFormat.QR_CODE)));
        // The message is also the failure text, so a wrong reply shows what the app said.
        assertTrue(message, message.contains(shown));
        // Closes the result dialog before returning the scanner to the caller.
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        return scanner;
    }
}
