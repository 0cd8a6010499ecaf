/*
 * Every activity extending this base gets the saved language and the font-scale override applied
 * to its context before the framework attaches it.
 */
package com.jaltetix.m00.oscard;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.jaltetix.m00.oscard.main.ChangeLanguageHelper;
import com.jaltetix.m00.oscard.main.Util;

/**
 * Activity 基礎類別
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        ChangeLanguageHelper.attachBaseContext(newBase);
        Util.overrideFontScale(newBase);
        super.attachBaseContext(newBase);
    }
}
