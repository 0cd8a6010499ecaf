/*
 * Signs in and opens the training and message tabs, checking their order and content once the
 * lists have loaded. Training records appear under one heading per year, newest year first;
 * messages appear newest first with an attachment link. A later launcher start then reports no
 * unread messages.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.activity.WelcomeActivity;

import org.junit.Test;

public class TrainingMessageTest extends AppTest {

    /** Job 23 and the Minguo grouping: a heading per ROC year, newest year and record first. */
    @Test
    public void trainingRecordsAreGroupedByMinguoYearNewestFirst() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        main.findViewById(R.id.navigation_training).performClick();
        // The training tab's view appears only after the click's work has run, so the test waits
        // for it before reading the list.
        await(() -> main.findViewById(R.id.llTraining) != null);
        LinearLayout list = main.findViewById(R.id.llTraining);

        // Four children means heading, list, heading, list: one TextView heading per year, each
        // followed by a RecyclerView of that year's records.
        assertEquals(4, list.getChildCount());
        assertEquals("113", ((TextView) list.getChildAt(0)).getText().toString());
        RecyclerView year113 = (RecyclerView) list.getChildAt(1);
        // getChildCount counts only the rows laid out, so 2 requires both 113 records to be bound
        // at once.
        assertEquals(2, year113.getChildCount());
        assertEquals("113/11/20", text(year113.getChildAt(0), R.id.tvTrDate));
        assertEquals("TR113051002", text(year113.getChildAt(1), R.id.tvTrId));
        // The second 113 row is the one flagged as a re-training, so its mark must be visible.
        assertEquals(View.VISIBLE, year113.getChildAt(1).findViewById(R.id.tvReTrainingMark).getVisibility());
        assertEquals("110", ((TextView) list.getChildAt(2)).getText().toString());
        assertEquals("110/05/20", text(((RecyclerView) list.getChildAt(3)).getChildAt(0), R.id.tvTrDate));
    }

    /** Job 24: newest message first with its attachment link; the next start counts no unread one. */
    @Test
    public void messagesNewestFirstAndTheNextStartCountsNoneUnread() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        // The user leaves the app while the list loads, and comes back to it.
        leaveWhileTheServerAnswers(main, () -> {
            main.findViewById(R.id.navigation_message).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
        // The list is filled after the server answers, so the test waits for an adapter holding
        // all three messages before reading rows.
        await(() -> {
            RecyclerView rv = main.findViewById(R.id.rvMessageInfo);
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3;
        });
        // Row 0 is the top row, which holds the newest message.
        View first = ((RecyclerView) main.findViewById(R.id.rvMessageInfo)).getChildAt(0);
        assertEquals("114/06/01", text(first, R.id.tvPublishDate));
        assertEquals("高溫作業預防熱危害", text(first, R.id.tvTitle));
        TextView attachment = first.findViewById(R.id.tvAttachment);
        assertEquals("熱危害預防海報.jpg", attachment.getText().toString());
        // The attachment name must carry a URLSpan; links[0] throws when there is none, and the
        // URL must end with the message's id.
        URLSpan[] links = ((Spanned) attachment.getText()).getSpans(0, attachment.length(), URLSpan.class);
        assertTrue(links[0].getURL().endsWith("MSG0002"));

        // The launcher start of a signed-in user asks getNewMessage with the stored date.
        launch(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent login = awaitStarted(LoginActivity.class);
        // The count arrives as a String extra; an int extra would make getStringExtra return null
        // and fail the check.
        assertEquals("0", login.getStringExtra("countNewMessage"));
    }
}
