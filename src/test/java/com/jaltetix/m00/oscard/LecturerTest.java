/*
 * Walks through the qualified lecturer form opened from the home card. It loads an earlier
 * rejected record with its reason and one stored file, takes pictures from the system picker up to
 * a limit of six, lets one be deleted, and saves the record for review. After saving, a new
 * sign-in must show the record under review with the edited service place.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.jaltetix.m00.oscard.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The qualified lecturer data (QualifiedLecturerEditFragment), opened from the home card. */
public class LecturerTest extends AppTest {
    /**
     * Counts the pictures picked so far in this test. JUnit builds a fresh instance for each test,
     * so numbering restarts there.
     */
    private int picked;

    @Test
    public void lecturerDataTakesUpToSixImagesAndIsSentForReview() throws Exception {
        MainActivity main = signIn(ID_NO, PASSWORD);
        main.findViewById(R.id.btnEditQualifiedLecturer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View page = main.findViewById(R.id.frameLayout);
        assertEquals(main.getString(R.string.msg_reviewNotPass) + "證明文件不清晰，請重新上傳", text(page, R.id.tvStatus));
        assertEquals("示範營造股份有限公司", text(page, R.id.etServicePlace));

        // The stored file's preview comes from the server a quarter of the screen wide.
        GridView grid = page.findViewById(R.id.gvFile);
        // The stored file's preview arrives asynchronously, so the test polls until the first grid
        // item holds a bitmap.
        await(() -> preview(grid, 0) != null);
        assertEquals(main.getResources().getDisplayMetrics().widthPixels / 4, preview(grid, 0).getWidth());

        // Each pick adds two items: the one stored file plus two makes three, and two more make
        // five.
        pick(main, page, 2);
        await(() -> grid.getCount() == 3);
        pick(main, page, 2);
        await(() -> grid.getCount() == 5);
        shadowOf(Looper.getMainLooper()).idle();
        // The picked images are made 400 wide by pickerResult, and their previews keep that width,
        // unlike the stored file's quarter-screen preview.
        assertEquals(400, preview(grid, 4).getWidth());
        // Two more would make seven.
        pick(main, page, 2);
        // The whole batch is refused rather than trimmed, so the count stays at five.
        assertEquals(main.getString(R.string.msg_overSixPic), ShadowToast.getTextOfLatestToast());
        assertEquals(5, grid.getCount());

        // Deleting the first item leaves four, and those four are the file keys the save must
        // send.
        grid.getChildAt(0).findViewById(R.id.ivDeleteIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, grid.getCount());
        type(main, R.id.etServicePlace, "示範工程顧問有限公司");
        // The user leaves the app before the server answers: the save still ends.
        assertEquals("合格講師資料已送出", messageAfter(() -> leaveWhileTheServerAnswers(main,
                main.findViewById(R.id.btnSaveQualifiedLecturer)::performClick)));
        assertEquals(4, server.lastRequest("saveQualifiedLecturer").getAsJsonArray("fileKeyList").size());
        latestDialog().findViewById(R.id.btnConfirm).performClick();

        // A new sign-in reads the record back from the server: under review, with the new place.
        MainActivity again = signIn(ID_NO, PASSWORD);
        again.findViewById(R.id.btnEditQualifiedLecturer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        page = again.findViewById(R.id.frameLayout);
        assertEquals(again.getString(R.string.msg_dataUnderReview), text(page, R.id.tvStatus));
        assertEquals("示範工程顧問有限公司", text(page, R.id.etServicePlace));
    }

    /** The user taps upload and picks that many pictures (content URIs) in the picker. */
    private void pick(Activity activity, View page, int count) throws Exception {
        page.findViewById(R.id.btnUpload).performClick();
        // Because ++picked runs before use, URIs are numbered from 1 upward. A second call never
        // repeats the first call's URIs.
        String[] uris = new String[count];
        for (int i = 0; i < count; i++) {
            uris[i] = "content://media/picked/" + ++picked;
        }
        // startedForResult finds the GET_CONTENT intent that the upload tap launched. The picked
        // URIs are then delivered back to the activity as a successful result.
        shadowOf(activity).receiveResult(startedForResult(activity, Intent.ACTION_GET_CONTENT).intent,
                Activity.RESULT_OK, pickerResult(400, 300, uris));
    }

    /**
     * Returns null while the grid has not laid out that item or its preview is not yet a bitmap.
     * This lets await poll it without throwing.
     */
    private static Bitmap preview(GridView grid, int position) {
        View item = grid.getChildAt(position);
        Drawable drawable = item == null ? null : ((ImageView) item.findViewById(R.id.ivFilePreview)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }
}
