/*
 * Lets the user set a new password by typing it twice, then posts it with the ID number,
 * forget-password flag and language to the set-password service. onCreate reads the ID number and
 * two mode flags from the intent extras and sets the title by mode. It also guards the finish
 * button against overlaid windows and wires press-and-hold reveal buttons for both fields.
 * onFinishClick checks in order that both fields are non-empty, that they match and that a network
 * is present, and shows a dialog for the first check that fails. A status 0 reply keeps the user
 * here to retry; any other status wipes stored credentials and returns to login.
 */
package com.jaltetix.m00.oscard.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.jaltetix.m00.oscard.BaseActivity;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.main.CustomDialog;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.task.CommonTask;

public class SetPasswordActivity extends BaseActivity {
    private static final String TAG = "SetPasswordActivity";

    private EditText etPassword, etPasswordAgain;
    private ImageView btnPasswordCheck, btnPasswordCheckAgain, ivBackground;
    private TextView tvTitle;
    private Button btnFinish;
    private ProgressBar progressBar;

    private Gson gson;

    /**
     * Held so onDestroy can cancel it. Each accepted tap of finish replaces it with a new task.
     */
    private CommonTask setPasswordTask;

    private String idNo, language;
    /**
     * Read from extras with false defaults, so neither is null once onCreate has run.
     */
    private Boolean isPwdExpired, isForgetPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        // Replies are read only for status and message, so the date format has no effect here.
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        findViews();
        loadSharedPreferences();
        // On Android 12 and later the window hides non-system overlays itself, so the button
        // filter below is installed only on older versions. setHideOverlayWindows needs the
        // HIDE_OVERLAY_WINDOWS permission declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ 官方 API 防遮蔽
            getWindow().setHideOverlayWindows(true);
        } else {
            // 舊版本自建防遮蔽（阻止觸控輸出）
            btnFinish.setFilterTouchesWhenObscured(true);
            btnFinish.setOnTouchListener((v, event) -> {
                // Returning true consumes an obscured event so the button's click never fires.
                // Returning false lets normal click handling run.
                if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
                    Toast.makeText(this, "畫面可能被遮擋，操作已阻止", Toast.LENGTH_SHORT).show();
                    return true; // 吃掉事件
                }
                return false;
            });
        }
        // Precondition: the starting intent must carry extras. A missing idNo becomes an empty
        // string.
        Bundle bundle = getIntent().getExtras();
        idNo = bundle.getString("idNo", "");
        isPwdExpired = bundle.getBoolean("isPwdExpired", false);
        isForgetPassword = bundle.getBoolean("isForgetPassword", false);
        // 密碼到期
        if (isPwdExpired) {
            tvTitle.setText(getResources().getString(R.string.title_setNewPassword2));
        }
        // 忘記密碼
        else if (isForgetPassword) {
            tvTitle.setText(getResources().getString(R.string.title_setNewPassword));
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);  //隱藏工作列
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        ViewGroup.LayoutParams params = ivBackground.getLayoutParams();
        // With a navigation bar, the background image is given the full screen height from Util.
        // Without one, the layout's height is kept unchanged.
        if (Util.hasNavigationBar(this)) {
            params.height = Util.getScreenHeight(this);
        }
        // Reapplied in both cases. setLayoutParams also requests a fresh layout pass.
        ivBackground.setLayoutParams(params);
        // Press-and-hold reveal: the password shows as plain text while held and is masked again
        // on release or when the touch is cancelled. Returning true keeps the ACTION_UP events
        // coming to this listener.
        btnPasswordCheck.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            return true;
        });
        // Same press-and-hold reveal as above, for the confirmation field.
        btnPasswordCheckAgain.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                etPasswordAgain.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                etPasswordAgain.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            return true;
        });
    }

    private void findViews() {
        etPassword = findViewById(R.id.etPassword);
        etPasswordAgain = findViewById(R.id.etPasswordAgain);
        btnPasswordCheck = findViewById(R.id.btnPasswordCheck);
        btnPasswordCheckAgain = findViewById(R.id.btnPasswordCheckAgain);
        ivBackground = findViewById(R.id.ivBackground);
        tvTitle = findViewById(R.id.tvTitle);
        progressBar = findViewById(R.id.progressBar);
        btnFinish = findViewById(R.id.btnFinish);
    }

    private void loadSharedPreferences() {
        // Only the language is read from this file, and zh is used when none is stored.
        SharedPreferences sharedPreferences = getSharedPreferences("preference2", MODE_PRIVATE);
        language = sharedPreferences.getString("language", "zh");
    }

    /**
     * Checks run in order: empty fields, mismatch, then network. Each failure shows its own
     * dialog, which only dismisses, so the user stays on this screen to correct the input. A
     * request is sent only when all three pass.
     */
    public void onFinishClick(View view) {
        String pwd1 = etPassword.getText().toString();
        String pwd2 = etPasswordAgain.getText().toString();
        // Length is checked without trimming, so a field with only spaces counts as filled.
        if(pwd1.length() > 0 && pwd2.length() > 0){
            // The comparison is exact, so a trailing space or a case difference makes the two
            // entries differ.
            if(pwd1.equals(pwd2)){
                if(Util.networkConnected(SetPasswordActivity.this)){
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("idNo", idNo);
                    // Only the first field is sent. The equality check above means it matches the
                    // second.
                    jsonObject.addProperty("password", pwd1);
                    jsonObject.addProperty("isForgetPassword", isForgetPassword);
                    jsonObject.addProperty("language", language);
                    String requestJson = jsonObject.toString();
                    try {
                        setPasswordTask = new CommonTask(SetPasswordActivity.this, "https://203.0.113.10/OSC/public/service/virtualOsCard/registerSetPassword", "POST", requestJson, new CommonTask.OnTaskListener() {
                            @Override
                            public void onStart() {
                                // The button stays non-clickable from the start of the request
                                // until onSuccess re-enables it, so a second tap cannot start a
                                // parallel request meanwhile.
                                btnFinish.setClickable(false);
                                progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onSuccess(String result) {
                                btnFinish.setClickable(true);
                                progressBar.setVisibility(View.GONE);
                                JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                                String status = jsonObject.get("status").getAsString();
                                String message = jsonObject.get("message").getAsString();
                                // Only status 0 keeps the user here. Every other status, success
                                // included, takes the branch below that clears credentials and
                                // opens login.
                                if("0".equals(status)) {
                                    // 一般錯誤，會帶出訊息，不需回到登入頁
                                    final CustomDialog customDialog = new CustomDialog(SetPasswordActivity.this, message);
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
                                else{
                                    // 需回到登入頁
                                    final CustomDialog customDialog = new CustomDialog(SetPasswordActivity.this, message);
                                    customDialog.show();
                                    customDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                        @Override
                                        public void doConfirm() {
                                            // 刪除 sharedPreference 的資料
                                            getSharedPreferences("preference", MODE_PRIVATE).edit().clear().apply();
                                            // Both the stored preferences and the key are removed,
                                            // then login starts. finish keeps this screen off the
                                            // back stack.
                                            KeyStoreHelper.getInstance(SetPasswordActivity.this).deleteKey();
                                            customDialog.dismiss();
                                            startActivity(new Intent(SetPasswordActivity.this, LoginActivity.class));
                                            finish();
                                        }

                                        @Override
                                        public void doCancel() {
                                        }
                                    });
                                }
                            }
                        });
                        setPasswordTask.execute();
                    } catch (Exception e) {
                        // Only failures creating or starting the task land here. Errors inside
                        // onSuccess happen later, outside this try.
                        Log.e(TAG, e.toString());
                        final CustomDialog confirmDialog = new CustomDialog(SetPasswordActivity.this, getResources().getString(R.string.msg_systemError));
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
                else{
                    final CustomDialog confirmDialog = new CustomDialog(SetPasswordActivity.this, getResources().getString(R.string.msg_NoNetwork));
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
            else{
                final CustomDialog confirmDialog = new CustomDialog(SetPasswordActivity.this, getResources().getString(R.string.msg_checkPassword));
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
        else{
            final CustomDialog confirmDialog = new CustomDialog(SetPasswordActivity.this, getResources().getString(R.string.msg_emptyPassword));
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
        // Cancels a pending request once the screen is destroyed; one still running when the
        // screen stops ends as usual. The field is cleared so the next tap builds a fresh task.
        if(setPasswordTask != null){
            setPasswordTask.cancel(true);
            setPasswordTask = null;
        }
    }
}
