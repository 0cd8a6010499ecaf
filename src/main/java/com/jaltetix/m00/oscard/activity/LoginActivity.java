/*
 * Login screen that restores saved session state, checks Google Play for an immediate in-app
 * update and skips straight to MainActivity when a session flag is already set. A login click
 * first needs privacy consent. The ID number, password and language are then posted as JSON
 * through CommonTask. On success the account photo is downloaded and stored encrypted on a worker
 * thread, and the returned fields go, mostly encrypted, into "preference". The user is then sent
 * to set a new password or to MainActivity, after a switch prompt when another account is bound on
 * the device. The register link, forgot-password link and language spinner lead to other screens;
 * a language pick restarts the app through WelcomeActivity.
 */
package com.jaltetix.m00.oscard.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.jaltetix.m00.oscard.BaseActivity;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.main.ChangeLanguageHelper;
import com.jaltetix.m00.oscard.main.CustomDialog;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.PrivacyDialog;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.model.LaborAccount;
import com.jaltetix.m00.oscard.task.CommonTask;
import com.jaltetix.m00.oscard.task.ImageTask;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class LoginActivity extends BaseActivity {
    private EditText etMemId, etPassword;
    private ImageView ivBackground;
    private TextView tvRegister, tvForgetPassword;
    private Spinner spLanguage;
    private ProgressBar progressBar;
    private Button btnLogin;
    private String language;
    private Gson gson;
    /**
     * isLogin is read from "preference" and drives the auto-forward in onStart; checkboxAgree
     * mirrors the stored privacy consent and decides whether onLoginClick shows PrivacyDialog
     * first.
     */
    private boolean isLogin, checkboxAgree;
    /**
     * laborAccountJson first holds the decrypted stored account and is replaced by the server's
     * account JSON after a successful login; bindId is the account UUID bound on this device,
     * empty when none is bound.
     */
    private String laborAccountJson, returnMsg, bindId;
    private LaborAccount laborAccount;
    /**
     * Kept in a field so onDestroy can cancel a request that is still running.
     */
    private CommonTask loginTask;

    private static final String TAG = "LoginActivity";
    private AppUpdateManager mAppUpdateManager;
    private InstallStateUpdatedListener installStateUpdatedListener;
    /**
     * Passed to startUpdateFlowForResult so the outcome of the update flow comes back tagged with
     * this code.
     */
    private static final int APP_UPDATE_REQUEST_CODE = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The same Gson instance parses the login reply and maps the account JSON into
        // LaborAccount, reading and writing dates in yyyy-MM-dd form.
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        // Views are looked up right after setContentView and before any code below touches them;
        // preferences load here so isLogin is ready when onStart runs.
        findViews();
        loadSharedPreferences();

        // Guards the login button against taps through overlays: from Android 12 non-system
        // overlay windows are hidden while this window shows, and older versions filter obscured
        // touches on the button itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getWindow().setHideOverlayWindows(true);
        } else {
            btnLogin.setFilterTouchesWhenObscured(true);
            // Returning true consumes an obscured touch so the click never fires and a toast
            // explains the block; returning false lets normal click handling go on.
            btnLogin.setOnTouchListener((v, event) -> {
                if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
                    Toast.makeText(this, "畫面可能被遮擋，操作已阻止", Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            });
        }

        // Lays the content out under the status and navigation bars and hides the navigation bar;
        // with the sticky immersive flag a swipe shows it only briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        // When Util reports a navigation bar, the background takes Util's screen height so it can
        // fill the area the hidden bar leaves free.
        ViewGroup.LayoutParams params = ivBackground.getLayoutParams();
        if (Util.hasNavigationBar(this)) {
            params.height = Util.getScreenHeight(this);
        }
        ivBackground.setLayoutParams(params);

        // The whole register text becomes one clickable span in a fixed dark colour, from index 0
        // to its full length.
        SpannableStringBuilder spanText_rgt = new SpannableStringBuilder(tvRegister.getText());

        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Registration opens only after the user confirms the attention dialog; cancelling
                // leaves the user on this screen.
                final CustomDialog confirmDialog = new CustomDialog(LoginActivity.this,
                        getResources().getString(R.string.msg_registerAttention));
                confirmDialog.show();
                confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        confirmDialog.dismiss();
                        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                        Bundle bundle = new Bundle();
                        // false selects the registration mode of RegisterActivity; the
                        // forgot-password link opens the same activity with true.
                        bundle.putBoolean("isForgetPassword", false);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }

                    @Override
                    public void doCancel() {
                    }
                });
            }
        };
        spanText_rgt.setSpan(span, 0, spanText_rgt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan spanColor_rgt = new ForegroundColorSpan(Color.parseColor("#333333"));
        spanText_rgt.setSpan(spanColor_rgt, 0, spanText_rgt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvRegister.setText(spanText_rgt);
        // A ClickableSpan gets no clicks unless the TextView uses LinkMovementMethod; login()
        // later sets this to null to disable the link while a request runs.
        tvRegister.setMovementMethod(LinkMovementMethod.getInstance());

        tvForgetPassword.setOnClickListener(view -> {
            Intent intent = new Intent(this, RegisterActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isForgetPassword", true);
            intent.putExtras(bundle);
            startActivity(intent);
        });

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(LoginActivity.this,
                R.array.language_array, android.R.layout.simple_spinner_item);
        // A Spinner reports its initial selection, position 0, as soon as it is laid out, so
        // position 0 must do nothing or the screen would restart in a loop.
        spLanguage.setAdapter(adapter);
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps spinner positions to language and country codes, for example position 2
                // gives "en" and "US" and position 7 gives "hi" and "IN".
                switch (i) {
                    case 1:
                        ChangeLanguageHelper.changeLanguage(LoginActivity.this, "zh", "TW");
                        break;
                    case 2:
                        ChangeLanguageHelper.changeLanguage(LoginActivity.this, "en", "US");
                        break;
                    case 3:
                        ChangeLanguageHelper.changeLanguage(LoginActivity.this, "ja", "JP");
                        break;
                    case 4:
                        ChangeLanguageHelper.changeLanguage(LoginActivity.this, "in", "ID");
                        break;
                    case 5:
                        ChangeLanguageHelper.changeLanguage(LoginActivity.this, "th", "TH");
                        break;
                    case 6:
                        ChangeLanguageHelper.changeLanguage(LoginActivity.this, "vi", "VN");
                        break;
                    case 7:
                        ChangeLanguageHelper.changeLanguage(LoginActivity.this, "hi", "IN");
                        break;
                }

                // Any position above 0 restarts through WelcomeActivity and closes this screen, so
                // new screens are built with the new locale; a position above 7 would restart
                // without changing the language.
                if (i > 0) {
                    startActivity(new Intent(LoginActivity.this, WelcomeActivity.class));
                    finish();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void popupSnackbarForCompleteUpdate() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // ✅ 監聽 App 更新下載狀態
        installStateUpdatedListener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                popupSnackbarForCompleteUpdate();
            } else if (state.installStatus() == InstallStatus.INSTALLED) {
                if (mAppUpdateManager != null) {
                    mAppUpdateManager.unregisterListener(installStateUpdatedListener);
                }
            } else {
                Log.i(TAG, "InstallStateUpdatedListener: state: " + state.installStatus());
            }
        };

        // ✅ Create instance of AppUpdateManager using Play Core library to perform in-app updates
        mAppUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
        mAppUpdateManager.registerListener(installStateUpdatedListener);
        // ✅ Check whether an update is available
        mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // ✅ Checks that the platform will allow the specified type of update
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    // ✅ Request the update
                    mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                            AppUpdateType.IMMEDIATE, LoginActivity.this, APP_UPDATE_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                popupSnackbarForCompleteUpdate();
            } else {
                Log.e(TAG, "checkForAppUpdateAvailability:" + appUpdateInfo.updateAvailability());
            }
        });

        // Runs after the update check has been started, because getAppUpdateInfo is asynchronous.
        // A saved session forwards to MainActivity with whatever extras started this screen, and
        // finish keeps Back from returning here.
        if (isLogin) {
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * Every id comes from activity_login, so this must run after setContentView.
     */
    private void findViews() {
        etMemId = findViewById(R.id.etMemId);
        etPassword = findViewById(R.id.etPassword);
        ivBackground = findViewById(R.id.ivBackground);
        tvRegister = findViewById(R.id.tvRegister);
        tvForgetPassword = findViewById(R.id.tvForgetPassword);
        progressBar = findViewById(R.id.progressBar);
        btnLogin = findViewById(R.id.btnLogin);
        spLanguage = findViewById(R.id.spLanguage);
    }

    /**
     * "preference" holds the session, with sensitive values encrypted through KeyStoreHelper;
     * "preference2" holds device settings such as bindId, language and consent, which the clear()
     * in the bind dialog's cancel path does not touch.
     */
    private void loadSharedPreferences() {
        /* 取出手機儲存空間中的資料 */
        SharedPreferences pref = getSharedPreferences("preference",
                Context.MODE_PRIVATE);
        isLogin = pref.getBoolean("isLogin", false);
        // The second argument names the IV entry for this field; login() encrypts with the same
        // name, so the two must stay in step.
        laborAccountJson = KeyStoreHelper.getInstance(this)
                .decryptAES(pref.getString("laborAccount", ""), "laborAccount_IV");

        SharedPreferences pref2 = getSharedPreferences("preference2",
                Context.MODE_PRIVATE);
        bindId = pref2.getString("bindId", "");

        // Falls back to "zh" only when no language is stored, though ApplicationClass normally
        // seeds one at startup.
        language = pref2.getString("language", "zh");

        checkboxAgree = pref2.getBoolean("checkboxAgree", false);
    }

    /**
     * Switches to face login and closes this screen so Back does not return to it.
     */
    public void onToFaceLoginPageClick(View view) {
        /* 頁面跳轉 */
        startActivity(new Intent(this, LoginFaceActivity.class));
        finish();
    }

    /**
     * Consent is asked once: after confirming, the flag is stored in "preference2" and later
     * clicks go straight to login(). The dialog's result string is not used.
     */
    public void onLoginClick(View view) {
        if (!checkboxAgree) {
            final PrivacyDialog confirmDialog = new PrivacyDialog(this);
            confirmDialog.show();
            confirmDialog.setClickListener(new PrivacyDialog.ClickListenerInterface() {
                @Override
                public void doConfirm(String result) {
                    confirmDialog.dismiss();
                    checkboxAgree = true;
                    final SharedPreferences pref2 = getSharedPreferences("preference2",
                            Context.MODE_PRIVATE);
                    pref2.edit().putBoolean("checkboxAgree", checkboxAgree).apply();
                    login();
                }
            });
        } else {
            login();
        }
    }

    /**
     * Both fields are trimmed before checking, so "  A123 " is sent as "A123" and input of only
     * spaces counts as empty.
     */
    private void login() {
        final String idNo = etMemId.getText().toString().trim();
        final String password = etPassword.getText().toString().trim();
        if (idNo.length() > 0 && password.length() > 0) {
            // check network connection...
            if (Util.networkConnected(this)) {
                // Request body is a flat JSON object with idNo, password and language, where
                // language is the value loaded from "preference2".
                JsonObject jsonObjectSend = new JsonObject();
                jsonObjectSend.addProperty("idNo", idNo);
                jsonObjectSend.addProperty("password", password);
                jsonObjectSend.addProperty("language", language);
                String jsonOut = jsonObjectSend.toString();

                String url = "https://203.0.113.10/OSC/public/service/virtualOsCard/login";

                try {
                    // onStart locks the controls before the request and onSuccess unlocks them
                    // before the reply is parsed, so a rejected login leaves the screen usable.
                    loginTask = new CommonTask(this, url, "POST", jsonOut, new CommonTask.OnTaskListener() {
                        @Override
                        public void onStart() {
                            // disable button...
                            btnLogin.setClickable(false);
                            // The register link is a span rather than a view click, so it is
                            // disabled by removing the movement method instead of setClickable.
                            tvRegister.setMovementMethod(null);
                            tvForgetPassword.setClickable(false);
                            // show progressbar...
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(String result) {
                            btnLogin.setClickable(true);
                            tvRegister.setMovementMethod(LinkMovementMethod.getInstance());
                            tvForgetPassword.setClickable(true);
                            progressBar.setVisibility(View.GONE);

                            // A status of "0" means the login was refused and only the server
                            // message is shown; any other status takes the success path.
                            final JsonObject jsonObjectReceive = gson.fromJson(result, JsonObject.class);
                            String status = jsonObjectReceive.get("status").getAsString();
                            returnMsg = jsonObjectReceive.get("message").getAsString();
                            if ("0".equals(status)) {
                                final CustomDialog dialog = new CustomDialog(LoginActivity.this, returnMsg);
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
                            } else {
                                // The account arrives as a JSON string inside the reply and is
                                // parsed a second time into LaborAccount; the photo name used
                                // below comes from it.
                                laborAccountJson = jsonObjectReceive.get("laborAccount").getAsString();
                                laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);
                                String trainingInfo = jsonObjectReceive.get("trainingInfo").getAsString();
                                String token = jsonObjectReceive.get("token").getAsString();
                                String enAccount = jsonObjectReceive.get("enAccount").getAsString();
                                String qualifiedLecturerInfo = jsonObjectReceive.get("qualifiedLecturerInfo").getAsString();

                                // These two values are stored in plain text later, unlike the five
                                // encrypted fields.
                                String notificationSetting = jsonObjectReceive.get("trainingNotification").getAsString();
                                // 照片驗證結果
                                String photoTestResult = jsonObjectReceive.get("photoTestResult").getAsString();
                                // 密碼是否到期
                                String isPwdExpired = jsonObjectReceive.get("isPwdExpired").getAsString();

                                /* 取得、儲存相片 */
                                // The photo is waited for on a worker thread; the preferences and
                                // the next screen follow on the main thread once it is saved. Login
                                // stays disabled meanwhile, so it is not sent twice.
                                btnLogin.setClickable(false);
                                new Thread(() -> {
                                    try {
                                        // The requested photo is a quarter of the screen width in
                                        // pixels; on a 1080-pixel-wide screen the URL carries 270
                                        // before the photo name.
                                        int width = getResources().getDisplayMetrics().widthPixels / 4;
                                        String photo = laborAccount.getPhoto();
                                        String url = "https://203.0.113.10/OSC/public/service/virtualOsCard/viewLaborPhoto/" + width + "/" + photo;
                                        ImageTask task = new ImageTask(LoginActivity.this, url, "GET");
                                        // get() waits for the download on this thread (the task has no
                                        // listener to call here), so the photo is saved before
                                        // preferences are written and before navigation.
                                        Bitmap photoBitmap = task.execute().get();
                                        // When no bitmap comes back nothing is written, and any
                                        // photo.png saved by an earlier login is left as it was.
                                        if (photoBitmap != null) {
                                            try (FileOutputStream fos = openFileOutput("photo.png", Context.MODE_PRIVATE)) {
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                // The PNG bytes are encrypted under the "photo_IV"
                                                // entry before writing, so any reader of photo.png
                                                // must decrypt with that same name.
                                                photoBitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, baos);
                                                fos.write(KeyStoreHelper.getInstance(LoginActivity.this)
                                                        .encryptAES(baos.toByteArray(), "photo_IV"));
                                                fos.flush();
                                                baos.close();
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any failure in the download or the file write is only
                                        // logged; the flow still reaches the main-thread step and
                                        // login finishes without a new photo.
                                        Log.e(TAG, e.toString());
                                    }

                                    // Preferences and navigation run on the main thread, after the
                                    // photo attempt has finished or failed.
                                    runOnUiThread(() -> {
                                        btnLogin.setClickable(true);
                                        SharedPreferences pref = getSharedPreferences("preference",
                                                Context.MODE_PRIVATE);
                                        // Each sensitive value is encrypted under its own IV name,
                                        // and a single apply() commits all of them together.
                                        pref.edit()
                                                .putString("laborAccount",
                                                        KeyStoreHelper.getInstance(LoginActivity.this)
                                                                .encryptAES(laborAccountJson, "laborAccount_IV"))
                                                .putString("trainingInfo",
                                                        KeyStoreHelper.getInstance(LoginActivity.this)
                                                                .encryptAES(trainingInfo, "trainingInfo_IV"))
                                                .putString("token",
                                                        KeyStoreHelper.getInstance(LoginActivity.this)
                                                                .encryptAES(token, "token_IV"))
                                                .putString("enAccount",
                                                        KeyStoreHelper.getInstance(LoginActivity.this)
                                                                .encryptAES(enAccount, "enAccount_IV"))
                                                .putString("qualifiedLecturerInfo",
                                                        KeyStoreHelper.getInstance(LoginActivity.this)
                                                                .encryptAES(qualifiedLecturerInfo, "qualifiedLecturerInfo_IV"))
                                                .putString("notificationSetting", notificationSetting)
                                                .putString("photoTestResult", photoTestResult)
                                                .apply();

                                        // An expired password leads to SetPasswordActivity with
                                        // the ID number and both flags set to true; isLogin is not
                                        // set on this path.
                                        if ("Y".equals(isPwdExpired)) {
                                            Intent intent = new Intent(LoginActivity.this, SetPasswordActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("idNo", idNo);
                                            bundle.putBoolean("isForgetPassword", true);
                                            bundle.putBoolean("isPwdExpired", true);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            // 已綁定其他帳號時，詢問是否改用此帳號
                                            if (!TextUtils.isEmpty(bindId) && !laborAccount.getUuid().equals(bindId)) {
                                                final CustomDialog dataDialog = new CustomDialog(LoginActivity.this,
                                                        getResources().getString(R.string.msg_bindAccount), true);
                                                dataDialog.show();
                                                dataDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                                    @Override
                                                    public void doConfirm() {
                                                        dataDialog.dismiss();

                                                        // Switching accounts sets the session flag, drops
                                                        // the face-login setting and the old binding from
                                                        // "preference2", then opens MainActivity with "0"
                                                        // new messages.
                                                        getSharedPreferences("preference", Context.MODE_PRIVATE)
                                                                .edit()
                                                                .putBoolean("isLogin", true)
                                                                .apply();

                                                        // 移除 Face 登入設定與綁定紀錄
                                                        getSharedPreferences("preference2", Context.MODE_PRIVATE)
                                                                .edit()
                                                                .remove("faceSetting")
                                                                .remove("bindId")
                                                                .apply();

                                                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("countNewMessage", "0");
                                                        intent.putExtras(bundle);
                                                        startActivity(intent);
                                                        finish();
                                                    }

                                                    @Override
                                                    public void doCancel() {
                                                        dataDialog.dismiss();
                                                        // 清除存在手機中的帳號資料
                                                        getSharedPreferences("preference",
                                                                Context.MODE_PRIVATE).edit().clear().apply();
                                                        KeyStoreHelper.getInstance(LoginActivity.this)
                                                                .deleteKey();
                                                    }
                                                });
                                            } else {
                                                // Normal success path: the session flag is set so
                                                // later starts forward from onStart, then
                                                // MainActivity opens with "0" new messages.
                                                getSharedPreferences("preference",
                                                        Context.MODE_PRIVATE).edit().putBoolean("isLogin", true).apply();

                                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("countNewMessage", "0");
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                    });
                                }).start();
                            }
                        }
                    });
                    // The request runs asynchronously; the catch only logs errors thrown while
                    // creating or starting the task.
                    loginTask.execute();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            } else {
                // Without a network connection nothing is sent and only an alert dialog is shown.
                final CustomDialog alertDialog = new CustomDialog(LoginActivity.this,
                        getResources().getString(R.string.msg_NoNetwork));
                alertDialog.show();
                alertDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        alertDialog.dismiss();
                    }

                    @Override
                    public void doCancel() {
                    }
                });
            }
        } else {
            // An empty ID number or password, after trimming, shows an alert and sends nothing.
            final CustomDialog alertDialog = new CustomDialog(LoginActivity.this,
                    getResources().getString(R.string.msg_emptyAccountPassword));
            alertDialog.show();
            alertDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    alertDialog.dismiss();
                }

                @Override
                public void doCancel() {
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; onStart builds a new listener and manager next
        // time, so both are replaced rather than reused.
        if (mAppUpdateManager != null) {
            mAppUpdateManager.unregisterListener(installStateUpdatedListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending login only when the screen is destroyed: one still running when the
        // screen stops ends as usual and enables the controls again.
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
    }
}
