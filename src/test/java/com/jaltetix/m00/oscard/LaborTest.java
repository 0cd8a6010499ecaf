/*
 * Covers the labor profile page: its fields and the photo fetched at sign-in, deregistering the
 * account, and editing the profile. Both server actions are started through
 * leaveWhileTheServerAnswers, so each must still finish when the user leaves before the reply
 * arrives. Deregistering ends in WelcomeActivity with the preference store empty, and a later
 * login is refused. An edit is checked twice by assertChanged: once on the page shown after
 * saving, and once after a new sign-in reads the server's copy.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.activity.WelcomeActivity;

import org.junit.Test;

/** The labor page (LaborFragment), deregistering and editing the profile (LaborEditFragment). */
public class LaborTest extends AppTest {

    @Test
    public void laborPageShowsTheProfileAndThePhoto() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        View page = openLabor(main);
        assertEquals("王大明", text(page, R.id.tvName));
        assertEquals("男", text(page, R.id.tvGender));
        assertEquals("O型", text(page, R.id.tvBloobType));
        assertEquals("daming.wang@example.com", text(page, R.id.tvEmail));
        assertEquals("0912345678", text(page, R.id.tvContactMobileTel));
        assertEquals("臺北市信義區松仁路100號", text(page, R.id.tvContactAddress));
        assertEquals("王小美", text(page, R.id.tvEmergencyName1));
        assertEquals("0922333444", text(page, R.id.tvEmergencyPhone1));
        // The data's 300x400 photo, fetched at login a quarter of the screen wide.
        int width = main.getResources().getDisplayMetrics().widthPixels / 4;
        Bitmap photo = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.ivPhoto)).getDrawable()).getBitmap();
        // The photo is scaled to a quarter of the screen width while keeping its 3:4 shape. For
        // example, a 1080-pixel screen gives 270 wide and round(400 * 270 / 300) = 360 high.
        assertEquals(width, photo.getWidth());
        assertEquals(Math.round(400f * width / 300), photo.getHeight());
    }

    @Test
    public void deregisteringReturnsToWelcomeAndTheAccountNoLongerSignsIn() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        assertEquals(main.getString(R.string.msg_deleteLabor), messageAfter(openLabor(main).findViewById(R.id.btnDeleteLabor)::performClick));
        // The request still ends when the user leaves the app before the server answers.
        leaveWhileTheServerAnswers(main, latestDialog().findViewById(R.id.btnConfirm)::performClick);

        awaitStarted(WelcomeActivity.class);
        assertTrue(main.isFinishing());
        assertTrue(main.getSharedPreferences("preference", Context.MODE_PRIVATE).getAll().isEmpty());

        // A fresh LoginActivity with an empty intent tries the same credentials. The server's
        // not-registered reply shows the account was removed there, not only on the device.
        LoginActivity login = launch(LoginActivity.class, new Intent());
        assertEquals("此帳號尚未註冊，請先註冊", messageAfter(() -> submitLogin(login, ID_NO, PASSWORD)));
    }

    @Test
    public void editedProfileIsStoredAndKeptByTheServer() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        openLabor(main).findViewById(R.id.btnEditLabor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner blood = main.findViewById(R.id.spBloobType);
        Spinner county = main.findViewById(R.id.spContactCounty);
        // The spinners hold raw codes such as O, while the labor page shows the same value with a
        // suffix.
        assertEquals("O", blood.getSelectedItem());
        assertEquals("臺北市", county.getSelectedItem());
        assertEquals("0922333444", text(main.findViewById(R.id.frameLayout), R.id.etEmergencyPhone1));

        // Position 3 is shown afterwards as AB, and position 5 is the county joined in front of
        // the typed address. Both depend on the order of the spinner entries.
        blood.setSelection(3);
        county.setSelection(5);
        type(main, R.id.etEmail, "wang@example.org");
        type(main, R.id.etContactAddress, "前鎮區成功二路1號");
        type(main, R.id.etEmergencyName1, "王小華");
        assertEquals("個人資料已更新", messageAfter(() -> leaveWhileTheServerAnswers(main, main.findViewById(R.id.btnSaveLabor)::performClick)));
        // Confirming the dialog and idling brings back the labor page, which is then checked in
        // place.
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertChanged(main.findViewById(R.id.frameLayout));

        // A new sign-in reads the profile back from the server.
        assertChanged(openLabor(signIn(ID_NO, PASSWORD)));
    }

    /**
     * The emergency phone was not edited and must survive the save unchanged. The address is
     * expected as the chosen county followed by the typed street text.
     */
    private static void assertChanged(View page) {
        assertEquals("AB型", text(page, R.id.tvBloobType));
        assertEquals("wang@example.org", text(page, R.id.tvEmail));
        assertEquals("高雄市前鎮區成功二路1號", text(page, R.id.tvContactAddress));
        assertEquals("王小華", text(page, R.id.tvEmergencyName1));
        assertEquals("0922333444", text(page, R.id.tvEmergencyPhone1));
    }
}
