/*
 * Shows the face-login setting screen: a switch that turns face login on or off, a button that
 * opens the photo test screen, and a note text. On creation it reads the account, token, photo
 * test result, app id, flag and language from two preference stores, decrypting the first two
 * through KeyStoreHelper. Turning the switch on needs a network connection, a photo test result of
 * "Y" and camera permission (plus storage permission before Android 13). If permissions are
 * missing it asks for them, and onRequestPermissionsResult sends the same bind request once they
 * are granted. Only a bind response whose status is neither "0" nor "2" leaves the switch on and
 * stores the flag.
 */
package com.jaltetix.m00.oscard.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.main.CustomDialog;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.model.LaborAccount;
import com.jaltetix.m00.oscard.task.CommonTask;

import java.util.ArrayList;
import java.util.List;

public class FaceSettingFragment extends Fragment {
    private static final String TAG = "FaceSettingFragment";

    private View view;
    private SwitchCompat switchFaceLogin;
    private ProgressBar progressBar;
    private Button btnPhotoTest;
    private TextView tvAnnotation1;
    private Gson gson;
    private LaborAccount laborAccount;
    /**
     * laborAccountJson and token hold decrypted values, photoTestResult is "X" when no result is
     * stored, and language defaults to "zh".
     */
    private String laborAccountJson, token, photoTestResult, appId, language;
    private Boolean faceSetting;
    /**
     * Settings store kept apart from "preference": the status "2" logout clears only "preference",
     * so appId, language and the face flag here survive it.
     */
    private SharedPreferences preferences2;
    /**
     * The most recently started bind request, kept so onDestroy can cancel it; each new request
     * replaces the reference.
     */
    private CommonTask bindAppIdTask;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_face_setting, container, false);
        // Any date fields in parsed JSON are read in yyyy-MM-dd form.
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        findViews();
        // Must run before the next line, because laborAccountJson is only set inside
        // loadSharedPreferences; findViews must likewise run before any view field is used.
        loadSharedPreferences();
        laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);

        final SpannableStringBuilder ss = new SpannableStringBuilder();
        ss.append(getResources().getString(R.string.faceSetting_description3));
        // The colour span covers characters 8 to 25 of the resource text, and only for "zh". These
        // are fixed offsets, so editing the Chinese string means updating them; a text shorter
        // than 26 characters makes setSpan throw.
        if ("zh".equals(language)) {
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ed782b")), 8, 26, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvAnnotation1.setText(ss);

        // setChecked does not fire the OnClickListener set below, so restoring the saved state
        // here sends no request.
        if (faceSetting)
            switchFaceLogin.setChecked(true);
        else
            switchFaceLogin.setChecked(false);

        switchFaceLogin.setOnClickListener(v -> {
            // By the time onClick runs the switch has already toggled, so checked here means the
            // user is turning face login on.
            if (switchFaceLogin.isChecked()) {
                // The switch is put back off at once, and only the success branch of the bind
                // response turns it on again. Every refusal, error or pending permission request
                // therefore leaves it off.
                switchFaceLogin.setChecked(false);
                if (Util.networkConnected(getActivity())) {
                    // The photo test must have passed first; with no stored result the value is
                    // "X", so the switch cannot be enabled before the test has been run.
                    if (!"Y".equals(photoTestResult)) {
                        CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.faceSetting_description5));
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
                        return;
                    }
                    String[] permissions;
                    // From Android 13 (TIRAMISU) only CAMERA is requested; older versions also
                    // need WRITE_EXTERNAL_STORAGE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissions = new String[]{
                                Manifest.permission.CAMERA
                        };
                    } else {
                        permissions = new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        };
                    }

                    // Only permissions not yet granted are collected. An empty list means the bind
                    // request can go out immediately, otherwise the request is deferred to
                    // onRequestPermissionsResult.
                    List<String> permissionsToRequest = new ArrayList<>();
                    for (String permission : permissions) {
                        if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                            permissionsToRequest.add(permission);
                        }
                    }
                    if (permissionsToRequest.isEmpty()) {
                        // The request body matches the one built in onRequestPermissionsResult; a
                        // change to the fields must be made in both places.
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("account", laborAccount.getAccount());
                        jsonObject.addProperty("token", token);
                        jsonObject.addProperty("appId", appId);
                        jsonObject.addProperty("language", language);
                        String jsonString = jsonObject.toString();
                        try {
                            bindAppIdTask = new CommonTask(getActivity(), "https://203.0.113.10/OSC/public/service/virtualOsCard/bindAppId", "POST", jsonString, new CommonTask.OnTaskListener() {
                                @Override
                                public void onStart() {
                                    // Blocks further taps while the request is pending, so a
                                    // second bind cannot start until onSuccess re-enables the
                                    // switch.
                                    switchFaceLogin.setClickable(false);
                                    progressBar.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onSuccess(String result) {
                                    switchFaceLogin.setClickable(true);
                                    progressBar.setVisibility(View.GONE);
                                    // The response must contain "status" and "message"; Gson's get
                                    // returns null for a missing key, and getAsString on that null
                                    // fails.
                                    final JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                                    String status = jsonObject.get("status").getAsString();
                                    String message = jsonObject.get("message").getAsString();
                                    // Status "0" only shows the server message and leaves the
                                    // switch off.
                                    if ("0".equals(status)) {
                                        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    } else if ("2".equals(status)) {
                                        CustomDialog dialog = new CustomDialog(getActivity(), message);
                                        dialog.show();
                                        dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                            @Override
                                            public void doConfirm() {
                                                // Confirm clears the "preference" store (account,
                                                // token, photo test result) and deletes the keystore
                                                // key before opening LoginActivity. The host
                                                // activity is finished, so the user cannot return to
                                                // this screen.
                                                SharedPreferences preferences = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
                                                preferences.edit().clear().apply();
                                                KeyStoreHelper.getInstance(getActivity()).deleteKey();
                                                dialog.dismiss();
                                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                                getActivity().finish();
                                            }

                                            @Override
                                            public void doCancel() {
                                            }
                                        });
                                    } else {
                                        // Any other status counts as success.
                                        switchFaceLogin.setChecked(true);
                                        // The account's uuid is stored as bindId next to the flag;
                                        // turning the switch off removes both.
                                        preferences2.edit().putBoolean("faceSetting", true).putString("bindId", laborAccount.getUuid()).apply();
                                        Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.msg_enabled), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }
                            });
                            bindAppIdTask.execute();
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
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
                        // Uses request code 1, which onRequestPermissionsResult checks. If the
                        // user grants the permissions, the bind request is sent from there without
                        // another tap on the switch.
                        requestPermissions(permissionsToRequest.toArray(new String[0]), 1);
                    }
                } else {
                    CustomDialog noNetworkDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_NoNetwork));
                    noNetworkDialog.show();
                    noNetworkDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                        @Override
                        public void doConfirm() {
                            noNetworkDialog.dismiss();
                        }

                        @Override
                        public void doCancel() {
                        }
                    });
                }
            } else {
                // Turning the switch off only changes local settings; no request is sent to the
                // server.
                preferences2.edit().putBoolean("faceSetting", false).remove("bindId").apply();
                Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.msg_disabled), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

        // The cast requires the host activity to be MainActivity, which swaps this screen for
        // PhotoTestFragment.
        btnPhotoTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).switchFragment(R.string.nav_side_photo_test, new PhotoTestFragment());
            }
        });

        return view;
    }

    /**
     * Needs view to be inflated already, since every lookup goes through it.
     */
    private void findViews() {
        switchFaceLogin = (SwitchCompat) view.findViewById(R.id.switchFaceLogin);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        btnPhotoTest = (Button) view.findViewById(R.id.btnPhotoTest);
        tvAnnotation1 = (TextView) view.findViewById(R.id.tvAnnotation1);
    }

    private void loadSharedPreferences() {
        SharedPreferences preferences = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The encrypted strings are read with "" as the default and decrypted with the IV stored
        // under the named entry.
        laborAccountJson = KeyStoreHelper.getInstance(getActivity()).decryptAES(preferences.getString("laborAccount", ""), "laborAccount_IV");
        token = KeyStoreHelper.getInstance(getActivity()).decryptAES(preferences.getString("token", ""), "token_IV");
        // A missing result reads as "X", which the switch listener treats the same as a failed
        // test.
        photoTestResult = preferences.getString("photoTestResult", "X");

        preferences2 = getActivity().getSharedPreferences("preference2", Context.MODE_PRIVATE);
        appId = preferences2.getString("appId", "");
        // The flag is read as a primitive and boxed, so faceSetting is never null after this call.
        faceSetting = preferences2.getBoolean("faceSetting", false);
        language = preferences2.getString("language", "zh");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the requestPermissions call in the switch listener. An empty
        // grantResults is an interrupted request, and nothing happens.
        if (requestCode == 1 && grantResults.length > 0) {
            // A single denied entry is enough to make the request count as failed.
            boolean allPermissionsGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                }
            }

            boolean shouldShowCameraRationale;
            boolean shouldShowStorageRationale;
            // From Android 13 storage permission is never requested, so its flag is fixed at true
            // and only the camera decides whether the settings dialog appears.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                shouldShowCameraRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA);
                shouldShowStorageRationale = true;
            } else {
                // Older versions ask Util.canAskPermission for each of the two permissions instead
                // of the platform rationale check.
                shouldShowCameraRationale = Util.canAskPermission(getActivity(), Manifest.permission.CAMERA);
                shouldShowStorageRationale = Util.canAskPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // The settings dialog appears only when something was denied and at least one
            // permission cannot be asked again. For example, on Android 13 a camera denial with
            // "don't ask again" gives rationale false, so the user is sent to system settings. A
            // plain denial, where both flags stay true, does nothing and leaves the switch off for
            // another try.
            if (!allPermissionsGranted && (!shouldShowCameraRationale || !shouldShowStorageRationale)) {
                CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_permissionDeny), true);
                dialog.show();
                dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        // Dismisses first, then opens the system settings page where the
                        // permission can be granted by hand.
                        dialog.dismiss();
                        Util.goToSystemSetting(getActivity());
                    }

                    @Override
                    public void doCancel() {
                        dialog.dismiss();
                    }
                });
            } else if (allPermissionsGranted) {
                // Same bind request as the switch listener sends when the permissions were already
                // granted; both copies must change together.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("account", laborAccount.getAccount());
                jsonObject.addProperty("token", token);
                jsonObject.addProperty("appId", appId);
                jsonObject.addProperty("language", language);
                String jsonString = jsonObject.toString();
                try {
                    bindAppIdTask = new CommonTask(getActivity(), "https://203.0.113.10/OSC/public/service/virtualOsCard/bindAppId", "POST", jsonString, new CommonTask.OnTaskListener() {
                        @Override
                        public void onStart() {
                            // Disables the switch while this request is pending, the same as in
                            // the listener's path.
                            switchFaceLogin.setClickable(false);
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(String result) {
                            switchFaceLogin.setClickable(true);
                            progressBar.setVisibility(View.GONE);
                            // As in the listener, a response missing "status" or "message" fails
                            // in getAsString.
                            final JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                            String status = jsonObject.get("status").getAsString();
                            String message = jsonObject.get("message").getAsString();
                            if ("0".equals(status)) {
                                Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else if ("2".equals(status)) {
                                CustomDialog dialog = new CustomDialog(getActivity(), message);
                                dialog.show();
                                dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                    @Override
                                    public void doConfirm() {
                                        // Same logout as the listener: clears the "preference"
                                        // store and the keystore key, then opens LoginActivity and
                                        // finishes the host activity.
                                        SharedPreferences preferences = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
                                        preferences.edit().clear().apply();
                                        KeyStoreHelper.getInstance(getActivity()).deleteKey();
                                        dialog.dismiss();
                                        startActivity(new Intent(getActivity(), LoginActivity.class));
                                        getActivity().finish();
                                    }

                                    @Override
                                    public void doCancel() {
                                    }
                                });
                            } else {
                                // Only this branch turns the switch back on and saves the flag
                                // with the account uuid as bindId.
                                switchFaceLogin.setChecked(true);
                                preferences2.edit().putBoolean("faceSetting", true).putString("bindId", laborAccount.getUuid()).apply();
                                Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.msg_enabled), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    });
                    bindAppIdTask.execute();
                } catch (Exception e) {
                    // Catches failures while creating or starting the task; the switch is already
                    // off, so only the error dialog is shown.
                    Log.e(TAG, e.toString());
                    CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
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
        }
    }

    @Override
    public void onDestroy() {
        // Destroying the screen cancels an in-flight bind; one running when it pauses ends as
        // usual. The field is nulled so the same task is not cancelled again.
        if (bindAppIdTask != null) {
            bindAppIdTask.cancel(true);
            bindAppIdTask = null;
        }
        super.onDestroy();
    }
}
