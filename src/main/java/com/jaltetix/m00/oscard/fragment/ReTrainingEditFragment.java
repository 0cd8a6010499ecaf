/*
 * Lets the user create or edit one retraining record (name, date, organizer, hours and up to six
 * attached pictures) and send it to the service. When the fragment's arguments carry a uuid,
 * onCreateView loads that record through getReTrainingInfo and fills the form; an empty uuid
 * starts a blank ReTrainingInfo instead. Picked pictures are uploaded straight away in
 * onActivityResult, and the file keys that come back are added to reTrainingInfo's file list,
 * which FileAdapter shows in the grid. Saving sends the form and those keys. The static year,
 * month, day and tvTrDate are shared between this fragment and DatePickerFragment, so a picked
 * date reaches the on-screen text.
 */
package com.jaltetix.m00.oscard.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.main.CustomDialog;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.model.FileUploadMeta;
import com.jaltetix.m00.oscard.model.LaborAccount;
import com.jaltetix.m00.oscard.model.MyGridView;
import com.jaltetix.m00.oscard.model.ReTrainingInfo;
import com.jaltetix.m00.oscard.task.CommonTask;
import com.jaltetix.m00.oscard.task.ImageTask;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Each server reply is handled the same way: status "0" shows the message and stops, status "2"
 * clears the stored login and opens LoginActivity, and any other status is treated as success.
 */
public class ReTrainingEditFragment extends Fragment {
    private static final String TAG = "LaborEditFragment";


    private final static int GET_IMAGE_REQUEST_CODE = 4; //選取圖檔請求碼
    /**
     * Month is zero-based, as Calendar.MONTH returns it. These three fields are static, so every
     * instance and the date dialog read and write the same values.
     */
    private static int year;
    private static int month;
    private static int day;
    private List<String> uploadList;
    private View view;
    /**
     * An empty uuid means a new record. It decides whether onCreateView loads anything and whether
     * saving calls the add endpoint or the save endpoint.
     */
    private String uuid = "";
    private EditText etTrName;
    /**
     * Static because updateDateInfo is static and is called from DatePickerFragment.onDateSet. It
     * holds the view from the most recently created instance until that instance is destroyed.
     */
    private static TextView tvTrDate;
    private EditText etOrganizer;
    private EditText etTrHour;
    private TextView focusPoint;
    private Button btnUpload;
    private GridView gvFile;
    private Button btnSaveReTraining;
    private ProgressBar progressBar;

    private String token;
    private String language;
    /**
     * Decoded from the encrypted preference in onCreateView. Every request reads its account from
     * here, and a successful save writes an updated copy back to the preferences.
     */
    private LaborAccount laborAccount;
    private String laborAccountJson;
    private Gson gson;

    /**
     * Stays null while an existing record is loading, and stays null if that load never succeeds.
     * Both the save button and onActivityResult return early in that case.
     */
    private ReTrainingInfo reTrainingInfo;

    /**
     * The request tasks are kept in fields so that onDestroy can cancel any that are still
     * pending.
     */
    private CommonTask getLaborReTrainingTask;
    private CommonTask saveLaborReTrainingTask;
    private CommonTask uploadTask;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_retraining_edit, container, false);
        // The date format applies to both directions: parsing trDate in the loaded record and
        // writing dates when laborAccount is serialized back to the preferences.
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        findViews();
        // Must run before the fromJson call below, because it fills laborAccountJson and token.
        // getReTrainingInfo in turn needs laborAccount, so the order of these calls matters.
        loadSharedPreferences();
        laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);
        // Sets the shared date to today so the picker opens there for a new record. The text view
        // is only rewritten after a record loads or a date is picked.
        initCalendar(new Date());
        Bundle bundle = getArguments();
        if (bundle != null)
            uuid = bundle.getString("uuid", "");

        if (!"".equals(uuid))
            getReTrainingInfo();
        else
            reTrainingInfo = new ReTrainingInfo();

        //點選上傳附件
        btnUpload.setOnClickListener(view -> {
            // A fresh list for each pick, so an upload sends only the pictures chosen this time,
            // never leftovers from an earlier pick.
            uploadList = new ArrayList<>();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT); //Intent.ACTION_GET_CONTENT開啟檔案管理員
            intent.addCategory(Intent.CATEGORY_OPENABLE); //只能打开可以用InputStream打开的资源的方式打开
            intent.setType("image/*"); //過濾只能打開圖片的檔案管理員
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); //開放多檔選取
            startActivityForResult(intent, GET_IMAGE_REQUEST_CODE); //Result方法進行回傳
        });

        //點選選取日期
        tvTrDate.setOnClickListener(view -> {
            //透過DialogFragment實現選取日期畫面
            DialogFragment newFragment = new DatePickerFragment();
            // The dialog goes through the activity's fragment manager. Its result reaches this
            // screen only through the shared static fields and updateDateInfo.
            newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            // Moves focus onto focusPoint, away from whichever field held it before the dialog
            // opened.
            focusPoint.requestFocus();
        });

        //點選儲存按鈕
        btnSaveReTraining.setOnClickListener(view -> {
            // A record that is still loading, or whose load failed, has nothing to save yet.
            if (reTrainingInfo == null)
                return;
            if (Util.networkConnected(getActivity())) {
                JsonObject body = new JsonObject();
                body.addProperty("account", laborAccount.getAccount());
                body.addProperty("token", token);
                body.addProperty("language", language);
                body.addProperty("uuid", uuid);
                body.addProperty("trName", etTrName.getText().toString());
                body.addProperty("trDate", tvTrDate.getText().toString());
                body.addProperty("organizer", etOrganizer.getText().toString());
                // An empty hours field is sent as 0. Any other text is parsed as a decimal
                // integer.
                int trHour = Integer.parseInt(!etTrHour.getText().toString().equals("") ?
                        etTrHour.getText().toString() : "0");
                body.addProperty("trHour", trHour);
                List<String> fileList = new ArrayList<>();
                // The keys sent here come from reTrainingInfo's file list. That list gains entries
                // from the upload reply and can lose them through the grid's delete icon.
                for (FileUploadMeta meta : reTrainingInfo.getFiles()) {
                    fileList.add(meta.getFileId());
                }
                body.add("fileKeyList", gson.toJsonTree(fileList));
                String jsonBody = body.toString();
                try {
                    // An empty uuid posts to addLaborReTraining; any other uuid posts to
                    // saveLaborReTraining with the same body.
                    saveLaborReTrainingTask = new CommonTask(getActivity(), "https://203.0.113.10/OSC/public/service" +
                            (("".equals(uuid)) ? "/virtualOsCard/addLaborReTraining" : "/virtualOsCard/saveLaborReTraining")
                            , "POST", jsonBody, new CommonTask.OnTaskListener() {

                        @Override
                        public void onStart() {
                            // Both buttons are blocked while the request runs, so a save and an
                            // upload never overlap from this screen. onSuccess unblocks them
                            // again.
                            btnSaveReTraining.setClickable(false);
                            btnUpload.setClickable(false);
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(String result) {
                            btnSaveReTraining.setClickable(true);
                            btnUpload.setClickable(true);
                            progressBar.setVisibility(View.GONE);
                            JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                            String status = jsonObject.get("status").getAsString();
                            String message = jsonObject.get("message").getAsString();
                            if ("0".equals(status)) {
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
                                return;
                            }

                            if ("2".equals(status)) {
                                CustomDialog dialog = new CustomDialog(getActivity(), message);
                                dialog.show();
                                dialog.setClickListener(new CustomDialog.ClickListenerInterface() {

                                    @Override
                                    public void doConfirm() {
                                        // Only the "preference" store is cleared. The language in
                                        // "preference2" survives and is still used after the next
                                        // login.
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
                                return;
                            }

                            try {
                                // The service returns a new reTrainingBeginDate as yyyy-MM-dd
                                // text. The account is re-serialized, encrypted under the
                                // "laborAccount_IV" alias and stored again, so other screens see
                                // the new date. A date that fails to parse is only logged, and the
                                // success dialog still appears.
                                laborAccount.setReTrainingBeginDate(new SimpleDateFormat("yyyy-MM-dd").parse(jsonObject.get("reTrainingBeginDate").getAsString()));
                                getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE).edit().putString("laborAccount",
                                        KeyStoreHelper.getInstance(getActivity()).encryptAES(gson.toJson(laborAccount), "laborAccount_IV"))
                                        .apply();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }


                            CustomDialog dialog = new CustomDialog(getActivity(), message);
                            dialog.show();
                            dialog.setClickListener(new CustomDialog.ClickListenerInterface() {

                                @Override
                                public void doConfirm() {
                                    // After a successful save, confirming the dialog returns to
                                    // the retraining list.
                                    dialog.dismiss();
                                    ((MainActivity) getActivity()).switchFragment(R.string.nav_side_listReTraining, new ListReTrainingFragment());
                                }

                                @Override
                                public void doCancel() {

                                }
                            });
                        }
                    });
                    saveLaborReTrainingTask.execute();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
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
                }
            } else {
                CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_NoNetwork));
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
            }
        });

        return view;
    }

    //初始化view元件
    private void findViews() {
        focusPoint = view.findViewById(R.id.focusPoint);
        etTrName = view.findViewById(R.id.etTrName);
        tvTrDate = view.findViewById(R.id.tvTrDate);
        etOrganizer = view.findViewById(R.id.etOrganizer);
        etTrHour = view.findViewById(R.id.etTrHour);
        btnSaveReTraining = view.findViewById(R.id.btnSaveReTraining);
        btnUpload = view.findViewById(R.id.btnUpload);
        gvFile = view.findViewById(R.id.gvFile);
        progressBar = view.findViewById(R.id.progressBar);
    }

    //讀取SharedPreferences
    private void loadSharedPreferences() {
        SharedPreferences sp1 = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Both values are stored AES-encrypted. Each is decrypted with its own IV alias, matching
        // the alias used when the account is written back after a save.
        laborAccountJson = KeyStoreHelper.getInstance(getActivity()).decryptAES(sp1.getString("laborAccount", ""), "laborAccount_IV");
        token = KeyStoreHelper.getInstance(getActivity()).decryptAES(sp1.getString("token", ""), "token_IV");
        SharedPreferences sp2 = getActivity().getSharedPreferences("preference2", Context.MODE_PRIVATE);
        // Read from a separate "preference2" store with "zh" as the default, so it is unaffected
        // when "preference" is cleared.
        language = sp2.getString("language", "zh");

    }


    //顯示更新後的日期資訊
    private static void updateDateInfo() {
        // The zero-based month is shifted by one before printing. For example, month 2 and day 5
        // give "-03-05" after the year.
        tvTrDate.setText(year + "-" + padToTwoDigits(month + 1) + "-" + padToTwoDigits(day));
    }

    //個位數前補0
    private static String padToTwoDigits(int num) {
        // Only values below 10 get a leading zero. For example, 7 becomes "07" and 12 stays "12".
        // The result is meant for month and day values.
        if (num >= 10)
            return String.valueOf(num);
        return "0" + String.valueOf(num);
    }

    //設定年、月、日
    private static void initCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // These writes replace the shared values used by the next date dialog and by
        // updateDateInfo.
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
    }

    //獲取重訓資料
    private ReTrainingInfo getReTrainingInfo() {
        // The request is asynchronous. The form, the shared date and the file grid are filled
        // later in onSuccess, not by the time this method returns.
        if (Util.networkConnected(getActivity())) {
            JsonObject body = new JsonObject();
            body.addProperty("account", laborAccount.getAccount());
            body.addProperty("token", token);
            body.addProperty("language", language);
            body.addProperty("uuid", uuid);
            String jsonBody = body.toString();

            try {
                getLaborReTrainingTask = new CommonTask(getActivity(), "https://203.0.113.10/OSC/public/service" + "/virtualOsCard/getLaborReTraining"
                        , "POST", jsonBody, new CommonTask.OnTaskListener() {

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
                        // Status "0" here sends the user back to the list, because there is no
                        // record to edit.
                        if ("0".equals(status)) {
                            CustomDialog dialog = new CustomDialog(getActivity(), message);
                            dialog.show();
                            dialog.setClickListener(new CustomDialog.ClickListenerInterface() {

                                @Override
                                public void doConfirm() {
                                    dialog.dismiss();
                                    ((MainActivity) getActivity()).switchFragment(R.string.nav_side_listReTraining, new ListReTrainingFragment());
                                }

                                @Override
                                public void doCancel() {

                                }
                            });
                            return;
                        }

                        if ("2".equals(status)) {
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
                            return;
                        }

                        // The record arrives as a JSON string inside the reply, so it is parsed a
                        // second time into ReTrainingInfo.
                        String jsonLaborReTraining = jsonObject.get("laborReTraining").getAsString();

                        reTrainingInfo = gson.fromJson(jsonLaborReTraining, ReTrainingInfo.class);

                        etTrName.setText(reTrainingInfo.getTrName());
                        etOrganizer.setText(reTrainingInfo.getOrganizer());
                        etTrHour.setText(reTrainingInfo.getTrHr());
                        // The loaded trDate becomes the shared date. The text view then shows it,
                        // and the date dialog opens on it.
                        initCalendar(reTrainingInfo.getTrDate());
                        updateDateInfo();

                        // The adapter is given the record's own file list, which later uploads
                        // extend and the delete icon shrinks.
                        gvFile.setAdapter(new FileAdapter(getActivity(), reTrainingInfo.getFiles()));
                    }
                });
                getLaborReTrainingTask.execute();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        } else {
            CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_NoNetwork));
            dialog.show();
            dialog.setClickListener(new CustomDialog.ClickListenerInterface() {

                @Override
                public void doConfirm() {
                    dialog.dismiss();
                    ((MainActivity) getActivity()).switchFragment(R.string.nav_side_listReTraining, new ListReTrainingFragment());
                }

                @Override
                public void doCancel() {

                }
            });
        }

        // This returns the field as it stands when the request has only been started: null for a
        // first load.
        return reTrainingInfo;
    }

    //取得檔案預覽縮圖
    private void setFilePreview(ImageView iv, FileUploadMeta file) {
        if (Util.networkConnected(getActivity())) {
            JsonObject body = new JsonObject();
            body.addProperty("account", laborAccount.getAccount());
            body.addProperty("token", token);
            body.addProperty("photoId", file.getFileId());
            // Asks for a thumbnail a quarter of the screen width. For example, a screen 1080
            // pixels wide requests 270.
            body.addProperty("imageSize", getResources().getDisplayMetrics().widthPixels / 4);
            String jsonBody = body.toString();
            ImageTask task;
            try {
                task = new ImageTask(getActivity(), "https://203.0.113.10/OSC/public/service" + "/virtualOsCard/getFilePreview",
                        "POST", jsonBody, new ImageTask.OnTaskListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(Bitmap bmp) {
                        try {
                            iv.setImageBitmap(bmp);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] bytes = baos.toByteArray();
                            // The thumbnail is kept as Base64 on the file entry. The next getView
                            // then decodes it locally and sends no new request.
                            file.setPhoto_base64(Base64.encodeToString(bytes, Base64.NO_WRAP));
                            baos.close();
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }

                    }
                });
                task.execute();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }


    //選取圖檔後上傳
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for this fragment's image request are handled, and a cancelled pick, missing
        // data or a record that has not loaded does nothing.
        if (requestCode == GET_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK &&
                null != data && reTrainingInfo != null) {
            JsonObject body = new JsonObject();
            body.addProperty("account", laborAccount.getAccount());
            body.addProperty("token", token);
            body.addProperty("language", language);
            if (data.getData() != null) { //單選
                // A single pick is refused when it would exceed six files. With 5 files already,
                // 5+1=6 passes; with 6 files, 7 is refused.
                if (reTrainingInfo.getFiles().size() + 1 > 6) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.msg_overSixPic), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    Bitmap bmp = Util.getScaleBitmap(data.getData(), getActivity().getContentResolver());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] bytes = baos.toByteArray();
                    uploadList.add(Base64.encodeToString(bytes, Base64.NO_WRAP));
                    baos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A picture that cannot be read is reported, and nothing is uploaded.
                    Util.showToast(getActivity(), R.string.msg_systemError);
                    return;
                }
            } else { //多選
                // A multi-pick is limited to two items, and a result with neither data nor clip
                // data is turned away with the same dialog.
                if (data.getClipData() == null || data.getClipData().getItemCount() > 2) {
                    CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_oneTimeUploadLimit));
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
                    return;
                }
                // This check adds 2 whatever the number of clip items. With 5 files, even a single
                // clip item gives 7 and is refused.
                if (reTrainingInfo.getFiles().size() + 2 > 6) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.msg_overSixPic), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        Uri imageUri = data.getClipData().getItemAt(i).getUri();
                        // Each picture is scaled by Util.getScaleBitmap, then re-encoded as JPEG
                        // at quality 100 and added as Base64 text in pick order.
                        Bitmap bmp = Util.getScaleBitmap(imageUri, getActivity().getContentResolver());
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] bytes = baos.toByteArray();
                        uploadList.add(Base64.encodeToString(bytes, Base64.NO_WRAP));
                        baos.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A picture that cannot be read is reported, and nothing is uploaded.
                    Util.showToast(getActivity(), R.string.msg_systemError);
                    return;
                }
            }
            // The list is sent whole as "uploadList". The reply's keys are matched to it by
            // position.
            body.add("uploadList", gson.toJsonTree(uploadList));

            String jsonBody = body.toString();
            try {
                uploadTask = new CommonTask(getActivity(), "https://203.0.113.10/OSC/public/service" + "/virtualOsCard/uploadFile"
                        , "POST", jsonBody, new CommonTask.OnTaskListener() {

                    @Override
                    public void onStart() {
                        btnUpload.setClickable(false);
                        btnSaveReTraining.setClickable(false);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(String result) {
                        btnUpload.setClickable(true);
                        btnSaveReTraining.setClickable(true);
                        progressBar.setVisibility(View.GONE);
                        JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                        String status = jsonObject.get("status").getAsString();
                        String message = jsonObject.get("message").getAsString();
                        if ("0".equals(status)) {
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
                            return;
                        }

                        if ("2".equals(status)) {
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
                            return;
                        }

                        Type type = new TypeToken<List<String>>() {
                        }.getType();
                        // fileKeyList comes back as a JSON array held inside a string, so it is
                        // parsed again into a list of strings.
                        List<String> fileKeyList = gson.fromJson(jsonObject.get("fileKeyList").getAsString(), type);
                        // Keys are paired with the uploaded images by index. The first key goes
                        // with the first Base64 string, and so on, so the reply must list keys in
                        // upload order.
                        int j = 0;
                        for (String base64 : uploadList) {
                            FileUploadMeta f = new FileUploadMeta();
                            f.setFileId(fileKeyList.get(j));
                            // Setting the Base64 now lets the grid show the picture without
                            // fetching a preview.
                            f.setPhoto_base64(base64);
                            reTrainingInfo.getFiles().add(f);
                            j++;
                        }
                        // A new adapter is set rather than notifying the old one. For a new record
                        // this is also where the grid first gets an adapter.
                        gvFile.setAdapter(new FileAdapter(getActivity(), reTrainingInfo.getFiles()));
                    }
                });

                uploadTask.execute();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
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
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pending requests are cancelled on destroy so their callbacks do not touch this fragment's
        // views after it leaves; those running when it pauses end as usual. Fields are cleared so
        // nothing is cancelled twice.
        if (saveLaborReTrainingTask != null) {
            saveLaborReTrainingTask.cancel(true);
            saveLaborReTrainingTask = null;
        }
        if (getLaborReTrainingTask != null) {
            getLaborReTrainingTask.cancel(true);
            getLaborReTrainingTask = null;
        }
        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
        // The static field no longer holds this fragment's view.
        tvTrDate = null;
        // Runs after the tasks are cancelled and the static view is cleared.
        super.onDestroy();
    }

    //設置適配器
    public class FileAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private List<FileUploadMeta> files;

        private FileAdapter(Context context, List<FileUploadMeta> files) {
            // Keeps the list it is given, with no copy made here. Removals through the delete icon
            // change that same list.
            this.files = files;
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because entries carry no other numeric id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated once and then reused. The ViewHolder in the tag saves repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.gridview_file, parent, false);
                holder = new ViewHolder();
                holder.ivFilePreview = convertView.findViewById(R.id.ivFilePreview);
                holder.ivDeleteIcon = convertView.findViewById(R.id.ivDeleteIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // While the grid reports isOnMeasure, the row comes back without being bound, so no
            // image is decoded and no preview is requested during that pass.
            if (((MyGridView) parent).isOnMeasure) {
                return convertView;
            }

            FileUploadMeta fileMeta = files.get(position);
            // A cached Base64 image takes priority. Only entries without one and with a jpg, jpeg,
            // gif or png extension fetch a preview from the service. Any other file gets the
            // generic picture icon.
            if (fileMeta.getPhoto_base64() != null) {
                byte[] decodedString = Base64.decode(fileMeta.getPhoto_base64(), Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                holder.ivFilePreview.setImageBitmap(bmp);
            } else if ("jpg".equals(fileMeta.getExtension()) ||
                    "jpeg".equals(fileMeta.getExtension()) ||
                    "gif".equals(fileMeta.getExtension()) ||
                    "png".equals(fileMeta.getExtension())) {
                // The preview request fills the row's ImageView when it returns and caches the
                // image on fileMeta. If the row is reused in the meantime, the image lands in
                // whatever row that view now shows.
                setFilePreview(holder.ivFilePreview, fileMeta);
            } else {
                holder.ivFilePreview.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pic_file));
            }

            //點選刪除
            holder.ivDeleteIcon.setOnClickListener(v -> {
                //將列表中對應該圖檔資料的項目刪除
                files.remove(position);
                // The removal affects the list shared with reTrainingInfo when getFiles() returns
                // its own list, so the deleted key is left out of the next save.
                notifyDataSetChanged(); //更新gridview
            });

            return convertView;
        }

        private class ViewHolder {
            ImageView ivFilePreview, ivDeleteIcon;
        }
    }

    //選取日期視窗
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        // 以目前設定的日期開啟選取視窗
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog opens on the shared static date: today, or the loaded trDate, or the date
            // picked last.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int tempYear, int tempMonth, int tempDay) {
            // The picker reports a zero-based month, the same as Calendar, so it is stored as is.
            // updateDateInfo adds one when printing.
            year = tempYear;
            month = tempMonth;
            day = tempDay;
            updateDateInfo();
        }
    }
}
