/*
 * Drives site check-in and check-out end to end against the server: MainActivity's QR card, the
 * scanner activity, BackgroundService with its location and beacon reports, and the in/out record
 * list. Each test signs in, meets or withholds the card's checks and scans site QR text; the
 * server's replies decide whether the service starts, reports, notifies or stops. Location fixes
 * and beacon ranging results are fed in by calling the app's callbacks and the beacon library's
 * notifiers directly, and the server's recorded requests show what was posted.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.activity.ScanQrcodeActivity;
import com.jaltetix.m00.oscard.service.BackgroundService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** Site check-in and out by QR code (jobs 13-15): the scan, the reports while on site, the records. */
public class CheckInTest extends AppTest {
    /** The stand-in's site 1001 as its QR code names it. */
    private static final String SITE_QR = "{\"csId\":\"1001\"}";

    /**
     * Robolectric's application, cast to ApplicationClass where a test needs the app's location
     * callback or client.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkInStartsReportingAndCheckOutStopsIt() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        // Permissions are granted but GPS is off, so the GPS check is the first one to fail.
        grantQrPermissions();
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.findViewById(R.id.cardViewQrcode).performClick();
        // The tap first shows the hint, and confirming it brings up the GPS message instead of
        // opening the scanner.
        assertEquals(app.getString(R.string.msg_gpsCheck), messageAfter(latestDialog().findViewById(R.id.btnConfirm)::performClick));
        latestDialog().findViewById(R.id.btnCancel).performClick();
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.findViewById(R.id.cardViewQrcode).performClick();
        // With GPS on but no battery exemption, the tap opens the system request to ignore battery
        // optimizations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStarted().getAction());
        ready();

        // A first scan of site 1001 shows 入場 and starts BackgroundService. Scanning the same site
        // again shows 出場 and stops it.
        scan(main, SITE_QR, "入場");
        assertEquals(BackgroundService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStoppedService());
        scan(main, SITE_QR, "出場");
        assertEquals(BackgroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // at a site whose work day has ended, the next fix stops reporting and posts nothing
        scan(main, "{\"csId\":\"1002\"}", "入場");
        ((ApplicationClass) app).getLocationCallback().onLocationResult(LocationResult.create(List.of(fix(25.0331, 121.5655))));
        // The service stopping shows the fix was handled, and no location post reached the server.
        await(() -> shadowOf(app).getNextStoppedService() != null);
        assertNull(server.lastRequest("addSiteMemberLocation"));
    }

    @Test
    public void unknownSiteIsRefused() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        ready();
        // without the camera and background location allowed, the card asks for the camera first (background
        // location only in a later request), no scanner
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The hint still appears and is confirmed before the permission request is made.
        main.findViewById(R.id.cardViewQrcode).performClick();
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the camera is requested, even though background location is denied too.
        assertArrayEquals(new String[]{android.Manifest.permission.CAMERA},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
        grantQrPermissions();
        // With everything granted, the second tap opens the scanner without a hint.
        main.findViewById(R.id.cardViewQrcode).performClick();
        ScanQrcodeActivity scanner = launch(ScanQrcodeActivity.class, awaitStarted(ScanQrcodeActivity.class));
        // the user leaves the scanner before the server answers, and comes back to the answer
        Result site = new Result("{\"csId\":\"9999\"}", null, null, BarcodeFormat.QR_CODE);
        // The server does not know site 9999. Its reply arrives while the scanner is stopped, and
        // the refusal is still shown after the user returns.
        assertEquals("查無此工地，請確認 QR Code", messageAfter(() -> leaveWhileTheServerAnswers(scanner, () -> scanner.handleResult(site))));
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        // Confirming the refusal finishes the scanner, and no service has been started.
        assertTrue(scanner.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void fixesReportTheNearestSiteBeaconLeavingTheSiteNotifiesAndAnEndedSessionStops() throws Exception {
        MainActivity main = signIn(ID_NO, PASSWORD);
        ready();
        scan(main, SITE_QR, "入場");
        // Set after the check-in scan and before the service is created, so the service registers
        // its callback with the recording proxy.
        List<LocationCallback> registered = locationService((ApplicationClass) app);
        // a phone with Bluetooth LE, which beacon ranging needs
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Built from the service intent that the check-in started. startCommand(0, 1) delivers it
        // with no flags and start id 1.
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        // One ranged region shows that the service began beacon ranging when it started.
        assertEquals(1, beacons.getRangedRegions().size());
        // The library's scan job sets this before it delivers ranging results.
        Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(app, null));
        for (RangeNotifier notifier : beacons.getRangingNotifiers()) {
            // Three beacons with majors 9, 8 and 7 at RSSI -40, -90 and -60, all with tx power
            // -59.
            notifier.didRangeBeaconsInRegion(Arrays.asList(
                    beacon("11111111-2222-3333-4444-555555555555", "9", -40),
                    beacon("0f3e7a2c-8d1b-4c6e-9a5f-2b7d4e8c1a90", "8", -90),
                    beacon("5a4bcfce-174e-4bac-a814-092e77f6b7e5", "7", -60)), null);
        }

        // The first callback the service registered with the proxy client.
        LocationCallback callback = registered.get(0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            callback.onLocationResult(LocationResult.create(List.of(fix(25.0331, 121.5655))));
            await(() -> server.lastRequest("addSiteMemberLocation") != null);
            JsonObject post = server.lastRequest("addSiteMemberLocation");
            // The fix is posted as "lat,lng" together with beacon 7's major. Beacon 9, the
            // strongest at -40, is not chosen, so the report picks the nearest among the site's
            // beacons rather than the nearest overall.
            assertEquals("25.0331,121.5655", post.get("locationLatLng").getAsString());
            assertEquals("7", post.get("beaconMajor").getAsString());
            // A fix 0.0169 degrees of latitude further north, about 1.9 km, lies outside the site,
            // so notification 2 is posted.
            callback.onLocationResult(LocationResult.create(List.of(fix(25.0500, 121.5654))));
            await(() -> shadowOf(nm).getNotification(2) != null);
        } finally {
            // Resets the library's static calculator so it does not carry over into other tests.
            Beacon.setDistanceCalculator(null);
        }
        assertTrue(shadowOf(nm).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .startsWith("您已離開「示範大樓新建工程」工地範圍"));

        // a reply "2" (the session ended: the server no longer knows the token) stops reporting
        shadowOf(app).clearStartedServices();
        // The new server holds no session for the app's token, so the next report is answered as
        // an ended session.
        server.stop();
        server = StandInServer.start().useAsHttpsProxy();
        callback.onLocationResult(LocationResult.create(List.of(fix(25.0331, 121.5655))));
        await(() -> shadowOf(app).getNextStoppedService() != null);
        // the system destroys the stopped service: beacon ranging ends with it
        service.destroy();
        assertTrue(beacons.getRangedRegions().isEmpty());
    }

    @Test
    public void theScannerPreviewComesBackWhenTheUserReturns() {
        // A back-facing camera 0 gives the scanner a camera to open for its preview.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        MainActivity main = signIn(ID_NO, PASSWORD);
        ready();
        main.findViewById(R.id.cardViewQrcode).performClick();
        latestDialog().findViewById(R.id.btnConfirm).performClick();
        ScanQrcodeActivity scanner = launch(ScanQrcodeActivity.class, awaitStarted(ScanQrcodeActivity.class));
        ViewGroup view = scanner.findViewById(R.id.zXingScannerView);
        // The preview is the scanner view's first child, added once the camera opens.
        await(() -> view.getChildCount() > 0);
        View preview = view.getChildAt(0);

        // the user leaves the scanner before scanning and comes back: a new preview opens
        controller(scanner).pause().stop();
        controller(scanner).restart().resume();
        // A different child object after the return means the preview was rebuilt, not kept.
        await(() -> view.getChildAt(0) != preview);
    }

    @Test
    public void inOutRecordsShowTheNewCheckIn() {
        MainActivity main = signIn(ID_NO, PASSWORD);
        ready();
        scan(main, SITE_QR, "入場");
        // The user leaves the app while the list loads, and comes back to it.
        leaveWhileTheServerAnswers(main, () -> {
            main.findViewById(R.id.cardViewInout).performClick();
            // Idling inside the held lock lets the tap's page switch and list request start while
            // the reply is still blocked.
            shadowOf(Looper.getMainLooper()).idle();
        });
        await(() -> {
            RecyclerView list = main.findViewById(R.id.rvInoutRecord);
            return list != null && list.getChildCount() > 0;
        });
        RecyclerView list = main.findViewById(R.id.rvInoutRecord);
        // Three rows, and the first one is the check-in just made, with its status and the site
        // name.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("入場", text(list.getChildAt(0), R.id.tvStatus));
        assertEquals("示範大樓新建工程", text(list.getChildAt(0), R.id.tvCsName));
    }

    private static Beacon beacon(String uuid, String major, int rssi) {
        // Id2 is the major that the location report sends. Tx power -59 together with the RSSI
        // lets the distance calculator give each beacon a distance.
        return new Beacon.Builder().setId1(uuid).setId2(major).setId3("1").setRssi(rssi).setTxPower(-59).build();
    }

    private static Location fix(double lat, double lng) {
        // Only latitude and longitude are set, with no accuracy, time or altitude.
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }
}
