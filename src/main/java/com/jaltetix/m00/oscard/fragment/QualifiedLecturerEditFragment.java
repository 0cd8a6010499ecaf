/*
 * Lets a signed-in user view and edit their qualified-lecturer application (service place, resume
 * and supporting images) and submit it to the backend. On creation it decrypts the account, token
 * and lecturer info from SharedPreferences and sets the screen's editability from the review
 * status. Picking images uploads them at once as base64 JPEGs; the returned file keys are appended
 * to the shared qualifiedLecturerInfo file list, which the grid adapter shows and edits in place.
 * Saving sends the text fields plus the file keys then in that list, and on success writes the
 * updated info back, encrypted, to preferences. Server status "0" shows a message and "2" forces a
 * logout; any other status counts as success.
 */
package com.jaltetix.m00.oscard.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.jaltetix.m00.oscard.model.QualifiedLecturerInfo;
import com.jaltetix.m00.oscard.task.CommonTask;
import com.jaltetix.m00.oscard.task.ImageTask;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

//合格講師資格上傳
public class QualifiedLecturerEditFragment extends Fragment {
  private static final String TAG = "QualifiedLecturerEditFragment";
  private View view;
  /**
   * Tags the image-picker request so onActivityResult handles only results from the upload button.
   */
  private static final int GET_IMAGE_REQUEST_CODE = 4;
  /**
   * Both task fields are kept so onDestroy can cancel a request still running.
   */
  private CommonTask saveQualifiedLecturerTask;
  private CommonTask uploadTask;
  private String laborAccountJson, qualifiedLecturerInfoJson, token, language;
  private LaborAccount laborAccount;
  private Gson gson;
  /**
   * Shared state: upload success appends to its file list, grid deletes remove from the same list,
   * and save sends and persists it.
   */
  private QualifiedLecturerInfo qualifiedLecturerInfo;
  private TextView tvStatus;
  private EditText etServicePlace, etResume;
  private Button btnUpload, btnSaveQualifiedLecturer;
  private GridView gvFile;
  /**
   * Base64 JPEGs from the current picker selection only; it is recreated on each upload click, and
   * onActivityResult appends to it without creating it.
   */
  private List<String> uploadList;
  private ProgressBar progressBar;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.fragment_qualifiedlecturer_edit, container, false);
    // The same Gson parses the stored JSON and later writes the info back to preferences, so Date
    // fields keep the yyyy-MM-dd format both ways.
    gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
    findViews();
    //讀取SharedPreferences的資料
    loadSharedPreferences();
    // 讀取laborAccount
    laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);
    // An empty decrypted string leaves qualifiedLecturerInfo null.
    qualifiedLecturerInfo = "".equals(qualifiedLecturerInfoJson) ? null : gson.fromJson(qualifiedLecturerInfoJson, QualifiedLecturerInfo.class);
    //設定顯示內容
    showQualifiedLecturerInfo();

    //上傳綁定事件
    btnUpload.setOnClickListener(v -> {
      //每次點選上傳需將暫存資料清掉
      uploadList =  new ArrayList<>();
      // GET_CONTENT with CATEGORY_OPENABLE asks for images that can be opened as streams through
      // the content resolver.
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      // With multiple selection allowed, a multi-pick comes back in ClipData rather than
      // getData(), which is why onActivityResult has two branches.
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      //啟動Gallery選取圖片
      startActivityForResult(intent, GET_IMAGE_REQUEST_CODE);
    });

    //儲存合格講師資料綁定事件
    btnSaveQualifiedLecturer.setOnClickListener(v -> {
      //檢查網路狀態
      if (Util.networkConnected(getActivity())) {
        final JsonObject body = new JsonObject();
        body.addProperty("account", laborAccount.getAccount());
        //傳送token
        body.addProperty("token", token);
        body.addProperty("language", language);
        // The uuid from the stored info identifies which lecturer record the backend updates.
        body.addProperty("uuid", qualifiedLecturerInfo.getUuid());
        //上傳合格講師資訊
        body.addProperty("servicePlace", etServicePlace.getText().toString());
        body.addProperty("resume", etResume.getText().toString());
        // Only file ids go to the server, never image data; the list includes images uploaded this
        // session, since upload success appends them, and leaves out tiles deleted in the grid.
        List<String> files = new ArrayList<>();
        //從qualifiedLecturerInfo再將固有的圖片附加上此list,一並傳回後端
        for (FileUploadMeta fileUploadMeta : qualifiedLecturerInfo.getFiles()) {
          files.add(fileUploadMeta.getFileId());
        }
        body.add("fileKeyList", gson.toJsonTree(files));
        String raw = body.toString();
        //實做儲存
        try {
          // The request is only started here; all results come back through the listener, while
          // the catch below covers failures building or starting the task.
          saveQualifiedLecturerTask = new CommonTask(getActivity(), "https://203.0.113.10/OSC/public/service/virtualOsCard/saveQualifiedLecturer", "POST", raw, new CommonTask.OnTaskListener() {
            @Override
            public void onStart() {
              //在等待的時候需要將畫面disable,暫停任何操作,避免繼續
              btnSaveQualifiedLecturer.setClickable(false);
              btnUpload.setClickable(false);
              progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String result) {
              //恢復畫面
              btnSaveQualifiedLecturer.setClickable(true);
              btnUpload.setClickable(true);
              progressBar.setVisibility(View.GONE);
              //將回傳結果轉換為json,取status狀態(由後端決定)
              JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
              // The response must carry both status and message as strings.
              String status = jsonObject.get("status").getAsString();
              String message = jsonObject.get("message").getAsString();
              if ("0".equals(status)) {
                final CustomDialog dialog = new CustomDialog(getActivity(), message);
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
              } else if ("2".equals(status)) { // 不同設備登入
                // Status 2 means the account is signed in on another device; confirming clears the
                // "preference" file and the AES key, so all stored encrypted values are gone.
                final CustomDialog dialog = new CustomDialog(getActivity(), message);
                dialog.show();
                dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                  @Override
                  public void doConfirm() {
                    // 登出
                    getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE).edit().clear().apply();
                    // 清空AES key
                    KeyStoreHelper.getInstance(getActivity()).deleteKey();
                    dialog.dismiss();
                    // The login screen is started and the current activity finished, so going back
                    // does not return to the signed-out screen.
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                  }

                  @Override
                  public void doCancel() {

                  }
                });
              } else {
                //儲存成功畫面上資訊皆更新
                qualifiedLecturerInfo.setServicePlace(etServicePlace.getText().toString());
                qualifiedLecturerInfo.setResume(etResume.getText().toString());
                //更新狀態
                qualifiedLecturerInfo.setStatus("Y".equals(qualifiedLecturerInfo.getStatus()) ? "Y" : "E");

                //清乾淨快取,還原成原始資料
                for (FileUploadMeta fileUploadMeta : qualifiedLecturerInfo.getFiles()) {
                  // Cached previews are dropped before persisting so the stored JSON keeps only
                  // file metadata, not base64 image data; the grid downloads previews again when
                  // needed.
                  fileUploadMeta.setPhoto_base64(null);
                }
                //最後將最新資訊存入SharePreference,轉成String形式
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
                // The info is encrypted under the same IV alias that loadSharedPreferences uses to
                // decrypt it.
                sharedPreferences.edit().putString("qualifiedLecturerInfo", KeyStoreHelper.getInstance(getActivity()).encryptAES(gson.toJson(qualifiedLecturerInfo), "qualifiedLecturerInfo_IV")).apply();
                //顯示儲存結果
                final CustomDialog dialog = new CustomDialog(getActivity(), message);
                dialog.show();
                dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                  @Override
                  public void doConfirm() {
                    dialog.dismiss();
                    //回首頁
                    ((MainActivity) getActivity()).backToHome();
                  }

                  @Override
                  public void doCancel() {

                  }
                });
              }
            }
          });
          saveQualifiedLecturerTask.execute();
        } catch (Exception e) {
          Log.e(TAG, e.toString());
          // Reached when creating or starting the save task throws; the user sees a generic system
          // error.
          final CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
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
        // Without a connection nothing is sent and the fields keep their edits.
        final CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_NoNetwork));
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

  private void findViews() {
    tvStatus = view.findViewById(R.id.tvStatus);
    etServicePlace = view.findViewById(R.id.etServicePlace);
    etResume = view.findViewById(R.id.etResume);
    btnSaveQualifiedLecturer = view.findViewById(R.id.btnSaveQualifiedLecturer);
    btnUpload = view.findViewById(R.id.btnUpload);
    gvFile = view.findViewById(R.id.gvFile);
    progressBar = view.findViewById(R.id.progressBar);
  }

  private void loadSharedPreferences() {
    // The account, info and token entries are each decrypted with their own IV alias.
    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
    //解密
    laborAccountJson = KeyStoreHelper.getInstance(getActivity()).decryptAES(sharedPreferences.getString("laborAccount", ""), "laborAccount_IV");
    qualifiedLecturerInfoJson = KeyStoreHelper.getInstance(getActivity()).decryptAES(sharedPreferences.getString("qualifiedLecturerInfo", ""), "qualifiedLecturerInfo_IV");
    token = KeyStoreHelper.getInstance(getActivity()).decryptAES(sharedPreferences.getString("token", ""), "token_IV");
    // Language lives in a separate "preference2" file, so the logout that clears "preference"
    // keeps it; "zh" is the default.
    language = getActivity().getSharedPreferences("preference2", Context.MODE_PRIVATE).getString("language", "zh");
  }

  private void showQualifiedLecturerInfo() {
    // The status text is built in a SpannableStringBuilder so parts of it can be underlined for
    // the zh locale.
    SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
    //P:無上傳 E:審核中 Y:審核通過 N:審核不通過
    if ("P".equals(qualifiedLecturerInfo.getStatus())) {//無上傳
      stringBuilder.append(getResources().getString(R.string.msg_notUpload));
    } else if ("E".equals(qualifiedLecturerInfo.getStatus())) {//審核中
      // While under review, text fields, upload and save are all locked.
      stringBuilder.append(getResources().getString(R.string.msg_dataUnderReview));
      //文字資料讓人不能編輯
      etResume.setEnabled(false);
      etServicePlace.setEnabled(false);
      //上傳按鈕變灰色不能點
      btnUpload.setText(getResources().getString(R.string.btn_uploadDucumentAlready));
      btnUpload.setEnabled(false);
      btnUpload.setBackgroundResource(R.drawable.custom_button3);
      //儲存不需要
      btnSaveQualifiedLecturer.setVisibility(View.GONE);
    } else if ("Y".equals(qualifiedLecturerInfo.getStatus())) {  //審核通過
      // Approved records keep editable text fields and the save button, but no further uploads.
      stringBuilder.append(getResources().getString(R.string.msg_reviewPass));
      if ("zh".equals(language)) {
        //第3-4字加底線
        stringBuilder.setSpan(new UnderlineSpan(), 2, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      btnUpload.setText(getResources().getString(R.string.btn_uploadDucumentAlready));
      btnUpload.setEnabled(false);
      btnUpload.setBackgroundResource(R.drawable.custom_button3);
    } else if ("N".equals(qualifiedLecturerInfo.getStatus())) { //審核不通過
      // The rejection reason from the server is appended directly after the message.
      stringBuilder.append(getResources().getString(R.string.msg_reviewNotPass)).append(qualifiedLecturerInfo.getDisapprovedReason());
      if ("zh".equals(language)) {
        //第3-5字加底線
        stringBuilder.setSpan(new UnderlineSpan(), 2, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      //顯示圖片
      gvFile.setAdapter(new FileAdapter(getActivity(), qualifiedLecturerInfo.getFiles()));
    }
    tvStatus.setText(stringBuilder);
    //條件例外顯示資料
    etServicePlace.setText(qualifiedLecturerInfo.getServicePlace());
    etResume.setText(qualifiedLecturerInfo.getResume());
  }

  //從後端下載圖片
  private void setFilePreview(final ImageView imageView, final FileUploadMeta fileUploadMeta) {
    //檢查網路狀態
    if (Util.networkConnected(getActivity())) {
      final JsonObject body = new JsonObject();
      body.addProperty("account", laborAccount.getAccount());
      //傳送token
      body.addProperty("token", token);
      body.addProperty("photoId", fileUploadMeta.getFileId());
      // The preview is requested at a quarter of screen width, for example 1080 px wide gives an
      // imageSize of 270.
      int widthPixels = getResources().getDisplayMetrics().widthPixels;
      body.addProperty("imageSize", widthPixels / 4);
      String raw = body.toString();
      //實做下載
      try {
        ImageTask imageTask = new ImageTask(getActivity(), "https://203.0.113.10/OSC/public/service/virtualOsCard/getFilePreview", "POST", raw, new ImageTask.OnTaskListener() {
          @Override
          public void onStart() {

          }

          // Only onSuccess is handled; the tile stays empty if the download does not succeed.
          @Override
          public void onSuccess(Bitmap bitmap) {
            //下載圖片成功,顯示圖片
            try {
              imageView.setImageBitmap(bitmap);
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              // Re-encoding the downloaded bitmap as JPEG at quality 100 caches it on the meta, so
              // later getView calls decode the cache instead of downloading again.
              bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
              //將圖片轉成base64存進去
              fileUploadMeta.setPhoto_base64(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
              out.close();
            } catch (Exception e) {
              Log.e(TAG, e.toString());
            }
          }
        });
        imageTask.execute();
      } catch (Exception e) {
        Log.e(TAG, e.toString());
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    //點擊確定之後要回傳的檢查與處理,圖片上傳之執行
    if (requestCode == GET_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      // Both single and multiple picks append to uploadList, which is then sent as one upload
      // request.
      if (data != null) {
        final JsonObject body = new JsonObject();
        body.addProperty("account", laborAccount.getAccount());
        //傳送token
        body.addProperty("token", token);
        body.addProperty("language", language);
        //如果data中data有值(只有選一張)
        if (data.getData() != null) {
          //檢查上傳總數,預覽+已選擇的圖片不可超過6張
          if (qualifiedLecturerInfo.getFiles().size() + 1 > 6) {
            Toast.makeText(getActivity(), getResources().getString(R.string.msg_overSixPic), Toast.LENGTH_SHORT).show();
            return;
          }
          try {
            // If decoding fails, the user is told and nothing is uploaded.
            Bitmap bitmap = Util.getScaleBitmap(data.getData(), getActivity().getContentResolver());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // Each image is scaled, re-encoded as JPEG and base64-encoded with NO_WRAP so no line
            // breaks end up inside the JSON string.
            uploadList.add(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            out.close();
          } catch (Exception e) {
            e.printStackTrace();
            Util.showToast(getActivity(), R.string.msg_systemError);
            return;
          }
        } else {
          //如果不是用data裡面的data,就是用clip data,但是最多兩張
          if (data.getClipData() == null || data.getClipData().getItemCount() > 2) {
            final CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_oneTimeUploadLimit));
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
          //上傳總數+預覽檢示
          if (qualifiedLecturerInfo.getFiles().size() + 2 > 6) {
            Toast.makeText(getActivity(), getResources().getString(R.string.msg_overSixPic), Toast.LENGTH_SHORT).show();
            return;
          }
          try {
            // If any image fails to decode, the whole selection is abandoned and nothing is
            // uploaded, though uploadList keeps entries added before the failure.
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
              Bitmap bitmap = Util.getScaleBitmap(data.getClipData().getItemAt(i).getUri(), getActivity().getContentResolver());
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
              uploadList.add(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
              out.close();
            }
          } catch (Exception e) {
            e.printStackTrace();
            Util.showToast(getActivity(), R.string.msg_systemError);
            return;
          }
        }
        //準備進行圖片上傳動作
        body.add("uploadList", gson.toJsonTree(uploadList));
        String raw = body.toString();
        //圖片上傳
        try {
          // Same flow as saving: buttons locked in onStart and unlocked in onSuccess, with status
          // "0" and "2" handled the same way.
          uploadTask = new CommonTask(getActivity(), "https://203.0.113.10/OSC/public/service/virtualOsCard/uploadFile", "POST", raw, new CommonTask.OnTaskListener() {
            @Override
            public void onStart() {
              //上傳期間暫停操作
              btnUpload.setClickable(false);
              btnSaveQualifiedLecturer.setClickable(false);
              progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String result) {
              //還原成可操作
              btnUpload.setClickable(true);
              btnSaveQualifiedLecturer.setClickable(true);
              progressBar.setVisibility(View.GONE);
              //檢查是否成功上傳server
              JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
              String status = jsonObject.get("status").getAsString();
              String message = jsonObject.get("message").getAsString();
              if ("0".equals(status)) {
                final CustomDialog dialog = new CustomDialog(getActivity(), message);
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
              } else if ("2".equals(status)) { // 不同設備登入
                final CustomDialog dialog = new CustomDialog(getActivity(), message);
                dialog.show();
                dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                  @Override
                  public void doConfirm() {
                    // 登出
                    getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE).edit().clear().apply();
                    // 清空AES key
                    KeyStoreHelper.getInstance(getActivity()).deleteKey();
                    dialog.dismiss();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                  }

                  @Override
                  public void doCancel() {

                  }
                });
              } else {
                //將上傳成功回來的key新增至清單,到時要顯示
                Type type = new TypeToken<List<String>>() {
                }.getType();
                // fileKeyList arrives as a string holding a JSON array, so it is parsed a second
                // time; keys are paired with uploadList by index and must be at least as many as
                // the uploaded images.
                List<String> keyList = gson.fromJson(jsonObject.get("fileKeyList").getAsString(), type);
                int count = 0;
                for (String uploadPhoto : uploadList) {
                  FileUploadMeta fileUploadMeta = new FileUploadMeta();
                  fileUploadMeta.setFileId(keyList.get(count));
                  fileUploadMeta.setPhoto_base64(uploadPhoto);
                  // New metas carry their base64 data, so their tiles show at once without a
                  // preview download.
                  qualifiedLecturerInfo.getFiles().add(fileUploadMeta);
                  count++;
                }
                //重新呈現
                gvFile.setAdapter(new FileAdapter(getActivity(), qualifiedLecturerInfo.getFiles()));
              }
            }
          });
          uploadTask.execute();
        } catch (Exception e) {
          Log.e(TAG, e.toString());
          final CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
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
  }

  @Override
  public void onDestroy() {
    // Running tasks are cancelled when the fragment is destroyed; those running when it pauses
    // end as usual. Clearing the fields keeps them from being cancelled again.
    if (saveQualifiedLecturerTask != null) {
      // cancel(true) also allows interrupting a task still running in the background.
      saveQualifiedLecturerTask.cancel(true);
      saveQualifiedLecturerTask = null;
    }

    if (uploadTask != null) {
      uploadTask.cancel(true);
      uploadTask = null;
    }
    super.onDestroy();
  }

  /**
   * Grid adapter over the info's file list; it holds that same list object, so removing a tile
   * also removes the file from what save later sends.
   */
  public class FileAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<FileUploadMeta> files;

    private FileAdapter(Context context, List<FileUploadMeta> files) {
      this.files = files;
      // The inflater comes from the fragment's activity.
      layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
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
      // The position doubles as the item id, since files have no numeric id here.
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;
      // General ListView optimization code.
      if (convertView == null) {
        convertView = layoutInflater.inflate(R.layout.gridview_file, parent, false);
        viewHolder = new ViewHolder();
        viewHolder.ivFilePreview = convertView.findViewById(R.id.ivFilePreview);
        viewHolder.ivDeleteIcon = convertView.findViewById(R.id.ivDeleteIcon);
        // The holder is stored in the tag so reused views skip findViewById.
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }

      // MyGridView calls getView during measuring too; returning the view unbound then keeps
      // measure passes from decoding images or starting preview downloads.
      if (((MyGridView) parent).isOnMeasure) { // onMeasure
        return convertView;
      } else { // onLayout

        FileUploadMeta fileUploadMeta = files.get(position);

        //判斷檔案是否已經下載,如果沒有,要自己挑檔案類型與下載
        if (fileUploadMeta.getPhoto_base64() != null) {
          byte[] bytes = Base64.decode(fileUploadMeta.getPhoto_base64(), Base64.DEFAULT);
          Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          viewHolder.ivFilePreview.setImageBitmap(bitmap);
        } else {
          //可以看見之檔案才需要顯示
          if ("jpg".equals(fileUploadMeta.getExtension()) ||
              "jpeg".equals(fileUploadMeta.getExtension()) ||
              "gif".equals(fileUploadMeta.getExtension()) ||
              "png".equals(fileUploadMeta.getExtension())) {
            setFilePreview(viewHolder.ivFilePreview, fileUploadMeta);
          } else {
            //設置顯示預設圖檔
            viewHolder.ivFilePreview.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pic_file));
          }
        }

        // The position is the one captured when this view was bound; after removal
        // notifyDataSetChanged rebinds every tile with fresh positions.
        viewHolder.ivDeleteIcon.setOnClickListener(v -> {
          //圖片刪除可以直接利用整個清單套下去的方式
          files.remove(position);
          //再重新拉一次
          notifyDataSetChanged();
        });

      }
      return convertView;
    }

    /**
     * Holds the preview and delete-icon views of one grid cell.
     */
    private class ViewHolder {
      ImageView ivFilePreview, ivDeleteIcon;
    }
  }
}
