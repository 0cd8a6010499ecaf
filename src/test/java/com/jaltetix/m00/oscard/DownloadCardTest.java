/*
 * Drives the home page's card download through the UI and checks its two outcomes. A finished
 * download leaves exactly one JPEG in the app's external oscard folder, adds it to MediaStore's
 * external images under the same display name, and broadcasts its file URI. Leaving the home page
 * while the download runs must write nothing at all. The class-level Config installs
 * FileImageDecoder, so the app can decode the downloaded image from a file descriptor under
 * Robolectric.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.jaltetix.m00.oscard.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@Config(shadows = DownloadCardTest.FileImageDecoder.class)
public class DownloadCardTest extends AppTest {
    @Test
    public void downloadedCardIsSavedAsJpegAndAddedToTheGallery() throws Exception {
        MainActivity main = signIn(ID_NO, PASSWORD);
        main.findViewById(R.id.ivDownloadCard).performClick();
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        // The completion toast is the signal that the save and gallery steps have run. Checking
        // the folder before it appears would race the download.
        await(() -> main.getString(R.string.msg_downloadCardDone).equals(ShadowToast.getTextOfLatestToast()));

        // listFiles returns null when the folder does not exist, so a length of 1 also proves the
        // folder was created.
        File[] saved = new File(main.getExternalFilesDir(null), "oscard").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        // Only the first three bytes are compared against jpegStart. A file named .jpg that holds
        // some other encoding fails here.
        byte[] jpegStart = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
        assertArrayEquals(jpegStart, Arrays.copyOf(Files.readAllBytes(saved[0].toPath()), 3));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(main.getContentResolver()).getInsertStatements();
        // The first insert must target external images and carry the saved file's name, which ties
        // the gallery entry to that exact file.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals(saved[0].getName(), inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is checked, and it must carry the saved file's URI as its
        // data.
        assertEquals(Uri.fromFile(saved[0]), sent.get(sent.size() - 1).getData());
    }

    @Test
    public void leavingTheHomePageDuringTheDownloadSavesNothing() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        View progress = main.findViewById(R.id.frameLayout).findViewById(R.id.progressBar);
        main.findViewById(R.id.ivDownloadCard).performClick();
        // The confirm tap and the switch to the labor page both run while the test holds the
        // server object's monitor. A server that synchronizes on itself therefore cannot answer
        // before the home page has been left.
        synchronized (server) {
            latestDialog().findViewById(R.id.btnConfirm).performClick();
            openLabor(main);
        }
        // The progress bar going GONE marks the task's end. After that, listFiles returning null
        // shows the oscard folder was never created, not merely left empty.
        await(() -> progress.getVisibility() == View.GONE);
        assertNull(new File(main.getExternalFilesDir(null), "oscard").listFiles());
    }

    /** The phone's image decoder for a file: Robolectric 4.18's legacy shadow lacks SDK 35's nCreate(fd). */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * Wraps the descriptor in a stream and hands it to the shadow's stream decoder, ignoring
         * length and preferAnimation.
         */
        @Implementation(minSdk = 34)
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source src) throws IOException {
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), null, src);
        }
    }
}
