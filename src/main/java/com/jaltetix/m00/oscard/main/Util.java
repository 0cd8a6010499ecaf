package com.jaltetix.m00.oscard.main;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 共用工具
 */
public class Util {
    private static final String TAG = "Util";

    /**
     * Pattern of the strings addDate returns and getChineseDate(String, boolean) reads.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Longest side, in pixels, of a picture returned by getScaleBitmap.
     */
    private static final int MAX_IMAGE_SIDE = 1280;

    private Util() {
    }

    /**
     * True while the active network is connected. No active network gives false.
     */
    public static boolean networkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A soft navigation bar takes part of the real display, so the usable height is then smaller
     * than the real one.
     */
    public static boolean hasNavigationBar(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);
        DisplayMetrics usableMetrics = new DisplayMetrics();
        display.getMetrics(usableMetrics);
        return realMetrics.heightPixels > usableMetrics.heightPixels
                || realMetrics.widthPixels > usableMetrics.widthPixels;
    }

    /**
     * Full height of the display in pixels, including the navigation bar.
     */
    public static int getScreenHeight(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);
        return realMetrics.heightPixels;
    }

    /**
     * Sets the font scale of the context's configuration back to 1, so the system font size does
     * not change the layouts. The context's resources are updated in place.
     */
    public static void overrideFontScale(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (configuration.fontScale != 1.0f) {
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    /**
     * 轉換為民國日期 "YYY/MM/DD"，withTime 時加上 " HH:mm"。The year is not padded (2010 gives
     * "99/01/02"). null gives "".
     */
    public static String getChineseDate(Date date, boolean withTime) {
        if (date == null) {
            return "";
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        String chineseDate = (calendar.get(Calendar.YEAR) - 1911)
                + String.format(Locale.US, "/%02d/%02d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        if (withTime) {
            chineseDate += String.format(Locale.US, " %02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }
        return chineseDate;
    }

    /**
     * Same as getChineseDate(Date, boolean) for a "yyyy-MM-dd" string, the form addDate returns.
     * null, "" or a string that does not parse gives "".
     */
    public static String getChineseDate(String date, boolean withTime) {
        if (date == null || date.isEmpty()) {
            return "";
        }
        try {
            return getChineseDate(new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(date), withTime);
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
            return "";
        }
    }

    /**
     * 日期加減：years, then months, then days are added (negative values subtract). Returns
     * "yyyy-MM-dd", or null for a null date.
     */
    public static String addDate(Date date, int years, int months, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, years);
        calendar.add(Calendar.MONTH, months);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(calendar.getTime());
    }

    /**
     * Whole days elapsed from one date to the other, rounded down (negative when to is before
     * from).
     */
    public static long betweenTwoDys(Date from, Date to) {
        return (to.getTime() - from.getTime()) / (24L * 60 * 60 * 1000);
    }

    /**
     * 開啟本 App 的系統設定頁，讓使用者自行開啟被永久拒絕的權限
     */
    public static void goToSystemSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Whether the permission can still be asked for after a denial: it is granted now (so it was
     * not the denied one), or the system would show a rationale for it.
     */
    public static boolean canAskPermission(Activity activity, String permission) {
        return ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Decodes the picture behind the uri, scaled down by powers of two until its longer side is
     * at most 1280 px. Throws IOException when the uri cannot be read or holds no picture.
     */
    public static Bitmap getScaleBitmap(Uri uri, ContentResolver contentResolver) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(inputStream, null, options);
        }

        int sampleSize = 1;
        while (options.outWidth / sampleSize > MAX_IMAGE_SIDE || options.outHeight / sampleSize > MAX_IMAGE_SIDE) {
            sampleSize *= 2;
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode image: " + uri);
        }
        return bitmap;
    }

    public static void showToast(Context context, int stringRes) {
        Toast.makeText(context, stringRes, Toast.LENGTH_SHORT).show();
    }
}
