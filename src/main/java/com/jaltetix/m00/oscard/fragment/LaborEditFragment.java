/*
 * Shows the signed-in worker's stored profile for editing and posts the changed fields to a remote
 * service. On creation it decrypts the saved account JSON and token from preferences, parses the
 * account with Gson, fills the spinners and text fields, and wires up the save button. Saving
 * builds a JSON body from the current inputs and sends it with CommonTask. The reply's status then
 * picks a branch: "0" shows the message, "2" wipes the stored credentials and returns to login,
 * and anything else copies the sent values into the account, re-encrypts and stores it, then goes
 * back to LaborFragment.
 */
package com.jaltetix.m00.oscard.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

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

public class LaborEditFragment extends Fragment {
    private final static String TAG = "LaborEditFragment";

    /**
     * The widget fields are set by findViews, which must run before any other method reads them.
     */
    private View view;
    private TextView tvName;
    private TextView tvGender;
    private TextView tvChangeNameLink;
    private Spinner spBloobType;
    private EditText etEmail;
    private EditText etContactMobileTel;
    private Spinner spContactCounty;
    private EditText etContactAddress;
    private EditText etEmergencyName1;
    private EditText etEmergencyPhone1;
    private Button btnSaveLabor;
    private ProgressBar progressBar;

    /**
     * Decrypted account JSON; laborAccount is parsed from it once per view creation and later
     * changed in place after a successful save, so the copy written back to preferences comes from
     * that object, not from this string.
     */
    private String laborAccountJson;
    private LaborAccount laborAccount;
    private String token;
    private String language;

    /**
     * Kept in a field so that onDestroy can reach a request that is still in flight.
     */
    private CommonTask updateLaborProfileTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_labor_edit, container, false);

        /* Use custom date format */
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

        // findViews must come first because every later step reads the widgets, and
        // loadSharedPreferences must come before parsing because it supplies laborAccountJson.
        findViews();
        loadSharedPreferences();

        // The same Gson instance, with its yyyy-MM-dd date format, is reused in the save callback
        // to parse the reply and to serialize the updated account, so dates are written back in
        // the format they were read in.
        laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);

        /* spBloobType (blood type) */
        ArrayAdapter<CharSequence> bloodTypeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.bloobType_array, android.R.layout.simple_spinner_item);
        // Spinner positions 0 to 6 stand for the codes A, B, O, AB, RA, RD and N. This order must
        // match both the bloobType_array resource and the reverse switch in the save handler: a
        // stored "AB" selects position 3, which is sent back as "AB". A null or unrecognised code
        // leaves the spinner on its first entry.
        spBloobType.setAdapter(bloodTypeAdapter);
        if(laborAccount.getBloobType() != null) {
            switch (laborAccount.getBloobType()) {
                case "A":
                    spBloobType.setSelection(0, true);
                    break;
                case "B":
                    spBloobType.setSelection(1, true);
                    break;
                case "O":
                    spBloobType.setSelection(2, true);
                    break;
                case "AB":
                    spBloobType.setSelection(3, true);
                    break;
                case "RA":
                    spBloobType.setSelection(4, true);
                    break;
                case "RD":
                    spBloobType.setSelection(5, true);
                    break;
                case "N":
                    spBloobType.setSelection(6, true);
                    break;
                default:
                    break;
            }
        }
        /* spContactCounty (contact county) */
        ArrayAdapter<CharSequence> contactCountyAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.contactCounty_array, android.R.layout.simple_spinner_item);
        spContactCounty.setAdapter(contactCountyAdapter);
        if(laborAccount.getContactCounty() != null) {
            // The county is matched by its display text, so the stored string must equal an array
            // entry exactly to be preselected; getPosition returns -1 when there is no match.
            spContactCounty.setSelection(contactCountyAdapter.getPosition(laborAccount.getContactCounty()));
        }

        // Runs after the spinners are set up; it fills only the text widgets and the link.
        showLaborInfo();

        btnSaveLabor.setOnClickListener(v -> {

            // Without a network the request body is never built and only the no-network dialog
            // appears.
            if (Util.networkConnected(getActivity())) {
                /* Convert to Json */
                JsonObject jsonOutObject = new JsonObject();

                // Account, token and language come from the loaded state rather than the form, so
                // the request identifies the user even though none of them can be edited here.
                jsonOutObject.addProperty("account", laborAccount.getAccount());
                jsonOutObject.addProperty("token", token);
                jsonOutObject.addProperty("language", language);

                // Reverse of the mapping used on load; for example, position 2 gives "O". A
                // position outside 0 to 6 adds no bloobType property.
                switch (spBloobType.getSelectedItemPosition()) {
                    case 0:
                        jsonOutObject.addProperty("bloobType", "A");
                        break;
                    case 1:
                        jsonOutObject.addProperty("bloobType", "B");
                        break;
                    case 2:
                        jsonOutObject.addProperty("bloobType", "O");
                        break;
                    case 3:
                        jsonOutObject.addProperty("bloobType", "AB");
                        break;
                    case 4:
                        jsonOutObject.addProperty("bloobType", "RA");
                        break;
                    case 5:
                        jsonOutObject.addProperty("bloobType", "RD");
                        break;
                    case 6:
                        jsonOutObject.addProperty("bloobType", "N");
                        break;
                    default:
                        break;
                }

                jsonOutObject.addProperty("email", etEmail.getText().toString());
                jsonOutObject.addProperty("contactMobileTel", etContactMobileTel.getText().toString());
                // The county is sent as the selected display text, the same form that is used to
                // preselect it on load.
                jsonOutObject.addProperty("contactCounty", spContactCounty.getSelectedItem().toString());
                jsonOutObject.addProperty("contactAddress", etContactAddress.getText().toString());
                jsonOutObject.addProperty("emergencyName1", etEmergencyName1.getText().toString());
                jsonOutObject.addProperty("emergencyPhone1", etEmergencyPhone1.getText().toString());

                String jsonOutput = jsonOutObject.toString();

                try {
                    // The token travels in the POST body built above, not in a header.
                    String url = "https://203.0.113.10/OSC/public/service/virtualOsCard/updateLaborProfile";

                    updateLaborProfileTask = new CommonTask(getActivity(), url, "POST", jsonOutput, new CommonTask.OnTaskListener() {
                        @Override
                        public void onStart() {
                            // Blocks further clicks and shows progress while the request runs;
                            // onSuccess undoes both before it handles the reply.
                            btnSaveLabor.setClickable(false);
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(String results) {
                            btnSaveLabor.setClickable(true);
                            progressBar.setVisibility(View.GONE);

                            // The reply must be a JSON object with string fields status and
                            // message; status picks the dialog path below.
                            JsonObject resultsJsonObject = gson.fromJson(results, JsonObject.class);
                            String status = resultsJsonObject.get("status").getAsString();
                            String message = resultsJsonObject.get("message").getAsString();

                            /* Fail handling */
                            if("0".equals(status)) {
                                // For status "0" the server's message is shown and the form keeps
                                // its input, so the user can correct it and save again.
                                CustomDialog customDialog = new CustomDialog(getActivity(), message);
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
                            /* Session expired handling */
                            else if("2".equals(status)) {
                                CustomDialog customDialog = new CustomDialog(getActivity(), message);
                                customDialog.show();
                                customDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                    @Override
                                    public void doConfirm() {
                                        // For session expiry the whole "preference" file and the
                                        // keystore key are removed. LoginActivity is then started
                                        // and the host activity finished, so going back does not
                                        // return to this screen.
                                        getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE).edit().clear().apply();
                                        KeyStoreHelper.getInstance(getActivity()).deleteKey();
                                        customDialog.dismiss();
                                        startActivity(new Intent(getActivity(), LoginActivity.class));
                                        getActivity().finish();
                                    }

                                    @Override
                                    public void doCancel() {
                                    }
                                });
                            }
                            /* Success handling */
                            else {
                                // The local account is updated from the values that were sent, not
                                // from the reply, so the stored copy matches what the user
                                // submitted. The whole account is then serialized with the same
                                // Gson and stored encrypted under the laborAccount_IV label, which
                                // loadSharedPreferences uses to decrypt it.
                                laborAccount.setBloobType(jsonOutObject.get("bloobType").getAsString());
                                laborAccount.setEmailEncode(jsonOutObject.get("email").getAsString());
                                laborAccount.setContactMobileTelEncode(jsonOutObject.get("contactMobileTel").getAsString());
                                laborAccount.setContactCounty(jsonOutObject.get("contactCounty").getAsString());
                                laborAccount.setContactAddressEncode(jsonOutObject.get("contactAddress").getAsString());
                                laborAccount.setEmergencyName1(jsonOutObject.get("emergencyName1").getAsString());
                                laborAccount.setEmergencyPhone1(jsonOutObject.get("emergencyPhone1").getAsString());

                                /* Save laborAccount to SharedPreferences */
                                getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE).edit()
                                        .putString("laborAccount", KeyStoreHelper.getInstance(getActivity()).encryptAES(gson.toJson(laborAccount), "laborAccount_IV"))
                                        .apply();

                                CustomDialog customDialog = new CustomDialog(getActivity(), message);
                                customDialog.show();
                                customDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                    @Override
                                    public void doConfirm() {
                                        // After the dialog closes, the host swaps back to the
                                        // profile screen; the cast requires the host to be
                                        // MainActivity.
                                        customDialog.dismiss();
                                        ((MainActivity) getActivity()).switchFragment(R.string.nav_bottom_labor, new LaborFragment());
                                    }

                                    @Override
                                    public void doCancel() {
                                    }
                                });
                            }
                        }
                    });
                    // Starting the task is what triggers onStart and, later, onSuccess.
                    updateLaborProfileTask.execute();

                } catch (Exception e) {
                    // Any exception while building or starting the task is logged and shown to the
                    // user as a generic system error.
                    Log.e(TAG, e.toString());
                    CustomDialog customDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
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
            } else {
                CustomDialog customDialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_NoNetwork));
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

        return view;
    }

    /**
     * Binds each widget from the inflated layout, so view must already be set by onCreateView.
     */
    private void findViews() {
        tvName = view.findViewById(R.id.tvName);
        tvGender = view.findViewById(R.id.tvGender);
        tvChangeNameLink = view.findViewById(R.id.tvChangeNameLink);
        spBloobType = view.findViewById(R.id.spBloobType);
        etEmail = view.findViewById(R.id.etEmail);
        etContactMobileTel = view.findViewById(R.id.etContactMobileTel);
        spContactCounty = view.findViewById(R.id.spContactCounty);
        etContactAddress = view.findViewById(R.id.etContactAddress);
        etEmergencyName1 = view.findViewById(R.id.etEmergencyName1);
        etEmergencyPhone1 = view.findViewById(R.id.etEmergencyPhone1);
        btnSaveLabor = view.findViewById(R.id.btnSaveLabor);
        progressBar = view.findViewById(R.id.progressBar);
    }

    /**
     * Account and token are kept encrypted in "preference", each under its own IV label. Language
     * lives in "preference2", which the session-expiry path does not clear, and defaults to "zh".
     */
    private void loadSharedPreferences() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
        laborAccountJson = KeyStoreHelper.getInstance(getActivity()).decryptAES(sharedPreferences.getString("laborAccount", ""), "laborAccount_IV");
        token = KeyStoreHelper.getInstance(getActivity()).decryptAES(sharedPreferences.getString("token", ""), "token_IV");

        SharedPreferences sharedPreferences2 = getActivity().getSharedPreferences("preference2", Context.MODE_PRIVATE);
        language = sharedPreferences2.getString("language", "zh");
    }

    /**
     * Name and gender are shown as read-only labels. The editable fields are prefilled, so saving
     * without any edits resends the stored values.
     */
    private void showLaborInfo() {
        /* Labor Name */
        tvName.setText(laborAccount.getName());
        /* Labor Gender */
        switch (laborAccount.getGender()) {
            // The gender codes M, F and O each map to a fixed label; any other code leaves
            // tvGender unchanged.
            case "M":
                tvGender.setText("\u7537");
                break;
            case "F":
                tvGender.setText("\u5973");
                break;
            case "O":
                tvGender.setText("\u5176\u4ed6");
                break;
        }
        /* Labor Email */
        etEmail.setText(laborAccount.getEmailEncode());
        /* Labor Contact Phone */
        etContactMobileTel.setText(laborAccount.getContactMobileTelEncode());
        /* Labor Contact Address */
        etContactAddress.setText(laborAccount.getContactAddressEncode());
        /* Labor Emergency Name */
        etEmergencyName1.setText(laborAccount.getEmergencyName1());
        /* Labor Emergency Phone */
        etEmergencyPhone1.setText(laborAccount.getEmergencyPhone1());

        // LinkMovementMethod is what makes the anchor tappable, and the view is made visible only
        // after its text is set.
        tvChangeNameLink.setText(Html.fromHtml("<a href='https://oshcard.osha.gov.tw/oscVue/UserLogin'>" + getResources().getString(R.string.description7) + "</a>"));
        tvChangeNameLink.setMovementMethod(LinkMovementMethod.getInstance());
        tvChangeNameLink.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // A pending update is cancelled when the fragment is destroyed; one running when it pauses
        // ends as usual. Nulling the field makes a later call skip this block.
        if(updateLaborProfileTask != null) {
            updateLaborProfileTask.cancel(true);
            updateLaborProfileTask = null;
        }
        super.onDestroy();
    }
}
