/*
 * Shows the stored account profile and the encrypted head-shot photo, and drives three server
 * calls: unregistering the account, checking a newly taken head shot, and replacing the stored
 * head shot. onCreateView decrypts the account JSON, token and settings from SharedPreferences,
 * fills the views and wires the three buttons. The photo button passes a photo-test gate and a
 * permission check, then launches a camera intent whose result arrives in onActivityResult, where
 * the image is downscaled, rotated from its EXIF tag, Base64-encoded and posted. Depending on the
 * reply, the same request body may be resent to the change endpoint, and the accepted photo is
 * then encrypted into private file storage that onCreateView reads back. The fields photo_base64,
 * checkHeadShotCount, photoTestResult, file and the three task fields carry state between these
 * callbacks, and onDestroy cancels the tasks.
 */
package com.jaltetix.m00.oscard.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.activity.WelcomeActivity;
import com.jaltetix.m00.oscard.main.CircleImage;
import com.jaltetix.m00.oscard.main.CustomDialog;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.PhotoTestDialog;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.model.LaborAccount;
import com.jaltetix.m00.oscard.task.CommonTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 勞務相關的資料
 */
public class LaborFragment extends Fragment {
    /**
     * Log tag used by every Log.e call in this class.
     */
    private static final String TAG = "LaborFragment";
    /**
     * Request code for the camera launch; onActivityResult acts only on a result carrying this
     * code together with RESULT_OK.
     */
    private static final int TAKE_PICTURE_REQUEST_CODE = 5;
    /**
     * Limits used by getImageScale: the decode sample size doubles until the sampled width is
     * below 640 and the sampled height is below 1280.
     */
    private static final int MAX_IMAGE_WIDTH = 640;
    private static final int MAX_IMAGE_HEIGHT = 1280;

    private View view;
    private Gson gson;

    /**
     * token and laborAccountJson hold the values decrypted in loadSharedPreferences; photo_base64
     * keeps the last captured photo as Base64, starts empty, and is decoded again when a head-shot
     * change succeeds.
     */
    private String laborAccountJson, token, photo_base64 = "", language;
    private LaborAccount laborAccount;

    private TextView tvName, tvGender, tvBloobType, tvEmail, tvContactMobileTel, tvContactAddress, tvEmergencyName1, tvEmergencyPhone1;

    /**
     * Output file handed to the camera through EXTRA_OUTPUT; it is assigned just before each
     * camera launch and read back in onActivityResult.
     */
    private File file;
    private CircleImage ivPhoto;
    private Button btnEditLabor, btnDeleteLabor, btnTakePhoto;
    private ProgressBar progressBar;

    /**
     * Gate for the photo button: only "Y" opens the camera, while any other value, including the
     * default "X" and the "I" written after five check rounds, leads to the photo test dialog
     * instead.
     */
    private String photoTestResult;
    /**
     * Head-shot checks made since the last reset, persisted under "checkHeadShotCount" so it
     * survives restarts; it is incremented per capture and sent as "count".
     */
    private int checkHeadShotCount;

    /**
     * Held in fields so that onDestroy can cancel whichever requests are still pending.
     */
    private CommonTask checkHeadShotTask, changeHeadShotTask, unregisterLaborTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; findViews looks up children on this view,
        // so it has to run after this line.
        view = inflater.inflate(R.layout.fragment_labor, container, false);

        // The date pattern governs how any Date fields in the stored account JSON are parsed into
        // LaborAccount.
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

        findViews();

        // Must run before the parse below, since it fills laborAccountJson, token, language and
        // the photo-test state.
        loadSharedPreferences();

        // The account is parsed only here, so the profile shown reflects the stored JSON as it was
        // when the view was created.
        laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);

        showLaborInfo();

        //修改勞務帳戶
        btnEditLabor.setOnClickListener(view -> {
            ((MainActivity) getActivity()).switchFragment(R.string.nav_bottom_labor, new LaborEditFragment());
        });

        //註銷勞務帳戶
        btnDeleteLabor.setOnClickListener(view -> {
            // Confirmation first: the unregister request is built only in doConfirm, and doCancel
            // just closes the dialog.
            CustomDialog confirmDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_deleteLabor), true);
            confirmDialog.show();
            confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    confirmDialog.dismiss();
                    // Connectivity is checked before building the request; without a connection
                    // only the no-network dialog appears and nothing is sent.
                    if (Util.networkConnected(getActivity())) {

                        // Request body with the account id, the decrypted token and the language
                        // setting; the photo requests below reuse the same three fields.
                        JsonObject jsonParam = new JsonObject();
                        jsonParam.addProperty("account", laborAccount.getAccount());
                        jsonParam.addProperty("token", token);
                        jsonParam.addProperty("language", language);
                        String jsonOut = jsonParam.toString();

                        try {
                            // POSTs the body to the unregister endpoint; the listener locks the
                            // buttons in onStart and unlocks them in onSuccess.
                            unregisterLaborTask = new CommonTask(getActivity(), "https://203.0.113.10/OSC/public/service/virtualOsCard/unregisterLabor", "POST", jsonOut, new CommonTask.OnTaskListener() {
                                @Override
                                public void onStart() {
                                    // Disabling all three buttons while the request runs keeps a
                                    // second request or a camera launch from starting alongside
                                    // it.
                                    btnTakePhoto.setClickable(false);
                                    btnEditLabor.setClickable(false);
                                    btnDeleteLabor.setClickable(false);
                                    progressBar.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onSuccess(String s) {
                                    // Buttons are unlocked before the reply is parsed, so they are
                                    // already usable again if the parse below throws.
                                    btnTakePhoto.setClickable(true);
                                    btnEditLabor.setClickable(true);
                                    btnDeleteLabor.setClickable(true);
                                    progressBar.setVisibility(View.GONE);

                                    JsonObject jsonObject = gson.fromJson(s, JsonObject.class);

                                    // The reply must carry both "status" and "message"; the status
                                    // string selects one of three outcomes below.
                                    String status = jsonObject.get("status").getAsString();
                                    String message = jsonObject.get("message").getAsString();

                                    // Status "0": the server's message is shown and the account
                                    // and all local data stay as they are.
                                    if ("0".equals(status)) {
                                        CustomDialog confirmDialog = new CustomDialog(getActivity(), message);
                                        confirmDialog.show();
                                        confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                            @Override
                                            public void doConfirm() {
                                                confirmDialog.dismiss();
                                            }

                                            @Override
                                            public void doCancel() {
                                            }
                                        });
                                    } else if ("2".equals(status)) {
                                        // Status "2": once the user confirms the message, local
                                        // user data is wiped and the login screen opens.
                                        CustomDialog confirmDialog = new CustomDialog(getActivity(), message);
                                        confirmDialog.show();
                                        confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                            @Override
                                            public void doConfirm() {
                                                //把存在手機裏的資料刪除
                                                SharedPreferences sharedPreferences_user = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
                                                // clear() removes every key in "preference",
                                                // including the encrypted account, the token,
                                                // photoTestResult and checkHeadShotCount.
                                                sharedPreferences_user.edit().clear().apply();

                                                // The key is deleted right after the values
                                                // encrypted under it have been cleared, so no stored
                                                // ciphertext is left behind for it.
                                                KeyStoreHelper.getInstance(getActivity()).deleteKey();

                                                confirmDialog.dismiss();
                                                // LoginActivity is started and the host activity
                                                // finished, so Back does not return to this screen.
                                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                                getActivity().finish();
                                            }

                                            @Override
                                            public void doCancel() {

                                            }
                                        });
                                    } else {
                                        //把存在手機裏的資料刪除
                                        SharedPreferences sharedPreferences_user = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
                                        // Any other status is taken as a completed unregister:
                                        // local data is wiped at once, without a confirmation
                                        // dialog.
                                        sharedPreferences_user.edit().clear().apply();

                                        KeyStoreHelper.getInstance(getActivity()).deleteKey();

                                        // Only these three keys are removed from "preference2";
                                        // language and any other settings there remain.
                                        SharedPreferences sharedPreferences_setting = getActivity().getSharedPreferences("preference2", Context.MODE_PRIVATE);
                                        sharedPreferences_setting.edit().remove("faceSetting").remove("bindId").remove("isFirstUse").apply();

                                        // Unlike status "2", this path leads to WelcomeActivity
                                        // rather than LoginActivity.
                                        startActivity(new Intent(getActivity(), WelcomeActivity.class));
                                        getActivity().finish();
                                    }
                                }
                            });
                            // An exception thrown while building or starting the task falls to the
                            // catch below, which logs it and shows the system-error dialog.
                            unregisterLaborTask.execute();
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            CustomDialog confirmDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
                            confirmDialog.show();
                            confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    confirmDialog.dismiss();
                                }

                                @Override
                                public void doCancel() {
                                }
                            });
                        }
                    } else {
                        // No-network case for the unregister action; only a message, no request.
                        CustomDialog confirmDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_NoNetwork));
                        confirmDialog.show();
                        confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                            @Override
                            public void doConfirm() {
                                confirmDialog.dismiss();
                            }

                            @Override
                            public void doCancel() {
                            }
                        });
                    }

                }

                @Override
                public void doCancel() {
                    confirmDialog.dismiss();
                }
            });
        });

        //開始檢查大頭照
        btnTakePhoto.setOnClickListener(view -> {
            // The camera path opens only after the photo test has passed ("Y"); every other value
            // offers the test instead.
            if ("Y".equals(photoTestResult)) {
                if (Util.networkConnected(getActivity())) {

                    String[] checkPermission;

                    // From Android 13 only the camera permission is checked; older levels also
                    // check WRITE_EXTERNAL_STORAGE because the photo is written to the public
                    // Pictures directory.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        checkPermission = new String[]{Manifest.permission.CAMERA};
                    } else
                        checkPermission = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

                    // Collects only the permissions not yet granted, so the request asks for just
                    // the missing ones; for example, with camera granted and storage denied, only
                    // storage is requested.
                    List<String> appPermissionList = new ArrayList<>();
                    for (String permission : checkPermission) {
                        if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED)
                            appPermissionList.add(permission);
                    }

                    // An empty list means all are granted and the camera starts now; otherwise
                    // they are requested with code 1 and the launch continues in
                    // onRequestPermissionsResult.
                    if (appPermissionList.isEmpty()) {
                        try {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Temporary capture path in the public Pictures directory; the same
                            // file name is reused for each capture, so a new photo replaces the
                            // previous one.
                            file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                            file = new File(file, "tempPhoto.jpg");
                            // The camera gets a FileProvider content URI; the authority
                            // packageName + ".provider" must match a declared provider, otherwise
                            // getUriForFile throws and the catch shows the system-error dialog.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file));
                            intent.putExtra("android.intent.extras.CAMERA_FACING", 1); //呼叫前置攝影機
                            // Checked first because startActivityForResult throws when no activity
                            // can handle the intent; a toast is shown instead.
                            if (isIntentAvailable(getActivity(), intent))
                                startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
                            else
                                Toast.makeText(getActivity(), "no camera apps found", Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            CustomDialog confirmDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
                            confirmDialog.show();
                            confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    confirmDialog.dismiss();
                                }

                                @Override
                                public void doCancel() {
                                }
                            });
                        }
                    } else
                        requestPermissions(appPermissionList.toArray(new String[0]), 1);

                } else {
                    CustomDialog confirmDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_NoNetwork));
                    confirmDialog.show();
                    confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                        @Override
                        public void doConfirm() {
                            confirmDialog.dismiss();
                        }

                        @Override
                        public void doCancel() {
                        }
                    });
                }
            } else {
                // Photo test not yet passed: the dialog offers to switch to PhotoTestFragment, and
                // cancelling only closes it.
                PhotoTestDialog photoTestDialog = new PhotoTestDialog(getActivity(), getResources().getString(R.string.msg_photoTestCheck));
                photoTestDialog.show();
                photoTestDialog.setClickListener(new PhotoTestDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        photoTestDialog.dismiss();
                        //跳到認證測試頁面
                        ((MainActivity) getActivity()).switchFragment(R.string.nav_side_photo_test, new PhotoTestFragment());
                    }

                    @Override
                    public void doCancel() {
                        photoTestDialog.dismiss();
                    }
                });
            }
        });

        //顯示大頭照
        // If photo.png is missing or cannot be decrypted, the exception is only logged and
        // ivPhoto keeps its layout image.
        try (FileInputStream inputStream = getActivity().openFileInput("photo.png")) {

            // The encrypted file is copied in 1 KB chunks into memory because decryptAES takes the
            // whole ciphertext as one byte array.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int read_length;

            while ((read_length = inputStream.read(buf)) != -1) {
                bos.write(buf, 0, read_length);
            }
            // Decrypted with the "photo_IV" alias, the same alias encryptAES uses when a changed
            // head shot is saved below.
            byte[] decryptedPhotoBytes = KeyStoreHelper.getInstance(getActivity()).decryptAES(bos.toByteArray(), "photo_IV");
            Bitmap bitmap = BitmapFactory.decodeByteArray(decryptedPhotoBytes, 0, decryptedPhotoBytes.length);
            ivPhoto.setImageBitmap(bitmap);

            bos.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return view;
    }

    /**
     * Binds every view field; must run after inflation, and all ids come from
     * R.layout.fragment_labor.
     */
    private void findViews() {
        tvName = (TextView) view.findViewById(R.id.tvName);
        tvGender = (TextView) view.findViewById(R.id.tvGender);
        tvBloobType = (TextView) view.findViewById(R.id.tvBloobType);
        tvEmail = (TextView) view.findViewById(R.id.tvEmail);
        tvContactMobileTel = (TextView) view.findViewById(R.id.tvContactMobileTel);
        tvContactAddress = (TextView) view.findViewById(R.id.tvContactAddress);
        tvEmergencyName1 = (TextView) view.findViewById(R.id.tvEmergencyName1);
        tvEmergencyPhone1 = (TextView) view.findViewById(R.id.tvEmergencyPhone1);
        btnEditLabor = (Button) view.findViewById(R.id.btnEditLabor);
        btnDeleteLabor = (Button) view.findViewById(R.id.btnDeleteLabor);
        ivPhoto = (CircleImage) view.findViewById(R.id.ivPhoto);
        btnTakePhoto = (Button) view.findViewById(R.id.btnTakePhoto);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    }

    /**
     * Each secret is read with an empty default and then decrypted with its own IV alias; plain
     * values use defaults: "X" for photoTestResult, 0 for the count and "zh" for language.
     */
    private void loadSharedPreferences() {
        //讀取sharedPreferences裏的資料
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
        laborAccountJson = sharedPreferences.getString("laborAccount", "");
        // Decrypted with the "laborAccount_IV" alias, and the token below with "token_IV"; each
        // alias has to match the one its value was encrypted with.
        laborAccountJson = KeyStoreHelper.getInstance(getActivity()).decryptAES(laborAccountJson, "laborAccount_IV");
        token = sharedPreferences.getString("token", "");
        token = KeyStoreHelper.getInstance(getActivity()).decryptAES(token, "token_IV");
        // The default "X" is not "Y", so the camera stays blocked until a photo test result has
        // been stored.
        photoTestResult = sharedPreferences.getString("photoTestResult", "X");
        checkHeadShotCount = sharedPreferences.getInt("checkHeadShotCount", 0);

        SharedPreferences sharedPreferences2 = getActivity().getSharedPreferences("preference2", Context.MODE_PRIVATE);
        // Language lives in "preference2", so it survives both the full clear of "preference" and
        // the three-key removal done on unregister.
        language = sharedPreferences2.getString("language", "zh");
    }

    /**
     * Fills the profile views from laborAccount; onCreateView calls it only after the account has
     * been parsed.
     */
    private void showLaborInfo() {
        //顯示勞務帳戶裏的基本資料
        tvName.setText(laborAccount.getName());
        // Gender codes M, F and O map to Chinese labels; any other code leaves tvGender with its
        // layout text.
        switch (laborAccount.getGender()) {
            case "M":
                tvGender.setText("男");
                break;
            case "F":
                tvGender.setText("女");
                break;
            case "O":
                tvGender.setText("其他");
                break;
        }
        // Appends the blood-type suffix, so "A" is shown as "A型".
        tvBloobType.setText(laborAccount.getBloobType() + "型");
        tvEmail.setText(laborAccount.getEmailEncode());
        tvContactMobileTel.setText(laborAccount.getContactMobileTelEncode());
        // County and address are joined with no separator between them.
        tvContactAddress.setText(laborAccount.getContactCounty() + laborAccount.getContactAddressEncode());
        tvEmergencyName1.setText(laborAccount.getEmergencyName1());
        tvEmergencyPhone1.setText(laborAccount.getEmergencyPhone1());
    }

    //判斷該APP是否可以呼叫照相機程式
    private boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which an implicit
        // launch requires; the result is true when at least one camera activity matches.
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //要求開啟相機回傳的資料
        if (requestCode == TAKE_PICTURE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Reached only for a successful capture with request code 5; a cancelled camera
            // changes nothing here.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Sample size from a bounds-only pass; a 3000x4000 photo gets 8 and decodes at about
            // 375x500.
            options.inSampleSize = getImageScale(file.getPath());
            // decodeFile returns null when the file cannot be decoded; rotateToDegrees passes null
            // through and the bmp check below then skips encoding.
            Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), options);
            // The EXIF orientation is read from the original file, which must still exist, so this
            // runs before the file is deleted below.
            int degree = readPictureDegree(file.getPath());
            bmp = rotateToDegrees(bmp, degree);

            // Same account, token and language fields as the unregister request, with the photo
            // and count added below.
            JsonObject jsonParam = new JsonObject();
            jsonParam.addProperty("account", laborAccount.getAccount());
            jsonParam.addProperty("token", token);
            jsonParam.addProperty("language", language);

            // When bmp is null, encoding is skipped and photo_base64 keeps its earlier value
            // (empty before any capture), while the request is still sent.
            if (bmp != null) {
                try {
                    ByteArrayOutputStream photoStream = new ByteArrayOutputStream();
                    // JPEG at quality 100; lowering the quality shrinks the Base64 payload sent to
                    // the server.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, photoStream); //在此處設定圖片壓縮比(圖片品質)
                    byte[] photoBytes = photoStream.toByteArray();
                    // NO_WRAP leaves out line breaks, so the photo is one unbroken string value in
                    // the JSON body.
                    photo_base64 = Base64.encodeToString(photoBytes, Base64.NO_WRAP);
                    photoStream.close();
                    // The temporary file is removed only after encoding succeeded; on an
                    // IOException it stays.
                    file.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Incremented before sending, so the first capture after a reset sends count 1.
            checkHeadShotCount += 1;
            jsonParam.addProperty("photo_base64", photo_base64);
            jsonParam.addProperty("count", checkHeadShotCount);
            // jsonOut is also captured by the change flow below and resent unchanged, photo and
            // count included.
            String jsonOut = jsonParam.toString();

            //呼叫api確認拍照的大頭照
            try {
                // POSTs the capture to the head-shot check endpoint, with the same button locking
                // as the unregister request.
                checkHeadShotTask = new CommonTask(getActivity(), "https://203.0.113.10/OSC/public/service/virtualOsCard/checkHeadShot", "POST", jsonOut, new CommonTask.OnTaskListener() {
                    @Override
                    public void onStart() {
                        btnTakePhoto.setClickable(false);
                        btnEditLabor.setClickable(false);
                        btnDeleteLabor.setClickable(false);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(String s) {
                        btnTakePhoto.setClickable(true);
                        btnEditLabor.setClickable(true);
                        btnDeleteLabor.setClickable(true);
                        progressBar.setVisibility(View.GONE);

                        JsonObject jsonObject = gson.fromJson(s, JsonObject.class);

                        String status = jsonObject.get("status").getAsString();
                        String message = jsonObject.get("message").getAsString();

                        // Status "0": the check did not pass; the count is persisted and the
                        // server's message is shown.
                        if ("0".equals(status)) {
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
                            // At the fifth failed check the photo test is revoked: for example,
                            // stored count 4, capture makes 5, status "0" resets it to 0 and sets
                            // "I", so the next tap opens the test dialog; at count 3 the value 3
                            // is just saved.
                            if (checkHeadShotCount >= 5) {
                                checkHeadShotCount = 0;
                                photoTestResult = "I";
                                // Field and preferences are updated together so that this view and
                                // a recreated one agree.
                                sharedPreferences.edit().putString("photoTestResult", "I").putInt("checkHeadShotCount", 0).apply();
                            } else
                                sharedPreferences.edit().putInt("checkHeadShotCount", checkHeadShotCount).apply();

                            CustomDialog confirmDialog = new CustomDialog(getActivity(), message);
                            confirmDialog.show();
                            confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    confirmDialog.dismiss();
                                }

                                @Override
                                public void doCancel() {
                                }
                            });
                        } else if ("2".equals(status)) {
                            // Status "2": after confirmation, same local wipe and return to login
                            // as in the unregister flow.
                            CustomDialog confirmDialog = new CustomDialog(getActivity(), message);
                            confirmDialog.show();
                            confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    //把存在手機裏的資料刪除
                                    SharedPreferences sharedPreferences_user = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
                                    sharedPreferences_user.edit().clear().apply();
                                    KeyStoreHelper.getInstance(getActivity()).deleteKey();
                                    confirmDialog.dismiss();
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                    getActivity().finish();
                                }

                                @Override
                                public void doCancel() {

                                }
                            });
                        } else {
                            // Any other status means the check passed: the counter is reset in
                            // memory and in preferences, and the user is asked whether to replace
                            // the head shot.
                            checkHeadShotCount = 0;

                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
                            sharedPreferences.edit().putInt("checkHeadShotCount", 0).apply();

                            // The change request is sent only from doConfirm; doCancel closes the
                            // dialog and keeps the current photo.
                            CustomDialog confirmDialog = new CustomDialog(getActivity(), message, true);
                            confirmDialog.show();
                            confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    confirmDialog.dismiss();
                                    //呼叫api更換大頭照
                                    try {
                                        // Sends the same body as the check to the change endpoint,
                                        // so the server receives exactly the photo it has just
                                        // checked.
                                        changeHeadShotTask = new CommonTask(getActivity(), "https://203.0.113.10/OSC/public/service/virtualOsCard/changeHeadShot", "POST", jsonOut, new CommonTask.OnTaskListener() {
                                            @Override
                                            public void onStart() {
                                                btnTakePhoto.setClickable(false);
                                                btnEditLabor.setClickable(false);
                                                btnDeleteLabor.setClickable(false);
                                                progressBar.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onSuccess(String s) {
                                                btnTakePhoto.setClickable(true);
                                                btnEditLabor.setClickable(true);
                                                btnDeleteLabor.setClickable(true);
                                                progressBar.setVisibility(View.GONE);

                                                JsonObject jsonObject = gson.fromJson(s, JsonObject.class);

                                                String status = jsonObject.get("status").getAsString();
                                                String message = jsonObject.get("message").getAsString();

                                                // Status "0": the change was refused; only the
                                                // message is shown and the displayed photo stays.
                                                if ("0".equals(status)) {
                                                    CustomDialog confirmDialog = new CustomDialog(getActivity(), message);
                                                    confirmDialog.show();
                                                    confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                                        @Override
                                                        public void doConfirm() {
                                                            confirmDialog.dismiss();
                                                        }

                                                        @Override
                                                        public void doCancel() {
                                                        }
                                                    });
                                                } else if ("2".equals(status)) {
                                                    // Status "2": same wipe and return to login as the
                                                    // other requests.
                                                    CustomDialog confirmDialog = new CustomDialog(getActivity(), message);
                                                    confirmDialog.show();
                                                    confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                                        @Override
                                                        public void doConfirm() {
                                                            //把存在手機裏的資料刪除
                                                            SharedPreferences sharedPreferences_user = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
                                                            sharedPreferences_user.edit().clear().apply();
                                                            KeyStoreHelper.getInstance(getActivity()).deleteKey();
                                                            confirmDialog.dismiss();
                                                            startActivity(new Intent(getActivity(), LoginActivity.class));
                                                            getActivity().finish();
                                                        }

                                                        @Override
                                                        public void doCancel() {

                                                        }
                                                    });
                                                } else {
                                                    //更換新的大頭照
                                                    try {
                                                        // Any other status applies the change: the photo is
                                                        // decoded from photo_base64, the field holding the
                                                        // last captured image.
                                                        byte[] photoBytes = Base64.decode(photo_base64, Base64.DEFAULT);
                                                        Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                                                        ivPhoto.setImageBitmap(bitmap);

                                                        // The accepted photo is re-encoded as PNG, encrypted
                                                        // with "photo_IV" and written over the private
                                                        // "photo.png" that onCreateView reads; loadPhoto on
                                                        // MainActivity follows the write and is skipped if
                                                        // any step throws.
                                                        if (bitmap != null) {
                                                            FileOutputStream fos = getActivity().openFileOutput("photo.png", Context.MODE_PRIVATE);
                                                            ByteArrayOutputStream photoStream = new ByteArrayOutputStream();
                                                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, photoStream);
                                                            byte[] encryptedPhoto = KeyStoreHelper.getInstance(getActivity()).encryptAES(photoStream.toByteArray(), "photo_IV");
                                                            fos.write(encryptedPhoto);
                                                            fos.flush();
                                                            photoStream.close();
                                                            fos.close();
                                                        }
                                                        ((MainActivity) getActivity()).loadPhoto();
                                                    } catch (Exception e) {
                                                        // A failed save is only logged; the message dialog
                                                        // below is shown either way.
                                                        Log.e(TAG, e.toString());
                                                    }

                                                    CustomDialog confirmDialog = new CustomDialog(getActivity(), message);
                                                    confirmDialog.show();
                                                    confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                                        @Override
                                                        public void doConfirm() {
                                                            confirmDialog.dismiss();
                                                        }

                                                        @Override
                                                        public void doCancel() {
                                                        }
                                                    });
                                                }
                                            }
                                        });

                                        // Started from inside the confirmation handler, after the
                                        // check reply has been processed.
                                        changeHeadShotTask.execute();

                                    } catch (Exception e) {
                                        // A failure to build the change task is only logged, with
                                        // no dialog shown.
                                        Log.e(TAG, e.toString());
                                    }
                                }

                                @Override
                                public void doCancel() {
                                    confirmDialog.dismiss();
                                }
                            });
                        }
                    }
                });

                // Starts the check; the rest of the flow runs in the listener above.
                checkHeadShotTask.execute();

            } catch (Exception e) {
                // A failure to build or start the check task shows the system-error dialog.
                Log.e(TAG, e.toString());
                CustomDialog confirmDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
                confirmDialog.show();
                confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        confirmDialog.dismiss();
                    }

                    @Override
                    public void doCancel() {
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the request code passed to requestPermissions in the photo button handler. An
        // empty grantResults is an interrupted request, and nothing happens.
        if (requestCode == 1 && grantResults.length > 0) {
            // The camera launch needs every requested permission; a single denial makes
            // checkResult false.
            boolean checkResult = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED)
                    checkResult = false;
            }

            // These flags decide whether a denial sends the user to system settings or simply ends
            // silently.
            boolean cameraAskable, storageAskable;

            // On Android 13 and above only CAMERA was requested, so its rationale flag alone
            // decides and storage counts as askable; older levels check both through
            // Util.canAskPermission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                cameraAskable = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA);
                storageAskable = true;
            } else {
                cameraAskable = Util.canAskPermission(getActivity(), Manifest.permission.CAMERA);
                storageAskable = Util.canAskPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // A denial where some permission can no longer be asked leads to the settings dialog;
            // a denial that can still be asked does nothing, and the next tap asks again.
            if (!checkResult && (!cameraAskable || !storageAskable)) {
                CustomDialog confirmDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_permissionDeny), true);
                confirmDialog.show();
                confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        confirmDialog.dismiss();
                        Util.goToSystemSetting(getActivity());
                    }

                    @Override
                    public void doCancel() {
                        confirmDialog.dismiss();
                    }
                });
            } else {
                // All granted: launches the camera the same way as the button handler.
                if (checkResult) {
                    try {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Same capture path as in the button handler; onActivityResult reads this
                        // field.
                        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        file = new File(file, "tempPhoto.jpg");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file));
                        intent.putExtra("android.intent.extras.CAMERA_FACING", 1); //呼叫前置攝影機
                        if (isIntentAvailable(getActivity(), intent))
                            startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
                        else
                            Toast.makeText(getActivity(), "no camera apps found", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        CustomDialog confirmDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
                        confirmDialog.show();
                        confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                            @Override
                            public void doConfirm() {
                                confirmDialog.dismiss();
                            }

                            @Override
                            public void doCancel() {
                            }
                        });
                    }
                }
            }
        }
    }

    //取得程式蒐集到的Bitmap圖片壓縮比例
    private int getImageScale(String path) {
        // Example: a 3000x4000 image tries 1, 2 and 4 while the width stays at or above 640, and
        // returns 8, where 375 and 500 are both under their limits.
        int scale = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode: only outWidth and outHeight are filled and no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The test uses >=, so an image exactly 640 wide is still halved; the scale is always a
        // power of two.
        while (options.outWidth / scale >= MAX_IMAGE_WIDTH || options.outHeight / scale >= MAX_IMAGE_HEIGHT) {
            scale *= 2;
        }
        return scale;
    }

    //將圖片旋轉角度
    private static Bitmap rotateToDegrees(Bitmap bitmap, float degrees) {
        // A photo that could not be decoded stays null.
        if (bitmap == null) {
            return null;
        }
        // Rotation about the origin; createBitmap with filtering turns a 480x640 image rotated 90
        // degrees into 640x480.
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    //透過讀取圖片的 EXIF 屬性詢問圖片旋轉角度
    private static int readPictureDegree(String path) {
        ExifInterface exifInterface;
        try {
            exifInterface = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

        // A missing orientation tag falls back to ORIENTATION_NORMAL and so to 0 degrees.
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        // Any other orientation, including flipped or transposed values, yields 0, so no mirroring
        // is applied.
        return 0;
    }

    @Override
    public void onDestroy() {
        // Each running request is cancelled and cleared when the fragment is destroyed; those
        // running when it pauses end as usual. A later tap always builds a new task.
        if (checkHeadShotTask != null) {
            checkHeadShotTask.cancel(true);
            checkHeadShotTask = null;
        }

        if (changeHeadShotTask != null) {
            changeHeadShotTask.cancel(true);
            changeHeadShotTask = null;
        }

        if (unregisterLaborTask != null) {
            unregisterLaborTask.cancel(true);
            unregisterLaborTask = null;
        }

        // The parent onDestroy runs only after all pending requests have been cancelled.
        super.onDestroy();
    }

}
