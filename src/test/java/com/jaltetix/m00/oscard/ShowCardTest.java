/*
 * Signs in, taps the card on the home screen and checks the card screen that opens: the name,
 * account and first-training date texts, the photo's scaled size, and a QR code that is read back
 * into text and matched against the card URL's pattern.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.activity.ShowCardActivity;

import org.junit.Test;

public class ShowCardTest extends AppTest {
    @Test
    public void tappingTheHomeCardShowsTheCardWithAQrCodeOfTheCardUrl() throws Exception {
        MainActivity main = signIn(ID_NO, PASSWORD);
        main.findViewById(R.id.cardView).performClick();
        ShowCardActivity card = launch(ShowCardActivity.class, awaitStarted(ShowCardActivity.class));

        View screen = card.getWindow().getDecorView();
        assertEquals("王大明", text(screen, R.id.tvName));
        assertEquals("1100012345", text(screen, R.id.tvAccount));
        assertEquals("110/05/20", text(screen, R.id.tvFirstTrainingDate));
        // The data's 300x400 photo as login fetched it, a quarter of the screen wide.
        Bitmap photo = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.ivPhoto)).getDrawable()).getBitmap();
        int width = card.getResources().getDisplayMetrics().widthPixels / 4;
        // The height keeps the photo's 3:4 shape after scaling: a screen 1080 pixels wide gives
        // width 270 and Math.round(400f * 270 / 300) = 360, so "270x360" is expected; the float
        // keeps the division from truncating before the rounding.
        assertEquals(width + "x" + Math.round(400f * width / 300), photo.getWidth() + "x" + photo.getHeight());

        Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.ivCode)).getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row, with a stride equal to the width,
        // which is the layout RGBLuminanceSource reads.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // QRCodeReader.decode throws NotFoundException when no code is found, which fails the test
        // through its throws clause.
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // Trained after 2018-08-09: the card's URL carries the encrypted account from login.
        assertTrue(url, url.matches("https://\\S+/viewLaborForQRCode\\.action\\?enAccount=[0-9a-f]{32}"));
    }
}
