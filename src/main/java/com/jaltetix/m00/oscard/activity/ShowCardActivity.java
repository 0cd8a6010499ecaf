/*
 * Shows a stored worker card. It decrypts the account JSON and the encrypted account string from
 * private preferences, parses the JSON into a LaborAccount, and fills the account, name and
 * first-training-date text views. It also decrypts a private photo file into the photo view. A QR
 * code sized from the screen is then drawn from a URL whose query parameter is either the plain
 * account or the decrypted encrypted account, chosen by comparing the first training date with a
 * fixed cutoff. Tapping the root layout closes the screen.
 */
package com.jaltetix.m00.oscard.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.jaltetix.m00.oscard.BaseActivity;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.QRCodeEncoder;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.model.LaborAccount;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;

public class ShowCardActivity extends BaseActivity {
    private final static String TAG = "ShowCardActivity";

    private TextView tvAccount;
    private TextView tvName;
    private TextView tvFirstTrainingDate;
    private ImageView ivPhoto;
    private ImageView ivCode;
    private RelativeLayout relativeLayout;
    /**
     * Set in loadSharedPreferences and used as the QR parameter only when the first training date
     * is missing or not before the cutoff.
     */
    private String enAccount;
    private String laborAccountJson;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_card);

        // The date pattern lets Gson parse a firstTrainingDate stored in the JSON as
        // year-month-day.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

        findViews();
        // Must run before the parse below, because it is what fills laborAccountJson.
        loadSharedPreferences();

        // 將勞工資料json轉換成LaborAccount物件
        LaborAccount laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // 設定帳號
        tvAccount.setText(laborAccount.getAccount());
        // 設定姓名
        tvName.setText(laborAccount.getName());
        // 設定最初受訓日期
        tvFirstTrainingDate.setText(Util.getChineseDate(laborAccount.getFirstTrainingDate(),false));
        // 設定照片
        try (FileInputStream fis = openFileInput("photo.png")) {
            // The file is copied whole into memory in 1 KB chunks, because decryption takes the
            // full ciphertext at once.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int len = 0;
            byte[] buf = new byte[1024];
            while ((len = fis.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            buf = baos.toByteArray();
            buf = KeyStoreHelper.getInstance(this).decryptAES(buf, "photo_IV");

            Bitmap photo = BitmapFactory.decodeByteArray(buf, 0, buf.length);
            ivPhoto.setImageBitmap(photo);

            baos.close();
        } catch (Exception e) {
            // Any exception, from a missing file to a failed decryption, is only logged, and the
            // photo view stays empty.
            Log.e(TAG, e.toString());
        }


        // 判斷最初受訓日期，用來產生不同的QR Code
        Calendar calendar = Calendar.getInstance();
        // Only the year, month, day and time-of-day fields are set on the current instant, in the
        // device time zone. Accounts trained strictly before this moment use the plain account in
        // the QR URL.
        calendar.set(2018, Calendar.AUGUST, 9, 0, 0, 0);
        Date firstTrainingDate = laborAccount.getFirstTrainingDate();

        // A null date falls to the else branch, so the QR code uses the encrypted account.
        if (firstTrainingDate != null && firstTrainingDate.before(calendar.getTime())) {
            // 以帳號產生
            String url = "https://oshcard.osha.gov.tw/OSC/public/member/viewLaborForQRCode.action?account";
            url += "=" + laborAccount.getAccount();
            qrcodeGenerate(url, ivCode);
        } else {
            // 以加密帳號產生
            String url = "https://oshcard.osha.gov.tw/OSC/public/member/viewLaborForQRCode.action?enAccount";
            url += "=" + enAccount;
            qrcodeGenerate(url, ivCode);
        }

        relativeLayout.setOnClickListener(v -> {
            finish();
        });

    }

    private void findViews() {
        tvAccount = (TextView) findViewById(R.id.tvAccount);
        tvName = (TextView) findViewById(R.id.tvName);
        tvFirstTrainingDate = (TextView) findViewById(R.id.tvFirstTrainingDate);
        ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
        ivCode = (ImageView) findViewById(R.id.ivCode);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
    }

    private void loadSharedPreferences() {
        // preference
        SharedPreferences settings = getSharedPreferences("preference", Context.MODE_PRIVATE);
        // 從SharedPreferences中取得勞工資料
        laborAccountJson = KeyStoreHelper.getInstance(this).decryptAES(settings.getString("laborAccount", ""), "laborAccount_IV");
        enAccount = KeyStoreHelper.getInstance(this).decryptAES(settings.getString("enAccount", ""), "enAccount_IV");
    }

    // 取螢幕寬高較小值的三分之一，用來當作產生QR Code的高
    private int getDimension() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Takes the smaller side and divides it by three with integer division. For example, 1080
        // x 1920 gives 1080 / 3 = 360 pixels.
        return (width < height ? width : height) / 3;
    }

    private void qrcodeGenerate(String url, ImageView iv) {
        int dimension = getDimension();

        // Encodes the URL as text in a square QR code of the computed side. An encoding failure is
        // only logged, and the image view keeps whatever it showed before.
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(
                url,
                null,
                "TEXT_TYPE",
                BarcodeFormat.QR_CODE.toString(),
                dimension);
        try {
            iv.setImageBitmap(qrCodeEncoder.encodeAsBitmap());
        } catch (WriterException e) {
            Log.e(TAG, e.toString());
        }
    }
}
