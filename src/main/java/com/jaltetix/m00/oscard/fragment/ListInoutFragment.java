/*
 * Fetches the signed-in account's in/out records from a remote service and shows them in a
 * RecyclerView. onCreateView reads the encrypted account JSON and token, plus the language
 * setting, from shared preferences and builds a POST body from them. It then starts a CommonTask
 * whose listener shows the progress bar on start and, on success, branches on the response's
 * status field. The inner adapter only binds the list that was already parsed. The request is
 * started once per view creation, and the task kept in a field is cancelled in onDestroy.
 */
package com.jaltetix.m00.oscard.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.activity.LoginActivity;
import com.jaltetix.m00.oscard.main.CustomDialog;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.model.InoutRecord;
import com.jaltetix.m00.oscard.model.LaborAccount;
import com.jaltetix.m00.oscard.task.CommonTask;

import java.lang.reflect.Type;
import java.util.List;

public class ListInoutFragment extends Fragment {
    private final static String TAG = "ListInoutFragment";
    /**
     * Root view set in onCreateView; showResult finds the RecyclerView through it, so showResult
     * only works after onCreateView has run.
     */
    private View view;
    private ProgressBar progressBar;
    /**
     * Date-only parser (yyyy-MM-dd) used for the stored account and the response envelope; record
     * lists are parsed with a separate Gson that keeps the time of day.
     */
    private Gson gson;
    /**
     * Filled by loadSharedPreferences before any request is built; language falls back to "zh"
     * when nothing is stored.
     */
    private String laborAccountJson, token, language;
    private LaborAccount laborAccount;
    private CommonTask listInoutRecordTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list_inout, container, false);
        gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd")
                .create();

        progressBar = view.findViewById(R.id.progressBar);

        // Must run before the fromJson below, which reads laborAccountJson, and before the request
        // body, which needs the token and language.
        loadSharedPreferences();
        laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);

        // Without a connection no request is made: only a dialog is shown and the list area stays
        // empty.
        if (Util.networkConnected(getActivity())) {
            // Request body, e.g. {"account":"A1","token":"t","language":"zh"}, with the account
            // taken from the decrypted stored account.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("account", laborAccount.getAccount());
            jsonObject.addProperty("token", token);
            jsonObject.addProperty("language", language);

            String jsonOut = jsonObject.toString();

            try {
                // The task is kept in a field so that onDestroy can cancel it.
                listInoutRecordTask = new CommonTask(
                        getActivity(),
                        "https://203.0.113.10/OSC/public/service/virtualOsCard/listInoutRecord",
                        "POST",
                        jsonOut,
                        new CommonTask.OnTaskListener() {
                            @Override
                            public void onStart() {
                                progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onSuccess(String jsonIn) {
                                progressBar.setVisibility(View.GONE);

                                // Every response, successful or not, must carry both status and
                                // message, since both are read before the status is checked.
                                JsonObject jsonObject = gson.fromJson(jsonIn, JsonObject.class);
                                final String status = jsonObject.get("status").getAsString();
                                final String message = jsonObject.get("message").getAsString();

                                // Status "0" shows the server message in a dialog that only
                                // dismisses; no list is drawn.
                                if ("0".equals(status)) {
                                    final CustomDialog dialog = new CustomDialog(getActivity(), message);
                                    dialog.show();
                                    dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                        @Override
                                        public void doConfirm() {
                                            dialog.dismiss();
                                        }
                                        @Override
                                        public void doCancel() {}
                                    });

                                } else if ("2".equals(status)) {
                                    // Status "2": confirming clears the whole "preference" store
                                    // (account and token), calls deleteKey on KeyStoreHelper,
                                    // opens LoginActivity and finishes the host activity; doCancel
                                    // does nothing.
                                    final CustomDialog dialog = new CustomDialog(getActivity(), message);
                                    dialog.show();
                                    dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                                        @Override
                                        public void doConfirm() {
                                            SharedPreferences pref = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
                                            pref.edit().clear().apply();
                                            KeyStoreHelper.getInstance(getActivity()).deleteKey();

                                            dialog.dismiss();
                                            startActivity(new Intent(getActivity(), LoginActivity.class));
                                            getActivity().finish();
                                        }
                                        @Override
                                        public void doCancel() {}
                                    });

                                } else {  // 成功
                                    // Any status other than "0" or "2" is treated as success. The
                                    // list arrives as a JSON string inside a string field, e.g.
                                    // "inoutRecordList":"[{...}]", so it is parsed in a second
                                    // step.
                                    String inoutRecordListString = jsonObject.get("inoutRecordList").getAsString();
                                    Type listType = new TypeToken<List<InoutRecord>>(){}.getType();
                                    // Local Gson shadows the field so record times are read with a
                                    // pattern that includes hours, minutes and seconds; it also
                                    // disables HTML escaping.
                                    Gson gson = new GsonBuilder()
                                            .disableHtmlEscaping()
                                            .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                            .create();
                                    List<InoutRecord> inoutRecordList = gson.fromJson(inoutRecordListString, listType);

                                    // A null parse result and an empty list are both reported with
                                    // a toast instead of drawing the list.
                                    if (inoutRecordList == null || inoutRecordList.isEmpty()) {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.msg_inoutNotFound), Toast.LENGTH_SHORT).show();
                                    } else {
                                        showResult(inoutRecordList);
                                    }
                                }
                            }
                        });

                // If building or starting the task throws, the exception is only logged, and the
                // progress bar and list are left untouched.
                listInoutRecordTask.execute();

            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

        } else {
            final CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_NoNetwork));
            dialog.show();
            dialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    dialog.dismiss();
                }
                @Override
                public void doCancel() {}
            });
        }

        return view;
    }

    /**
     * Builds a fresh layout manager and adapter on each call; here it runs once per successful
     * response.
     */
    private void showResult(List<InoutRecord> inoutRecordList) {
        RecyclerView rvInoutRecord = view.findViewById(R.id.rvInoutRecord);
        rvInoutRecord.setHasFixedSize(true);  // 若子項變更, 不會更動主長寬
        rvInoutRecord.setLayoutManager(new LinearLayoutManager(getActivity()));

        InoutRecordAdapter inoutRecordAdapter = new InoutRecordAdapter(inoutRecordList);
        rvInoutRecord.setAdapter(inoutRecordAdapter);
    }

    /**
     * Read-only adapter that keeps the list reference it is given and binds one card per record.
     */
    private class InoutRecordAdapter extends RecyclerView.Adapter<InoutRecordAdapter.ViewHolder> {
        private List<InoutRecord> inoutRecordList;

        InoutRecordAdapter(List<InoutRecord> inoutRecordList) {
            this.inoutRecordList = inoutRecordList;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.cardview_inoutrecord, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            InoutRecord inoutRecord = inoutRecordList.get(position);
            holder.tvCsName.setText(inoutRecord.getCsName());
            holder.tvInoutTime.setText(Util.getChineseDate(inoutRecord.getInoutTime(), true));
            holder.tvStatus.setText(inoutRecord.getStatus());
        }

        @Override
        public int getItemCount() {
            return inoutRecordList.size();
        }

        /**
         * Looks up the three text views once per inflated card, so binding does not search the
         * layout again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tvCsName, tvInoutTime, tvStatus;
            ViewHolder(View itemView) {
                super(itemView);
                tvCsName = itemView.findViewById(R.id.tvCsName);
                tvInoutTime = itemView.findViewById(R.id.tvInoutTime);
                tvStatus = itemView.findViewById(R.id.tvStatus);
            }
        }
    }

    /**
     * Account and token are stored encrypted in "preference", each with its own IV alias. Language
     * lives in the separate "preference2" store, which the status "2" path does not clear, so the
     * language survives the return to LoginActivity.
     */
    private void loadSharedPreferences() {
        SharedPreferences pref = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
        laborAccountJson = KeyStoreHelper.getInstance(getActivity()).decryptAES(pref.getString("laborAccount", ""), "laborAccount_IV");
        token = KeyStoreHelper.getInstance(getActivity()).decryptAES(pref.getString("token", ""), "token_IV");

        SharedPreferences pref2 = getActivity().getSharedPreferences("preference2", Context.MODE_PRIVATE);
        language = pref2.getString("language", "zh");
    }

    /**
     * This cancels the pending request and drops its reference. The request is started only in
     * onCreateView, so it is left running when the fragment pauses and the list is not reloaded
     * on resume.
     */
    @Override
    public void onDestroy() {
        // Dropping the reference lets the task and its anonymous listener, which holds this
        // fragment, be released.
        if (listInoutRecordTask != null) {
            listInoutRecordTask.cancel(true);
            listInoutRecordTask = null;
        }

        super.onDestroy();
    }

}
