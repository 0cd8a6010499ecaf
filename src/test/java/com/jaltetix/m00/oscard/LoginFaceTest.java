/*
 * Turns face login on while signed in, logs out, then signs in by face. A first attempt where the
 * camera returns no photo shows the server's refusal. The second attempt writes a JPEG to the
 * capture intent's EXTRA_OUTPUT URI after the screen has been recreated, and the result goes to
 * the recreated activity. The login must then open MainActivity with the user's name in the drawer
 * header and isLogin set.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;
import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.activity.LoginFaceActivity;
import com.jaltetix.m00.oscard.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.OutputStream;

/** Face login, after the face-login setting was switched on in the app. */
public class LoginFaceTest extends AppTest {

    @Test
    public void faceLoginWithACameraPhotoOpensMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = signIn(ID_NO, PASSWORD);
        // With the camera already allowed, one tap on the switch is enough to turn face login on.
        cameraAllowed();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_face_setting));
        shadowOf(Looper.getMainLooper()).idle();
        SwitchCompat faceSwitch = main.findViewById(R.id.switchFaceLogin);
        faceSwitch.performClick();
        await(faceSwitch::isChecked);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_logout));

        // The intent from awaitStarted is used to build the LoginActivity that was actually
        // started.
        LoginActivity login = launch(LoginActivity.class, awaitStarted(LoginActivity.class));
        login.findViewById(R.id.btnToFaceLoginPage).performClick();
        LoginFaceActivity face = launch(LoginFaceActivity.class, awaitStarted(LoginFaceActivity.class));
        // The camera app returns without a photo: the server is sent none and refuses.
        face.findViewById(R.id.ivFaceLogin).performClick();
        assertEquals("臉部辨識失敗，請重新拍攝", noPhoto(face));
        latestDialog().findViewById(R.id.btnConfirm).performClick();

        face.findViewById(R.id.ivFaceLogin).performClick();
        IntentForResult started = camera(face);
        Intent capture = started.intent;
        // The system recreates the screen while the camera app is open.
        LoginFaceActivity again = (LoginFaceActivity) controller(face).recreate().get();
        Bitmap photo = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 170, 150));
        // The photo goes to the output URI chosen before recreation, so the recreated screen must
        // still know that URI in order to read it.
        try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The user leaves the screen before the server answers, and the avatar is waited for off
        // the main thread.
        answerOnly("faceLogin", () -> leaveWhileTheServerAnswers(again,
                () -> shadowOf(again).callOnActivityResult(started.requestCode, Activity.RESULT_OK, new Intent())));

        // Reaching MainActivity with the name in the drawer header shows the face login stored the
        // session without a password.
        MainActivity signedIn = launch(MainActivity.class, awaitStarted(MainActivity.class));
        assertEquals("王大明", text(((NavigationView) signedIn.findViewById(R.id.nav_view)).getHeaderView(0), R.id.tvLaborName));
        assertTrue(app.getSharedPreferences("preference", Context.MODE_PRIVATE).getBoolean("isLogin", false));
    }
}
