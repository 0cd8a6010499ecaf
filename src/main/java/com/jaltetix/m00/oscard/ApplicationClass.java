/*
 * Runs once per process start to prepare app-wide state: it registers the language helper's
 * lifecycle callbacks, starts OneSignal push and asks for notification permission, then seeds the
 * "preference2" store. Seeding writes a random UUID under "appId" and the system language under
 * "language", each only while that entry is still empty. The remaining members are plain holders
 * for location, beacon and alert state. Nothing in onCreate sets them, so each reads null or false
 * until other code calls its setter.
 */
package com.jaltetix.m00.oscard;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.jaltetix.m00.oscard.main.ChangeLanguageHelper;
import com.jaltetix.m00.oscard.model.SiteBeacon;
import com.onesignal.Continue;
import com.onesignal.OneSignal;

import java.util.List;
import java.util.UUID;

public class ApplicationClass extends Application {
    /**
     * Because the Application object lives as long as the process, a value one screen stores here
     * stays visible to later screens until it is set again.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private boolean isReceivingUpdates = false;
    private List<SiteBeacon> beaconList;
    private String currentMajor;
    private String msgGpsAlert;

    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered in Application.onCreate, which runs before any activity is created, so the
        // callbacks see every activity of the process.
        registerActivityLifecycleCallbacks(ChangeLanguageHelper.callbacks);

        // OneSignal Initialization
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);
        // Continue.none() discards the permission result; nothing here waits on or reacts to the
        // user's answer.
        OneSignal.getNotifications().requestPermission(false, Continue.none());

        /* 取出手機儲存空間中的資料 */
        final SharedPreferences pref = getSharedPreferences("preference2", Context.MODE_PRIVATE);
        // The empty-string defaults make a missing key and an empty stored value look the same to
        // the TextUtils.isEmpty checks below.
        String appId = pref.getString("appId", "");
        String language = pref.getString("language", "");

        /* 產生手機 App UUID 或變更語言 */
        if (TextUtils.isEmpty(appId)) {
            // Generated only while "appId" is empty, so the first start fixes the ID and every
            // later start keeps it.
            pref.edit().putString("appId", UUID.randomUUID().toString()).apply();
        }
        // The system language is saved only when none is stored, so a language the user picked
        // later is not overwritten on the next start.
        if (TextUtils.isEmpty(language)) {
            // 取得當前系統語言
            String systemLanguage = ChangeLanguageHelper.getSystemLanguage();
            // 更新語系
            ChangeLanguageHelper.saveLanguageSetting(this, systemLanguage);
        }
    }

    public FusedLocationProviderClient getFusedLocationClient() {
        return fusedLocationClient;
    }

    public void setFusedLocationClient(FusedLocationProviderClient fusedLocationClient) {
        this.fusedLocationClient = fusedLocationClient;
    }

    public LocationRequest getLocationRequest() {
        return locationRequest;
    }

    public void setLocationRequest(LocationRequest locationRequest) {
        this.locationRequest = locationRequest;
    }

    public LocationCallback getLocationCallback() {
        return locationCallback;
    }

    public void setLocationCallback(LocationCallback locationCallback) {
        this.locationCallback = locationCallback;
    }

    public boolean isReceivingUpdates() {
        return isReceivingUpdates;
    }

    public void setReceivingUpdates(boolean receivingUpdates) {
        isReceivingUpdates = receivingUpdates;
    }

    public List<SiteBeacon> getBeaconList() {
        return beaconList;
    }

    public void setBeaconList(List<SiteBeacon> beaconList) {
        this.beaconList = beaconList;
    }

    public String getCurrentMajor() {
        return currentMajor;
    }

    public void setCurrentMajor(String currentMajor) {
        this.currentMajor = currentMajor;
    }

    public String getMsgGpsAlert() {
        return msgGpsAlert;
    }

    public void setMsgGpsAlert(String msgGpsAlert) {
        this.msgGpsAlert = msgGpsAlert;
    }
}
