/*
 * Scans a QR code with the camera, adds the stored account, token and language to the decoded
 * JSON, and posts it as a site check-in or check-out. onCreate loads the encrypted account and
 * token, then starts the camera only when a network is present. handleResult is the scanner's
 * callback once a code is read. On check-in, the reply's report interval and beacon list are
 * stored on the shared ApplicationClass together with a new location request and callback, and a
 * background service is started. On check-out that service is stopped. Each later location fix
 * posts the device position until the reply's work end time passes or the server answers status 2.
 */
package com.jaltetix.m00.oscard.activity;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.zxing.Result;
import com.jaltetix.m00.oscard.ApplicationClass;
import com.jaltetix.m00.oscard.BaseActivity;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.main.CustomDialog;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.model.LaborAccount;
import com.jaltetix.m00.oscard.model.SignResultData;
import com.jaltetix.m00.oscard.model.SiteBeacon;
import com.jaltetix.m00.oscard.service.BackgroundService;
import com.jaltetix.m00.oscard.task.CommonTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanQrcodeActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    private static final String TAG = "ShowCardActivity";

    private ProgressBar progressBar;
    private ZXingScannerView zXingScannerView;

    private Gson gson;
    private SharedPreferences sharedPreferences;
    /**
     * Result of the last successful scan. The location callback reads its work end time, site id
     * and site name on every fix, so it must be assigned before startLocationUpdates runs, as
     * handleResult does.
     */
    private SignResultData signResultData;
    private String laborAccountJson, token;
    private LaborAccount laborAccount;
    private String language;

    /**
     * Kept as fields so onDestroy can cancel them and onRestart can tell whether a scan was
     * already sent. addSiteMemberLocationTask is replaced on each location fix, so it holds only
     * the most recent post.
     */
    private CommonTask addSiteMemberLocationTask, qrcodeInOutTask;

    /**
     * Process-wide object taken from the application context. The location client, request,
     * callback, beacon list and receiving flag are kept on it rather than on this activity.
     */
    private ApplicationClass applicationClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanqrcode);
        applicationClass = (ApplicationClass) getApplicationContext();
        // The yyyy-MM-dd format only affects LaborAccount dates. The check-in reply is parsed with
        // a separate Gson that uses yyyy-MM-dd HH:mm:ss.
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        findViews();
        loadSharedPreferences();
        laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);  //隱藏工作列
        // Without a network, neither the location client nor the camera is set up, and the only
        // way out is the dialog, whose confirm closes the screen.
        if (Util.networkConnected(this)) {
            // The fused client is stored before any scan because startLocationUpdates uses it to
            // remove an earlier subscription.
            applicationClass.setFusedLocationClient(LocationServices.getFusedLocationProviderClient(this));
            zXingScannerView.setResultHandler(ScanQrcodeActivity.this);
            zXingScannerView.startCamera(); // 開始預覽
        } else {
            final CustomDialog confirmDialog = new CustomDialog(ScanQrcodeActivity.this, getResources().getString(R.string.msg_NoNetwork));
            confirmDialog.show();
            confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    confirmDialog.dismiss();
                    finish();
                }

                @Override
                public void doCancel() {
                }
            });
        }
    }

    private void findViews() {
        zXingScannerView = findViewById(R.id.zXingScannerView);
        progressBar = findViewById(R.id.progressBar);
    }

    private void loadSharedPreferences() {
        sharedPreferences = getSharedPreferences("preference", MODE_PRIVATE);
        // Both values are stored encrypted, each with its own IV alias. A missing entry reaches
        // decryptAES as an empty string.
        laborAccountJson = KeyStoreHelper.getInstance(ScanQrcodeActivity.this).decryptAES(sharedPreferences.getString("laborAccount", ""), "laborAccount_IV");
        token = KeyStoreHelper.getInstance(ScanQrcodeActivity.this).decryptAES(sharedPreferences.getString("token", ""), "token_IV");
        // The same field is reused for a second preferences file, read here only for the language,
        // which defaults to zh.
        sharedPreferences = getSharedPreferences("preference2", MODE_PRIVATE);
        language = sharedPreferences.getString("language", "zh");
    }

    @Override
    public void handleResult(Result result) {
        String requestJson;
        try {
            JsonObject jsonObject = gson.fromJson(result.getText(), JsonObject.class);
            // These are added to whatever fields the code carried. A field in the code with the
            // same name is overwritten, so the stored account, token and language always win.
            jsonObject.addProperty("account", laborAccount.getAccount());
            jsonObject.addProperty("token", token);
            jsonObject.addProperty("language", language);
            requestJson = jsonObject.toString();
            try {
                qrcodeInOutTask = new CommonTask(ScanQrcodeActivity.this, "https://203.0.113.10/OSC/public/service/virtualOsCard/qrcodeInOut", "POST", requestJson, new CommonTask.OnTaskListener() {
                    @Override
                    public void onStart() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(String result) {
                        progressBar.setVisibility(View.GONE);
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                        // The reply must carry both status and message. This callback runs after
                        // handleResult has returned, so an exception here is outside both of its
                        // catch blocks.
                        String status = jsonObject.get("status").getAsString();
                        String message = jsonObject.get("message").getAsString();
                        // Any status other than 0 or 2 is treated as success and must include
                        // resultData.
                        if ("0".equals(status)) {
                            // 一般錯誤，會帶出訊息，不需回到登入頁，返回上一頁
                            final CustomDialog customDialog = new CustomDialog(ScanQrcodeActivity.this, message);
                            customDialog.show();
                            customDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    customDialog.dismiss();
                                    finish();
                                }

                                @Override
                                public void doCancel() {
                                }
                            });
                        } else if ("2".equals(status)) {
                            // 需回到登入頁
                            final CustomDialog customDialog = new CustomDialog(ScanQrcodeActivity.this, message);
                            customDialog.show();
                            customDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    // 刪除 sharedPreference 的資料
                                    getSharedPreferences("preference", MODE_PRIVATE).edit().clear().apply();
                                    // Both the stored ciphertexts and the key are removed before
                                    // login starts. finish keeps this screen off the back stack.
                                    KeyStoreHelper.getInstance(ScanQrcodeActivity.this).deleteKey();
                                    customDialog.dismiss();
                                    startActivity(new Intent(ScanQrcodeActivity.this, LoginActivity.class));
                                    finish();
                                }

                                @Override
                                public void doCancel() {
                                }
                            });
                        } else {
                            message = "";
                            // resultData arrives as a JSON string inside the reply, so it is read
                            // as a string and parsed a second time.
                            String resultData = jsonObject.get("resultData").getAsString();
                            signResultData = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(resultData, SignResultData.class);
                            String timeString = Util.getChineseDate(signResultData.getInoutTime(), true);
                            String siteString = signResultData.getCsName();
                            String inOutString = "";
                            if ("I".equals(signResultData.getInorout())) {
                                inOutString = "入場";  // 入場
                                // The reply gives the interval in seconds. For example, 30 becomes
                                // 30000 ms, which startLocationUpdates uses as the interval and
                                // halves to a 15000 ms fastest interval.
                                startLocationUpdates(signResultData.getPositionReturnTime() * 1000, signResultData.getBeaconList());
                            } else {
                                inOutString = "出場";  // 出場
                                // Only the background service is stopped here. The callback and
                                // request stored on ApplicationClass are left in place.
                                stopLocationUpdates();
                            }
                            // Three lines: the formatted check time, the site name, and entry or
                            // exit.
                            message = timeString + "\n" + siteString + "\n" + inOutString;
                            final CustomDialog customDialog = new CustomDialog(ScanQrcodeActivity.this, message);
                            customDialog.show();
                            customDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    customDialog.dismiss();
                                    finish();
                                }

                                @Override
                                public void doCancel() {
                                }
                            });
                        }
                    }
                });
                // Started inside the inner try, so a failure to build or launch the request shows
                // the system-error dialog rather than the QR-code one.
                qrcodeInOutTask.execute();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                final CustomDialog confirmDialog = new CustomDialog(ScanQrcodeActivity.this, getResources().getString(R.string.msg_systemError));
                confirmDialog.show();
                confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        confirmDialog.dismiss();
                        finish();
                    }

                    @Override
                    public void doCancel() {
                    }
                });
            }
        } catch (Exception e) {
            final CustomDialog confirmDialog = new CustomDialog(ScanQrcodeActivity.this, getResources().getString(R.string.msg_qrcodeError));
            confirmDialog.show();
            confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    confirmDialog.dismiss();
                    finish();
                }

                @Override
                public void doCancel() {
                }
            });
        }
    }

    /**
     * Resets the current beacon major, installs the beacon list (an empty list when the reply has
     * none), removes any running subscription, then stores a new request and callback and starts
     * BackgroundService. positionReturnTime is in milliseconds.
     */
    private void startLocationUpdates(long positionReturnTime, List<SiteBeacon> beaconList) {
        applicationClass.setCurrentMajor("");
        applicationClass.setBeaconList((beaconList == null) ? new ArrayList<SiteBeacon>() : beaconList);
        // 若仍在接收定位更新，先移除舊的更新並重設旗標
        if (applicationClass.isReceivingUpdates()) {
            applicationClass.getFusedLocationClient().removeLocationUpdates(applicationClass.getLocationCallback());
            applicationClass.setReceivingUpdates(false);
        }
        // For example, 60000 gives a 60000 ms interval, a 30000 ms fastest interval and a 60000 ms
        // maximum delay. Fixes are never held back longer than one interval.
        applicationClass.setLocationRequest(new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, positionReturnTime)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(positionReturnTime / 2)
                .setMaxUpdateDelayMillis(positionReturnTime).build());
        applicationClass.setLocationCallback(new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                // 若超過下班打卡時間則停止背景定位
                if ((new Date()).after(signResultData.getWorkEndTime())) {
                    stopLocationUpdates();
                    return;
                }
                // Fixes that arrive while offline are dropped, not queued.
                if (Util.networkConnected(ScanQrcodeActivity.this)) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("account", laborAccount.getAccount());
                    jsonObject.addProperty("token", token);
                    jsonObject.addProperty("language", language);
                    jsonObject.addProperty("memberName", laborAccount.getName());
                    jsonObject.addProperty("csId", signResultData.getCsId());
                    jsonObject.addProperty("csName", signResultData.getCsName());
                    // Sent as one "lat,lng" string taken from the newest location in the batch,
                    // for example 25.03,121.56.
                    jsonObject.addProperty("locationLatLng", locationResult.getLastLocation().getLatitude() + "," + locationResult.getLastLocation().getLongitude());
                    // Reset to an empty string at the start of startLocationUpdates. Each fix
                    // sends whatever value it holds at that moment.
                    jsonObject.addProperty("beaconMajor", applicationClass.getCurrentMajor());
                    String requestJson = jsonObject.toString();
                    try {
                        // A new task is created for every fix. The field keeps only the latest one
                        // for onDestroy to cancel.
                        addSiteMemberLocationTask = new CommonTask(ScanQrcodeActivity.this, "https://203.0.113.10/OSC/public/service/virtualOsCard/addSiteMemberLocation", "POST", requestJson, new CommonTask.OnTaskListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(String result) {
                                // Uses the activity's yyyy-MM-dd Gson. Only status and message are
                                // read, so the date format plays no part here.
                                JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                                // status 為 3，發 Notification
                                if ("3".equals(jsonObject.get("status").getAsString())) {
                                    // On Android 8 and later, the notification shows only if a
                                    // channel with id 119 has been created.
                                    Notification notification = new NotificationCompat.Builder(ScanQrcodeActivity.this, "119")
                                            .setContentText(jsonObject.get("message").getAsString())
                                            .setSmallIcon(R.mipmap.ic_launcher)
                                            .build();
                                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(ScanQrcodeActivity.this);
                                    // The fixed id 2 means each new status-3 message replaces the
                                    // previous notification instead of stacking.
                                    notificationManagerCompat.notify(2, notification);
                                } else if ("2".equals(jsonObject.get("status").getAsString())) {
                                    // status 為 2，停止背景定位
                                    stopLocationUpdates();
                                }
                            }
                        });
                        addSiteMemberLocationTask.execute();
                    } catch (Exception e) {
                        // A failure to build or start the post is only logged. The next fix tries
                        // again with a new task.
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        });
        applicationClass.setMsgGpsAlert(getResources().getString(R.string.msg_gpsAlert));

        Intent gpsServiceIntent = new Intent(ScanQrcodeActivity.this, BackgroundService.class);
        // Android 8 and later restrict background service starts, so startForegroundService is
        // used there, and the service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(gpsServiceIntent);
        } else {
            startService(gpsServiceIntent);
        }
    }

    /**
     * The service stop is the only step. The fused-location callback and request on
     * ApplicationClass are not touched.
     */
    private void stopLocationUpdates() {
        stopService(new Intent(ScanQrcodeActivity.this, BackgroundService.class));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // 恢復預覽: onStop closed it and onCreate opens it only once; after a scan it stays closed.
        if (qrcodeInOutTask == null) {
            zXingScannerView.startCamera();
        }
    }

    @Override
    protected void onDestroy() {
        // In-flight requests are cancelled and dropped when the screen is destroyed; those running
        // when it pauses end as usual. A later fix can still create a new location post through
        // the registered callback.
        if (qrcodeInOutTask != null) {
            qrcodeInOutTask.cancel(true);
            qrcodeInOutTask = null;
        }
        if (addSiteMemberLocationTask != null) {
            addSiteMemberLocationTask.cancel(true);
            addSiteMemberLocationTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // 關閉預覽
        zXingScannerView.stopCamera();
        super.onStop();
    }

}
