/*
 * Shows the device's Android release and offers a button that opens the phone dialer with the
 * customer-service number.
 */
package com.jaltetix.m00.oscard.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jaltetix.m00.oscard.R;

/**
 * 系統資訊頁
 *
 */
public class SystemInformationFragment extends Fragment {

    private View view;
    private TextView tvSystemVersion;
    private Button btnCallCustomerService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_system_information, container, false);
        findViews();

        //手機系統版本
        String systemVersion = "Android " + Build.VERSION.RELEASE;
        tvSystemVersion.setText(systemVersion);

        //連接客服台
        btnCallCustomerService.setOnClickListener(view -> {
            //客服台電話號碼
            String customerServicePhoneNumber = getResources().getString(R.string.customer_service_phone_number);
            // ACTION_DIAL only opens the dialer with the number filled in and places no call. The
            // resource string is parsed as the URI as is, so it needs the tel: scheme.
            Intent callServiceIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(customerServicePhoneNumber));
            startActivity(callServiceIntent);
        });

        return view;
    }

    private void findViews() {
        tvSystemVersion = view.findViewById(R.id.tvSystemVersion);
        btnCallCustomerService = view.findViewById(R.id.btnCallCustomerService);
    }
}
