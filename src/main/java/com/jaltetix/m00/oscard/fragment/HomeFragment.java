/*
 * Shows the signed-in worker's card details and offers four actions: opening the card screen,
 * saving a downloaded card image to the gallery, starting QR sign-in, and opening the in/out
 * record list. loadSharedPreferences fills the string fields, and onCreateView parses them with
 * Gson, binds the text views and attaches the click handlers. The QR path runs as a chain. A
 * one-time explanatory dialog comes first, then permissionCheck checks GPS, battery optimisation
 * and network in turn. On Android 12 and later a Bluetooth scan request with code 3 follows, then
 * permissionCheck2 asks for camera and fine location with code 1 and background location with code
 * 2. Only then does ScanQrcodeActivity open, and each step resumes in onRequestPermissionsResult.
 */
package com.jaltetix.m00.oscard.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.activity.ScanQrcodeActivity;
import com.jaltetix.m00.oscard.activity.ShowCardActivity;
import com.jaltetix.m00.oscard.main.CustomDialog;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.model.LaborAccount;
import com.jaltetix.m00.oscard.model.QualifiedLecturerInfo;
import com.jaltetix.m00.oscard.task.ImageTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment lives inside MainActivity, which the edit-lecturer and in/out handlers cast
 * getActivity() to in order to call switchFragment.
 */
public class HomeFragment extends Fragment {
    private static final String TAG = "HomeFragment";
    /**
     * Root of the inflated layout. findViews looks up every widget through it, so it must be
     * assigned before findViews runs.
     */
    private View view;
    private TextView tvName, tvAccount, tvFirstTrainingDate, tvQualifiedLecturer, tvTrainingEndDate;
    private CardView cardView, cardViewQrcode, cardViewInout;
    private ImageView ivDownloadCard;
    private ProgressBar progressBar;
    private Button btnEditQualifiedLecturer;
    /**
     * Decrypted JSON for the account and lecturer info, the QR first-use flag ("Y" until the first
     * QR tap) and the token sent with the card download request.
     */
    private String laborAccountJson, qualifiedLecturerInfoJson, firstSignQrcode, token;
    private LaborAccount laborAccount;
    private QualifiedLecturerInfo qualifiedLecturerInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);

        // The date pattern governs how Gson parses any Date-typed fields of the two models read
        // below.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        // Widgets must be found before the handlers below capture them, and the preferences must
        // be loaded before the JSON strings are parsed.
        findViews();
        loadSharedPreferences();
        // The account is parsed and dereferenced without an empty check, so every line below
        // relies on a stored account being present.
        laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);
        // An empty decrypted string means no lecturer info. The field stays null, and the edit
        // button and lecturer label keep their layout visibility.
        qualifiedLecturerInfo = "".equals(qualifiedLecturerInfoJson) ? null : gson.fromJson(qualifiedLecturerInfoJson, QualifiedLecturerInfo.class);

        tvName.setText(laborAccount.getName());
        tvAccount.setText(laborAccount.getAccount());
        tvFirstTrainingDate.setText(Util.getChineseDate(laborAccount.getFirstTrainingDate(), false));
        // The edit button needs only a record to exist, but the lecturer label also needs status
        // "Y"; any other status shows the button alone.
        if (qualifiedLecturerInfo != null) {
            btnEditQualifiedLecturer.setVisibility(View.VISIBLE);
            btnEditQualifiedLecturer.setOnClickListener(view -> {
                ((MainActivity) getActivity()).switchFragment(R.string.btn_editQualifiedLecturer, new QualifiedLecturerEditFragment());
            });
            if ("Y".equals(qualifiedLecturerInfo.getStatus()))
                tvQualifiedLecturer.setVisibility(View.VISIBLE);
        }

        String endDate;
        // A retraining begin date, when present, replaces the first training date as the base that
        // Util.addDate offsets by 3, 0, -1 to get the displayed end date.
        if (laborAccount.getReTrainingBeginDate() != null)
            endDate = Util.addDate(laborAccount.getReTrainingBeginDate(), 3, 0, -1);
        else
            endDate = Util.addDate(laborAccount.getFirstTrainingDate(), 3, 0, -1);
        tvTrainingEndDate.setText(Util.getChineseDate(endDate, false));

        // Forwards the extras MainActivity was started with, so ShowCardActivity receives the same
        // bundle. With no extras, it starts with an empty intent.
        cardView.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), ShowCardActivity.class);
            Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            startActivity(intent);
        });

        // Download flow: confirm dialog, then network check, then an ImageTask POST. Its callbacks
        // write the bitmap to a file and register it with the gallery.
        ivDownloadCard.setOnClickListener(view -> {
            CustomDialog confirmDialog = new CustomDialog(getActivity(),
                    getResources().getString(R.string.msg_confirmDownloadCard), true);
            confirmDialog.show();
            confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                @Override
                public void doCancel() {
                    confirmDialog.dismiss();
                }

                @Override
                public void doConfirm() {
                    // The dialog is closed before any work starts, so a network failure shows its
                    // own dialog rather than stacking on the confirmation.
                    confirmDialog.dismiss();
                    if (Util.networkConnected(getActivity())) {
                        // Request body is a flat JSON object, e.g.
                        // {"account":"<account>","token":"<token>"}, built from the parsed account
                        // and the decrypted token.
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("account", laborAccount.getAccount());
                        jsonObject.addProperty("token", token);
                        String jsonStr = jsonObject.toString();

                        try {
                            ImageTask imageTask = new ImageTask(getActivity(),
                                    "https://203.0.113.10/OSC/public/service/virtualOsCard/downloadLaborOsCard",
                                    "POST",
                                    jsonStr,
                                    new ImageTask.OnTaskListener() {
                                        @Override
                                        public void onStart() {
                                            // Disabling the icon while the progress bar shows
                                            // blocks a second tap from starting a parallel
                                            // download.
                                            ivDownloadCard.setClickable(false);
                                            progressBar.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onSuccess(Bitmap bitmap) {
                                            // The icon and progress bar are reset before the
                                            // isAdded check, so the widgets leave the loading
                                            // state even when the result is then dropped.
                                            ivDownloadCard.setClickable(true);
                                            progressBar.setVisibility(View.GONE);
                                            // The user left the home page while it downloaded:
                                            // there is no activity to save or report with.
                                            if (!isAdded()) {
                                                return;
                                            }

                                            try {
                                                if (bitmap != null) {
                                                    // The file goes to an "oscard" folder under the
                                                    // app-specific external files directory. mkdirs
                                                    // creates any missing parents on first use.
                                                    File path = new File(getActivity().getExternalFilesDir(null).getAbsolutePath(), "oscard");
                                                    if (!path.exists()) {
                                                        path.mkdirs();
                                                    }
                                                    // The current time in milliseconds as the name gives
                                                    // each download its own file instead of overwriting
                                                    // the last one.
                                                    String fileName = System.currentTimeMillis() + ".jpg";
                                                    File file = new File(path, fileName);
                                                    // Try-with-resources closes the file stream even
                                                    // when compress or write throws. The outer catch
                                                    // then shows the error dialog.
                                                    try (FileOutputStream fos = new FileOutputStream(file)) {
                                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                        // Quality 100 is the highest JPEG setting; the whole
                                                        // image is encoded in memory first, then written in
                                                        // one call.
                                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                                        fos.write(baos.toByteArray());
                                                        fos.flush();
                                                        baos.close();
                                                    }
                                                    // insertImage copies the file into the shared image
                                                    // collection. The broadcast below asks the media
                                                    // scanner to index the app-folder copy too.
                                                    MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
                                                            file.getAbsolutePath(), fileName, null);
                                                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                                                    Toast.makeText(getActivity(), getResources().getString(R.string.msg_downloadCardDone), Toast.LENGTH_LONG).show();
                                                } else {
                                                    // A null bitmap is treated as a failed download and
                                                    // gets the same system error dialog as an exception.
                                                    CustomDialog errorDialog = new CustomDialog(getActivity(),
                                                            getResources().getString(R.string.msg_systemError));
                                                    errorDialog.show();
                                                    errorDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                                        @Override
                                                        public void doConfirm() {
                                                            errorDialog.dismiss();
                                                        }

                                                        @Override
                                                        public void doCancel() {

                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                                // Any failure while saving lands here, including an
                                                // I/O error or a missing external directory. The
                                                // user sees the generic system error dialog.
                                                Log.e(TAG, e.toString());
                                                CustomDialog errorDialog = new CustomDialog(getActivity(),
                                                        getResources().getString(R.string.msg_systemError));
                                                errorDialog.show();
                                                errorDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                                    @Override
                                                    public void doConfirm() {
                                                        errorDialog.dismiss();
                                                    }

                                                    @Override
                                                    public void doCancel() {

                                                    }
                                                });
                                            }
                                        }
                                    });
                            // execute runs the request asynchronously. onStart and onSuccess are
                            // the only callbacks, so there is no separate failure callback.
                            imageTask.execute();
                        } catch (Exception e) {
                            // Covers exceptions thrown while building or starting the task, before
                            // any callback has run.
                            Log.e(TAG, e.toString());
                            CustomDialog errorDialog = new CustomDialog(getActivity(),
                                    getResources().getString(R.string.msg_systemError));
                            errorDialog.show();
                            errorDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    errorDialog.dismiss();
                                }

                                @Override
                                public void doCancel() {

                                }
                            });
                        }
                    } else {
                        // With no connection, nothing is sent and the button stays clickable
                        // because onStart never ran.
                        CustomDialog errorDialog = new CustomDialog(getActivity(),
                                getResources().getString(R.string.msg_NoNetwork));
                        errorDialog.show();
                        errorDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                            @Override
                            public void doConfirm() {
                                errorDialog.dismiss();
                            }

                            @Override
                            public void doCancel() {

                            }
                        });
                    }
                }
            });
        });

        cardViewQrcode.setOnClickListener(view -> {
            // The flag is written to "preference2" before the dialog shows. The explanation
            // therefore appears once, even if it is closed without confirming, and later taps go
            // straight to permissionCheck.
            if ("Y".equals(firstSignQrcode)) {
                firstSignQrcode = "N";
                getActivity().getSharedPreferences("preference2", Context.MODE_PRIVATE).edit().
                        putString("firstSignQrcode", firstSignQrcode).apply();

                CustomDialog signQrDialog = new CustomDialog(getActivity(),
                        getResources().getString(R.string.msg_signQrcode));
                signQrDialog.show();
                // Only confirm continues to permissionCheck; doCancel is empty.
                signQrDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        signQrDialog.dismiss();
                        permissionCheck();
                    }

                    @Override
                    public void doCancel() {

                    }
                });
            } else
                permissionCheck();
        });

        // Replaces the current fragment through MainActivity, using the record-list title string.
        cardViewInout.setOnClickListener(view -> {
            ((MainActivity) getActivity()).switchFragment(R.string.btn_inoutRecord, new ListInoutFragment());
        });

        return view;
    }

    /**
     * Every lookup uses the root view stored by onCreateView, so this must run after inflation.
     */
    private void findViews() {
        tvName = view.findViewById(R.id.tvName);
        tvAccount = view.findViewById(R.id.tvAccount);
        tvFirstTrainingDate = view.findViewById(R.id.tvFirstTrainingDate);
        tvQualifiedLecturer = view.findViewById(R.id.tvQualifiedLecturer);
        tvTrainingEndDate = view.findViewById(R.id.tvTrainingEndDate);
        cardView = view.findViewById(R.id.cardView);
        cardViewQrcode = view.findViewById(R.id.cardViewQrcode);
        cardViewInout = view.findViewById(R.id.cardViewInout);
        progressBar = view.findViewById(R.id.progressBar);
        ivDownloadCard = view.findViewById(R.id.ivDownloadCard);
        btnEditQualifiedLecturer = view.findViewById(R.id.btnEditQualifiedLecturer);
    }

    /**
     * The account, lecturer info and token are decrypted through KeyStoreHelper, each with its own
     * IV alias. The QR flag sits in a separate plain preferences file and defaults to "Y" on first
     * launch.
     */
    private void loadSharedPreferences() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
        laborAccountJson = KeyStoreHelper.getInstance(getActivity()).decryptAES(sharedPreferences.getString("laborAccount", ""), "laborAccount_IV");
        qualifiedLecturerInfoJson = KeyStoreHelper.getInstance(getActivity()).decryptAES(sharedPreferences.getString("qualifiedLecturerInfo", ""), "qualifiedLecturerInfo_IV");
        token = KeyStoreHelper.getInstance(getActivity()).decryptAES(sharedPreferences.getString("token", ""), "token_IV");
        firstSignQrcode = getActivity().getSharedPreferences("preference2", Context.MODE_PRIVATE).getString("firstSignQrcode", "Y");
    }

    /**
     * Gate order: GPS provider on, battery optimisation exempt, network up, then runtime
     * permissions. A failing gate shows a prompt or opens settings and stops, so the user must tap
     * the QR card again afterwards.
     */
    private void permissionCheck() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is tested, so network-based location alone does not pass this
        // gate.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            CustomDialog locationCheckDialog = new CustomDialog(getActivity(),
                    getResources().getString(R.string.msg_gpsCheck), true);
            locationCheckDialog.show();
            locationCheckDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    locationCheckDialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }

                @Override
                public void doCancel() {
                    locationCheckDialog.dismiss();
                }
            });
        } else {
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // Not exempt: the system exemption request opens and the chain ends here, even if the
            // user grants it, until the next tap.
            if (!powerManager.isIgnoringBatteryOptimizations(getActivity().getApplicationContext().getPackageName())) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getActivity().getApplicationContext().getPackageName()));
                startActivity(intent);
            } else {
                if (Util.networkConnected(getActivity())) {

                    //藍芽權限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        List<String> permissionListNeed = new ArrayList<>();
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                            permissionListNeed.add(Manifest.permission.BLUETOOTH_SCAN);
                        }

                        // The list holds BLUETOOTH_SCAN only when it is missing. Otherwise the
                        // request carries an empty array.
                        String[] params = permissionListNeed.toArray(new String[0]);
                        requestPermissions(params, 3);
                    } else {
                        // Below Android 12 there is no runtime Bluetooth scan permission, so the
                        // chain moves straight to camera and location.
                        permissionCheck2();
                    }
                } else {
                    CustomDialog errorDialog = new CustomDialog(getActivity(),
                            getResources().getString(R.string.msg_NoNetwork));
                    errorDialog.show();
                    errorDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                        @Override
                        public void doConfirm() {
                            errorDialog.dismiss();
                        }

                        @Override
                        public void doCancel() {

                        }
                    });
                }
            }
        }
    }

    /**
     * Asks for camera and fine location together first (code 1). Only when both are held does it
     * move on to background location (code 2, Android 10 and later) or open the scanner (older
     * versions). Android requires foreground location before background location can be granted.
     */
    private void permissionCheck2() {
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        List<String> permissionListNeed = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED)
                permissionListNeed.add(permission);
        }
        if (permissionListNeed.isEmpty()) {
            // Background location became a separate permission in Android 10, so this branch
            // requests it even when only its own grant is still missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    permissionListNeed.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

                String[] params = permissionListNeed.toArray(new String[0]);
                requestPermissions(params, 2);
            } else {
                // Below Android 10 there is no background location permission, so holding camera
                // and fine location is enough to open the scanner.
                Intent intent = new Intent(getActivity(), ScanQrcodeActivity.class);
                intent.putExtras(getActivity().getIntent().getExtras());
                startActivity(intent);
            }
        } else {
            String[] params = permissionListNeed.toArray(new String[0]);
            requestPermissions(params, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            boolean permissionGranted = true;
            // A single denial makes the whole request count as denied. An empty grantResults
            // leaves permissionGranted true.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                }
            }
            // Denied with no rationale for either permission is read as "don't ask again", so the
            // only way forward is system settings. Denied with a rationale available does nothing;
            // the next QR tap asks again.
            if (!permissionGranted && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                //選擇不允許、不再詢問.權限被關閉
                CustomDialog errorDialog = new CustomDialog(getActivity(),
                        getResources().getString(R.string.msg_permissionDeny), true);
                errorDialog.show();
                errorDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doCancel() {
                        errorDialog.dismiss();
                    }

                    @Override
                    public void doConfirm() {
                        errorDialog.dismiss();
                        Util.goToSystemSetting(getActivity());
                    }
                });
            } else if (permissionGranted) {
                // This repeats permissionCheck2's success branch, so granting camera and location
                // in the dialog continues straight to background location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    List<String> permissionList2 = new ArrayList<>();
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        permissionList2.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

                    String[] params = permissionList2.toArray(new String[0]);
                    requestPermissions(params, 2);
                } else {
                    Intent intent = new Intent(getActivity(), ScanQrcodeActivity.class);
                    intent.putExtras(getActivity().getIntent().getExtras());
                    startActivity(intent);
                }
            }
        }

        if (requestCode == 2) {
            boolean permissionGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                }
            }
            // The same "don't ask again" check, for background location alone. Confirm opens this
            // app's details page in system settings.
            if (!permissionGranted && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                //選擇不允許、不再詢問.權限被關閉
                CustomDialog errorDialog = new CustomDialog(getActivity(),
                        getResources().getString(R.string.msg_permissionDeny), true);
                errorDialog.show();
                errorDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doCancel() {
                        errorDialog.dismiss();
                    }

                    @Override
                    public void doConfirm() {
                        errorDialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getActivity().getPackageName(), null));
                        // NEW_TASK launches the settings page in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            } else if (permissionGranted) {//如果權限被允許了，就進入掃描頁面
                // Final step of the QR chain. The scanner receives the same extras MainActivity
                // was started with.
                Intent intent = new Intent(getActivity(), ScanQrcodeActivity.class);
                intent.putExtras(getActivity().getIntent().getExtras());
                startActivity(intent);
            }
        }

        // The Bluetooth result is not inspected: granted or denied, the chain continues to camera
        // and location.
        if (requestCode == 3) {
            permissionCheck2();
        }
    }
}
