/*
 * Shows a switch for training notifications and sends each change to a remote toggle service
 * before accepting it. onCreateView loads the stored credentials and the "notificationSetting"
 * flag, sets the switch from that flag, and installs a click listener. The listener puts the
 * switch back to its old state at once and sends the requested state. The switch takes the new
 * state, and the flag is saved, only when the response status is neither "0" nor "2". Status "2"
 * clears stored credentials and returns to login, and the last task created is cancelled in
 * onDestroy.
 */
package com.jaltetix.m00.oscard.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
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

public class NotificationSettingFragment extends Fragment {
    private static final String TAG = "NotificationSetting";
    /**
     * Kept as a field so the success branch can write the confirmed "notificationSetting" value
     * back.
     */
    private SharedPreferences preferences;
    /**
     * notificationSetting holds "Y" or "N" and defaults to "N"; only "Y" starts the switch
     * checked.
     */
    private String laborAccountJson, token, notificationSetting;
    private SwitchCompat switchNotification;
    private ProgressBar progressBar;
    /**
     * Built in onCreateView and reused by the response handler, so every request parses responses
     * with this same instance.
     */
    private Gson gson;
    /**
     * Each click replaces this field with a new task, so onDestroy cancels only the most recent
     * request.
     */
    private CommonTask toggleNotificationTask;
    private LaborAccount laborAccount;
    private String language;
    private View view;

    public NotificationSettingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notification_setting, container, false);
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        // findViews must run after the inflate call, and loadSharedPreferences must run before
        // laborAccount is parsed from its JSON.
        findViews();
        loadSharedPreferences();
        laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);
        if ("Y".equals(notificationSetting)) {
            switchNotification.setChecked(true);
        } else {
            switchNotification.setChecked(false);
        }
        switchNotification.setOnClickListener(v -> {
            // When the click listener runs, SwitchCompat has already flipped, so checked is the
            // state the user asked for. For example, if the switch is off and the user taps it,
            // checked is true, and the next line sets the switch back to off until the server
            // confirms.
            boolean checked = ((SwitchCompat) v).isChecked();
            switchNotification.setChecked(!checked);

            //If network is not available
            if (!Util.networkConnected(getActivity())) {
                final CustomDialog confirmDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_NoNetwork));
                confirmDialog.show();
                confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        confirmDialog.dismiss();
                    }

                    @Override
                    public void doCancel() {
                    }
                });
                return;
            }

            JsonObject notiParam = new JsonObject();
            notiParam.addProperty("account", laborAccount.getAccount());
            notiParam.addProperty("token", token);
            notiParam.addProperty("language", language);
            // The requested state is sent as "Y" or "N" in trainingNotification, next to account,
            // token and language.
            if (checked){
                notiParam.addProperty("trainingNotification", "Y");
            } else {
                notiParam.addProperty("trainingNotification", "N");
            }
            String notiJson = notiParam.toString();
            String notiService = "https://203.0.113.10/OSC/public/service/virtualOsCard/toggleNotification";
            try {
                toggleNotificationTask = new CommonTask(getActivity(), notiService, "POST", notiJson, new CommonTask.OnTaskListener() {
                    @Override
                    public void onStart() {
                        // Making the switch unclickable while the request runs blocks a second
                        // toggle before the first one has been answered.
                        switchNotification.setClickable(false);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(String result) {
                        // The switch is clickable again for every status, including "2", whose
                        // dialog then leads away from this screen.
                        switchNotification.setClickable(true);
                        progressBar.setVisibility(View.GONE);
                        JsonObject notiResponse = gson.fromJson(result, JsonObject.class);
                        String notiStatus = notiResponse.get("status").getAsString();
                        String notiMsg = notiResponse.get("message").getAsString();

                        // Status "0" shows the message as a centred toast, and the switch stays at
                        // the reverted, unchanged state.
                        if ("0".equals(notiStatus)) {
                            Toast toast = Toast.makeText(getActivity(), notiMsg, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else if ("2".equals(notiStatus)) {
                            final CustomDialog confirmDialog = new CustomDialog(getActivity(), notiMsg);
                            confirmDialog.show();
                            confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    // Clears every value in "preference", including the stored
                                    // notificationSetting flag; "preference2" is left alone.
                                    getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE)
                                            .edit()
                                            .clear()
                                            .apply();
                                    KeyStoreHelper.getInstance(getActivity()).deleteKey();
                                    confirmDialog.dismiss();
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                    getActivity().finish();
                                }

                                @Override
                                public void doCancel() {
                                }
                            });
                        } else {
                            // Any status other than "0" or "2" counts as accepted: the switch
                            // shows the requested state, and the same value is saved as "Y" or
                            // "N".
                            switchNotification.setChecked(checked);
                            if (checked){
                                preferences.edit()
                                        .putString("notificationSetting", "Y")
                                        .apply();
                            } else {
                                preferences.edit()
                                        .putString("notificationSetting", "N")
                                        .apply();
                            }
                            Toast toast = Toast.makeText(getActivity(), notiMsg, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
                toggleNotificationTask.execute();
            } catch (Exception e) {
                // If building or executing the task throws, the error is logged and a generic
                // system-error dialog is shown; the switch remains unchanged.
                Log.e(TAG, e.toString());
                final CustomDialog confirmDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
                confirmDialog.show();
                confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        confirmDialog.dismiss();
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
     * Both views come from the inflated root, so view must be set before this runs.
     */
    private void findViews() {
        switchNotification = view.findViewById(R.id.switchNotification);
        progressBar = view.findViewById(R.id.progressBar);
    }

    /**
     * The preferences field stays set here and is later used for writing; token and
     * laborAccountJson are decrypted with their own fixed IV alias names.
     */
    private void loadSharedPreferences() {
        preferences = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
        laborAccountJson = KeyStoreHelper.getInstance(getActivity()).decryptAES(preferences.getString("laborAccount", ""), "laborAccount_IV");
        token = KeyStoreHelper.getInstance(getActivity()).decryptAES(preferences.getString("token", ""), "token_IV");
        notificationSetting = preferences.getString("notificationSetting", "N");
        SharedPreferences preferences2 = getActivity().getSharedPreferences("preference2", Context.MODE_PRIVATE);
        language = preferences2.getString("language", "zh");
    }

    @Override
    public void onDestroy() {
        // Cancels a pending toggle request when the fragment is destroyed, not when it pauses.
        if (toggleNotificationTask != null) {
            toggleNotificationTask.cancel(true);
            // Setting the field to null means a later call skips the cancel.
            toggleNotificationTask = null;
        }
        super.onDestroy();
    }
}
