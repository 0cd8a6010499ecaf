/*
 * Serves as an entry screen that offers login, registration and a language choice. onCreate sets
 * the same immersive full-screen layout as the face-login screen and turns the login text into a
 * link to LoginActivity. It also wires the language spinner, which restarts at WelcomeActivity,
 * and on Android 13 and later asks for notification permission if it is missing. onRegisterClick
 * shows an attention dialog before opening RegisterActivity.
 */
package com.jaltetix.m00.oscard.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.jaltetix.m00.oscard.BaseActivity;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.main.ChangeLanguageHelper;
import com.jaltetix.m00.oscard.main.CustomDialog;
import com.jaltetix.m00.oscard.main.Util;

import java.util.ArrayList;
import java.util.List;

public class LoginFirstActivity extends BaseActivity {
    private ImageView ivBackground;
    private TextView tvToLoginPage;
    private Spinner spLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginfirst);

        // Must run first, since the background, link and spinner setup below use these views.
        findViews();

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        WindowManager.LayoutParams lp=getWindow().getAttributes();
        // 跟著狀態列的高度做偏移
        lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        // Background設定底的高度，穿透navigation bar
        ViewGroup.LayoutParams bkParams = ivBackground.getLayoutParams();
        // Only with a navigation bar is the background stretched to the full screen height so it
        // also covers the bar's area.
        if (Util.hasNavigationBar(this)) {
            bkParams.height = Util.getScreenHeight(this);
        }//end of if
        ivBackground.setLayoutParams(bkParams);

        // 設定登入超連結
        SpannableStringBuilder spannable = new SpannableStringBuilder(tvToLoginPage.getText());
        // Unlike registration, going to the login page finishes this screen, so back does not
        // return here.
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                startActivity(new Intent(LoginFirstActivity.this, LoginActivity.class));

                finish();
            }//end of onClick()
        };
        // The link and color spans both cover the whole text, so a tap anywhere on it opens
        // LoginActivity.
        spannable.setSpan(span,0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")),0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvToLoginPage.setText(spannable);
        tvToLoginPage.setMovementMethod(LinkMovementMethod.getInstance());

        //設定下拉選單
        ArrayAdapter<CharSequence> languageList = ArrayAdapter.createFromResource(this,
                R.array.language_array, android.R.layout.simple_spinner_item);
        spLanguage.setAdapter(languageList);
        // Uses the same position mapping as the face-login screen: 0 does nothing, including the
        // first selection the Spinner reports after layout, and 1 to 7 set a language and then
        // restart at WelcomeActivity.
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                switch (position) {
                    case 1:
                        ChangeLanguageHelper.changeLanguage(LoginFirstActivity.this, "zh", "TW");
                        break;
                    case 2:
                        ChangeLanguageHelper.changeLanguage(LoginFirstActivity.this, "en", "US");
                        break;
                    case 3:
                        ChangeLanguageHelper.changeLanguage(LoginFirstActivity.this, "ja", "JP");
                        break;
                    case 4:
                        ChangeLanguageHelper.changeLanguage(LoginFirstActivity.this, "in", "ID");
                        break;
                    case 5:
                        ChangeLanguageHelper.changeLanguage(LoginFirstActivity.this, "th", "TH");
                        break;
                    case 6:
                        ChangeLanguageHelper.changeLanguage(LoginFirstActivity.this, "vi", "VN");
                        break;
                    case 7:
                        ChangeLanguageHelper.changeLanguage(LoginFirstActivity.this, "hi", "IN");
                        break;
                }
                if (position > 0) {
                    startActivity(new Intent(LoginFirstActivity.this, WelcomeActivity.class));
                    finish();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        List<String> permissionList = new ArrayList<>();

        // POST_NOTIFICATIONS exists only from API 33; below that, no runtime grant is needed to
        // post notifications. The request, with code 3, is made only while the permission is not
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.POST_NOTIFICATIONS);
                requestPermissions(permissionList.toArray(new String[0]), 3);
            }//end of if
        }//end of if
    }//end of onCreate()

    private void findViews() {
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        tvToLoginPage = (TextView) findViewById(R.id.tvToLoginPage);
        spLanguage = (Spinner) findViewById(R.id.spLanguage);
    }//end of findViews()

    /**
     * The View parameter gives this method the signature of a layout onClick handler. Confirm
     * opens RegisterActivity with isForgetPassword false and leaves this screen open; cancel does
     * nothing.
     */
    public void onRegisterClick(View v){
        final CustomDialog confirmDialog = new CustomDialog(this, getResources().getString(R.string.msg_registerAttention));
        confirmDialog.show();
        confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                confirmDialog.dismiss();

                Intent intent = new Intent(LoginFirstActivity.this, RegisterActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isForgetPassword", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }//end of doConfirm()

            @Override
            public void doCancel() {
            }//end of doCancel()
        });
    }//end of onRegisterClick()
}
