/*
 * Verifies a phone number before password setup. The user first requests a code: a POST carries
 * the idNo extra, the typed number, the isForgetPassword flag and the stored language. A reply
 * whose status is not "0" starts a once-per-second countdown that shows how long the code stays
 * valid and keeps the request button disabled until the lockout ends. The user then submits the
 * code in a second POST; a status other than "0" opens SetPasswordActivity with this screen's
 * extras and closes this one. Both requests share the Gson instance, the idNo and language fields
 * and the busy handling of the two buttons and the progress bar, and onDestroy cancels them along
 * with the timer.
 */
package com.jaltetix.m00.oscard.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.task.CommonTask;

import java.util.Timer;
import java.util.TimerTask;

// 手機號碼驗證
public class ValidateActivity extends BaseActivity {
    private final static String TAG = "ValidateActivity";

    private Gson gson;
    /**
     * Read from the launching intent. Only the code request sends it to the server; the check
     * request does not.
     */
    private boolean isForgetPassword;
    private CommonTask sendMessageTask;
    private CommonTask checkValidateCodeTask;
    /**
     * Holds at most one running countdown. stopTimer nulls it, so a later startTimer begins fresh.
     */
    private Timer timer;
    /**
     * Set to 300 after a successful code request and lowered by one on each timer tick. At zero
     * the screen shows the code as expired.
     */
    private int effectiveTimeSec; // 驗證碼有效秒數
    /**
     * Together with regainCodeTimeSec it counts down as a minutes:seconds pair. For example, 5:00
     * becomes 4:59 on the first tick.
     */
    private int regainCodeTimeMin; // 可重新取的驗證碼時間, 分
    private int regainCodeTimeSec; // 可重新取的驗證碼時間, 秒

    private TextView tvEffectiveTime;
    private EditText etPhoneNum, etValidateCode;
    private Button btnGetValidateCode;
    private Button btnNextStep;
    private ImageView ivBackground;
    private ProgressBar progressBar;

    /**
     * Holds the last message from the server, which is shown unchanged in the dialogs for both
     * failure and success.
     */
    private String returnMsg;
    private String language;
    private String idNo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate);

        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

        findViews();
        loadSharedPreferences();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Reads the extras the launching intent is expected to carry. A missing idNo becomes an
        // empty string, and a missing flag becomes false.
        idNo = bundle.getString("idNo", "");
        isForgetPassword = bundle.getBoolean("isForgetPassword");

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // setup
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        ViewGroup.LayoutParams layoutParams = ivBackground.getLayoutParams();
        // When a navigation bar exists, the background is stretched to the full screen height, so
        // it also covers the area that the immersive flags above leave free.
        if (Util.hasNavigationBar(this)) {
            layoutParams.height = Util.getScreenHeight(this);
        }
        ivBackground.setLayoutParams(layoutParams);

    }

    private void findViews() {
        tvEffectiveTime = (TextView) findViewById(R.id.tvEffectiveTime);
        etPhoneNum = (EditText) findViewById(R.id.etPhoneNum);
        etValidateCode = (EditText) findViewById(R.id.etValidateCode);
        btnGetValidateCode = (Button) findViewById(R.id.btnGetValidateCode);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnNextStep = (Button) findViewById(R.id.btnNextStep);
    }

    private void loadSharedPreferences() {
        // preference2
        SharedPreferences settings2 = getSharedPreferences("preference2", Context.MODE_PRIVATE);
        // Defaults to "zh" when nothing was saved. Each request sends this value to the server.
        language = settings2.getString("language", "zh");
    }

    //下一步驟事件
    public void onNextStepClick(View v) {
        final String validateCode = etValidateCode.getText().toString();

        // An empty code never reaches the network: the dialog only dismisses itself, and the
        // method returns.
        if (validateCode.length() <= 0) {
            final CustomDialog customDialog = new CustomDialog(this, getResources().getString(R.string.msg_emptyValidateCode));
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
        // 判斷網路
        if (Util.networkConnected(this)) {
            JsonObject jsonObject = new JsonObject();
            // The identity number goes out as destName; the check does not send the phone number.
            jsonObject.addProperty("destName", idNo);
            jsonObject.addProperty("validateCode", validateCode);
            jsonObject.addProperty("language", language);

            String json = jsonObject.toString();
            String urlStr = "https://203.0.113.10/OSC/public/service/validatePhoneNum/checkValidateCode";

            try {
                // onStart disables both buttons and shows the progress bar while a request is in
                // flight. onSuccess restores them before it reads the reply.
                checkValidateCodeTask = new CommonTask(this, urlStr, "POST", json, new CommonTask.OnTaskListener() {
                    @Override
                    public void onStart() {
                        btnGetValidateCode.setClickable(false);
                        btnNextStep.setClickable(false);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(String result) {
                        btnGetValidateCode.setClickable(true);
                        btnNextStep.setClickable(true);
                        progressBar.setVisibility(View.GONE);

                        // 解析成物件
                        JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                        // 抓取status
                        String status = jsonObject.get("status").getAsString();
                        // 抓取return message
                        returnMsg = jsonObject.get("message").getAsString();

                        // 表示驗證失敗
                        if ("0".equals(status)) {
                            // Only the literal status "0" counts as a failure; every other status
                            // value moves on to the next screen.
                            final CustomDialog customDialog = new CustomDialog(ValidateActivity.this, returnMsg);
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

                        // 進入下一個頁面
                        Intent intent = new Intent(ValidateActivity.this, SetPasswordActivity.class);
                        // 把這個頁面接受到的bundle傳到下頁
                        intent.putExtras(getIntent().getExtras());
                        // Forwarding the same extras gives SetPasswordActivity the idNo and
                        // isForgetPassword received here. finish removes this screen from the back
                        // stack.
                        startActivity(intent);
                        finish();
                    }
                });
                // If building or starting the task throws, the error is only logged, and the
                // buttons and progress bar stay as they were.
                checkValidateCodeTask.execute();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        } else {
            final CustomDialog customDialog = new CustomDialog(this, getResources().getString(R.string.msg_NoNetwork));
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

    //重新取得驗證碼事件
    public void onGetValidateCodeClick(View v) {
        final String phoneNum = etPhoneNum.getText().toString();
        // As with the code, no request is sent while the phone field is empty.
        if (phoneNum.length() <= 0) {
            final CustomDialog customDialog = new CustomDialog(this, getResources().getString(R.string.msg_emptyPhone));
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

        // 判斷網路
        if (Util.networkConnected(this)) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("destName", idNo);
            jsonObject.addProperty("dstaddr", phoneNum);
            // The boolean from the launching intent goes into the JSON as a boolean value, not as
            // a string.
            jsonObject.addProperty("isForgetPassword", isForgetPassword);
            jsonObject.addProperty("language", language);

            String json = jsonObject.toString();
            String urlStr = "https://203.0.113.10/OSC/public/service/validatePhoneNum/getValidateCode";

            try {
                sendMessageTask = new CommonTask(this, urlStr, "POST", json, new CommonTask.OnTaskListener() {
                    @Override
                    public void onStart() {
                        btnGetValidateCode.setClickable(false);
                        btnNextStep.setClickable(false);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(String result) {
                        btnGetValidateCode.setClickable(true);
                        btnNextStep.setClickable(true);
                        progressBar.setVisibility(View.GONE);

                        // 解析成物件
                        JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                        // 抓取status
                        String status = jsonObject.get("status").getAsString();
                        // 抓取return message
                        returnMsg = jsonObject.get("message").getAsString();

                        // 表示簡訊發送失敗
                        if ("0".equals(status)) {
                            final CustomDialog customDialog = new CustomDialog(ValidateActivity.this, returnMsg);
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

                        // 表示簡訊發送成功
                        btnGetValidateCode.setEnabled(false);
                        // 驗證碼有效時間
                        effectiveTimeSec = 300; // 5分鐘
                        // 重新取得驗證碼時間
                        regainCodeTimeMin = 5; // 5分鐘 - 分
                        // Validity and lockout both last 300 seconds here, so both counters reach
                        // zero on the same tick (see startTimer).
                        regainCodeTimeSec = 0; // 5分鐘 - 秒
                        // Stopping first means a repeated successful request restarts a single
                        // countdown. A second live timer would move the counters twice per second.
                        stopTimer();
                        startTimer();

                        final CustomDialog customDialog = new CustomDialog(ValidateActivity.this, returnMsg);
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
                sendMessageTask.execute();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        } else {
            final CustomDialog customDialog = new CustomDialog(this, getResources().getString(R.string.msg_NoNetwork));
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

    // 聯絡客服事件
    public void onCallCustomerServiceClick(View v) {
        String customerServicePhoneNumber = getResources().getString(R.string.customer_service_phone_number);
        // ACTION_DIAL only opens the dialer with the parsed URI filled in; it places no call
        // itself.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(customerServicePhoneNumber));
        startActivity(intent);
    }

    /**
     * Creates a Timer whose background thread posts one message per second, starting at once. The
     * Handler is created without a looper argument, so it is bound to the calling thread's looper.
     * The view updates therefore run on that thread, not on the timer thread, and startTimer has
     * to be called from the UI thread.
     */
    public void startTimer() {
        timer = new Timer();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // 驗證碼有效計時器
                if (effectiveTimeSec == 0) {
                    stopTimer();
                    tvEffectiveTime.setText(getResources().getString(R.string.description1_3));
                } else {
                    effectiveTimeSec--;
                    tvEffectiveTime.setText(getResources().getString(R.string.description1_1) + " " + effectiveTimeSec + " " + getResources().getString(R.string.description1_2));
                }

                // 重新取得驗證碼計時器
                if (regainCodeTimeMin == 0 && regainCodeTimeSec == 0) {
                    // The isEnabled guard stops the label from being rewritten on every later tick
                    // once the lockout is over.
                    if (!btnGetValidateCode.isEnabled()) {
                        btnGetValidateCode.setEnabled(true);
                        btnGetValidateCode.setText(getResources().getString(R.string.btn_getValidateCode));
                    }
                } else {
                    if (regainCodeTimeSec == 0) {
                        regainCodeTimeMin--;
                        regainCodeTimeSec = 59;
                    } else {
                        regainCodeTimeSec--;
                    }
                }

            }
        };

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        // The zero delay makes the first decrement happen right away, and the 1000 ms period gives
        // one step per second.
        timer.schedule(task, 0, 1000);
    }

    /**
     * Does nothing when no timer is running. cancel stops future ticks, but messages already
     * posted to the handler are still delivered.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Pending requests and the countdown timer run until the screen is destroyed.
        super.onDestroy();
        // Each pending request is cancelled with cancel(true) and its field cleared, and the
        // countdown is stopped last, so neither requests nor ticks outlive the screen.
        if (sendMessageTask != null) {
            sendMessageTask.cancel(true);
            sendMessageTask = null;
        }
        if (checkValidateCodeTask != null) {
            checkValidateCodeTask.cancel(true);
            checkValidateCodeTask = null;
        }
        stopTimer();
    }


}
