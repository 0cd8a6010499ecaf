package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.material.navigation.NavigationView;
import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.activity.RegisterActivity;
import com.jaltetix.m00.oscard.activity.SetPasswordActivity;
import com.jaltetix.m00.oscard.activity.ValidateActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The photo test (PhotoTestFragment) and the head shot change that needs it passed (LaborFragment).
 * The phone's camera app is given as a device gives it: an activity that handles
 * ACTION_IMAGE_CAPTURE and writes a JPEG to EXTRA_OUTPUT.
 */
public class PhotoTestTest extends AppTest {

    @Test
    public void passedPhotoTestLetsTheHeadShotChange() throws Exception {
        MainActivity main = signIn(ID_NO, PASSWORD);
        View page = openLabor(main);
        cameraAllowed();
        page.findViewById(R.id.btnTakePhoto).performClick();
        takePhoto(main, 120, 160);
        assertEquals("照片檢核通過，是否更換為此大頭照？", awaitMessage());
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        assertEquals("大頭照已更換", awaitMessage());

        assertSize(120, 160, page.findViewById(R.id.ivPhoto));
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertSize(120, 160, header.findViewById(R.id.ivLaborPhoto));
    }

    @Test
    public void newUserPassesThePhotoTestAfterAPasswordCheck() throws Exception {
        register("B223456789", "1990-07-08", "0933222111", "Mei12345");
        MainActivity main = signIn("B223456789", "Mei12345");
        // Without a passed test the head shot button leads to the photo test.
        cameraAllowed();
        openLabor(main).findViewById(R.id.btnTakePhoto).performClick();
        assertEquals(main.getString(R.string.msg_photoTestCheck), text(latestDialog().getWindow().getDecorView(), R.id.tvMessage));
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View page = main.findViewById(R.id.frameLayout);
        assertEquals(main.getString(R.string.photoTest_description5), text(page, R.id.tvTestDescription));

        // A wrong password shows the server's message and opens no camera.
        verifyPassword(page, "Wrong999");
        assertEquals("密碼錯誤", awaitMessage());
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        assertNull(startedForResult(main, MediaStore.ACTION_IMAGE_CAPTURE));

        verifyPassword(page, "Mei12345");
        takePhoto(main, 300, 400);
        assertEquals("照片比對成功", awaitMessage());
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        assertEquals(main.getString(R.string.photoTest_description8), text(page, R.id.tvTestDescription));
        assertEquals(View.GONE, page.findViewById(R.id.btnStartPhotoTest).getVisibility());
        assertEquals("Y", main.getSharedPreferences("preference", Context.MODE_PRIVATE).getString("photoTestResult", ""));
    }

    @Test
    public void failedPhotoTestAsksForTheIdCard() throws Exception {
        // The data's account in state W has an expired password: a new one is set first.
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.etMemId, "C134567890");
        type(login, R.id.etPassword, "Old12345");
        login.findViewById(R.id.btnLogin).performClick();
        latestDialog().findViewById(R.id.checkboxAgree).performClick();
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        setPassword(launch(SetPasswordActivity.class, awaitStarted(SetPasswordActivity.class)), "New12345");
        MainActivity main = signIn("C134567890", "New12345");

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_photoTest, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View page = main.findViewById(R.id.frameLayout);
        assertEquals(main.getString(R.string.photoTest_description14), text(page, R.id.tvTestDescription));
        assertEquals(View.GONE, page.findViewById(R.id.btnStartPhotoTest).getVisibility());
        page.findViewById(R.id.btnUpload).performClick();

        // The picker returns the front and the back of the card.
        IntentForResult picker = startedForResult(main, Intent.ACTION_GET_CONTENT);
        ClipData picked = ClipData.newRawUri("", picture("content://media/picked/front", 640, 400));
        picked.addItem(new ClipData.Item(picture("content://media/picked/back", 640, 400)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertEquals("證件已上傳，請等待審核", awaitMessage());
        latestDialog().findViewById(R.id.btnConfirm).performClick();

        assertEquals(main.getString(R.string.photoTest_description12), text(page, R.id.tvTestDescription));
        assertEquals(View.GONE, page.findViewById(R.id.btnUpload).getVisibility());
        assertEquals("U", main.getSharedPreferences("preference", Context.MODE_PRIVATE).getString("photoTestResult", ""));
    }

    /** Registers through RegisterActivity, ValidateActivity (the SMS code) and SetPasswordActivity. */
    private static void register(String idNo, String birthday, String phone, String password) throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("isForgetPassword", false);
        start.putExtras(extras);
        RegisterActivity register = launch(RegisterActivity.class, start);
        type(register, R.id.etMemId, idNo);
        type(register, R.id.etBirthday, birthday);
        register.findViewById(R.id.btnNextStep).performClick();
        latestDialog().findViewById(R.id.checkboxAgree).performClick();
        latestDialog().findViewById(R.id.btnConfirm).performClick();

        ValidateActivity validate = launch(ValidateActivity.class, awaitStarted(ValidateActivity.class));
        type(validate, R.id.etPhoneNum, phone);
        validate.findViewById(R.id.btnGetValidateCode).performClick();
        awaitMessage();
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        Matcher code = Pattern.compile("\\d{6}").matcher(
                Files.readString(Paths.get("target", "standin-sms", phone + ".txt")));
        code.find();
        type(validate, R.id.etValidateCode, code.group());
        validate.findViewById(R.id.btnNextStep).performClick();

        setPassword(launch(SetPasswordActivity.class, awaitStarted(SetPasswordActivity.class)), password);
    }

    private static void setPassword(SetPasswordActivity activity, String password) {
        type(activity, R.id.etPassword, password);
        type(activity, R.id.etPasswordAgain, password);
        activity.findViewById(R.id.btnFinish).performClick();
        awaitMessage();
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        awaitStarted(LoginActivity.class);
    }

    private static void verifyPassword(View page, String password) {
        page.findViewById(R.id.btnStartPhotoTest).performClick();
        Dialog verify = latestDialog();
        ((EditText) verify.findViewById(R.id.etPassword)).setText(password);
        verify.findViewById(R.id.btnConfirm).performClick();
    }

    /** The user allows the camera, and the phone has a camera app. */
    private static void cameraAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** The camera app: a JPEG written to EXTRA_OUTPUT, then RESULT_OK. */
    private static void takePhoto(Activity activity, int width, int height) throws Exception {
        IntentForResult[] started = new IntentForResult[1];
        await(() -> (started[0] = startedForResult(activity, MediaStore.ACTION_IMAGE_CAPTURE)) != null);
        IntentForResult capture = started[0];
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(width, height));
        }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
    }

    /** The next activity started for a result with that action, or null. */
    private static IntentForResult startedForResult(Activity activity, String action) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        while (started != null && !action.equals(started.intent.getAction())) {
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        return started;
    }

    /** A picture the picker offers under that content URI. */
    private static Uri picture(String uri, int width, int height) throws Exception {
        byte[] bytes = jpeg(width, height);
        Uri picked = Uri.parse(uri);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));
        return picked;
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillOval(width / 4, height / 4, width / 2, height / 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void assertSize(int width, int height, View image) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
        assertNotNull(bitmap);
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static View openLabor(MainActivity main) {
        main.findViewById(R.id.navigation_labor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.frameLayout);
    }

    private static String awaitMessage() {
        Dialog shown = latestDialog();
        await(() -> latestDialog() != null && latestDialog() != shown && latestDialog().isShowing());
        return text(latestDialog().getWindow().getDecorView(), R.id.tvMessage);
    }
}
