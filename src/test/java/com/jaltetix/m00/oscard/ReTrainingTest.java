/*
 * Walks one re-training record through add, edit and delete on the drawer's re-training page, with
 * server answers arriving while the user is away. awaitRows and awaitPreviews poll the
 * RecyclerView and the image grid, since lists and previews fill in later. row reads the laid-out
 * row views. storedAccount decrypts the account JSON kept in the "preference" file, so the test
 * can follow reTrainingBeginDate after each change.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;

import org.junit.Test;

public class ReTrainingTest extends AppTest {

    /**
     * Job 28: add a record with a picked date and two picked images, edit it (its images come back
     * as previews), delete it; the list and the stored reTrainingBeginDate follow each step.
     */
    @Test
    public void addEditAndDeleteReTrainingRecords() throws Exception {
        // The data's main account has two records to start with.
        MainActivity main = signIn(ID_NO, PASSWORD);
        // The user leaves the app while the list loads, and comes back to it.
        leaveWhileTheServerAnswers(main, () -> {
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_listReTraining, 0);
            shadowOf(Looper.getMainLooper()).idle();
        });
        // Waits until both records have loaded, even though the user was away while the list was
        // fetched.
        awaitRows(main, 2);
        View imported = row(main, 0);
        // Dates are shown with the year counted from 1911: 2024-05-10 is shown as 113/05/10.
        assertEquals("113/05/10 (3小時)", text(imported, R.id.tvTrDateAndTrHour));
        // An imported record cannot be edited.
        assertEquals(View.GONE, imported.findViewById(R.id.btnEditReTraining).getVisibility());

        // Add: fields, the date picker, two images from the picker, save.
        main.findViewById(R.id.btnAddReTraining).performClick();
        // The add form is shown once its name field exists.
        await(() -> main.findViewById(R.id.etTrName) != null);
        type(main, R.id.etTrName, "局限空間作業講習");
        type(main, R.id.etOrganizer, "示範營造股份有限公司");
        type(main, R.id.etTrHour, "4");
        main.findViewById(R.id.tvTrDate).performClick();
        await(() -> latestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // updateDate takes a zero-based month, so 1 is February and the field reads 2025-02-03.
        picker.updateDate(2025, 1, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the picker's callback write the date into the field.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2025-02-03", text(main.findViewById(R.id.frameLayout), R.id.tvTrDate));

        main.findViewById(R.id.btnUpload).performClick();
        // The upload tap must have started a picker for a result.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                pickerResult(64, 48, "content://media/external/images/media/a", "content://media/external/images/media/b"));
        // Waits until both picked images are decoded into previews before saving.
        awaitPreviews(main, 2);
        save(main);
        // The new record makes three rows and comes first: 2025-02-03 shows as 114/02/03.
        awaitRows(main, 3);
        assertEquals("114/02/03 (4小時)", text(row(main, 0), R.id.tvTrDateAndTrHour));
        // The newest record's date is copied into the stored account.
        assertTrue(storedAccount(main).contains("\"reTrainingBeginDate\":\"2025-02-03\""));

        // Edit: save tapped before the record has loaded sends nothing.
        synchronized (server) {
            row(main, 0).findViewById(R.id.btnEditReTraining).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.btnSaveReTraining).performClick();
        }
        assertNull(server.lastRequest("saveLaborReTraining"));
        // The record and its images (previews from the server) are loaded; rename, save.
        await(() -> main.findViewById(R.id.etTrName) != null && "4".equals(text(main.findViewById(R.id.frameLayout), R.id.etTrHour)));
        assertEquals("2025-02-03", text(main.findViewById(R.id.frameLayout), R.id.tvTrDate));
        awaitPreviews(main, 2);
        type(main, R.id.etTrName, "局限空間作業安全講習");
        save(main);
        awaitRows(main, 3);
        assertEquals("局限空間作業安全講習", text(row(main, 0), R.id.tvTrName));

        // Delete it: the begin date falls back to the newest remaining record.
        row(main, 0).findViewById(R.id.btnDeleteReTraining).performClick();
        // Deleting needs the dialog to be confirmed.
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        awaitRows(main, 2);
        assertTrue(storedAccount(main).contains("\"reTrainingBeginDate\":\"2024-05-10\""));
    }

    /**
     * Null checks cover the time before the page or its adapter exists; the adapter's item count
     * is used, so rows off the screen also count.
     */
    private static void awaitRows(MainActivity main, int count) {
        await(() -> {
            RecyclerView rv = main.findViewById(R.id.rvReTrainingInfo);
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() == count;
        });
    }

    /**
     * getChildAt gives the laid-out child, which matches the adapter position only while the list
     * is not scrolled.
     */
    private static View row(MainActivity main, int position) {
        return ((RecyclerView) main.findViewById(R.id.rvReTrainingInfo)).getChildAt(position);
    }

    /** Waits until the grid shows that many images. */
    private static void awaitPreviews(MainActivity main, int count) {
        await(() -> {
            GridView grid = main.findViewById(R.id.gvFile);
            // The grid must hold exactly that many items, and each preview must have a drawable,
            // so an image still loading keeps the wait going.
            if (grid.getChildCount() != count) {
                return false;
            }
            for (int i = 0; i < count; i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.ivFilePreview)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Saves (leaving the app before the server answers), confirms the server's message and waits for the list. */
    private void save(MainActivity main) {
        // Confirms the saved message after leaving and coming back, then closes it.
        assertEquals("在職教育訓練資料已儲存", messageAfter(() -> leaveWhileTheServerAnswers(main,
                main.findViewById(R.id.btnSaveReTraining)::performClick)));
        latestDialog().findViewById(R.id.btnConfirm).performClick();
    }

    /**
     * The account is stored as encrypted text; decrypting it with the "laborAccount_IV" entry
     * gives the JSON that the test searches.
     */
    private static String storedAccount(Context context) {
        String stored = context.getSharedPreferences("preference", Context.MODE_PRIVATE).getString("laborAccount", "");
        return KeyStoreHelper.getInstance(context).decryptAES(stored, "laborAccount_IV");
    }
}
