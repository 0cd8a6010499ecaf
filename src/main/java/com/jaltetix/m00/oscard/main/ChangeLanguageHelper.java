package com.jaltetix.m00.oscard.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

/**
 * 語系切換。The language code is kept in "preference2" under "language" ("zh", "en", "ja", "in",
 * "th", "vi", "hi") and applied to a context by updating its resources' configuration in place.
 */
public class ChangeLanguageHelper {

    /**
     * Applies the saved language to every activity as it is created, before its views are
     * inflated.
     */
    public static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            attachBaseContext(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private ChangeLanguageHelper() {
    }

    /**
     * 取得系統語系，對應到 App 支援的語系代碼。Indonesian may come as "in" or "id"; a language the app
     * does not offer gives "en".
     */
    public static String getSystemLanguage() {
        String language = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        switch (language) {
            case "zh":
            case "en":
            case "ja":
            case "th":
            case "vi":
            case "hi":
                return language;
            case "in":
            case "id":
                return "in";
            default:
                return "en";
        }
    }

    /**
     * 儲存語系設定
     */
    public static void saveLanguageSetting(Context context, String language) {
        context.getSharedPreferences("preference2", Context.MODE_PRIVATE)
                .edit()
                .putString("language", language)
                .apply();
    }

    /**
     * Applies the saved language ("zh" when none is saved) to the context's resources. The
     * context itself is not replaced.
     */
    public static void attachBaseContext(Context context) {
        String language = context.getSharedPreferences("preference2", Context.MODE_PRIVATE)
                .getString("language", "zh");
        applyLocale(context, getLocale(language));
    }

    /**
     * 儲存並套用語系，例如 ("zh", "TW")。Screens already shown keep their text until they are
     * created again.
     */
    public static void changeLanguage(Context context, String language, String country) {
        saveLanguageSetting(context, language);
        applyLocale(context, new Locale(language, country));
    }

    /**
     * The locale, with its country, of a saved language code. An unknown code is used as a
     * language alone.
     */
    private static Locale getLocale(String language) {
        switch (language) {
            case "zh":
                return new Locale("zh", "TW");
            case "en":
                return new Locale("en", "US");
            case "ja":
                return new Locale("ja", "JP");
            case "in":
                return new Locale("in", "ID");
            case "th":
                return new Locale("th", "TH");
            case "vi":
                return new Locale("vi", "VN");
            case "hi":
                return new Locale("hi", "IN");
            default:
                return new Locale(language);
        }
    }

    private static void applyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
