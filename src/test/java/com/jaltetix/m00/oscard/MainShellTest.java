/*
 * Drives the main screen under Robolectric: a sign-in, then a fresh start that follows the app's
 * own chain from WelcomeActivity through LoginActivity into MainActivity. On that screen the test
 * checks the message badge, the drawer header, bottom-tab switching with its toolbar title and
 * drawer lock, the back arrow, and the show-card menu action. The helpers only read state for the
 * assertions, and page idles the main looper first so that queued fragment changes have run.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.activity.ShowCardActivity;
import com.jaltetix.m00.oscard.activity.WelcomeActivity;
import com.jaltetix.m00.oscard.fragment.HomeFragment;
import com.jaltetix.m00.oscard.fragment.LaborFragment;
import com.jaltetix.m00.oscard.fragment.MessageFragment;
import com.jaltetix.m00.oscard.fragment.TrainingFragment;

import org.junit.Test;

public class MainShellTest extends AppTest {
    @Test
    public void bottomBarDrawerBackArrowAndShowCard() {
        // Finishing the signed-in screen makes the restart below build a new MainActivity rather
        // than reuse this one.
        signIn(ID_NO, PASSWORD).finish();
        // The next start counts the 3 messages not yet read.
        launch(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN));
        // Each screen is launched from the Intent that the previous one started, so the test fails
        // if the chain stops early.
        launch(LoginActivity.class, awaitStarted(LoginActivity.class));
        MainActivity main = launch(MainActivity.class, awaitStarted(MainActivity.class));
        View messageTab = main.findViewById(R.id.navigation_message);
        assertEquals("3", text(messageTab, R.id.tvMessageBadge));

        // The name and the photo are read from the drawer's first header view.
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("王大明", text(header, R.id.tvLaborName));
        // The account's photo (80 px wide, as fetched for the screen) replaced the placeholder.
        assertEquals(80, ((BitmapDrawable) ((ImageView) header.findViewById(R.id.ivLaborPhoto)).getDrawable()).getBitmap().getWidth());

        // The toolbar and the drawer are kept so that both can be checked again after each tab
        // change.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // A tab other than home shows its own title and locks the drawer closed.
        main.findViewById(R.id.navigation_labor).performClick();
        assertTrue(page(main) instanceof LaborFragment);
        assertEquals(main.getString(R.string.nav_bottom_labor), toolbar.getTitle().toString());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // The toolbar's navigation button brings back the home page and its title, and it unlocks
        // the drawer.
        navigationButton(toolbar).performClick();
        assertTrue(page(main) instanceof HomeFragment);
        assertEquals(main.getString(R.string.title_activity_main), toolbar.getTitle().toString());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

        main.findViewById(R.id.navigation_training).performClick();
        assertTrue(page(main) instanceof TrainingFragment);
        main.findViewById(R.id.navigation_message).performClick();
        assertTrue(page(main) instanceof MessageFragment);
        // Once the messages page is open the badge view is taken out of the tab, so the lookup
        // gives null.
        assertNull(messageTab.findViewById(R.id.tvMessageBadge));

        // The menu item runs as a tap would; the test passes only if ShowCardActivity is then
        // started.
        toolbar.getMenu().performIdentifierAction(R.id.action_showCard, 0);
        awaitStarted(ShowCardActivity.class);
    }

    /**
     * The click only queues the fragment change on the main looper, so without idle() the lookup
     * could return the previous page.
     */
    private static Fragment page(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /**
     * The back arrow is taken to be the first ImageButton among the toolbar's direct children; if
     * there is none, the test fails.
     */
    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }
}
