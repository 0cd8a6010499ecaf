/*
 * Lets a logged-in user change their password and, once the server accepts the change, signs them
 * out. onCreateView inflates the layout, binds the views, then reads the encrypted account JSON
 * and token from the "preference" store and decrypts them with KeyStoreHelper. The account JSON is
 * parsed after that, so loading must come first. The finish button checks the three fields in a
 * fixed order and only then POSTs the account, token, old and new passwords and language through a
 * CommonTask. On a non-"0" status, confirming the dialog wipes the stored data and key and returns
 * to LoginActivity. The pending task is kept in a field so onDestroy can cancel it.
 */
package com.jaltetix.m00.oscard.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.main.CustomDialog;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.model.LaborAccount;
import com.jaltetix.m00.oscard.task.CommonTask;

/**
 * 重設密碼頁
 *
 */
public class ResetPasswordFragment extends Fragment {

    /**
     * Log tag used when starting the request throws.
     */
    private static final String TAG = "ResetPasswordFragment";
    /**
     * Root view, assigned in onCreateView before findViews reads it.
     */
    private View view;
    private EditText etOriginPassword, etPassword, etPasswordAgain;
    private ImageView btnOriginPasswordCheck, btnPasswordCheck, btnPasswordCheckAgain;
    private Button btnFinish;
    private ProgressBar progressBar;
    /**
     * Parses the stored account JSON and the server response; dates use the yyyy-MM-dd pattern.
     */
    private Gson gson;
    //呈現原生載具卡資料類別
    private LaborAccount laborAccount;
    //勞工bean的Json
    private String laborAccountJson;
    /**
     * Decrypted user token, sent with the reset request.
     */
    private String token;
    //語系
    private String language;
    /**
     * Pending reset request; null until the first submit and again after onDestroy cancels it.
     */
    private CommonTask setPasswordTask;

    /**
     * The touch listeners below consume or pass events without calling performClick, which is why
     * the accessibility lint is suppressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before findViews, which looks views up in this root.
        view = inflater.inflate(R.layout.fragment_resetpassword, container, false);

        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        findViews();
        // Fills laborAccountJson, token and language; the fromJson call further down depends on
        // it.
        loadSharedPreferences();

        //API版本大於等於31時才需要這個設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ the window hides non-system overlay windows while it is shown, so no
            // per-button check is needed.
            getActivity().getWindow().setHideOverlayWindows(true);
        }
        //否則用filterTouchesWhenObscured防遮蓋功能
        else {
            // Below API 31 the button drops touches that arrive while another window covers it.
            // The listener also shows a toast for those events.
            btnFinish.setFilterTouchesWhenObscured(true);
            btnFinish.setOnTouchListener((view, event) -> {
                // Returning true consumes an obscured event, so the click listener never runs for
                // it. Returning false lets normal click handling continue.
                if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
                    Toast.makeText(getActivity(), "畫面可能被遮擋，操作已阻止", Toast.LENGTH_SHORT).show();
                    return true; //不执行点击事件,也不调用 performClick()
                }
                return false; //执行点击事件，调用 performClick()
            });
        }

        // The parsed account supplies the "account" field of the request body.
        laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);

        //原始密碼是否能顯示
        btnOriginPasswordCheck.setOnTouchListener((view, event) -> {
            // The password is shown only while the icon is held: ACTION_DOWN reveals it and
            // ACTION_UP (or ACTION_CANCEL, when the finger slides away) masks it again. Returning
            // true consumes ACTION_DOWN, which is what lets ACTION_UP reach this listener.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                etOriginPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                etOriginPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            return true;
        });

        //密碼是否能顯示
        btnPasswordCheck.setOnTouchListener((view, event) -> {
            // Same hold-to-reveal behaviour as the original-password icon, applied to the new
            // password.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            return true;
        });

        //再次輸入密碼是否能顯示
        btnPasswordCheckAgain.setOnTouchListener((view, event) -> {
            // Same hold-to-reveal behaviour, applied to the confirmation field.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                etPasswordAgain.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                etPasswordAgain.setTransformationMethod(PasswordTransformationMethod.getInstance());
            return true;
        });

        // Checks run in order: all three fields filled, new differs from old, new equals
        // confirmation, network available. The first failing check shows a one-button dialog whose
        // confirm only dismisses it, and no request is sent.
        btnFinish.setOnClickListener(view -> {
            String originPassword = etOriginPassword.getText().toString();
            String password = etPassword.getText().toString();
            String passwordAgain = etPasswordAgain.getText().toString();

            //確認密碼有無輸入
            if (originPassword.length() > 0 && password.length() > 0 && passwordAgain.length() > 0) {
                //確認舊密碼和新密碼是否相同
                if (originPassword.equals(password)) {
                    // Reached when the new password equals the old one, for example old "abc1" and
                    // new "abc1".
                    final CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_eqPassword));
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
                    //確認新密碼和再次輸入密碼是否相同
                    if (password.equals(passwordAgain)) {
                        //確認網路狀態
                        if (Util.networkConnected(getActivity())) {
                            // Request body: the current password goes in "password" and the new
                            // one in "newPassword", next to account, token and language.
                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("account", laborAccount.getAccount());
                            jsonObject.addProperty("token", token);
                            jsonObject.addProperty("password", originPassword);
                            jsonObject.addProperty("newPassword", password);
                            jsonObject.addProperty("language", language);
                            String jsonData = jsonObject.toString();

                            // Catches exceptions thrown while building or starting the task and
                            // reports them as a system error.
                            try {
                                // The task is kept in a field so onDestroy can cancel it while it
                                // is pending.
                                setPasswordTask = new CommonTask(getActivity(), "https://203.0.113.10/OSC/public/service/virtualOsCard/resetPassword", "POST", jsonData, new CommonTask.OnTaskListener() {
                                    @Override
                                    public void onStart() {
                                        // Blocks repeat submits and shows the spinner while the
                                        // request runs.
                                        btnFinish.setClickable(false);
                                        progressBar.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onSuccess(String result) {
                                        // Re-enables the button and hides the spinner before the
                                        // response is handled, whatever its status.
                                        btnFinish.setClickable(true);
                                        progressBar.setVisibility(View.GONE);

                                        // The response must carry "status" and "message". Only "0"
                                        // counts as failure; any other status takes the success
                                        // branch.
                                        JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                                        //取得狀態
                                        String status = jsonObject.get("status").getAsString();
                                        //取得狀態顯示訊息
                                        String message = jsonObject.get("message").getAsString();

                                        //狀態：失敗
                                        if ("0".equals(status)) {
                                            // Failure: shows the server's message, and the user
                                            // may edit the fields and try again.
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
                                        } else {
                                            // Success: the server's message is shown, and sign-out
                                            // happens only when the user confirms.
                                            final CustomDialog dialog = new CustomDialog(getActivity(), message);
                                            dialog.show();
                                            dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                                @Override
                                                public void doConfirm() {
                                                    //清除基本個人資料
                                                    SharedPreferences preferenceGetter = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
                                                    SharedPreferences.Editor preferenceEditor = preferenceGetter.edit();
                                                    preferenceEditor.clear().apply();
                                                    //刪除AES_key
                                                    KeyStoreHelper.getInstance(getActivity()).deleteKey();

                                                    dialog.dismiss();

                                                    // Opens the login screen and finishes this activity,
                                                    // so Back does not return to the signed-out page.
                                                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                                                    startActivity(intent);
                                                    getActivity().finish();
                                                }

                                                @Override
                                                public void doCancel() {

                                                }
                                            });
                                        }
                                    }
                                });
                                // Starts the request; onStart and onSuccess drive the UI from
                                // here.
                                setPasswordTask.execute();
                            } catch (Exception e) {
                                // Only the exception text is logged.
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
                        //未連結網路
                        else {
                            // No request is attempted without a connection.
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
                    } else {
                        // Reached when the new password and its confirmation differ.
                        final CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_checkPassword));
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
            } else {
                // Reached when any of the three fields is empty.
                final CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_emptyPassword));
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

    /**
     * Binds the widgets from the root view; needs view to be set first.
     */
    private void findViews() {
        etOriginPassword = view.findViewById(R.id.etOriginPassword);
        etPassword = view.findViewById(R.id.etPassword);
        etPasswordAgain = view.findViewById(R.id.etPasswordAgain);
        btnOriginPasswordCheck = view.findViewById(R.id.btnOriginPasswordCheck);
        btnPasswordCheck = view.findViewById(R.id.btnPasswordCheck);
        btnPasswordCheckAgain = view.findViewById(R.id.btnPasswordCheckAgain);
        btnFinish = view.findViewById(R.id.btnFinish);
        progressBar = view.findViewById(R.id.progressBar);
    }

    private void loadSharedPreferences() {
        //讀取基本個人資料
        SharedPreferences preferenceGetter = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
        //加密後的基本個人資料
        String encryptedLaborAccount = preferenceGetter.getString("laborAccount", "");
        // Each stored value is decrypted with its own IV entry name: "laborAccount_IV" here and
        // "token_IV" for the token.
        laborAccountJson = KeyStoreHelper.getInstance(getActivity()).decryptAES(encryptedLaborAccount, "laborAccount_IV");
        //加密後的userToken
        String encryptedToken = preferenceGetter.getString("token", "");
        //userToken
        token = KeyStoreHelper.getInstance(getActivity()).decryptAES(encryptedToken, "token_IV");
        //語系
        SharedPreferences preferenceGetter2 = getActivity().getSharedPreferences("preference2", Context.MODE_PRIVATE);
        // Language comes from a separate store with "zh" as the default, so sign-out's clear of
        // "preference" keeps it.
        language = preferenceGetter2.getString("language", "zh");
    }

    /**
     * Existing cancel logic only acts on a task created by a submit; with none, it just calls
     * through to super.
     */
    @Override
    public void onDestroy() {
        // Cancels a pending request when the page is destroyed, not when it leaves the foreground.
        // Nulling the field makes a repeated call do nothing.
        if (setPasswordTask != null) {
            setPasswordTask.cancel(true);
            setPasswordTask = null;
        }
        super.onDestroy();
    }

}
