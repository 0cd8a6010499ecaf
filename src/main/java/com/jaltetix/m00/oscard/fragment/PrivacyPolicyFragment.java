/*
 * Inflates the static privacy-policy layout and returns it; this fragment loads no data and sets
 * no listeners.
 */
package com.jaltetix.m00.oscard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jaltetix.m00.oscard.R;

public class PrivacyPolicyFragment extends Fragment {

    /**
     * Holds the inflated root; it is only returned from onCreateView.
     */
    private View view;

    public PrivacyPolicyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_privacypolicy, container, false);
        return view;
    }
}
