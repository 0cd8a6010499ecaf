/*
 * Checks the home card's fields, their Minguo-calendar dates, and whether the lecturer edit button
 * or the badge shows, then tests Util's date helpers directly. Minguo years are Gregorian years
 * less 1911. The first test rewrites the encrypted qualifiedLecturerInfo entry and returns to
 * home, so the card is built again from the stored record.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.Util;

import org.junit.Test;

import java.util.Date;
import java.util.GregorianCalendar;

public class HomeTest extends AppTest {
    @Test
    public void homeShowsTheCardWithMinguoDatesAndTheLecturerEditButton() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        View home = main.findViewById(R.id.frameLayout);
        assertEquals("王大明", text(home, R.id.tvName));
        assertEquals("1100012345", text(home, R.id.tvAccount));
        assertEquals("110/05/20", text(home, R.id.tvFirstTrainingDate));
        // From the newest re-training (2024-05-10): 3 years less a day.
        assertEquals("116/05/09", text(home, R.id.tvTrainingEndDate));
        // The stored lecturer record was not approved (status "N"): it can be edited, no badge.
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnEditQualifiedLecturer).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.tvQualifiedLecturer).getVisibility());
        // an approved record (status "Y", as login stores it) shows the lecturer badge
        main.getSharedPreferences("preference", Context.MODE_PRIVATE).edit().putString("qualifiedLecturerInfo",
                KeyStoreHelper.getInstance(main).encryptAES("{\"status\":\"Y\"}", "qualifiedLecturerInfo_IV")).commit();
        // The record was stored encrypted under the qualifiedLecturerInfo_IV name, the form the
        // app reads. backToHome plus the idle below rebuild the card so the new status is read.
        main.backToHome();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvQualifiedLecturer).getVisibility());
    }

    @Test
    public void minguoDatesAndTrainingEndDate() {
        // GregorianCalendar months count from zero, so 4 is May. The Minguo year is 2021 - 1911 =
        // 110, giving 110/05/20.
        Date begin = new GregorianCalendar(2021, 4, 20).getTime();
        assertEquals("110/05/20", Util.getChineseDate(begin, false));
        // With the time flag, hour and minute follow the date. 2010 - 1911 = 99, and the year is
        // not padded to three digits.
        assertEquals("99/01/02 07:05", Util.getChineseDate(new GregorianCalendar(2010, 0, 2, 7, 5).getTime(), true));
        // addDate adds 3 years, 0 months and -1 day and returns a yyyy-MM-dd string, so 2021-05-20
        // becomes 2024-05-19.
        assertEquals("2024-05-19", Util.addDate(begin, 3, 0, -1));
        // Here the String overload of getChineseDate converts addDate's result across a year end.
        // 2022-01-01 plus three years less a day is 2024-12-31, which is Minguo 113.
        assertEquals("113/12/31", Util.getChineseDate(Util.addDate(new GregorianCalendar(2022, 0, 1).getTime(), 3, 0, -1), false));
        // A null date gives null, and both getChineseDate overloads turn null into an empty
        // string.
        assertNull(Util.addDate(null, 3, 0, -1));
        assertEquals("", Util.getChineseDate((Date) null, false));
        assertEquals("", Util.getChineseDate((String) null, false));
    }
}
