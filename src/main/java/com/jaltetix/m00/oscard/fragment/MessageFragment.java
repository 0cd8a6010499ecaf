/*
 * Loads the signed-in account's messages from a remote list service and shows them in a
 * RecyclerView of cards with clickable attachment links. onCreateView first calls
 * loadSharedPreferences, which fills the decrypted account JSON, token and language fields. If the
 * device is online, it then posts those values through CommonTask, and the listener branches on
 * the response status. Status "0" shows the server message, "2" wipes stored credentials and
 * returns to login, and any other status parses the embedded list, stores the first item's publish
 * date and hands the list to showResult. The request task is kept in a field so that onDestroy can
 * cancel it.
 */
package com.jaltetix.m00.oscard.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.jaltetix.m00.oscard.model.FileUploadMeta;
import com.jaltetix.m00.oscard.model.LaborAccount;
import com.jaltetix.m00.oscard.model.Message;
import com.jaltetix.m00.oscard.task.CommonTask;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class MessageFragment extends Fragment {
    private static final String TAG = "MessageFragment";
    /**
     * Root layout inflated in onCreateView; kept so showResult can find the RecyclerView when the
     * asynchronous response arrives later.
     */
    private View view;
    private ProgressBar progressBar;
    /**
     * Decrypted values from the "preference" store; laborAccountJson is parsed into a
     * LaborAccount, and token is sent unchanged in the request body.
     */
    private String laborAccountJson, token;
    /**
     * Set only when a request is actually built; stays null on the offline path and after
     * onDestroy clears it.
     */
    private CommonTask listMessageTask;
    /**
     * Read from the separate "preference2" store, so clearing "preference" on status "2" leaves it
     * in place.
     */
    private String language;

    public MessageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_message, container, false);
        // Date-aware Gson used only to parse the stored LaborAccount; responses are parsed with a
        // plain Gson instead.
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        progressBar = view.findViewById(R.id.progressBar);

        // Must run before the next line, because it is what fills laborAccountJson.
        loadSharedPreferences();
        LaborAccount laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);

        //If network is not available
        if (!Util.networkConnected(getActivity())) {
            // When offline, no request is sent and listMessageTask stays null, so the returned
            // layout has no list and onDestroy has nothing to cancel.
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
            return view;
        }

        // The request body has three string fields, account, token and language, serialized to one
        // JSON string for the POST.
        JsonObject listMessageParam = new JsonObject();
        listMessageParam.addProperty("account", laborAccount.getAccount());
        listMessageParam.addProperty("token", token);
        listMessageParam.addProperty("language", language);
        String listMessageJson = listMessageParam.toString();

        String listMessageService = "https://203.0.113.10/OSC/public/service/virtualOsCard/listMessage";

        try {
            // CommonTask calls onStart when the request begins and onSuccess with the raw response
            // text. Construction and execute sit in one try, so any exception from either is only
            // logged and the layout is returned without a list.
            listMessageTask = new CommonTask(getActivity(), listMessageService, "POST", listMessageJson, new CommonTask.OnTaskListener() {
                @Override
                public void onStart() {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(String result) {
                    progressBar.setVisibility(View.GONE);
                    // The response is read as a generic JsonObject; both "status" and "message"
                    // must be present, or get(...) returns null and getAsString throws.
                    JsonObject listResponse = new Gson().fromJson(result, JsonObject.class);
                    String listStatus = listResponse.get("status").getAsString();
                    String listMsg = listResponse.get("message").getAsString();
                    // Status "0" only shows the server's message in a dialog; no list is built,
                    // and the spinner was already hidden above.
                    if ("0".equals(listStatus)) {
                        final CustomDialog confirmDialog = new CustomDialog(getActivity(), listMsg);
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
                    } else if ("2".equals(listStatus)) {
                        // Status "2" shows the message, and confirming it runs the sign-out steps;
                        // cancel does nothing, so the fragment stays open with no list.
                        final CustomDialog confirmDialog = new CustomDialog(getActivity(), listMsg);
                        confirmDialog.show();
                        confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                            @Override
                            public void doConfirm() {
                                // Clears the whole "preference" file, which removes the encrypted
                                // laborAccount, token and latestReadPublishDate. The language
                                // setting lives in "preference2" and survives.
                                getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE)
                                        .edit()
                                        .clear()
                                        .apply();
                                KeyStoreHelper.getInstance(getActivity()).deleteKey();
                                confirmDialog.dismiss();
                                // The login screen is started before finish, so the host activity
                                // is replaced rather than simply closed.
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                getActivity().finish();
                            }

                            @Override
                            public void doCancel() {
                            }
                        });
                    } else {
                        // "messageList" is itself a JSON string inside the response, so it is read
                        // as text first and then parsed a second time into a typed list.
                        String messageList = listResponse.get("messageList").getAsString();
                        // The anonymous TypeToken subclass keeps the generic List<Message> type,
                        // which a plain class literal would lose to erasure.
                        Type listType = new TypeToken<List<Message>>() {
                        }.getType();
                        List<Message> messages = new Gson().fromJson(messageList, listType);
                        // Gson returns null for an empty input string, so both an empty string and
                        // an empty array end with the not-found toast.
                        if (messages == null||messages.isEmpty()) {
                            Util.showToast(getActivity(), R.string.msg_MessageNotFound);
                        } else {
                            // Sorting by Message's own compareTo and then reversing puts the
                            // greatest element first. For example, sorted [a, b, c] becomes [c, b,
                            // a], and c's publish date is the one stored as latestReadPublishDate.
                            Collections.sort(messages);
                            Collections.reverse(messages);
                            //update latestReadPublishDate
                            getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("latestReadPublishDate", KeyStoreHelper.getInstance(getActivity()).encryptAES(Util.getChineseDate(messages.get(0).getPublishDate(), false), "latestReadPublishDate_IV"))
                                    .apply();
                            showResult(messages);
                        }
                    }
                }
            });
            listMessageTask.execute();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return view;
    }

    /**
     * Called only from onSuccess, and only with a non-empty list; it attaches a new adapter to the
     * RecyclerView in the retained root view.
     */
    private void showResult(List<Message> messages) {
        RecyclerView rvMessageInfo = view.findViewById(R.id.rvMessageInfo);
        rvMessageInfo.setHasFixedSize(true); //will not change size
        // A LinearLayoutManager with no orientation set lays out the cards as a vertical list.
        rvMessageInfo.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvMessageInfo.setAdapter(new MessageAdapter(messages));
    }

    /**
     * Keeps the list reference it is given, so its item count and items come straight from the
     * sorted, reversed list.
     */
    private class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
        private List<Message> messageList;

        MessageAdapter(List<Message> messageList) {
            this.messageList = messageList;
        }

        /**
         * Looks up the four TextViews of a card once, so binding does not repeat the findViewById
         * calls.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tvPublishDate;
            private TextView tvTitle;
            private TextView tvContent;
            private TextView tvAttachment;

            ViewHolder(View itemView) {
                super(itemView);
                tvPublishDate = itemView.findViewById(R.id.tvPublishDate);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvContent = itemView.findViewById(R.id.tvContent);
                tvAttachment = itemView.findViewById(R.id.tvAttachment);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_message, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Message message = messageList.get(position);
            // Uses the same Util.getChineseDate(..., false) formatting that is used for the stored
            // latestReadPublishDate.
            holder.tvPublishDate.setText(Util.getChineseDate(message.getPublishDate(), false));
            holder.tvTitle.setText(message.getTitle());
            holder.tvContent.setText(message.getContent());
            List<FileUploadMeta> attachments = message.getFiles();
            if (attachments != null&&!attachments.isEmpty()) {
                // Builds one HTML anchor per attachment, separated by <br>. For two files A and B
                // this gives "<a href='...'>A</a><br><a href='...'>B</a>".
                String source = "";
                for (FileUploadMeta attachment : attachments) {
                    // htmlEncode escapes quotes, ampersands and angle brackets, so an id or name
                    // cannot break the href attribute or the markup around it.
                    String fileURL = TextUtils.htmlEncode("https://files.example/OSC/upload?k=" + attachment.getFileId());
                    // String.valueOf turns a null show name into the text "null" instead of
                    // throwing.
                    String fileName = TextUtils.htmlEncode(String.valueOf(attachment.getShowName()));
                    // Only the first anchor goes without a leading <br>; after it, each anchor is
                    // appended with one.
                    if (TextUtils.isEmpty(source)) {
                        source = "<a href='" + fileURL + "'>" + fileName + "</a>";
                    } else {
                        source += "<br><a href='" + fileURL + "'>" + fileName + "</a>";
                    }
                }
                // Html.fromHtml turns the anchors into URL spans, and LinkMovementMethod is what
                // lets a tap on a span open its link.
                holder.tvAttachment.setText(Html.fromHtml(source));
                holder.tvAttachment.setMovementMethod(LinkMovementMethod.getInstance());
                // Visibility is set in both branches because a recycled holder keeps whatever
                // state it last had.
                holder.tvAttachment.setVisibility(View.VISIBLE);
            } else {
                // recycled holders may still show a previous message's attachments
                holder.tvAttachment.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return messageList.size();
        }
    }

    /**
     * Both decrypt calls use a fixed IV alias per value. If a key is missing, getString returns
     * "", and decryptAES receives an empty string.
     */
    private void loadSharedPreferences() {
        SharedPreferences preferences = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
        laborAccountJson = KeyStoreHelper.getInstance(getActivity()).decryptAES(preferences.getString("laborAccount", ""), "laborAccount_IV");
        token = KeyStoreHelper.getInstance(getActivity()).decryptAES(preferences.getString("token", ""), "token_IV");
        SharedPreferences preferences2 = getActivity().getSharedPreferences("preference2", Context.MODE_PRIVATE);
        // Falls back to "zh" when no language has been saved.
        language = preferences2.getString("language", "zh");
    }

    @Override
    public void onDestroy() {
        // Cancels an in-flight list request when the fragment is destroyed; one running when it
        // pauses ends as usual. The list is fetched again only when onCreateView runs again.
        if (listMessageTask != null) {
            listMessageTask.cancel(true);
            // Setting the field to null means a later call skips the cancel.
            listMessageTask = null;
        }
        super.onDestroy();
    }
}
