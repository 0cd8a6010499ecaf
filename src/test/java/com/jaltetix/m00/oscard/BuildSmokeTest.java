package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;

import com.jaltetix.m00.oscard.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void welcomeStartsAndIdsResolve() {
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("activity_main", a.getResources().getResourceEntryName(R.layout.activity_main));
        assertEquals("AppTheme.NoActionBar", a.getResources().getResourceEntryName(R.style.AppTheme_NoActionBar));
    }
}
