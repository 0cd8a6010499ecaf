/*
 * Runs the photo test and the head shot change against the test server, with the device camera and
 * file picker played by the test. camera and takePhoto answer the app's capture intent: takePhoto
 * writes a JPEG to the app's EXTRA_OUTPUT and returns RESULT_OK, and noPhoto returns without
 * writing one. Each outcome is read from the message it brings up, which must be confirmed before
 * the next step so that latestDialog points at the new dialog. The outcome is also kept in the
 * "preference" file under photoTestResult: "Y" after a pass, "U" after ID card images are sent.
 * register and newPassword walk the sign-up screens, each launched from the intent its predecessor
 * started.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

/**
 * The photo test (PhotoTestFragment) and the head shot change that needs it passed (LaborFragment).
 * The phone's camera app is given as a device gives it: an activity that handles
 * ACTION_IMAGE_CAPTURE and writes a JPEG to EXTRA_OUTPUT.
 */
public class PhotoTestTest extends AppTest {

    @Test
    public void passedPhotoTestLetsTheHeadShotChange() throws Exception {
        // Signing in with the data's main account, whose head shot can be changed directly.
        MainActivity main = signIn(ID_NO, PASSWORD);
        View page = openLabor(main);
        // cameraAllowed is called before the first tap that opens the camera.
        cameraAllowed();
        // The camera app returns without a photo: the server is sent none and refuses.
        page.findViewById(R.id.btnTakePhoto).performClick();
        assertEquals("照片檢核未通過，請重新拍攝", noPhoto(main));
        // The refusal is closed before the second try, so the next latestDialog is the new
        // question.
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        page.findViewById(R.id.btnTakePhoto).performClick();
        // A size different from the photo set at sign-in, so the checks below can tell the new
        // image from the old one.
        assertEquals("照片檢核通過，是否更換為此大頭照？", takePhoto(main, 120, 160));
        // Only confirming the question changes the head shot; the server's answer is the message
        // returned here.
        assertEquals("大頭照已更換", messageAfter(latestDialog().findViewById(R.id.btnConfirm)::performClick));

        // Both the page and the drawer header show the full 120x160 bitmap, so the header is
        // refreshed without a new sign-in.
        assertSize(120, 160, page.findViewById(R.id.ivPhoto));
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertSize(120, 160, header.findViewById(R.id.ivLaborPhoto));
    }

    @Test
    public void newUserPassesThePhotoTestAfterAPasswordCheck() throws Exception {
        register("B223456789", "1990-07-08", "0933222111", "Mei12345");
        // A freshly registered account has not passed the photo test, which sends the head shot
        // button to the test page.
        MainActivity main = signIn("B223456789", "Mei12345");
        // Without a passed test the head shot button leads to the photo test.
        cameraAllowed();
        assertEquals(main.getString(R.string.msg_photoTestCheck), messageAfter(openLabor(main).findViewById(R.id.btnTakePhoto)::performClick));
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        // Confirming queues the switch to the photo test page; idle() runs it before the frame is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The frame view is kept, so later lookups find the views of whichever fragment fills it.
        View page = main.findViewById(R.id.frameLayout);
        assertEquals(main.getString(R.string.photoTest_description5), text(page, R.id.tvTestDescription));

        // A wrong password shows the server's message and opens no camera.
        assertEquals("密碼錯誤", messageAfter(() -> verifyPassword(page, "Wrong999")));
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        // startedForResult gives null here because no capture intent was started after the refused
        // password.
        assertNull(startedForResult(main, MediaStore.ACTION_IMAGE_CAPTURE));

        // The password must be checked again before every camera attempt, including the one after
        // an unrecognised photo.
        verifyPassword(page, "Mei12345");
        assertEquals("照片無法辨識，請重新拍攝", noPhoto(main));
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        verifyPassword(page, "Mei12345");
        assertEquals("照片比對成功", takePhoto(main, 300, 400));
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        assertEquals(main.getString(R.string.photoTest_description8), text(page, R.id.tvTestDescription));
        // After a pass the start button is hidden, so the test cannot be run again from this page.
        assertEquals(View.GONE, page.findViewById(R.id.btnStartPhotoTest).getVisibility());
        // The passed result is stored locally as "Y".
        assertEquals("Y", main.getSharedPreferences("preference", Context.MODE_PRIVATE).getString("photoTestResult", ""));
    }

    @Test
    public void failedPhotoTestAsksForTheIdCard() throws Exception {
        // The data's account in state W has an expired password: a new one is set first.
        submitLogin(launch(LoginActivity.class, new Intent()), "C134567890", "Old12345");
        // The login just submitted starts SetPasswordActivity, and newPassword completes it before
        // the new password signs in.
        newPassword("New12345");
        MainActivity main = signIn("C134567890", "New12345");

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_photoTest, 0);
        // Runs the page change that the drawer item queued.
        shadowOf(Looper.getMainLooper()).idle();
        View page = main.findViewById(R.id.frameLayout);
        // A failed account gets description 14 and no start button; the upload of the ID card is
        // its way forward.
        assertEquals(main.getString(R.string.photoTest_description14), text(page, R.id.tvTestDescription));
        assertEquals(View.GONE, page.findViewById(R.id.btnStartPhotoTest).getVisibility());
        // A picked file the phone cannot decode is reported, and nothing is uploaded.
        page.findViewById(R.id.btnUpload).performClick();
        // With invalid data refused, the shadow decoder fails on the text bytes instead of
        // inventing a bitmap, as a device's decoder would.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri notes = Uri.parse("content://media/picked/notes");
        // The picked URI now serves those bytes when the app opens it.
        shadowOf(main.getContentResolver()).registerInputStream(notes, new ByteArrayInputStream("notes".getBytes()));
        // The bad file is returned to the picker intent that the upload tap started.
        shadowOf(main).receiveResult(startedForResult(main, Intent.ACTION_GET_CONTENT).intent, Activity.RESULT_OK, new Intent().setData(notes));
        assertEquals(main.getString(R.string.msg_systemError), ShadowToast.getTextOfLatestToast());
        // A null lastRequest means no uploadIdCard request reached the server.
        assertNull(server.lastRequest("uploadIdCard"));
        // A second tap starts a fresh picker intent for the real images.
        page.findViewById(R.id.btnUpload).performClick();

        // The picker returns the front and the back of the card.
        Intent picker = startedForResult(main, Intent.ACTION_GET_CONTENT).intent;
        // Both images are 640x400.
        Intent result = pickerResult(640, 400, "content://media/picked/front", "content://media/picked/back");
        // The user leaves the app before the server answers: the upload still ends.
        assertEquals("證件已上傳，請等待審核", messageAfter(() -> leaveWhileTheServerAnswers(main,
                () -> shadowOf(main).receiveResult(picker, Activity.RESULT_OK, result))));
        latestDialog().findViewById(R.id.btnConfirm).performClick();

        // After the upload the page moves to description 12 and hides the upload button.
        assertEquals(main.getString(R.string.photoTest_description12), text(page, R.id.tvTestDescription));
        assertEquals(View.GONE, page.findViewById(R.id.btnUpload).getVisibility());
        // The pending state is stored as "U".
        assertEquals("U", main.getSharedPreferences("preference", Context.MODE_PRIVATE).getString("photoTestResult", ""));
    }

    /** Registers through RegisterActivity, ValidateActivity (the SMS code) and SetPasswordActivity. */
    private static void register(String idNo, String birthday, String phone, String password) throws Exception {
        // With isForgetPassword false, RegisterActivity runs as sign-up rather than as the
        // forgotten-password screen.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("isForgetPassword", false);
        start.putExtras(extras);
        RegisterActivity register = launch(RegisterActivity.class, start);
        type(register, R.id.etMemId, idNo);
        type(register, R.id.etBirthday, birthday);
        clickAgreeing(register.findViewById(R.id.btnNextStep));

        ValidateActivity validate = launch(ValidateActivity.class, awaitStarted(ValidateActivity.class));
        type(validate, R.id.etPhoneNum, phone);
        // The code request brings up a message that has to be awaited and closed; its text is not
        // checked here.
        messageAfter(validate.findViewById(R.id.btnGetValidateCode)::performClick);
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        // smsCode supplies the code issued for that phone number.
        type(validate, R.id.etValidateCode, smsCode(phone));
        validate.findViewById(R.id.btnNextStep).performClick();

        // The code check starts SetPasswordActivity, which newPassword completes.
        newPassword(password);
    }

    /** Sets the password in the SetPasswordActivity the app started and confirms its message. */
    private static void newPassword(String password) {
        // The same value is given twice, so the repeat check passes and the request is sent.
        setPassword(launch(SetPasswordActivity.class, awaitStarted(SetPasswordActivity.class)), password, password);
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        // The flow ends only once LoginActivity has been started.
        awaitStarted(LoginActivity.class);
    }

    /**
     * Opens the password dialog from the start button and confirms it; the caller checks what
     * follows, which is either the camera or a message.
     */
    private static void verifyPassword(View page, String password) {
        page.findViewById(R.id.btnStartPhotoTest).performClick();
        Dialog verify = latestDialog();
        ((EditText) verify.findViewById(R.id.etPassword)).setText(password);
        verify.findViewById(R.id.btnConfirm).performClick();
    }

    /** The camera app: a JPEG written to EXTRA_OUTPUT, then RESULT_OK; returns the message it brings up. */
    private static String takePhoto(Activity activity, int width, int height) throws Exception {
        // The capture intent the app started for a result.
        IntentForResult capture = camera(activity);
        // The app picks the output URI; writing through the content resolver puts the JPEG where
        // the app will read it.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(width, height));
        }
        // The result Intent is empty, as with a camera app that has written to EXTRA_OUTPUT.
        return messageAfter(() -> shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent()));
    }

    /**
     * The sizes are compared as one "WxH" string, so a failure shows both dimensions.
     */
    private static void assertSize(int width, int height, View image) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
        assertNotNull(bitmap);
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
