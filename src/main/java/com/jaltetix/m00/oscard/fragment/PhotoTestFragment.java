/*
 * Runs a photo test with the camera and an ID-picture upload from one fragment. onCreateView reads
 * the stored account, token, last result code and language, then picks the description text and
 * which buttons show. The test button needs camera permission and a password check against the
 * server before the camera opens. onActivityResult then shrinks and rotates the photo and posts it
 * as Base64, or posts the picked ID pictures. Every server reply is handled the same way: status
 * "0" shows the message, "2" logs out, anything else is success, and success stores the new result
 * code so the next onCreateView shows the same state.
 */
package com.jaltetix.m00.oscard.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.main.CustomDialog;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.main.VerifyDialog;
import com.jaltetix.m00.oscard.model.LaborAccount;
import com.jaltetix.m00.oscard.task.CommonTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * State lives in fields because the flow spans callbacks. file is set just before the camera
 * starts and read back in onActivityResult. uploadList is created on the upload click and filled
 * when the picker returns. The three task fields keep the latest request of each kind so onDestroy
 * can cancel it.
 */
public class PhotoTestFragment extends Fragment {
    // Properties
    private final static String TAG = "FaceSettingFragment";
    /**
     * Inflated in onCreateView; findViews looks up every widget through it, so it must be set
     * first.
     */
    private View view;
    private TextView tvTestDescription, tvTakePhotoDescription;
    private Button btnStartPhotoTest, btnUpload;
    /**
     * Each holds only the most recent task of its kind; onDestroy cancels whichever of these is
     * set.
     */
    private CommonTask photoTestTask, verifyPasswordTask, uploadTask;
    private ProgressBar progressBar;
    /**
     * Parsed once in onCreateView from laborAccountJson; its account name goes into every request
     * body.
     */
    private LaborAccount laborAccount;
    /**
     * Built with a yyyy-MM-dd date pattern. It reads both the stored account JSON and every server
     * reply, which is parsed into a JsonObject.
     */
    private Gson gson;
    /**
     * photoTestResult is a one-letter code that selects the description text. It starts from
     * preferences, where the default "X" falls to the final else, and is replaced by server
     * replies. photo_base64 holds the last encoded camera photo.
     */
    private String laborAccountJson, token, photoTestResult, language, photo_base64 = "";

    // 拍照功能
    private File file;
    /**
     * Limits for getImageScale: a side at or above its limit keeps halving the decoded size.
     */
    private static final int MAX_IMAGE_WIDTH = 640;
    private static final int MAX_IMAGE_HEIGHT = 1280;
    /**
     * Request codes 5 and 4 tell the camera result from the picker result in onActivityResult.
     * They must stay distinct from each other.
     */
    private static final int TAKE_PICTURE_REQUEST_CODE = 5;

    // 上傳證件圖片
    private static final int GET_IMAGE_REQUEST_CODE = 4;
    /**
     * Replaced with an empty list on every upload click, then filled in onActivityResult with one
     * Base64 JPEG per picked picture.
     */
    private List<String> uploadList;

    /**
     * Order matters: the view must be inflated before findViews runs, and preferences must be
     * loaded before laborAccount is parsed and the result code is read.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_photo_test, container, false);
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        findViews();
        // Fills laborAccountJson, token, photoTestResult and language, all read further down in
        // this method.
        loadSharedPreferences();

        // Android 12 以上 隱藏覆蓋在畫面上的視窗
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later the activity window hides non-system overlay windows while
            // it shows. The touch filtering in the else branch is therefore set up only on older
            // versions.
            getActivity().getWindow().setHideOverlayWindows(true);
        } else {
            // Below Android 12 the button drops touches that pass through another visible window.
            // The listener adds a toast so the user sees why nothing happened.
            btnStartPhotoTest.setFilterTouchesWhenObscured(true);

            // 按鈕按下時響應
            btnStartPhotoTest.setOnTouchListener((v, e) -> {
                // 取得觸控事件的旗標
                int flag = e.getFlags();
                // FLAG_WINDOW_IS_OBSCURED is set when another window covered this one at the touch
                // point. Returning true consumes the event, so the click listener never runs.
                // Returning false leaves normal click handling intact.
                if ((flag & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
                    Toast.makeText(getActivity(), "畫面可能被遮擋，操作已阻止", Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    return false;
                }
            });
        }

        // Dates in the stored JSON are read with the yyyy-MM-dd pattern set above; getCreateDate
        // feeds the age check below.
        laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);

        // The take-photo hint is styled only for "zh": characters from index 13 up to, but not
        // including, 20 get an underline and red colour. The indices are fixed offsets into the
        // string resource, so editing the zh text means moving them too. setSpan throws
        // IndexOutOfBoundsException if the text is shorter than the end index.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getResources().getString(R.string.photoTest_description2));
        if ("zh".equals(language)) {
            // 添加底線
            builder.setSpan(new UnderlineSpan(), 13, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 設置顏色
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), 13, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvTakePhotoDescription.setText(builder);

        // 比較帳號建立日期和現在時間
        if (Util.betweenTwoDys(laborAccount.getCreateDate(), new Date()) < 1) {
            // Reached when Util.betweenTwoDys returns less than 1 for the account's create date
            // and now. The test button is then hidden whatever the stored result, and the
            // result-code branches are skipped.
            tvTestDescription.setText(getResources().getString(R.string.photoTest_description11));
            btnStartPhotoTest.setVisibility(View.GONE);
        } else {
            // Result codes pick the text and buttons. "Y" and "U" hide the test button, and "W"
            // swaps it for the upload button. "T", "F", "P", "N" and "I" change only the text. Any
            // other value, including the default "X", shows description5.
            if ("Y".equals(photoTestResult)) {
                tvTestDescription.setText(getResources().getString(R.string.photoTest_description8));
                btnStartPhotoTest.setVisibility(View.GONE);
            } else if ("T".equals(photoTestResult)) {
                tvTestDescription.setText(getResources().getString(R.string.photoTest_description9));
            } else if ("F".equals(photoTestResult)) {
                tvTestDescription.setText(getResources().getString(R.string.photoTest_description13));
            } else if ("W".equals(photoTestResult)) {
                tvTestDescription.setText(getResources().getString(R.string.photoTest_description14));
                btnStartPhotoTest.setVisibility(View.GONE);
                btnUpload.setVisibility(View.VISIBLE);
            } else if ("U".equals(photoTestResult)) {
                // Same fixed-offset scheme as the other zh spans, here covering indices 8 up to
                // 11; the same offsets are reused when an upload succeeds.
                SpannableStringBuilder uploadSpan = new SpannableStringBuilder();
                uploadSpan.append(getResources().getString(R.string.photoTest_description12));
                if ("zh".equals(language)) {
                    // 添加底線
                    uploadSpan.setSpan(new UnderlineSpan(), 8, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tvTestDescription.setText(uploadSpan);

                btnStartPhotoTest.setVisibility(View.GONE);
            } else if ("P".equals(photoTestResult)) {
                // "P" and "N" underline the same offsets, 10 up to 13, in different strings, so
                // each zh text must keep its marked word at that position.
                SpannableStringBuilder pending = new SpannableStringBuilder();
                pending.append(getResources().getString(R.string.photoTest_description6));
                if ("zh".equals(language)) {
                    // 添加底線
                    pending.setSpan(new UnderlineSpan(), 10, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tvTestDescription.setText(pending);
            } else if ("N".equals(photoTestResult)) {
                SpannableStringBuilder notPassed = new SpannableStringBuilder();
                notPassed.append(getResources().getString(R.string.photoTest_description7));
                if ("zh".equals(language)) {
                    // 添加底線
                    notPassed.setSpan(new UnderlineSpan(), 10, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tvTestDescription.setText(notPassed);
            } else if ("I".equals(photoTestResult)) {
                tvTestDescription.setText(getResources().getString(R.string.photoTest_description15));
            } else {
                tvTestDescription.setText(getResources().getString(R.string.photoTest_description5));
            }
        }

        // ================================================================================

        btnStartPhotoTest.setOnClickListener(v -> {
            // Without a network the click only shows msg_NoNetwork; no permission is requested and
            // no dialog for the password opens.
            if (Util.networkConnected(getActivity())) {
                // 請求權限
                String[] permissionsToRequest;
                // From Android 13 only the camera is requested; older versions also ask for
                // WRITE_EXTERNAL_STORAGE. onRequestPermissionsResult mirrors this split when
                // deciding whether the system can still prompt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionsToRequest = new String[]{
                            Manifest.permission.CAMERA,
                    };
                } else {
                    permissionsToRequest = new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                }

                // Collects only the permissions not yet granted, so an empty list means the
                // password dialog can open right away.
                List<String> permissionList = new ArrayList<>();
                for (String permission : permissionsToRequest) {
                    if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionList.add(permission);
                    }
                }

                if (permissionList.isEmpty()) { // 權限都已經有了
                    // The same VerifyDialog flow is repeated in onRequestPermissionsResult for
                    // permissions granted at the prompt. A change to one copy needs the same
                    // change in the other.
                    VerifyDialog verifyDialog = new VerifyDialog(getActivity());
                    verifyDialog.show();
                    // 按下確認後要做的事情
                    verifyDialog.setClickListener(new VerifyDialog.ClickListenerInterface() {
                        @Override
                        public void doConfirm(String password) {
                            // The dialog is closed before the request starts, so a second confirm
                            // cannot be pressed while the check runs.
                            verifyDialog.dismiss();

                            // Body for the password check: account, session token, the typed
                            // password and the language.
                            JsonObject jsonInObject = new JsonObject();
                            jsonInObject.addProperty("account", laborAccount.getAccount());
                            jsonInObject.addProperty("token", token);
                            jsonInObject.addProperty("password", password);
                            jsonInObject.addProperty("language", language);

                            try {
                                String url = "https://203.0.113.10/OSC/public/service/virtualOsCard/verifyPassword";
                                // CommonTask gets the activity, the endpoint, the HTTP method and
                                // the JSON body as a string. Here onStart shows the progress bar
                                // and onSuccess hides it.
                                verifyPasswordTask = new CommonTask(getActivity(), url, "POST", jsonInObject.toString(), new CommonTask.OnTaskListener() {
                                    @Override
                                    public void onStart() {
                                        progressBar.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onSuccess(String result) {
                                        progressBar.setVisibility(View.GONE);

                                        // The reply must carry "status" and "message" fields. If
                                        // one is missing, get returns null and getAsString throws,
                                        // inside the callback rather than the surrounding try.
                                        JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                                        String status = jsonObject.get("status").getAsString();
                                        String message = jsonObject.get("message").getAsString();

                                        if ("0".equals(status)) { // 失敗訊息
                                            CustomDialog dialog = new CustomDialog(getActivity(), message);
                                            dialog.show();
                                            dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                                @Override
                                                public void doConfirm() {
                                                    dialog.dismiss();
                                                }

                                                @Override
                                                public void doCancel() {

                                                }
                                            });
                                        } else if ("2".equals(status)) { // 登出訊息
                                            CustomDialog dialog = new CustomDialog(getActivity(), message);
                                            dialog.show();
                                            dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                                @Override
                                                public void doConfirm() {
                                                    // Clears the whole "preference" file, which holds
                                                    // the encrypted account, the token and the stored
                                                    // result. It then deletes the KeyStoreHelper key and
                                                    // opens LoginActivity. The language is kept in
                                                    // "preference2" and survives.
                                                    getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE).edit().clear().apply();
                                                    KeyStoreHelper.getInstance(getActivity()).deleteKey();
                                                    dialog.dismiss();
                                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                                    getActivity().finish();
                                                }

                                                @Override
                                                public void doCancel() {

                                                }
                                            });
                                        } else { // 成功訊息
                                            // Any status other than "0" and "2" counts as a passed
                                            // check and opens the camera.
                                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            // 設定照片保存路徑，放在公用的 Pictures 目錄下
                                            file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                                            // The fixed name means each attempt overwrites the
                                            // same file. The field is read again in
                                            // onActivityResult to decode the photo the camera
                                            // wrote there.
                                            file = new File(file, "tempPhoto.jpg");
                                            // 設定拍照的輸出位置
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file));
                                            // 使用前置鏡頭
                                            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);

                                            // Checked first because startActivityForResult throws
                                            // ActivityNotFoundException when no app handles the
                                            // intent.
                                            if (isIntentAvailable(getActivity(), intent)) {
                                                startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
                                            } else {
                                                Toast.makeText(getActivity(), "no camera apps found", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                                verifyPasswordTask.execute();
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                                // Any exception while building or starting the task ends here and
                                // is shown as msg_systemError; the progress bar is left as it was.
                                CustomDialog customDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
                                customDialog.show();
                                customDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                    @Override
                                    public void doConfirm() {
                                        customDialog.dismiss();
                                    }

                                    @Override
                                    public void doCancel() {

                                    }
                                });
                            }
                        }

                        @Override
                        public void doCancel() {
                            verifyDialog.dismiss();
                        }
                    });
                } else {
                    // 請求權限
                    requestPermissions(permissionList.toArray(new String[0]), 1);
                }
            } else {
                CustomDialog customDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_NoNetwork));
                customDialog.show();
                customDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        customDialog.dismiss();
                    }

                    @Override
                    public void doCancel() {

                    }
                });
            }
        });

        // Opens the picker used in the "W" state. The picker may return several images, and
        // onActivityResult accepts exactly one through getData or exactly two through ClipData.
        btnUpload.setOnClickListener(v -> {

            // Reset here so pictures from an earlier pick never carry into this upload.
            uploadList = new ArrayList<>();
            Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getImageIntent.setType("image/*");
            getImageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // The result returns under GET_IMAGE_REQUEST_CODE. A cancel also comes back there and
            // falls to the last branch of onActivityResult.
            startActivityForResult(getImageIntent, GET_IMAGE_REQUEST_CODE);

        });

        return view;
    }

    /**
     * Requires view to be inflated first; all ids come from fragment_photo_test.
     */
    private void findViews() {
        tvTestDescription = view.findViewById(R.id.tvTestDescription);
        tvTakePhotoDescription = view.findViewById(R.id.tvTakePhotoDescription);
        progressBar = view.findViewById(R.id.progressBar);
        btnStartPhotoTest = view.findViewById(R.id.btnStartPhotoTest);
        btnUpload = view.findViewById(R.id.btnUpload);
    }

    /**
     * The account JSON and token are stored encrypted and decrypted by KeyStoreHelper, each with
     * its own IV entry. The result code and language are plain strings, with defaults "X" and "zh"
     * when absent.
     */
    private void loadSharedPreferences() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
        laborAccountJson = KeyStoreHelper.getInstance(getActivity()).decryptAES(sharedPreferences.getString("laborAccount", ""), "laborAccount_IV");
        token = KeyStoreHelper.getInstance(getActivity()).decryptAES(sharedPreferences.getString("token", ""), "token_IV");
        photoTestResult = sharedPreferences.getString("photoTestResult", "X");
        // The language sits in a separate "preference2" file, so the logout path, which clears
        // only "preference", keeps it.
        language = getActivity().getSharedPreferences("preference2", Context.MODE_PRIVATE).getString("language", "zh");
    }

    // 判斷有無可處理此 Intent 的 App(要打開相機)
    private boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT, the set an
        // implicit startActivity can resolve. Returns true when at least one matches.
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 處理相機拍照後的圖片(縮放、旋轉後上傳)，以及選取證件圖片後的上傳
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera result posts the photo, and a successful picker result posts the ID pictures.
        // Any other picker result, cancelled or without data, shows msg_uploadLimit. A cancelled
        // camera result does nothing.
        super.onActivityResult(requestCode, resultCode, data);

        // The camera writes into file through EXTRA_OUTPUT, so data is not read here. file must
        // still hold the path set before launch.
        if (requestCode == TAKE_PICTURE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // 获取拍照到的图片
            Bitmap bitmap;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Bounds are decoded first to pick a power-of-two sample size, so the full-size photo
            // is never loaded. For example, a 3000x4000 photo gives 8 and a 375x500 bitmap.
            opts.inSampleSize = getImageScale(file.getPath());// 依寬高限制計算縮小比例
            bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
            // Camera apps commonly store pixels unrotated and record the orientation in EXIF.
            // Rotating here makes the uploaded pixels upright, applied to the already shrunk
            // bitmap.
            bitmap = rotateToDegrees(bitmap, readPictureDegree(file.getPath()));

            // 傳到我們server的jsonObject
            JsonObject jsonInObject = new JsonObject();
            jsonInObject.addProperty("account", laborAccount.getAccount());
            jsonInObject.addProperty("token", token);
            jsonInObject.addProperty("language", language);

            // A null bitmap, from a missing or undecodable file, skips encoding and leaves the
            // temp file in place.
            if (bitmap != null) {
                try {
                    // 轉換成Base64
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Re-encodes the shrunk bitmap as JPEG at quality 100. NO_WRAP omits line
                    // breaks from the Base64 output.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    photo_base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                    baos.close();
                    // The temp file is deleted only after its bytes are encoded.
                    file.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            jsonInObject.addProperty("photo_base64", photo_base64);

            // ================================================================================

            try {
                String url = "https://203.0.113.10/OSC/public/service/virtualOsCard/startAppPhotoTest";
                // Same status handling as the password check, but the test button is made
                // unclickable while the request runs.
                photoTestTask = new CommonTask(getActivity(), url, "POST", jsonInObject.toString(), new CommonTask.OnTaskListener() {
                    @Override
                    public void onStart() {
                        btnStartPhotoTest.setClickable(false);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(String result) {
                        // The button becomes clickable again only when onSuccess runs.
                        btnStartPhotoTest.setClickable(true);
                        progressBar.setVisibility(View.GONE);

                        JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                        String status = jsonObject.get("status").getAsString();
                        String message = jsonObject.get("message").getAsString();

                        if ("0".equals(status)) { // 失敗訊息
                            CustomDialog dialog = new CustomDialog(getActivity(), message);
                            dialog.show();
                            dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    dialog.dismiss();
                                }

                                @Override
                                public void doCancel() {

                                }
                            });
                        } else if ("2".equals(status)) { // 登出訊息
                            CustomDialog dialog = new CustomDialog(getActivity(), message);
                            dialog.show();
                            dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE).edit().clear().apply();
                                    KeyStoreHelper.getInstance(getActivity()).deleteKey();
                                    dialog.dismiss();
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                    getActivity().finish();
                                }

                                @Override
                                public void doCancel() {

                                }
                            });
                        } else { // 成功訊息
                            CustomDialog dialog = new CustomDialog(getActivity(), message);
                            dialog.show();
                            dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    // The new code comes from the reply's "photoTestResult" field
                                    // and is read only when the dialog is confirmed. Only "Y",
                                    // "T", "F" and "W" change the screen here, but every code is
                                    // saved.
                                    photoTestResult = jsonObject.get("photoTestResult").getAsString();
                                    if ("Y".equals(photoTestResult)) {
                                        tvTestDescription.setText(getResources().getString(R.string.photoTest_description8));
                                        btnStartPhotoTest.setVisibility(View.GONE);
                                    } else if ("T".equals(photoTestResult)) {
                                        tvTestDescription.setText(getResources().getString(R.string.photoTest_description9));
                                    } else if ("F".equals(photoTestResult)) {
                                        tvTestDescription.setText(getResources().getString(R.string.photoTest_description13));
                                    } else if ("W".equals(photoTestResult)) {
                                        tvTestDescription.setText(getResources().getString(R.string.photoTest_description14));
                                        btnStartPhotoTest.setVisibility(View.GONE);
                                        btnUpload.setVisibility(View.VISIBLE);
                                    }

                                    // Saving it lets a later onCreateView choose the matching
                                    // branch and draw the same state.
                                    getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE).edit().putString("photoTestResult", photoTestResult).apply();

                                    dialog.dismiss();
                                }

                                @Override
                                public void doCancel() {

                                }
                            });
                        }
                    }
                });
                photoTestTask.execute();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                CustomDialog customDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
                customDialog.show();
                customDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        customDialog.dismiss();
                    }

                    @Override
                    public void doCancel() {

                    }
                });
            }
        } else if (requestCode == GET_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // The picked pictures go up with the same account, token and language fields;
            // "uploadList" is added once all are encoded.
            JsonObject jsonInObject = new JsonObject();
            jsonInObject.addProperty("account", laborAccount.getAccount());
            jsonInObject.addProperty("token", token);
            jsonInObject.addProperty("language", language);
            // 多選的情況
            if (data.getData() == null) {
                // With EXTRA_ALLOW_MULTIPLE the picker returns items in ClipData and getData is
                // null. Exactly two items are required; any other count gets the msg_uploadLimit
                // dialog and nothing is sent.
                if (data.getClipData() != null && data.getClipData().getItemCount() == 2) { // 多選兩張
                    ClipData clipData = data.getClipData();

                    try {
                        // Pictures are decoded full size, with no sampling or EXIF rotation, and
                        // added in picker order.
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri fileUri = item.getUri();

                            InputStream inputStream = getActivity().getContentResolver().openInputStream(fileUri);
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // decodeStream returns null for data it cannot decode. compress then
                            // throws NullPointerException, which the catch below also handles.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            uploadList.add(Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));

                            baos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A picture that cannot be read or decoded is reported, and nothing is
                        // uploaded.
                        Util.showToast(getActivity(), R.string.msg_systemError);
                        return;
                    }
                } else { // 未選剛好兩張
                    // Shown for a ClipData count other than two; the return stops before any
                    // request is built.
                    CustomDialog customDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_uploadLimit));
                    customDialog.show();
                    customDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                        @Override
                        public void doConfirm() {
                            customDialog.dismiss();
                        }

                        @Override
                        public void doCancel() {

                        }
                    });

                    return;
                }
            } else { // 單選的情況

                try {
                    // A single pick arrives in getData and is uploaded alone, so the list holds
                    // one picture.
                    Uri fileUri = data.getData();

                    InputStream inputStream = getActivity().getContentResolver().openInputStream(fileUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    uploadList.add(Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));

                    baos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A picture that cannot be read or decoded is reported, and nothing is uploaded.
                    Util.showToast(getActivity(), R.string.msg_systemError);
                    return;
                }
            }

            // Gson turns the list into a JSON array of Base64 strings.
            jsonInObject.add("uploadList", gson.toJsonTree(uploadList));

            // ================================================================================

            try {
                String url = "https://203.0.113.10/OSC/public/service/virtualOsCard/uploadIdCard";
                // Same status handling as the other requests; the upload button is made
                // unclickable while this one runs.
                uploadTask = new CommonTask(getActivity(), url, "POST", jsonInObject.toString(), new CommonTask.OnTaskListener() {
                    @Override
                    public void onStart() {
                        btnUpload.setClickable(false);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(String result) {
                        btnUpload.setClickable(true);
                        progressBar.setVisibility(View.GONE);

                        JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                        String status = jsonObject.get("status").getAsString();
                        String message = jsonObject.get("message").getAsString();

                        if ("0".equals(status)) { // 失敗訊息
                            CustomDialog dialog = new CustomDialog(getActivity(), message);
                            dialog.show();
                            dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    dialog.dismiss();
                                }

                                @Override
                                public void doCancel() {

                                }
                            });
                        } else if ("2".equals(status)) { // 登出訊息
                            CustomDialog dialog = new CustomDialog(getActivity(), message);
                            dialog.show();
                            dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE).edit().clear().apply();
                                    KeyStoreHelper.getInstance(getActivity()).deleteKey();
                                    dialog.dismiss();
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                    getActivity().finish();
                                }

                                @Override
                                public void doCancel() {

                                }
                            });
                        } else { // 成功訊息
                            CustomDialog dialog = new CustomDialog(getActivity(), message);
                            dialog.show();
                            dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    // On confirmed success the screen switches to the "U" text
                                    // exactly as onCreateView draws it. The stored code becomes
                                    // "U" so the screen keeps that state on return.
                                    SpannableStringBuilder uploadSpan = new SpannableStringBuilder();
                                    uploadSpan.append(getResources().getString(R.string.photoTest_description12));
                                    if ("zh".equals(language)) {
                                        // 添加底線
                                        uploadSpan.setSpan(new UnderlineSpan(), 8, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    tvTestDescription.setText(uploadSpan);

                                    // Hiding the upload button stops a second upload from this
                                    // screen.
                                    btnUpload.setVisibility(View.GONE);

                                    getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE).edit().putString("photoTestResult", "U").apply();

                                    dialog.dismiss();
                                }

                                @Override
                                public void doCancel() {

                                }
                            });
                        }
                    }
                });
                uploadTask.execute();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                CustomDialog customDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
                customDialog.show();
                customDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        customDialog.dismiss();
                    }

                    @Override
                    public void doCancel() {

                    }
                });
            }

        } else if (requestCode == GET_IMAGE_REQUEST_CODE) {
            // Reached for a picker result that was cancelled or carried no data; the same limit
            // message is shown.
            CustomDialog customDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_uploadLimit));
            customDialog.show();


            customDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    customDialog.dismiss();
                }

                @Override
                public void doCancel() {

                }
            });
        }
    }

    /**
     * 計算圖片的縮小比例，使寬和高都小於限制值
     */
    private int getImageScale(String path) {
        // The check below uses >=, so a side equal to its limit still halves. For example, 640x480
        // gives scale 2 and a 320x240 bitmap.
        int scale = 1;                      // 縮小比例

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels. On a decode
        // error outWidth is -1, the loop never runs, and the scale stays 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Trace for 3000x4000: 3000 ≥ 640 gives 2, 1500 gives 4, and 750 gives 8. Then 375 < 640
        // and 500 < 1280, so the loop stops at 8.
        while ((options.outWidth / scale >= MAX_IMAGE_WIDTH) || options.outHeight / scale >= MAX_IMAGE_HEIGHT) {
            // 循环直到宽和高都小于约定的值
            scale *= 2;
        }
        return scale;
    }

    /**
     * 根据旋转角度旋轉圖片，0表示不旋轉
     */
    private static Bitmap rotateToDegrees(Bitmap bitmap, float degrees) {
        // A photo that could not be decoded stays null.
        if (bitmap == null) {
            // The caller passes the decode result straight in, so null must pass through
            // unchanged.
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setRotate(degrees);
        // The returned bitmap is sized to the rotated bounds, so 90 degrees turns 375x500 into
        // 500x375. filter=true smooths the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 读取圖片檔 EXIF 中的旋轉角度
     */
    private static int readPictureDegree(String path) {

        // Set on every path of the switch and in the catch, so it is always assigned before the
        // return.
        int degree;

        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // A missing orientation tag defaults to ORIENTATION_NORMAL and therefore to 0.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;

                // Normal, undefined and the mirrored orientations all land here, so mirrored
                // photos are returned unflipped.
                default:
                    degree = 0;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable file gives 0 and the image stays as decoded.
            degree = 0;
        }

        return degree;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the requestPermissions call in the start-button listener.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults is an interrupted request, and nothing happens.
        if (requestCode == 1 && grantResults.length > 0) {
            // isAuth ends false if any single result was denied.
            boolean isAuth = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    isAuth = false;
                }
            }

            boolean cameraAskable, storageAskable;
            // From Android 13 storage is not requested, so storageAskable is fixed true and only
            // the camera decides. shouldShowRequestPermissionRationale is false after a "don't ask
            // again" denial. On older versions Util.canAskPermission decides for both permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                cameraAskable = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA);
                storageAskable = true;
            } else {
                cameraAskable = Util.canAskPermission(getActivity(), Manifest.permission.CAMERA);
                storageAskable = Util.canAskPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // Denied with at least one permission no longer promptable: the dialog offers the
            // system settings. Denied but still promptable: nothing is shown, and the next tap
            // asks again.
            if (!isAuth && (!cameraAskable || !storageAskable)) {
                CustomDialog customDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_permissionDeny), true);
                customDialog.show();
                customDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        customDialog.dismiss();
                        Util.goToSystemSetting(getActivity());
                    }

                    @Override
                    public void doCancel() {
                        customDialog.dismiss();
                    }
                });
            } else if (isAuth == true) {

                // Granted at the prompt, so the password flow runs just as when the permissions
                // were already held.
                VerifyDialog verifyDialog = new VerifyDialog(getActivity());
                verifyDialog.show();
                // 按下確認後要做的事情
                verifyDialog.setClickListener(new VerifyDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm(String password) {
                        verifyDialog.dismiss();

                        JsonObject jsonInObject = new JsonObject();
                        jsonInObject.addProperty("account", laborAccount.getAccount());
                        jsonInObject.addProperty("token", token);
                        jsonInObject.addProperty("password", password);
                        jsonInObject.addProperty("language", language);

                        try {
                            String url = "https://203.0.113.10/OSC/public/service/virtualOsCard/verifyPassword";
                            // Builds the same request and handles the reply the same way as the
                            // copy in the start-button listener, including the logout path and the
                            // camera launch.
                            verifyPasswordTask = new CommonTask(getActivity(), url, "POST", jsonInObject.toString(), new CommonTask.OnTaskListener() {
                                @Override
                                public void onStart() {
                                    progressBar.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onSuccess(String result) {
                                    progressBar.setVisibility(View.GONE);

                                    JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                                    String status = jsonObject.get("status").getAsString();
                                    String message = jsonObject.get("message").getAsString();

                                    if ("0".equals(status)) { // 失敗訊息
                                        CustomDialog dialog = new CustomDialog(getActivity(), message);
                                        dialog.show();
                                        dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                            @Override
                                            public void doConfirm() {
                                                dialog.dismiss();
                                            }

                                            @Override
                                            public void doCancel() {

                                            }
                                        });
                                    } else if ("2".equals(status)) { // 登出訊息
                                        CustomDialog dialog = new CustomDialog(getActivity(), message);
                                        dialog.show();
                                        dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                            @Override
                                            public void doConfirm() {
                                                getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE).edit().clear().apply();
                                                KeyStoreHelper.getInstance(getActivity()).deleteKey();
                                                dialog.dismiss();
                                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                                getActivity().finish();
                                            }

                                            @Override
                                            public void doCancel() {

                                            }
                                        });
                                    } else { // 成功訊息
                                        // Same camera launch as in the click listener: same file
                                        // name, FileProvider authority and front-camera extra.
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // 設定照片保存路徑，放在公用的 Pictures 目錄下
                                        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                                        file = new File(file, "tempPhoto.jpg");
                                        // 設定拍照的輸出位置
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file));
                                        // 使用前置鏡頭
                                        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);

                                        if (isIntentAvailable(getActivity(), intent)) {
                                            startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
                                        } else {
                                            Toast.makeText(getActivity(), "no camera apps found", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                            verifyPasswordTask.execute();
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            CustomDialog customDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
                            customDialog.show();
                            customDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    customDialog.dismiss();
                                }

                                @Override
                                public void doCancel() {

                                }
                            });
                        }
                    }

                    @Override
                    public void doCancel() {
                        verifyDialog.dismiss();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        // Each task still referenced is cancelled with cancel(true) and its field cleared before
        // super.onDestroy runs.
        if (photoTestTask != null) {
            photoTestTask.cancel(true);
            photoTestTask = null;
        }

        if (verifyPasswordTask != null) {
            verifyPasswordTask.cancel(true);
            verifyPasswordTask = null;
        }

        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
        }

        super.onDestroy();
    }
}
