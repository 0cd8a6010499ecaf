/*
 * Lets the user pick the app language from seven radio options, then restarts the app from its
 * welcome screen. On creation it reads the saved language code from "preference2", defaulting to
 * "zh", and checks the matching button. On Finish it passes the chosen language and country pair
 * to ChangeLanguageHelper, starts WelcomeActivity and finishes the host activity.
 */
package com.jaltetix.m00.oscard.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.activity.WelcomeActivity;
import com.jaltetix.m00.oscard.main.ChangeLanguageHelper;

public class LanguageFragment extends Fragment {

    private View view;
    private RadioGroup rgLanguage;
    private RadioButton rbTW;
    private RadioButton rbEN;
    private RadioButton rbJP;
    private RadioButton rbID;
    private RadioButton rbTH;
    private RadioButton rbVN;
    private RadioButton rbIN;
    private Button btnFinish;

    /**
     * Saved code, read once per view creation and used only to preselect a button.
     */
    private String language;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_language, container, false);

        findViews();
        loadSharedPreferences();

        // Codes are compared with the stored value; for example, "in" selects rbID and "hi"
        // selects rbIN. An unknown code checks nothing, and Finish then does nothing until a
        // button is chosen.
        switch (language) {
            case "zh":
                rgLanguage.check(rbTW.getId());
                break;
            case "en":
                rgLanguage.check(rbEN.getId());
                break;
            case "ja":
                rgLanguage.check(rbJP.getId());
                break;
            case "in":
                rgLanguage.check(rbID.getId());
                break;
            case "th":
                rgLanguage.check(rbTH.getId());
                break;
            case "vi":
                rgLanguage.check(rbVN.getId());
                break;
            case "hi":
                rgLanguage.check(rbIN.getId());
                break;
        }

        btnFinish.setOnClickListener(v -> {

            // Each button maps to a language and country pair; for example, rbID gives "in" and
            // "ID". The language part matches the codes recognised on load.
            int radioButtonID = rgLanguage.getCheckedRadioButtonId();
            if (radioButtonID != View.NO_ID) {
                if(radioButtonID == rbTW.getId()) {
                    ChangeLanguageHelper.changeLanguage(getActivity(), "zh", "TW");
                }
                else if(radioButtonID == rbEN.getId()) {
                    ChangeLanguageHelper.changeLanguage(getActivity(), "en", "US");
                }
                else if(radioButtonID == rbJP.getId()) {
                    ChangeLanguageHelper.changeLanguage(getActivity(), "ja", "JP");
                }
                else if(radioButtonID == rbID.getId()) {
                    ChangeLanguageHelper.changeLanguage(getActivity(), "in", "ID");
                }
                else if(radioButtonID == rbTH.getId()) {
                    ChangeLanguageHelper.changeLanguage(getActivity(), "th", "TH");
                }
                else if(radioButtonID == rbVN.getId()) {
                    ChangeLanguageHelper.changeLanguage(getActivity(), "vi", "VN");
                }
                else if(radioButtonID == rbIN.getId()) {
                    ChangeLanguageHelper.changeLanguage(getActivity(), "hi", "IN");
                }
                // Runs for any checked button, after the helper call has been made.
                startActivity(new Intent(getActivity(), WelcomeActivity.class));
                getActivity().finish();
            }
        });

        return view;
    }

    private void findViews() {
        rgLanguage = view.findViewById(R.id.rgLanguage);
        rbTW = view.findViewById(R.id.rbTW);
        rbEN = view.findViewById(R.id.rbEN);
        rbJP = view.findViewById(R.id.rbJP);
        rbID = view.findViewById(R.id.rbID);
        rbTH = view.findViewById(R.id.rbTH);
        rbVN = view.findViewById(R.id.rbVN);
        rbIN = view.findViewById(R.id.rbIN);
        btnFinish = view.findViewById(R.id.btnFinish);
    }

    private void loadSharedPreferences() {
        // Same file, key and default that LaborEditFragment reads for its request language.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("preference2", Context.MODE_PRIVATE);
        language = sharedPreferences.getString("language", "zh");
    }
}
