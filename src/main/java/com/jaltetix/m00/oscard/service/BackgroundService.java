/*
 * Foreground service that turns on the application's shared location updates and, when the
 * application holds a non-empty beacon list, ranges beacons every five seconds. It publishes the
 * major of the nearest listed beacon to ApplicationClass. onCreate puts the service in the
 * foreground with a notification, onStartCommand starts both feeds and may run more than once, and
 * onDestroy stops them. All state the service shares lives on ApplicationClass, including the
 * receiving-updates flag and the current major.
 */
package com.jaltetix.m00.oscard.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.jaltetix.m00.oscard.ApplicationClass;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.activity.WelcomeActivity;
import com.jaltetix.m00.oscard.model.SiteBeacon;

import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * 背景執行服務
 */
public class BackgroundService extends Service {

    private static final String TAG = "BackgroundService";
    /**
     * Layout string handed to BeaconParser so the library can pick identifiers out of
     * advertisements. getId1 and getId2 in the notifier read the first two identifiers it defines.
     */
    private static final String IBEACON_FORMAT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    /**
     * Unique id of the ranging Region. onDestroy builds a Region with the same id, so
     * stopRangingBeacons matches the region started in onStartCommand.
     */
    private static final String IBEACON_UUID = "082c8ffa-8262-42bb-a1af-a307c3274621";

    /**
     * Created lazily on the first start command that finds a non-empty beacon list. It stays null
     * otherwise, which is why onDestroy checks it.
     */
    private BeaconManager beaconManager;

    private ApplicationClass applicationClass;

    @Override
    public void onCreate() {
        super.onCreate();
        // Cast requires the app's Application class to be ApplicationClass; every location and
        // beacon value below is read from it.
        applicationClass = (ApplicationClass) getApplicationContext();

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on. Channel "9527" has to be created before the builder
        // below posts on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("9527", "LOCATION", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
            channel = new NotificationChannel("119", "MESSAGE", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "9527");
        Intent intent = new Intent(this, WelcomeActivity.class);
        // Tapping the notification opens WelcomeActivity. FLAG_IMMUTABLE sets the mutability that
        // newer Android versions require on a PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = builder.setContentText(applicationClass.getMsgGpsAlert())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();
        // Runs the service in the foreground under notification id 1. The text shown comes from
        // ApplicationClass.getMsgGpsAlert.
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 更新位置
        applicationClass.getFusedLocationClient().requestLocationUpdates(applicationClass.getLocationRequest(), applicationClass.getLocationCallback(), null);
        // onDestroy reads this flag to decide whether location updates must be removed.
        applicationClass.setReceivingUpdates(true);

        // iBeacon
        if (!applicationClass.getBeaconList().isEmpty()) {
            // Guarded so the parser and scan periods are set once. A second start command reuses
            // the manager instead of adding a duplicate parser.
            if (beaconManager == null) {
                beaconManager = BeaconManager.getInstanceForApplication(this);
                // A 5000 ms period in both foreground and background gives ranging callbacks about
                // every five seconds either way.
                beaconManager.setForegroundScanPeriod(5000L);
                beaconManager.setBackgroundScanPeriod(5000L);
                beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_FORMAT));
            }

            // A repeated start command replaces the notifier instead of adding a second one.
            beaconManager.removeAllRangeNotifiers();
            beaconManager.addRangeNotifier(new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                    // Cleared at the start of every callback, so the major reads "" when no beacon
                    // is seen or none has a listed UUID.
                    applicationClass.setCurrentMajor("");
                    // 若未搜尋到 beacons 則清空 majorMinor，否則找距離最近的 beacon
                    if(beacons.size() > 0) {
                        // Keeps beacons whose id1 matches a UUID in the beacon list and takes the
                        // one with the smallest estimated distance. For example, listed beacons at
                        // 2.1 m and 0.8 m plus an unlisted one at 0.3 m publish the id2 of the 0.8
                        // m beacon. The UUID list is rebuilt for every beacon checked.
                        beacons.stream()
                                .filter(beacon -> applicationClass.getBeaconList().stream().map(SiteBeacon::getUuid).distinct().collect(Collectors.toList()).contains(beacon.getId1().toString()))
                                .min(Comparator.comparing(Beacon::getDistance))
                                .ifPresent(m -> applicationClass.setCurrentMajor(m.getId2().toString()));
                    }
                }
            });
            // Null identifiers make the region match any beacon, so all filtering by the beacon
            // list happens in the notifier above.
            beaconManager.startRangingBeacons(new Region(IBEACON_UUID, null, null, null));
        }

        // START_STICKY lets the system recreate the service after it is killed and call this
        // method again with a null intent. The intent is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes updates only when this service's flag says they are running, then clears the
        // flag for the next start.
        if (applicationClass.isReceivingUpdates()) {
            applicationClass.getFusedLocationClient().removeLocationUpdates(applicationClass.getLocationCallback());
            applicationClass.setReceivingUpdates(false);
        }
        if (beaconManager != null) {
            beaconManager.removeAllRangeNotifiers();
            beaconManager.stopRangingBeacons(new Region(IBEACON_UUID, null, null, null));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
