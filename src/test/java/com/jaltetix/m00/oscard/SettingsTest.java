/*
 * Runs the drawer's settings pages for the signed-in account: the notification switch, change of
 * password, language, privacy policy and system information, and the FAQ list. open picks a drawer
 * item as a tap does and waits for a view of the page it shows; passing 0 waits for nothing and
 * returns null. Stored state is read from the "preference" file, except the language, which is
 * kept in "preference2". Several changes are made while the user is away, to show that the request
 * still finishes once the user is back.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.activity.WelcomeActivity;
import com.jaltetix.m00.oscard.fragment.FAQFragment;

import org.junit.Test;

public class SettingsTest extends AppTest {

    /** Job 25: the switch turns the notification off, stored here and on the server. */
    @Test
    public void notificationSettingIsStoredAndReturnedByTheNextLogin() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        CompoundButton toggle = open(main, R.id.nav_notification_setting, R.id.switchNotification);
        // Notifications start switched on for the data's account.
        assertTrue(toggle.isChecked());
        // The user leaves the app before the server answers: the change still ends.
        leaveWhileTheServerAnswers(main, toggle::performClick);
        // The stored value changes only after the server has answered, hence the wait.
        await(() -> "N".equals(preference(main).getString("notificationSetting", "")));
        assertFalse(toggle.isChecked());

        // Logging out needs no view from the page, so 0 is passed.
        open(main, R.id.nav_logout, 0);
        MainActivity again = signIn(ID_NO, PASSWORD);
        // A fresh sign-in shows the switch off, so the setting came back from the server.
        assertFalse(((CompoundButton) open(again, R.id.nav_notification_setting, R.id.switchNotification)).isChecked());
    }

    /** The change-password rules: empty field, new equal to old, repeat differing; none is sent. */
    @Test
    public void changePasswordChecksItsFieldsBeforeSending() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        View finish = open(main, R.id.nav_resetPassword, R.id.btnFinish);
        // Each row holds the old, new and repeated password; the rows match the messages below by
        // index: an empty repeat, a new password equal to the old one, and a repeat that differs.
        String[][] cases = {{PASSWORD, "NewPass99", ""}, {PASSWORD, PASSWORD, PASSWORD}, {PASSWORD, "NewPass99", "NewPass98"}};
        int[] messages = {R.string.msg_emptyPassword, R.string.msg_eqPassword, R.string.msg_checkPassword};
        for (int i = 0; i < cases.length; i++) {
            fillPasswords(main, cases[i]);
            assertEquals(main.getString(messages[i]), messageAfter(finish::performClick));
            // Each message is closed before the next case fills the fields.
            latestDialog().findViewById(R.id.btnConfirm).performClick();
        }
        // None of the three cases sent a resetPassword request.
        assertNull(server.lastRequest("resetPassword"));
    }

    /** Job 26: resetPassword, then signed out; the new password logs in. */
    @Test
    public void changePasswordSignsOutAndTheNewPasswordLogsIn() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        View finish = open(main, R.id.nav_resetPassword, R.id.btnFinish);
        fillPasswords(main, new String[]{PASSWORD, "NewPass99", "NewPass99"});
        // The user leaves the app before the server answers: the change still ends.
        assertEquals("密碼已變更，請重新登入", messageAfter(() -> leaveWhileTheServerAnswers(main, finish::performClick)));
        // Confirming the changed message signs the user out and starts LoginActivity.
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        awaitStarted(LoginActivity.class);
        // The isLogin flag is cleared on that sign-out.
        assertFalse(preference(main).getBoolean("isLogin", false));
        // The old password no longer matters; signIn succeeds with the new one.
        signIn(ID_NO, "NewPass99");
    }

    /** Job 27: choosing Chinese is saved, shown on the screens after the restart and sent as "language". */
    @Test
    public void chineseIsSavedAppliedToTheScreensAndSent() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        // The English title is shown before the change.
        assertEquals("OS Card", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        CompoundButton english = open(main, R.id.nav_language, R.id.rbEN);
        assertTrue(english.isChecked());
        ((CompoundButton) main.findViewById(R.id.rbTW)).setChecked(true);
        // Finishing saves "zh" and starts the app over from WelcomeActivity.
        main.findViewById(R.id.btnFinish).performClick();
        assertEquals("zh", main.getSharedPreferences("preference2", Context.MODE_PRIVATE).getString("language", ""));
        // A new start of the app: the device's own language until the saved one is applied.
        org.robolectric.RuntimeEnvironment.setQualifiers("en-rUS");

        // The restart follows the app's own start chain into MainActivity.
        launch(WelcomeActivity.class, awaitStarted(WelcomeActivity.class));
        launch(LoginActivity.class, awaitStarted(LoginActivity.class));
        MainActivity zh = launch(MainActivity.class, awaitStarted(MainActivity.class));
        // The next getProfile request carries the saved language.
        assertEquals("zh", server.lastRequest("getProfile").get("language").getAsString());
        // The screens now use the Chinese strings even though the device is set to English.
        assertEquals("OS 卡", ((Toolbar) zh.findViewById(R.id.toolbar)).getTitle().toString());
        open(zh, R.id.nav_language, R.id.rbTW);
        assertTrue(((CompoundButton) zh.findViewById(R.id.rbTW)).isChecked());
        // The language page's own button is in Chinese too.
        assertEquals("完成", text(zh.findViewById(R.id.frameLayout), R.id.btnFinish));
    }

    /** Job 29: the privacy policy text; the Android version and a dial intent for customer service. */
    @Test
    public void privacyPolicyAndSystemInformation() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        open(main, R.id.nav_privacyPolicy, 0);
        // The policy text arrives later, so the test waits until some TextView shows exactly the
        // last section.
        await(() -> shows(main.findViewById(R.id.frameLayout), main.getString(R.string.privacyPolicy7_3)));

        View call = open(main, R.id.nav_systemInformation, R.id.btnCallCustomerService);
        // The shown version is built from Build.VERSION.RELEASE.
        assertEquals("Android " + Build.VERSION.RELEASE, text(main.findViewById(R.id.frameLayout), R.id.tvSystemVersion));
        call.performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0800000000", dial.getDataString());
    }

    /** Job 31: nothing opens FAQFragment, so it is put into MainActivity's frame here. */
    @Test
    public void faqFragmentShowsItsList() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        // commitNow puts the fragment in place at once, with no looper idle needed.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, new FAQFragment()).commitNow();
        // The data holds a single FAQ entry.
        await(() -> ((RecyclerView) main.findViewById(R.id.rvFAQ)).getChildCount() == 1);
        View row = ((RecyclerView) main.findViewById(R.id.rvFAQ)).getChildAt(0);
        assertEquals("臺灣職安卡有什麼用途?", text(row, R.id.tvQuestion));
        assertTrue(text(row, R.id.tvAnswer).startsWith("勞工參加"));
    }

    /** Picks the drawer item as a tap does and waits for the view of the page it opens. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T open(MainActivity main, int item, int viewId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // With viewId 0 the condition is true at once, so only the drawer action runs.
        await(() -> viewId == 0 || main.findViewById(viewId) != null);
        // The cast is not checked here; a wrong view type fails only where the caller uses it.
        return viewId == 0 ? null : (T) main.findViewById(viewId);
    }

    /**
     * Values go in as old, new, repeat.
     */
    private static void fillPasswords(MainActivity main, String[] values) {
        type(main, R.id.etOriginPassword, values[0]);
        type(main, R.id.etPassword, values[1]);
        type(main, R.id.etPasswordAgain, values[2]);
    }

    private static android.content.SharedPreferences preference(Context c) {
        return c.getSharedPreferences("preference", Context.MODE_PRIVATE);
    }

    /**
     * Searches the view tree depth first for a TextView whose whole text equals s; a partial match
     * does not count.
     */
    private static boolean shows(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), s)) {
                return true;
            }
        }
        return false;
    }
}
