/*
 * Lists the account's retraining entries from a remote service, opens ReTrainingEditFragment to
 * add or edit one, and deletes entries after a confirm dialog. onCreateView reads the encrypted
 * account and token and the language from shared preferences, wires the add button, and posts a
 * list request whose success callback fills a RecyclerView. Each card's delete button posts a
 * second request. When the delete succeeds, the fragment stores the returned retraining begin date
 * in the saved account, removes the entry from the adapter's list and rebuilds the list. Entries
 * marked as imported get no edit or delete buttons, and both tasks held in fields are cancelled in
 * onDestroy.
 */
package com.jaltetix.m00.oscard.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.jaltetix.m00.oscard.activity.MainActivity;
import com.jaltetix.m00.oscard.main.CustomDialog;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.model.LaborAccount;
import com.jaltetix.m00.oscard.model.ReTrainingInfo;
import com.jaltetix.m00.oscard.task.CommonTask;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.ListIterator;

public class ListReTrainingFragment extends Fragment {
    private final static String TAG = "ListReTrainingFragment";
    /**
     * Root view from onCreateView; showResult looks up the RecyclerView through it, including when
     * it is called again after a delete.
     */
    private View view;
    private ProgressBar progressBar;
    private Button btnAddReTraining;
    /**
     * Date-only parser (yyyy-MM-dd), used for the stored account, for both response envelopes and
     * for re-serializing the account after a delete.
     */
    private Gson gson;

    /**
     * Set by loadSharedPreferences; the token and language are reused by the delete request, so
     * they stay as read when the view was created.
     */
    private String laborAccountJson, token, language;
    /**
     * Parsed once in onCreateView; a successful delete updates it in place and writes it back
     * encrypted to "preference".
     */
    private LaborAccount laborAccount;
    /**
     * List task from onCreateView and the latest delete task; both are kept only so onDestroy can
     * cancel them.
     */
    private CommonTask listLaborReTrainingTask, deleteLaborReTrainingTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list_retraining, container, false);
        gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd")
                .create();
        btnAddReTraining = view.findViewById(R.id.btnAddReTraining);
        progressBar = view.findViewById(R.id.progressBar);

        // Must run before laborAccount is parsed on the next line and before any request body
        // reads the token or language.
        loadSharedPreferences();
        laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);

        // The host must be MainActivity for this cast. Adding reuses this list's nav title and
        // opens the edit screen with no arguments, while the edit button passes a uuid bundle
        // instead.
        btnAddReTraining.setOnClickListener(v -> {
            MainActivity activity = (MainActivity) getActivity();
            activity.switchFragment(R.string.nav_side_listReTraining, new ReTrainingEditFragment());
        });

        // Without a connection the list request is skipped and only a dialog is shown; the add
        // button still works.
        if (Util.networkConnected(getActivity())) {
            // List body has account, token and language; the delete body below adds the entry's
            // uuid.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("account", laborAccount.getAccount());
            jsonObject.addProperty("token", token);
            jsonObject.addProperty("language", language);

            String jsonOut = jsonObject.toString();

            try {
                listLaborReTrainingTask = new CommonTask(
                        getActivity(),
                        "https://203.0.113.10/OSC/public/service/virtualOsCard/listLaborReTraining",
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

                                // status and message are read from every response before
                                // branching, so both must be present even on success.
                                JsonObject jsonObject = gson.fromJson(jsonIn, JsonObject.class);
                                final String status = jsonObject.get("status").getAsString();
                                final String message = jsonObject.get("message").getAsString();

                                // Status "0" only shows the server message; no list is drawn.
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
                                    // Status "2": confirming clears the "preference" store, calls
                                    // deleteKey on KeyStoreHelper, starts LoginActivity and
                                    // finishes the host activity.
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
                                    // Any other status counts as success. The list is itself a
                                    // JSON string inside the field, and it is parsed with a plain
                                    // new Gson() using default date handling, not the field's date
                                    // pattern.
                                    String laborReTrainingListString = jsonObject.get("laborReTrainingList").getAsString();
                                    Type listType = new TypeToken<List<ReTrainingInfo>>() {
                                    }.getType();
                                    List<ReTrainingInfo> reTrainingInfoList = new Gson().fromJson(laborReTrainingListString, listType);

                                    // A null parse result and an empty list both end in the
                                    // msg_dataNotFound toast; nothing is drawn.
                                    if (reTrainingInfoList == null || reTrainingInfoList.isEmpty()) {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.msg_dataNotFound), Toast.LENGTH_SHORT).show();
                                    } else {
                                        showResult(reTrainingInfoList);
                                    }
                                }
                            }
                        });

                // If building or starting the task throws, the exception is only logged, with no
                // dialog, unlike the delete path.
                listLaborReTrainingTask.execute();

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
     * Builds a new layout manager and adapter each time; after a delete it is called again with
     * the same, now shorter, list object.
     */
    private void showResult(List<ReTrainingInfo> reTrainingInfoList) {
        RecyclerView rvReTrainingInfo = view.findViewById(R.id.rvReTrainingInfo);
        rvReTrainingInfo.setHasFixedSize(true);  // 若子項變更, 不會更動主長寬
        rvReTrainingInfo.setLayoutManager(new LinearLayoutManager(getActivity()));

        ReTrainingAdapter reTrainingAdapter = new ReTrainingAdapter(reTrainingInfoList);
        rvReTrainingInfo.setAdapter(reTrainingAdapter);
    }

    /**
     * Holds the exact list passed in, so the delete callback's in-place removal shrinks the list
     * that the next showResult call displays.
     */
    private class ReTrainingAdapter extends RecyclerView.Adapter<ReTrainingAdapter.ViewHolder> {
        private List<ReTrainingInfo> reTrainingList;

        ReTrainingAdapter(List<ReTrainingInfo> reTrainingList) {
            this.reTrainingList = reTrainingList;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.cardview_retraininginfo, parent, false);
            return new ViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ReTrainingInfo reTrainingInfo = reTrainingList.get(position);
            // Date and hours on one line, e.g. a date with getTrHr 3 gives "<date> (3小時)". The
            // suffix is hard-coded text, which is why SetTextI18n is suppressed.
            holder.tvTrDateAndTrHour.setText(Util.getChineseDate(reTrainingInfo.getTrDate(), false) + " (" + reTrainingInfo.getTrHr() + "小時)");
            holder.tvTrName.setText(reTrainingInfo.getTrName());
            holder.tvOrganizer.setText(reTrainingInfo.getOrganizer());

            // importStatus「Y」 == 系統自動匯入的在職訓練資料, 不可修改與刪除
            if ("Y".equals(reTrainingInfo.getImportStatus())) {
                holder.btnEditReTraining.setVisibility(View.GONE);
                holder.btnDeleteReTraining.setVisibility(View.GONE);
            } else {
                // 回收的 ViewHolder 可能先前被隱藏
                holder.btnEditReTraining.setVisibility(View.VISIBLE);
                holder.btnDeleteReTraining.setVisibility(View.VISIBLE);

                // Listeners are set again on every bind and capture this position's
                // reTrainingInfo, so a recycled holder never acts on the item it showed before.
                holder.btnEditReTraining.setOnClickListener(v -> {
                    MainActivity activity = (MainActivity) getActivity();
                    Fragment fragment = new ReTrainingEditFragment();

                    Bundle bundle = new Bundle();
                    // The edit screen receives this entry's uuid under the key "uuid"; the add
                    // path passes no arguments.
                    bundle.putString("uuid", reTrainingInfo.getUuid());
                    fragment.setArguments(bundle);

                    activity.switchFragment(R.string.nav_side_listReTraining, fragment);
                });

                holder.btnDeleteReTraining.setOnClickListener(v -> {
                    // The extra true argument is passed only for this confirm dialog, the one
                    // dialog in this file whose doCancel does more than nothing.
                    final CustomDialog confirmDialog = new CustomDialog(
                            getActivity(),
                            getResources().getString(R.string.msg_confirmDelete),
                            true
                    );
                    confirmDialog.show();
                    confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                        @Override
                        public void doConfirm() {
                            // Dismissed before the network check, so the confirm dialog never
                            // stays open under a result or error dialog.
                            confirmDialog.dismiss();

                            if (Util.networkConnected(getActivity())) {
                                // Delete body, e.g.
                                // {"account":"A1","token":"t","language":"zh","uuid":"u1"}, using
                                // the token read when the view was created.
                                JsonObject jsonObject = new JsonObject();
                                jsonObject.addProperty("account", laborAccount.getAccount());
                                jsonObject.addProperty("token", token);
                                jsonObject.addProperty("language", language);
                                jsonObject.addProperty("uuid", reTrainingInfo.getUuid());

                                String jsonOut = jsonObject.toString();

                                try {
                                    // Only the most recent delete task is held here, so onDestroy
                                    // cancels that one.
                                    deleteLaborReTrainingTask = new CommonTask(
                                            getActivity(),
                                            "https://203.0.113.10/OSC/public/service/virtualOsCard/deleteLaborReTraining",
                                            "POST",
                                            jsonOut,
                                            new CommonTask.OnTaskListener() {
                                                @Override
                                                public void onStart() {
                                                    // While the delete runs, clicks on this card's edit
                                                    // and delete buttons are ignored and the progress
                                                    // bar is shown.
                                                    holder.btnEditReTraining.setClickable(false);
                                                    holder.btnDeleteReTraining.setClickable(false);
                                                    progressBar.setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onSuccess(String jsonIn) {
                                                    // Buttons are made clickable again before the status
                                                    // is checked, so they recover for statuses "0" and
                                                    // "2" as well as on success.
                                                    holder.btnEditReTraining.setClickable(true);
                                                    holder.btnDeleteReTraining.setClickable(true);
                                                    progressBar.setVisibility(View.GONE);

                                                    // Same envelope rules as the list response: status
                                                    // and message are read before branching.
                                                    JsonObject jsonObject = gson.fromJson(jsonIn, JsonObject.class);
                                                    final String status = jsonObject.get("status").getAsString();
                                                    final String message = jsonObject.get("message").getAsString();

                                                    // Status "0" leaves the entry in the list and only
                                                    // shows the server message.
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
                                                        // Status "2" takes the same path as the list
                                                        // request: clear "preference", delete the key, go to
                                                        // LoginActivity.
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
                                                        // 更新資料
                                                        try {
                                                            // After a delete the server returns a new
                                                            // reTrainingBeginDate, parsed as yyyy-MM-dd, e.g.
                                                            // "2021-03-01". It is set on the in-memory account,
                                                            // which is then re-serialized with the field Gson,
                                                            // re-encrypted under laborAccount_IV and saved, so
                                                            // the next loadSharedPreferences reads it.
                                                            laborAccount.setReTrainingBeginDate(new SimpleDateFormat("yyyy-MM-dd")
                                                                    .parse(jsonObject.get("reTrainingBeginDate").getAsString()));
                                                            SharedPreferences pref = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
                                                            pref.edit()
                                                                    .putString("laborAccount", KeyStoreHelper.getInstance(getActivity())
                                                                            .encryptAES(gson.toJson(laborAccount), "laborAccount_IV")).apply();

                                                        } catch (ParseException e) {
                                                            // A date that does not parse leaves the stored
                                                            // account unchanged, but the entry is still removed
                                                            // below.
                                                            e.printStackTrace();
                                                        }

                                                        // Walks the whole list and removes every entry with
                                                        // the deleted uuid, not only the first. Iterator
                                                        // removal is used because removing through the list
                                                        // while iterating would throw. E.g. [a, b, c] with b
                                                        // deleted becomes [a, c].
                                                        ListIterator<ReTrainingInfo> iterator = reTrainingList.listIterator();
                                                        while (iterator.hasNext()) {
                                                            ReTrainingInfo reTrainingInfoData = iterator.next();
                                                            if (reTrainingInfo.getUuid().equals(reTrainingInfoData.getUuid())) {
                                                                iterator.remove();  // Removes the current element from the list
                                                            }
                                                        }

                                                        // A new adapter is built over the shortened list
                                                        // instead of notifying the current one. Deleting the
                                                        // last entry shows an empty list without the
                                                        // not-found toast.
                                                        showResult(reTrainingList);
                                                    }
                                                }
                                            });

                                    // Starting the delete; a second delete started before this one
                                    // finishes replaces the field's reference.
                                    deleteLaborReTrainingTask.execute();

                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                    // A failure to build or start the delete task is logged and
                                    // also reported with a system-error dialog.
                                    final CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.msg_systemError));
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

                            } else {
                                // Without a connection the delete is not sent and the entry stays
                                // in the list.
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
                        }
                        @Override
                        public void doCancel() {
                            // Cancelling only closes the dialog; no request is built.
                            confirmDialog.dismiss();
                        }
                    });
                });
            }
        }

        @Override
        public int getItemCount() {
            return reTrainingList.size();
        }

        /**
         * Looks up the three text views and the two buttons once per inflated card;
         * onBindViewHolder toggles the buttons' visibility for each bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tvTrDateAndTrHour, tvTrName, tvOrganizer;
            private Button btnEditReTraining, btnDeleteReTraining;

            ViewHolder(View itemView) {
                super(itemView);
                tvTrDateAndTrHour = itemView.findViewById(R.id.tvTrDateAndTrHour);
                tvTrName = itemView.findViewById(R.id.tvTrName);
                tvOrganizer = itemView.findViewById(R.id.tvOrganizer);
                btnEditReTraining = itemView.findViewById(R.id.btnEditReTraining);
                btnDeleteReTraining = itemView.findViewById(R.id.btnDeleteReTraining);
            }
        }
    }

    /**
     * Account and token are decrypted from "preference" with their own IV aliases. Language comes
     * from "preference2", which the status "2" paths do not clear.
     */
    private void loadSharedPreferences() {
        SharedPreferences pref = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
        laborAccountJson = KeyStoreHelper.getInstance(getActivity()).decryptAES(pref.getString("laborAccount", ""), "laborAccount_IV");
        token = KeyStoreHelper.getInstance(getActivity()).decryptAES(pref.getString("token", ""), "token_IV");

        SharedPreferences pref2 = getActivity().getSharedPreferences("preference2", Context.MODE_PRIVATE);
        language = pref2.getString("language", "zh");
    }

    /**
     * Both pending tasks are cancelled and their references dropped when the fragment is
     * destroyed, not when it pauses. The list is not re-requested on resume.
     */
    @Override
    public void onDestroy() {
        // Dropping each reference lets the task and its listener, which holds this fragment, be
        // released.
        if (listLaborReTrainingTask != null) {
            listLaborReTrainingTask.cancel(true);
            listLaborReTrainingTask = null;
        }
        if (deleteLaborReTrainingTask != null) {
            deleteLaborReTrainingTask.cancel(true);
            deleteLaborReTrainingTask = null;
        }

        super.onDestroy();
    }

}
