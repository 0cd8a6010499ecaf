/*
 * A splash screen that reads the stored session from two preference files and decides which login
 * screen to open. When the user is logged in and online, it posts the account, token and language
 * to a profile service. A worker thread then parses the reply, downloads and encrypts the labor
 * photo, re-stores the refreshed profile data and fetches a new-message count. It then opens
 * LoginActivity with a bundle describing the outcome. Otherwise it waits two seconds and opens
 * LoginActivity, or LoginFirstActivity on first use. Pending network tasks are cancelled in
 * onDestroy.
 */
package com.jaltetix.m00.oscard.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.jaltetix.m00.oscard.BaseActivity;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.model.LaborAccount;
import com.jaltetix.m00.oscard.task.CommonTask;
import com.jaltetix.m00.oscard.task.ImageTask;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class WelcomeActivity extends BaseActivity {
    private final static String TAG = "WelcomeActivity";

    /**
     * Defaults to true when "preference2" has no entry, so a fresh install takes the
     * LoginFirstActivity route.
     */
    private boolean isFirstUse;
    private boolean isLogin;
    /**
     * Holds the decrypted stored profile at startup; on a successful profile reply it is replaced
     * by the server's JSON before being re-encrypted and saved.
     */
    private String laborAccountJson;
    private String token;
    /**
     * Decrypted at startup and appended unchanged as the last path segment of the new-message URL.
     */
    private String latestReadPublishDate;
    private String language;
    private String returnMsg;
    private Gson gson;
    private LaborAccount laborAccount;

    /**
     * Both tasks are kept in fields only so onDestroy can reach them.
     */
    private CommonTask getProfileTask;
    private CommonTask getNewMessageTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // LaborAccount date fields are parsed with this day-precision pattern, both from storage
        // and from the server reply.
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

        // Must run before the branch, since isLogin, token, language and the stored account all
        // come from it.
        loadSharedPreferences();

        if (isLogin) {
            final String urlGetProfile = "https://203.0.113.10/OSC/public/service/virtualOsCard/getProfile";
            // An exception while parsing the stored JSON or building the request, such as a null
            // account object, is caught by the handler below, which clears the session.
            laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);
            // One intent and bundle are shared by every logged-in outcome, so each path adds its
            // keys to the same bundle before navigation.
            final Intent intent = new Intent(this, LoginActivity.class);
            final Bundle bundle = new Bundle();
            bundle.putBoolean("hasUpdateExternalUserId", false);

            if (Util.networkConnected(WelcomeActivity.this)) {
                try {
                    // The body sent is a flat JSON object with the keys account, token and
                    // language.
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("account", laborAccount.getAccount());
                    jsonObject.addProperty("token", token);
                    jsonObject.addProperty("language", language);
                    String jsonCommon = jsonObject.toString();
                    getProfileTask = new CommonTask(WelcomeActivity.this, urlGetProfile, "POST", jsonCommon, new CommonTask.OnTaskListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(String results) {
                            // The photo and the new-message count are waited for on a worker
                            // thread, which then opens LoginActivity, as the offline branch does.
                            new Thread(() -> {
                                JsonObject jsonObject = gson.fromJson(results, JsonObject.class);
                                String status = jsonObject.get("status").getAsString();
                                returnMsg = jsonObject.get("message").getAsString();
                                // Status "0" or "2" counts as a failed refresh and only the server
                                // message is passed on. Any other status is treated as success,
                                // and the reply must then carry the string fields read below.
                                if ("0".equals(status) || "2".equals(status)) {
                                    bundle.putBoolean("profileUpdateStatus", false);
                                    bundle.putString("msgContent", returnMsg);
                                } else {
                                    laborAccountJson = jsonObject.get("laborAccount").getAsString();
                                    laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);
                                    // These fields arrive as JSON text inside string values
                                    // (getAsString), so they are stored as received without
                                    // further parsing.
                                    String trainingInfoJson = jsonObject.get("trainingInfo").getAsString();
                                    String qualifiedLecturerInfoJson = jsonObject.get("qualifiedLecturerInfo").getAsString();
                                    String trainingNotificationJson = jsonObject.get("trainingNotification").getAsString();
                                    String photoTestResultJson = jsonObject.get("photoTestResult").getAsString();
                                    try {
                                        //獲取照片
                                        String urlGetPhoto = "https://203.0.113.10/OSC/public/service/virtualOsCard/viewLaborPhoto/" + (getResources().getDisplayMetrics().widthPixels) / 4 + "/" + laborAccount.getPhoto();
                                        ImageTask imageTask = new ImageTask(WelcomeActivity.this, urlGetPhoto, "GET");
                                        // get() waits for the download on this thread (the task has no
                                        // listener to call here), so the photo is saved before the
                                        // preferences are written and before navigation.
                                        Bitmap myPhotoBitmap = imageTask.execute().get();
                                        // A null bitmap leaves any earlier photo.png untouched and
                                        // goes straight on to saving the profile.
                                        if (myPhotoBitmap != null) {
                                            try (FileOutputStream fosMyPhoto = WelcomeActivity.this.openFileOutput("photo.png", Context.MODE_PRIVATE)) {
                                                ByteArrayOutputStream baosMyPhoto = new ByteArrayOutputStream();
                                                myPhotoBitmap.compress(Bitmap.CompressFormat.PNG, 100, baosMyPhoto);
                                                // The file holds the encryptAES output, not a
                                                // readable PNG, so code that reads photo.png must
                                                // decrypt it first.
                                                fosMyPhoto.write(KeyStoreHelper.getInstance(WelcomeActivity.this).encryptAES(baosMyPhoto.toByteArray(), "photo_IV"));
                                                fosMyPhoto.flush();
                                                baosMyPhoto.close();
                                            }
                                        }

                                        //將勞工個人資料存進SharedPreferences
                                        WelcomeActivity.this.getSharedPreferences("preference", MODE_PRIVATE)
                                                .edit()
                                                .putString("laborAccount", KeyStoreHelper.getInstance(WelcomeActivity.this).encryptAES(laborAccountJson, "laborAccount_IV"))
                                                .putString("trainingInfo", KeyStoreHelper.getInstance(WelcomeActivity.this).encryptAES(trainingInfoJson, "trainingInfo_IV"))
                                                .putString("qualifiedLecturerInfo", KeyStoreHelper.getInstance(WelcomeActivity.this).encryptAES(qualifiedLecturerInfoJson, "qualifiedLecturerInfo_IV"))
                                                .putString("notificationSetting", trainingNotificationJson)
                                                .putString("photoTestResult", photoTestResultJson)
                                                .apply();
                                    } catch (Exception e) {
                                        // If the photo or the preferences fail to save, LoginActivity
                                        // is told about a system error instead of receiving a
                                        // refreshed profile, and opens only once.
                                        Log.e(TAG, e.toString());
                                        bundle.putBoolean("profileUpdateStatus", false);
                                        bundle.putString("msgContent", getResources().getString(R.string.msg_systemError));
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        finish();
                                        return;
                                    }

                                    String countNewMessage;
                                    String urlGetNewMessage = "https://203.0.113.10/OSC/public/service/virtualOsCard/getNewMessage/" + latestReadPublishDate;
                                    // The listener is empty because the result is taken
                                    // synchronously with get() below.
                                    getNewMessageTask = new CommonTask(WelcomeActivity.this, urlGetNewMessage, "GET", "", new CommonTask.OnTaskListener() {

                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onSuccess(String results) {

                                        }
                                    });
                                    try {
                                        String resultsJson = getNewMessageTask.execute().get();
                                        // Gson turns the reply body into a String. Any failure in
                                        // the request, cancellation or parsing falls back to a
                                        // count of "0".
                                        countNewMessage = new Gson().fromJson(resultsJson, String.class);
                                    } catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                        countNewMessage = "0";
                                    }

                                    bundle.putString("countNewMessage", countNewMessage);
                                }
                                // Reached by both the failed-status path and the success path, so
                                // LoginActivity opens once in either case.
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                            }).start();
                        }
                    });
                    // This call only starts the request; onSuccess runs later, and navigation for
                    // this branch happens there.
                    getProfileTask.execute();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    bundle.putBoolean("profileUpdateStatus", false);
                    bundle.putString("msgContent", getResources().getString(R.string.msg_systemError));
                    // Only "preference" is cleared, so the next launch sees isLogin false.
                    // Language and isFirstUse in "preference2" survive.
                    getSharedPreferences("preference", MODE_PRIVATE).edit().clear().apply();
                    // This path opens LoginActivity immediately, without the two-second delay.
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            } else {
                // Offline, the bundle carries only hasUpdateExternalUserId, and LoginActivity
                // works from the data already stored.
                new Thread(() -> {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Navigation sits in finally so the screen still moves on if the sleep is
                        // interrupted.
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    }
                }).start();
            }
        } else {
            new Thread(() -> {
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (isFirstUse) {
                        //設定已非第一次使用app
                        WelcomeActivity.this.getSharedPreferences("preference2", MODE_PRIVATE)
                                .edit()
                                .putBoolean("isFirstUse", false)
                                .apply();

                        startActivity(new Intent(getApplicationContext(), LoginFirstActivity.class));
                        finish();
                    } else {
                        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                        finish();
                    }
                }
            }).start();
        }
    }

    /**
     * Session data in "preference" is stored encrypted and each value is decrypted under its own
     * "_IV" name. Plain settings live in "preference2".
     */
    private void loadSharedPreferences() {
        SharedPreferences sp = getSharedPreferences("preference", Context.MODE_PRIVATE);
        isLogin = sp.getBoolean("isLogin", false);
        laborAccountJson = KeyStoreHelper.getInstance(WelcomeActivity.this).decryptAES(sp.getString("laborAccount", ""), "laborAccount_IV");
        token = KeyStoreHelper.getInstance(WelcomeActivity.this).decryptAES(sp.getString("token", ""), "token_IV");
        latestReadPublishDate = KeyStoreHelper.getInstance(WelcomeActivity.this).decryptAES(sp.getString("latestReadPublishDate", ""), "latestReadPublishDate_IV");

        SharedPreferences sp2 = getSharedPreferences("preference2", Context.MODE_PRIVATE);
        // Defaults to "zh" and is sent to the profile service as the request language.
        language = sp2.getString("language", "zh");
        isFirstUse = sp2.getBoolean("isFirstUse", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tasks still pending when the screen is destroyed are cancelled; those running when it
        // stops end as usual. The references are dropped so they are not cancelled again.
        if (getNewMessageTask != null) {
            getNewMessageTask.cancel(true);
            getNewMessageTask = null;
        }

        if (getProfileTask != null) {
            getProfileTask.cancel(true);
            getProfileTask = null;
        }
    }
}
