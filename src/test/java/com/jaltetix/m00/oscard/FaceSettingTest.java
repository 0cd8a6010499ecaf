/*
 * Exercises turning face login on and off from the drawer's setting screen. Turning it on needs a
 * camera permission round trip. The first tap only requests CAMERA and leaves the switch off; the
 * switch turns on only after onRequestPermissionsResult reports the grant and the bind request
 * finishes. Turning on stores faceSetting and bindId in preference2 and sends the device's appId
 * to bindAppId. Turning off resets faceSetting and removes bindId.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;
import com.jaltetix.m00.oscard.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/** The face-login setting (FaceSettingFragment), opened from the drawer. */
public class FaceSettingTest extends AppTest {

    @Test
    public void faceLoginTurnsOnAfterTheCameraIsAllowedAndOff() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_face_setting, 0);
        // Idling the main looper lets the fragment transaction run, so the switch exists before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        SwitchCompat face = main.findViewById(R.id.switchFaceLogin);
        assertFalse(face.isChecked());

        // The photo test is passed: the tap asks for the camera, and the user allows it.
        face.performClick();
        assertFalse(face.isChecked());
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The grant is also recorded on the shadow application, so any later permission check
        // agrees with the result that is passed in by hand below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        await(face::isChecked);
        assertEquals(main.getString(R.string.msg_enabled), ShadowToast.getTextOfLatestToast());
        SharedPreferences settings = main.getSharedPreferences("preference2", Context.MODE_PRIVATE);
        // The appId sent in the bindAppId request must be the same one the app keeps in
        // preference2.
        assertEquals(settings.getString("appId", ""), server.lastRequest("bindAppId").get("appId").getAsString());
        assertTrue(settings.getBoolean("faceSetting", false));
        assertEquals("7c9e6679-7425-40de-944b-e07fc1f90ae7", settings.getString("bindId", ""));

        face.performClick();
        assertFalse(face.isChecked());
        assertEquals(main.getString(R.string.msg_disabled), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.getBoolean("faceSetting", true));
        // Off removes bindId entirely rather than blanking it, which is why contains is checked
        // instead of the value.
        assertFalse(settings.contains("bindId"));
    }
}
