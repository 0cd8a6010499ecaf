/*
 * Signs a user in with a selfie, and also offers registration, a switch to password login and a
 * language choice. onCreate loads the stored login flag, the encrypted account and the device
 * settings, then wires the views. onStart skips straight to MainActivity if a login is already
 * stored. A face-login tap checks the network and the saved face setting, then starts a camera app
 * that writes to a shared temp file. onActivityResult shrinks, rotates and Base64-encodes that
 * photo and posts it with appId and language. On success it fetches the avatar on a worker thread,
 * saves the returned data encrypted, sets isLogin and opens MainActivity.
 */
package com.jaltetix.m00.oscard.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.jaltetix.m00.oscard.BaseActivity;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.main.ChangeLanguageHelper;
import com.jaltetix.m00.oscard.main.CustomDialog;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.model.LaborAccount;
import com.jaltetix.m00.oscard.task.CommonTask;
import com.jaltetix.m00.oscard.task.ImageTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class LoginFaceActivity extends BaseActivity {
    private final static String TAG = "LoginFaceActivity";
    /**
     * Read once in loadSharedPreferences; a successful face login writes the preference but does
     * not update this field.
     */
    private boolean isLogin;
    /**
     * Holds the decrypted stored account after loading; a successful face login replaces it with
     * the server's account JSON, which is then encrypted and stored again.
     */
    private String laborAccountJson;
    private String appId;
    /**
     * Unboxed in onFaceLoginClick; loadSharedPreferences gives it a default of false, so it is set
     * before any click can reach it.
     */
    private Boolean faceSetting;
    private String language;
    private Gson gson;
    private LaborAccount laborAccount;

    private ImageView ivBackground, ivFaceLogin;
    private TextView tvRegister, tvFaceLogin;
    private ProgressBar progressBar;
    // The camera's file, set here as well, so a screen the system recreates while the camera is
    // open still reads the photo.
    private File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "tempPhoto.jpg");
    private static final int TAKE_PICTURE_REQUEST_CODE = 5;
    /**
     * Starts empty and keeps its last encoded value, so a photo that fails to decode is sent as
     * the empty string on the first attempt.
     */
    private String photo_base64 = "";
    /**
     * Limits used by getImageScale: the sample size doubles until both scaled dimensions are
     * strictly below these.
     */
    private static final int MAX_IMAGE_WIDTH = 640;
    private static final int MAX_IMAGE_HEIGHT = 1280;
    /**
     * Shown as-is in the dialog when the server reports status "0".
     */
    private String returnMsg;
    /**
     * Kept in a field so onDestroy can cancel the request.
     */
    private CommonTask faceLoginTask;
    private Spinner spLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginface);

        // The date format matters only where a LaborAccount is parsed from the server reply.
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

        // Must run before the layout and listener setup below, which uses every view it looks up.
        findViews();

        // onCreate always runs before onStart, so isLogin is loaded by the time onStart checks it.
        loadSharedPreferences();

        // Content is drawn behind the status and navigation bars, and the navigation bar stays
        // hidden; with the sticky flag, a swipe shows it only for a moment.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 跟著狀態列的高度做偏移
        lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        // Background設定底的高度，穿透navigation bar
        ViewGroup.LayoutParams bkParams = ivBackground.getLayoutParams();
        // Only with a navigation bar is the background stretched to the full screen height so it
        // also covers the bar's area; otherwise the layout height is kept.
        if (Util.hasNavigationBar(this)) {
            bkParams.height = Util.getScreenHeight(this);
        }//end of if
        ivBackground.setLayoutParams(bkParams);

        // 設定註冊超連結
        SpannableStringBuilder spannable = new SpannableStringBuilder(tvRegister.getText());
        // The register link first shows an attention dialog, and only its confirm opens
        // RegisterActivity. This screen is not finished, so back returns here; cancel does
        // nothing.
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                final CustomDialog confirmDialog = new CustomDialog(LoginFaceActivity.this, getResources().getString(R.string.msg_registerAttention));
                confirmDialog.show();
                confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        confirmDialog.dismiss();

                        Intent intent = new Intent(LoginFaceActivity.this, RegisterActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isForgetPassword", false);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }//end of doConfirm()

                    @Override
                    public void doCancel() {
                    }//end of doCancel()
                });
            }//end of onClick()
        };
        // Both spans cover the whole text from 0 to its length, so a tap anywhere on it counts as
        // a tap on the link; the color span replaces the default link color.
        spannable.setSpan(span, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvRegister.setText(spannable);
        // A ClickableSpan gets taps only with LinkMovementMethod set. The login request's onStart
        // removes it to disable the link and onSuccess puts it back.
        tvRegister.setMovementMethod(LinkMovementMethod.getInstance());

        // The icon and its label both go through the same network and face-setting checks.
        ivFaceLogin.setOnClickListener(v -> onFaceLoginClick());
        tvFaceLogin.setOnClickListener(v -> onFaceLoginClick());

        //設定語言下拉選單
        ArrayAdapter<CharSequence> languageList = ArrayAdapter.createFromResource(this,
                R.array.language_array, android.R.layout.simple_spinner_item);
        spLanguage.setAdapter(languageList);
        // Positions 1 to 7 each set a language and country pair. Position 0 has no case and does
        // not restart, which matters because a Spinner reports its first selection, position 0,
        // once it is laid out. Any higher position restarts the flow at WelcomeActivity and
        // finishes this screen.
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                switch (position) {
                    case 1:
                        ChangeLanguageHelper.changeLanguage(LoginFaceActivity.this, "zh", "TW");
                        break;
                    case 2:
                        ChangeLanguageHelper.changeLanguage(LoginFaceActivity.this, "en", "US");
                        break;
                    case 3:
                        ChangeLanguageHelper.changeLanguage(LoginFaceActivity.this, "ja", "JP");
                        break;
                    case 4:
                        ChangeLanguageHelper.changeLanguage(LoginFaceActivity.this, "in", "ID");
                        break;
                    case 5:
                        ChangeLanguageHelper.changeLanguage(LoginFaceActivity.this, "th", "TH");
                        break;
                    case 6:
                        ChangeLanguageHelper.changeLanguage(LoginFaceActivity.this, "vi", "VN");
                        break;
                    case 7:
                        ChangeLanguageHelper.changeLanguage(LoginFaceActivity.this, "hi", "IN");
                        break;
                }
                if (position > 0) {
                    startActivity(new Intent(LoginFaceActivity.this, WelcomeActivity.class));
                    finish();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }//end of onCreate()

    @Override
    protected void onStart() {
        super.onStart();

        // A stored login skips this screen: this screen's extras are passed on when present, and
        // finish keeps it out of the back stack.
        if (isLogin){
            Intent mainIn = new Intent(this, MainActivity.class);
            Bundle bundle = this.getIntent().getExtras();
            if(bundle != null){
                mainIn.putExtras(bundle);
            }//end of if
            startActivity(mainIn);
            finish();
        }//end of if
    }//end of onStart()

    private void findViews() {
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        ivFaceLogin = (ImageView) findViewById(R.id.ivFaceLogin);
        tvRegister = (TextView) findViewById(R.id.tvRegister);
        tvFaceLogin = (TextView) findViewById(R.id.tvFaceLogin);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        spLanguage = (Spinner) findViewById(R.id.spLanguage);
    }//end of findViews()

    private void loadSharedPreferences(){
        // Login state and the account live in "preference". The account is stored encrypted with
        // the "laborAccount_IV" alias and is read with an empty default when absent.
        SharedPreferences pref = getSharedPreferences("preference", MODE_PRIVATE);
        isLogin = pref.getBoolean("isLogin", false);
        laborAccountJson = KeyStoreHelper.getInstance(this).decryptAES(pref.getString("laborAccount", ""), "laborAccount_IV");

        // Device settings live in a second file, "preference2"; appId defaults to empty, and
        // language defaults to "zh" and is sent with each face-login request.
        SharedPreferences pref2 = getSharedPreferences("preference2", Context.MODE_PRIVATE);
        appId = pref2.getString("appId", "");
        faceSetting = pref2.getBoolean("faceSetting", false);
        language = pref2.getString("language", "zh");
    }//end of loadSharedPreferences()

    /**
     * The View parameter gives this method the signature Android needs for a layout onClick
     * handler; finishing keeps this screen out of the back stack.
     */
    public void onToLoginPageClick(View v){
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }//end of onToLoginPageClick()

    /**
     * Checks run in order: network first, then the saved face setting. Each failing branch shows a
     * dialog whose confirm only dismisses it.
     */
    public void onFaceLoginClick(){
        if (Util.networkConnected(this)){
            if (faceSetting){
                Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The temp file path is rebuilt before each capture, so onActivityResult reads the
                // same file the camera wrote.
                file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                file = new File(file,"tempPhoto.jpg");
                // With EXTRA_OUTPUT, the camera app writes the full photo to this content URI.
                // getUriForFile throws unless a FileProvider is registered under this authority
                // with paths that include the Pictures directory.
                it.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this, getPackageName()+".provider", file));
                // 使用前鏡頭
                it.putExtra("android.intent.extras.CAMERA_FACING", 1);
                // Check whether there is at least one camera app available.
                if(isIntentAvailable(this, it)){
                    startActivityForResult(it, TAKE_PICTURE_REQUEST_CODE);
                }else {
                    Toast.makeText(this, "no camera apps found", Toast.LENGTH_SHORT).show();
                }//end of if
            }else {
                final CustomDialog confirmDialog = new CustomDialog(this, getResources().getString(R.string.msg_faceLoginService));
                confirmDialog.show();
                confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        confirmDialog.dismiss();
                    }//end of doConfirm()

                    @Override
                    public void doCancel() {
                    }//end of doCancel()
                });
            }//end of if
        }else {
            final CustomDialog confirmDialog = new CustomDialog(this, getResources().getString(R.string.msg_NoNetwork));
            confirmDialog.show();
            confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    confirmDialog.dismiss();
                }//end of doConfirm()

                @Override
                public void doCancel() {
                }//end of doCancel()
            });
        }//end of if
    }//end of onFaceLoginClick()

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept an implicit intent with the default
     * category, the kind startActivity can launch. One match is enough for true.
     */
    public boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }//end of isIntentAvailable()

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the camera request is handled; a cancelled capture, a result other than RESULT_OK,
        // sends nothing.
        if (requestCode == TAKE_PICTURE_REQUEST_CODE){
            if (resultCode == RESULT_OK){
                Bitmap image = null;
                BitmapFactory.Options options=new BitmapFactory.Options();
                // The photo is decoded twice: getImageScale reads only its size, then this decode
                // loads pixels at the chosen sample size. For example, a 3000x4000 photo gets 8
                // and decodes to about 375x500.
                options.inSampleSize = getImageScale(file.getPath());
                image = BitmapFactory.decodeFile(file.getPath(),options);
                // Camera apps often record rotation in EXIF instead of turning the pixels, so the
                // angle is applied here to make the pixel data match how the photo should be
                // viewed.
                int degree=readPictureDegree(file.getPath());
                image=rotateToDegrees(image,degree);

                // The request body is one JSON object with appId, language and photo_base64.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("appId", appId);
                jsonObject.addProperty("language", language);

                // A null image means the file could not be decoded; encoding and deleting the file
                // are then skipped.
                if (image != null){
                    ByteArrayOutputStream bytesOutputStream;
                    // convert bitmap object into ByteArrayOutputStream object
                    // format/jpeg, quality/100, output/bytesOutputStream
                    try {
                        bytesOutputStream = new ByteArrayOutputStream();
                        // The JPEG is written at quality 100. NO_WRAP leaves out the line breaks
                        // Base64 would add every 76 characters, keeping the value on one JSON
                        // line.
                        image.compress(Bitmap.CompressFormat.JPEG, 100, bytesOutputStream);
                        photo_base64 = Base64.encodeToString(bytesOutputStream.toByteArray(), Base64.NO_WRAP);
                        // 關閉crate的流
                        bytesOutputStream.close();
                        // The temp photo is removed only after encoding; an IOException skips the
                        // delete.
                        file.delete(); // 掙存以後刪除照片
                    } catch (IOException e) {
                        e.printStackTrace();
                    }//end of try-catch
                }//end of if
                jsonObject.addProperty("photo_base64", photo_base64);

                String reqParam = jsonObject.toString();
                try {
                    // The listener's onStart turns off all three ways to start another login and
                    // shows the progress bar; onSuccess reverses this before reading the reply.
                    faceLoginTask = new CommonTask(this,
                            "https://203.0.113.1/OSC/public/service/virtualOsCard/faceLogin", "POST", reqParam,
                            new CommonTask.OnTaskListener() {
                                @Override
                                public void onStart() {
                                    ivFaceLogin.setClickable(false);
                                    tvRegister.setMovementMethod(null);
                                    tvFaceLogin.setClickable(false);
                                    progressBar.setVisibility(View.VISIBLE);
                                }//end of onStart

                                @Override
                                public void onSuccess(String result) {
                                    ivFaceLogin.setClickable(true);
                                    tvRegister.setMovementMethod(LinkMovementMethod.getInstance());
                                    tvFaceLogin.setClickable(true);
                                    progressBar.setVisibility(View.GONE);
                                    // The reply must be a JSON object whose fields are read as
                                    // strings.
                                    JsonObject resultJson = gson.fromJson(result, JsonObject.class);
                                    // 取得status
                                    String status = resultJson.get("status").getAsString();
                                    // 取得message
                                    returnMsg = resultJson.get("message").getAsString();

                                    // Only status "0" counts as a failed match; any other status
                                    // value takes the success branch.
                                    if("0".equals(status)){ //辨識失敗
                                        final CustomDialog confirmDialog = new CustomDialog(LoginFaceActivity.this, returnMsg);
                                        confirmDialog.show();
                                        confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                            @Override
                                            public void doConfirm() {
                                                confirmDialog.dismiss();
                                            }//end of doConfirm()

                                            @Override
                                            public void doCancel() {
                                            }//end of doCancel()
                                        });
                                    }else { //辨識成功
                                        // 取得laborAccount
                                        laborAccountJson = resultJson.get("laborAccount").getAsString();
                                        laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);
                                        // 取得trainingInfo
                                        String trainingInfo = resultJson.get("trainingInfo").getAsString();
                                        // 取得token
                                        String token = resultJson.get("token").getAsString();
                                        // 取得enAccount
                                        String enAccount = resultJson.get("enAccount").getAsString();

                                        // 取得qualified_lecturer_info資訊
                                        String qualified_lecturer_info = resultJson.get("qualifiedLecturerInfo").getAsString();

                                        // notificationSetting and photoTestResult are stored as
                                        // plain text below, while the other five values are
                                        // encrypted, each under its own alias.
                                        String notificationSettingString = resultJson.get("trainingNotification").getAsString();

                                        String photoTestResult = resultJson.get("photoTestResult").getAsString();

                                        // 取得大頭貼
                                        // The avatar is waited for on a worker thread; the data is
                                        // stored and MainActivity opens on the main thread after.
                                        // Face login stays disabled meanwhile.
                                        ivFaceLogin.setClickable(false);
                                        // Any exception while fetching or saving the avatar is
                                        // logged and the thread still goes on to runOnUiThread, so
                                        // login completes without an avatar.
                                        new Thread(() -> {
                                            try {
                                                // A quarter of the screen width in pixels, for
                                                // example 270 on a 1080-pixel-wide screen, is put
                                                // into the avatar URL.
                                                int width = getResources().getDisplayMetrics().widthPixels /4;
                                                String photoServiceUrl = "https://203.0.113.1/OSC/public/service/virtualOsCard/viewLaborPhoto/"+width+"/"+ laborAccount.getPhoto();
                                                ImageTask photoTask = new ImageTask(LoginFaceActivity.this, photoServiceUrl, "GET");
                                                // get() waits on this thread; the task has no listener to call here.
                                                Bitmap photoBitmap = photoTask.execute().get();

                                                if (photoBitmap != null){
                                                    // The PNG bytes are encrypted with the "photo_IV"
                                                    // alias and written to photo.png in app-private
                                                    // storage. A null bitmap writes nothing, so any
                                                    // earlier file stays.
                                                    try (FileOutputStream fos = openFileOutput("photo.png", MODE_PRIVATE)) {
                                                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                                                        photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, bao);
                                                        byte[] bytes = bao.toByteArray();
                                                        bytes = KeyStoreHelper.getInstance(LoginFaceActivity.this).encryptAES(bytes, "photo_IV");
                                                        fos.write(bytes);
                                                        fos.flush();
                                                        bao.close();
                                                    }
                                                }//end of if
                                            } catch (Exception e) {
                                                Log.e(TAG, e.toString());
                                            }//end of try-catch

                                            // Runs on the main thread after the avatar step. The
                                            // account data is written first, then isLogin in a
                                            // second edit; apply updates the in-memory preferences
                                            // at once and writes to disk in the background.
                                            runOnUiThread(() -> {
                                                ivFaceLogin.setClickable(true);
                                                // 把資料存至SharedPreferences
                                                getSharedPreferences("preference", MODE_PRIVATE).edit()
                                                        .putString("laborAccount", KeyStoreHelper.getInstance(LoginFaceActivity.this).encryptAES(laborAccountJson, "laborAccount_IV"))
                                                        .putString("trainingInfo", KeyStoreHelper.getInstance(LoginFaceActivity.this).encryptAES(trainingInfo, "trainingInfo_IV"))
                                                        .putString("token", KeyStoreHelper.getInstance(LoginFaceActivity.this).encryptAES(token, "token_IV"))
                                                        .putString("enAccount", KeyStoreHelper.getInstance(LoginFaceActivity.this).encryptAES(enAccount, "enAccount_IV"))
                                                        .putString("qualifiedLecturerInfo", KeyStoreHelper.getInstance(LoginFaceActivity.this).encryptAES(qualified_lecturer_info, "qualifiedLecturerInfo_IV"))
                                                        .putString("notificationSetting", notificationSettingString)
                                                        .putString("photoTestResult", photoTestResult)
                                                        .apply();

                                                getSharedPreferences("preference", MODE_PRIVATE).edit()
                                                        .putBoolean("isLogin", true)
                                                        .apply();

                                                // MainActivity receives countNewMessage "0";
                                                // finishing keeps this screen out of the back stack.
                                                Intent mainIntent = new Intent(LoginFaceActivity.this, MainActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("countNewMessage", "0");
                                                mainIntent.putExtras(bundle);
                                                startActivity(mainIntent);
                                                finish();
                                            });
                                        }).start();
                                    }//end of if
                                }//end of onSuccess()
                            });
                    // If building or starting the task throws, the error is only logged and the
                    // buttons stay as they were.
                    faceLoginTask.execute();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }//end of try-catch
            }//end of if
        }//end of if
    }//end of onActivityResult()

    /**
     * With inJustDecodeBounds, decodeFile fills only outWidth and outHeight. For 1280x960, scale 1
     * fails (1280 is not below 640), scale 2 fails (640 is not below 640), and scale 4 passes
     * (320x240). An unreadable file reports -1 for both sizes and gets 1.
     */
    private int getImageScale(String imagePath) {
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath,options);
        int scale=1;
        while(true){
            if(options.outWidth / scale < MAX_IMAGE_WIDTH && options.outHeight / scale < MAX_IMAGE_HEIGHT){
                break;
            }
            scale*=2;
        }
        return scale;
    }//end of getImageScale()

    /**
     * Builds a new bitmap through a rotation matrix with filtering on; at 90 or 270 degrees the
     * width and height swap.
     */
    private static Bitmap rotateToDegrees(Bitmap bitmap, float degrees){
        // A photo that could not be decoded stays null.
        if (bitmap == null) {
            return null;
        }
        Matrix matrix=new Matrix();
        matrix.reset();
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
    }//end of rotateToDegrees()

    /**
     * 读取图片属性：旋转的角度
     *
     * @param path 图片绝对路径
     *
     * @return degree旋转的角度
     */
    private static int readPictureDegree(String path) {
        // A missing orientation tag reads as normal and gives 0, and so do mirrored orientations,
        // which no case handles. An IOException also leaves 0.
        int degree  = 0;
        try {
            ExifInterface exifInterface=new ExifInterface(path);
            int orientation= exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
            switch (orientation){
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }//end of readPictureDegree()

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a destroyed screen cancels a pending login request: one still running when the
        // screen stops ends as usual. The reference is dropped, so it is not cancelled twice.
        if (faceLoginTask != null){
            faceLoginTask.cancel(true);
            faceLoginTask = null;
        }//end of if
    }//end of onDestroy()
}
