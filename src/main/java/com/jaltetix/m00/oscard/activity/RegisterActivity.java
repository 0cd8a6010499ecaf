/*
 * Collects a member ID and birthday and posts them, with the forgot-password flag and the saved
 * language, for validation, either for first registration or for a password reset. Privacy consent
 * is asked once through PrivacyDialog and then remembered in the "preference2" store. The task
 * listener locks the button while the request runs; a reply status of "0" shows the server
 * message, any other status opens ValidateActivity with the original extras plus the ID. The
 * screen draws edge to edge with the navigation bar hidden.
 */
package com.jaltetix.m00.oscard.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.jaltetix.m00.oscard.BaseActivity;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.main.CustomDialog;
import com.jaltetix.m00.oscard.main.PrivacyDialog;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.task.CommonTask;

public class RegisterActivity extends BaseActivity {
    private static final String TAG = "RegisterActivity";

    private ImageView ivBackground;
    private TextView tvTitle;
    private Button btnNextStep;
    /**
     * Kept so onDestroy can cancel a request that has not finished.
     */
    private CommonTask registerTask;
    private ProgressBar progressBar;
    private EditText etMemId;
    private EditText etBirthday;
    private Gson gson;
    private boolean checkboxAgree;
    private String language;
    /**
     * Status and message from the last server reply, both read as strings.
     */
    private String returnStatus;
    private String returnMsg;
    private boolean isForgetPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        findViews();
        loadSharedPreferences();

        Bundle bundle = getIntent().getExtras();
        // A missing flag reads as false, which keeps the registration title.
        isForgetPassword = bundle.getBoolean("isForgetPassword");

        if (isForgetPassword) {
            tvTitle.setText(getResources().getString(R.string.title_forgetPassword));
        }

        // 沉浸式全螢幕，隱藏導覽列
        View decorView = getWindow().getDecorView();
        // Sticky immersive mode hides the navigation bar and lets it reappear briefly on a swipe;
        // the layout flags lay content out as if the bars were hidden.
        int options = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        decorView.setSystemUiVisibility(options);

        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        // 若裝置有導覽列，增加螢幕長度
        ViewGroup.LayoutParams layoutParams = ivBackground.getLayoutParams();
        if (Util.hasNavigationBar(this)) {
            layoutParams.height = Util.getScreenHeight(this);
        }
        ivBackground.setLayoutParams(layoutParams);
    }

    // 取得各控制項物件
    private void findViews() {
        etMemId = findViewById(R.id.etMemId);
        etBirthday = findViewById(R.id.etBirthday);
        ivBackground = findViewById(R.id.ivBackground);
        tvTitle = findViewById(R.id.tvTitle);
        progressBar = findViewById(R.id.progressBar);
        btnNextStep = findViewById(R.id.btnNextStep);
    }

    private void loadSharedPreferences() {
        // 取得 SharedPreferences 的值
        SharedPreferences sharedPreferences = getSharedPreferences("preference2", MODE_PRIVATE);
        // Language defaults to "zh" and is sent with the request; consent defaults to false, so
        // the first click shows the privacy dialog.
        language = sharedPreferences.getString("language", "zh");
        checkboxAgree = sharedPreferences.getBoolean("checkboxAgree", false);
    }

    public void onNextStepClick(View view) {

        // Consent is checked at every click: once it is true, the dialog is skipped and validation
        // starts at once.
        if (checkboxAgree) {
            nextStep();
        } else {
            final PrivacyDialog confirmDialog = new PrivacyDialog(this);
            confirmDialog.show();
            confirmDialog.setClickListener(new PrivacyDialog.ClickListenerInterface() {
                @Override
                public void doConfirm(String result) {
                    confirmDialog.dismiss();
                    // Both the field and the stored flag are updated before continuing, so later
                    // clicks and later launches skip the dialog.
                    checkboxAgree = true;
                    getSharedPreferences("preference2", MODE_PRIVATE).edit()
                            .putBoolean("checkboxAgree", checkboxAgree)
                            .apply();
                    nextStep();
                }
            });
        }
    }

    private void nextStep() {
        // 取得會員編號和生日
        String idNo = etMemId.getText().toString().trim();
        String birthday = etBirthday.getText().toString().trim();

        // 輸入 會員編號 和 生日
        if (idNo.length() > 0 && birthday.length() > 0) {

            if (Util.networkConnected(this)) {
                // 將 證號、生日、是否忘記密碼 和 系統語言 轉為 JSON 格式
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("idNo", idNo);
                jsonObject.addProperty("birthday", birthday);
                jsonObject.addProperty("isForgetPassword", isForgetPassword);
                jsonObject.addProperty("language", language);
                String url = "https://203.0.113.10/OSC/public/service/virtualOsCard/registerBirthdayValidate";
                String jsonOut = jsonObject.toString();

                try {
                    registerTask = new CommonTask(this, url, "POST", jsonOut, new CommonTask.OnTaskListener() {
                        @Override
                        public void onStart() {
                            // The button stays unclickable from task start until onSuccess, so a
                            // second click can't start another request while one runs.
                            btnNextStep.setClickable(false);
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(String body) {
                            btnNextStep.setClickable(true);
                            progressBar.setVisibility(View.GONE);
                            JsonObject jsonObject = gson.fromJson(body, JsonObject.class);
                            // Only the string "0" is treated as a rejection; any other status,
                            // such as "1", continues to validation.
                            returnStatus = jsonObject.get("status").getAsString();
                            returnMsg = jsonObject.get("message").getAsString();

                            if ("0".equals(returnStatus)) {
                                final CustomDialog confirmDialog = new CustomDialog(RegisterActivity.this, returnMsg);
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
                            } else {
                                Intent intent = new Intent(RegisterActivity.this, ValidateActivity.class);
                                // The screen's own extras are reused and extended with the ID, so
                                // isForgetPassword reaches ValidateActivity too.
                                Bundle bundle = getIntent().getExtras();
                                bundle.putString("idNo", idNo);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                // finish removes this form, so Back from the next screen does not
                                // return to it.
                                finish();
                            }
                        }
                    });

                    registerTask.execute();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }

            } else {
                // Offline, no request is made; the no-network dialog is shown and the form keeps
                // its input.
                final CustomDialog confirmDialog = new CustomDialog(this, getResources().getString(R.string.msg_NoNetwork));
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
            final CustomDialog confirmDialog = new CustomDialog(this, getResources().getString(R.string.msg_emptyAccountBirthday));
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
    protected void onDestroy() {
        super.onDestroy();
        // An unfinished request is cancelled when the screen is destroyed; one still running when
        // the screen stops ends as usual. The field is reset to null, and the next click creates
        // a new task.
        if (registerTask != null) {
            registerTask.cancel(true);
            registerTask = null;
        }
    }
}
