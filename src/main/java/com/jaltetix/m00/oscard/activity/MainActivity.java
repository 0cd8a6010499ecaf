/*
 * Hosts the signed-in home screen: it restores the cached account and session token, decrypted
 * through KeyStoreHelper, then builds a toolbar, a side drawer and a bottom bar that all swap
 * pages into one frame layout. Bottom-bar and drawer pages call setToolbar before replacing the
 * frame, which locks the drawer and shows a back arrow; backToHome reverses that and loads
 * HomeFragment. Launch extras drive a forced sign-out dialog, the OneSignal login and the
 * unread-message badge. Signing out, from the drawer or from that dialog, clears the "preference"
 * store and the key and returns to LoginActivity.
 */
package com.jaltetix.m00.oscard.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.jaltetix.m00.oscard.ApplicationClass;
import com.jaltetix.m00.oscard.BaseActivity;
import com.jaltetix.m00.oscard.R;
import com.jaltetix.m00.oscard.fragment.FaceSettingFragment;
import com.jaltetix.m00.oscard.fragment.HomeFragment;
import com.jaltetix.m00.oscard.fragment.LaborFragment;
import com.jaltetix.m00.oscard.fragment.LanguageFragment;
import com.jaltetix.m00.oscard.fragment.ListReTrainingFragment;
import com.jaltetix.m00.oscard.fragment.MessageFragment;
import com.jaltetix.m00.oscard.fragment.NotificationSettingFragment;
import com.jaltetix.m00.oscard.fragment.PhotoTestFragment;
import com.jaltetix.m00.oscard.fragment.PrivacyPolicyFragment;
import com.jaltetix.m00.oscard.fragment.ResetPasswordFragment;
import com.jaltetix.m00.oscard.fragment.SystemInformationFragment;
import com.jaltetix.m00.oscard.fragment.TrainingFragment;
import com.jaltetix.m00.oscard.main.BottomNavigationHelper;
import com.jaltetix.m00.oscard.main.ChangeLanguageHelper;
import com.jaltetix.m00.oscard.main.CircleImage;
import com.jaltetix.m00.oscard.main.CustomDialog;
import com.jaltetix.m00.oscard.main.KeyStoreHelper;
import com.jaltetix.m00.oscard.main.Util;
import com.jaltetix.m00.oscard.model.LaborAccount;
import com.jaltetix.m00.oscard.task.CommonTask;
import com.onesignal.OneSignal;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "MainActivity";

    /**
     * Unread count for the message badge, read from the launch extras with "0" as the default when
     * the key is absent.
     */
    private String countNewMessage;
    private BottomNavigationView navigation;
    private NavigationView navigationView;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private ActionBarDrawerToggle toggle;
    private FragmentManager fragmentManager;
    /**
     * Shared by every page switch; each switch begins a fresh transaction here and commits it at
     * once, without adding it to the back stack.
     */
    private FragmentTransaction fragmentTransaction;
    private CircleImage ivLaborPhoto;
    private TextView tvLaborName;
    private ProgressBar progressBar;
    /**
     * Decrypted account JSON filled by loadSharedPreferences and parsed into laborAccount in
     * onCreate.
     */
    private String laborAccountJson;
    /**
     * Decrypted session token, sent with the account name in the server logout request.
     */
    private String token;
    private LaborAccount laborAccount;
    /**
     * Application object that holds the shared location client, its callback and the receiving
     * flag, all needed to stop updates on logout.
     */
    private ApplicationClass applicationClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        applicationClass = (ApplicationClass) getApplicationContext();
        // Date fields in the stored account JSON are parsed with the pattern yyyy-MM-dd.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // Defaults to true, so the forced sign-out dialog appears only when the sender
            // explicitly passes false.
            boolean profileUpdateStatus = bundle.getBoolean("profileUpdateStatus", true);
            String msgContent = bundle.getString("msgContent", "");

            if (!profileUpdateStatus) {
                // The dialog shows the sender's message; confirming runs the same local sign-out
                // as the drawer's logout item, while doCancel has an empty body and leaves the
                // user here.
                final CustomDialog confirmDialog = new CustomDialog(this, msgContent);
                confirmDialog.show();

                confirmDialog.setClickListener(new CustomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        // 取得 SharedPreferences 物件
                        SharedPreferences sharedPreferences = getSharedPreferences("preference", MODE_PRIVATE);
                        // 刪除此 SharedPreferences 裡的資料並儲存變更。
                        sharedPreferences.edit()
                                .clear()
                                .apply();
                        // 刪除 keystore
                        KeyStoreHelper.getInstance(MainActivity.this).deleteKey();
                        // Preferences and key are wiped before LoginActivity starts, so no cached
                        // account or token remains.
                        confirmDialog.dismiss();
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        // finish removes this screen, so Back from the login screen cannot return
                        // to it.
                        finish();
                    }

                    @Override
                    public void doCancel() {

                    }
                });
            }

            countNewMessage = bundle.getString("countNewMessage", "0");
        }

        // Order matters: the views must exist and the decrypted JSON must be loaded before Gson
        // parses it, and the parsed account is needed below for OneSignal, the name and the photo.
        findViews();
        loadSharedPreferences();
        laborAccount = gson.fromJson(laborAccountJson, LaborAccount.class);

        // The key defaults to true, so OneSignal receives the account UUID whenever extras are
        // present unless the sender passes false; with no extras the call is skipped.
        if (bundle != null && bundle.getBoolean("hasUpdateExternalUserId", true)) {
            // 登入時更新
            OneSignal.login(laborAccount.getUuid());
        }

        // 設置狀態列背景顏色
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorBlack));

        toolbar.setTitle(R.string.title_activity_main);
        setSupportActionBar(toolbar);

        // The toggle ties the drawer to the toolbar's hamburger icon; it must exist before the
        // bottom bar selects Home, because backToHome calls toggle.syncState.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        fragmentManager = getSupportFragmentManager();
        // Each tab begins a new transaction, sets the header through setToolbar and replaces the
        // frame; returning false for an unknown id leaves the bottom-bar selection unchanged.
        BottomNavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener
                = item -> {
            fragmentTransaction = fragmentManager.beginTransaction();

            int itemId = item.getItemId();
            if (itemId == R.id.navigation_home) {
                // Home goes through backToHome instead, which unlocks the drawer and restores the
                // main title.
                backToHome();
                return true;
            }
            if (itemId == R.id.navigation_labor) {
                setToolbar(R.string.nav_bottom_labor);
                fragmentTransaction.replace(R.id.frameLayout, new LaborFragment());
                fragmentTransaction.commit();
                return true;
            }
            if (itemId == R.id.navigation_training) {
                setToolbar(R.string.nav_bottom_training);
                fragmentTransaction.replace(R.id.frameLayout, new TrainingFragment());
                fragmentTransaction.commit();
                return true;
            }
            if (itemId == R.id.navigation_message) {
                setToolbar(R.string.nav_bottom_message);
                // 開啟訊息頁時，使未閱讀數變為0
                BottomNavigationHelper.showBadge(getApplicationContext(), navigation, R.id.navigation_message, "0");
                fragmentTransaction.replace(R.id.frameLayout, new MessageFragment());
                fragmentTransaction.commit();
                return true;
            }

            return false;
        };
        // A null tint keeps each icon's own colours instead of the default selected and unselected
        // tint.
        navigation.setItemIconTintList(null);
        navigation.setOnNavigationItemSelectedListener(navigationItemSelectedListener);
        // Selecting Home here fires the listener above, so the first page is loaded through
        // backToHome; the toggle and fragmentManager must already be set.
        navigation.setSelectedItemId(R.id.navigation_home);

        // The bottom bar's first child is its menu view; each item's icon view is resized to 32dp
        // square, which at a density of 2.0 becomes 64 by 64 pixels.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigation.getChildAt(0);

        for (int i = 0; i < menuView.getChildCount(); i++) {
            View iconView = menuView.getChildAt(i).findViewById(com.google.android.material.R.id.navigation_bar_item_icon_view);
            ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, displayMetrics);
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, displayMetrics);
            iconView.setLayoutParams(layoutParams);
        }

        // Shows the count taken from the launch extras on the message tab.
        BottomNavigationHelper.showBadge(this, navigation, R.id.navigation_message, countNewMessage);

        navigationView.setNavigationItemSelectedListener(this);
        tvLaborName.setText(laborAccount.getName());
        loadPhoto();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 啟動 APP 時，載入 ChangeLanguageHelper，讓 APP 暫時變更語系的功能生效
        ChangeLanguageHelper.attachBaseContext(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void findViews() {
        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        navigation = findViewById(R.id.navigation);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The drawer header is inflated in code, so its photo and name views are looked up inside
        // the returned header view rather than the activity layout.
        View view = navigationView.inflateHeaderView(R.layout.nav_header_main);
        ivLaborPhoto = view.findViewById(R.id.ivLaborPhoto);
        tvLaborName = view.findViewById(R.id.tvLaborName);
        progressBar = findViewById(R.id.progressBar);
    }

    private void loadSharedPreferences() {
        // 取得 SharedPreferences 的值
        SharedPreferences sharedPreferences = getSharedPreferences("preference", MODE_PRIVATE);
        // Each value is stored encrypted in the "preference" store and decrypted with its own IV
        // entry name; the same store is cleared on logout.
        laborAccountJson = KeyStoreHelper.getInstance(this).decryptAES(sharedPreferences.getString("laborAccount", ""), "laborAccount_IV");
        token = KeyStoreHelper.getInstance(this).decryptAES(sharedPreferences.getString("token", ""), "token_IV");
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does the default
        // handling run.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The card screen is started with this screen's own launch extras, so it sees the same
        // values this screen was opened with.
        if (id == R.id.action_showCard) {
            Intent intent = new Intent(MainActivity.this, ShowCardActivity.class);
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            startActivity(intent);
        }

        // The superclass result is returned for every item, including the card action.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // A new transaction is begun for each drawer item; each page branch commits it after
        // swapping the frame and setting the header.
        fragmentTransaction = fragmentManager.beginTransaction();

        if (id == R.id.nav_listReTraining) {
            setToolbar(R.string.nav_side_listReTraining);
            fragmentTransaction.replace(R.id.frameLayout, new ListReTrainingFragment());
            fragmentTransaction.commit();
            return true;
        } else if (id == R.id.nav_resetPassword) {
            setToolbar(R.string.nav_side_resetPassword);
            fragmentTransaction.replace(R.id.frameLayout, new ResetPasswordFragment());
            fragmentTransaction.commit();
            return true;
        } else if (id == R.id.nav_photoTest) {
            setToolbar(R.string.nav_side_photo_test);
            fragmentTransaction.replace(R.id.frameLayout, new PhotoTestFragment());
            fragmentTransaction.commit();
        } else if (id == R.id.nav_face_setting) {
            setToolbar(R.string.nav_side_face_setting);
            fragmentTransaction.replace(R.id.frameLayout, new FaceSettingFragment());
            fragmentTransaction.commit();
        } else if (id == R.id.nav_notification_setting) {
            setToolbar(R.string.nav_side_notification_setting);
            fragmentTransaction.replace(R.id.frameLayout, new NotificationSettingFragment());
            fragmentTransaction.commit();
        } else if (id == R.id.nav_language) {
            setToolbar(R.string.nav_side_language);
            fragmentTransaction.replace(R.id.frameLayout, new LanguageFragment());
            fragmentTransaction.commit();
        } else if (id == R.id.nav_systemInformation) {
            setToolbar(R.string.nav_side_systemInformation);
            fragmentTransaction.replace(R.id.frameLayout, new SystemInformationFragment());
            fragmentTransaction.commit();
        } else if (id == R.id.nav_privacyPolicy) {
            setToolbar(R.string.nav_side_privacyPolicy);
            fragmentTransaction.replace(R.id.frameLayout, new PrivacyPolicyFragment());
            fragmentTransaction.commit();
        } else if (id == R.id.nav_logout) {

            // The server logout is attempted only when online. It starts here, where its listener
            // shows the progress bar, and get() waits for its result on a worker thread. Failures,
            // including a reply without "message", are only logged. The local sign-out below
            // always runs at once either way.
            if (Util.networkConnected(this)) {
                JsonObject jsonObject = new JsonObject();
                // The server logout request carries the account name together with the decrypted
                // session token.
                jsonObject.addProperty("account", laborAccount.getAccount());
                jsonObject.addProperty("token", token);
                String url = "https://203.0.113.10/OSC/public/service/virtualOsCard/logout";
                String jsonOut = jsonObject.toString();

                CommonTask logoutTask = new CommonTask(this, url, "POST", jsonOut, new CommonTask.OnTaskListener() {
                    @Override
                    public void onStart() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(String body) {
                        progressBar.setVisibility(View.GONE);
                    }
                });

                logoutTask.execute();
                new Thread(() -> {
                    try {
                        String jsonIn = logoutTask.get();
                        Gson gson = new Gson();
                        JsonObject jsonObjectIn = gson.fromJson(jsonIn, JsonObject.class);
                        Log.e(TAG, jsonObjectIn.get("message").getAsString());
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }).start();
            }

            // 登出時移除定位更新
            if (applicationClass.isReceivingUpdates()) {
                // Stops the shared location callback and clears the flag so the application state
                // matches; skipped when updates were never started.
                applicationClass.getFusedLocationClient().removeLocationUpdates(applicationClass.getLocationCallback());
                applicationClass.setReceivingUpdates(false);
            }

            // 取得 SharedPreferences 物件
            SharedPreferences sharedPreferences = getSharedPreferences("preference", MODE_PRIVATE);
            // 刪除此 SharedPreferences 裡的資料並儲存變更。
            sharedPreferences.edit()
                    .clear()
                    .apply();
            KeyStoreHelper.getInstance(this).deleteKey();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }

        // Runs for every item, logout included, and true is always returned so the chosen item is
        // shown as selected.
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    private void setToolbar(int titleResId) {
        // Locks the drawer shut while a sub-page is shown so it can't be swiped open; the toolbar
        // icon becomes a back arrow whose click returns home.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        toolbar.setTitle(titleResId);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(view -> {
            // 保持 BottomNavigationView 點擊 Home 狀態，點左側箭頭後才能再次點開其他頁面
            navigation.setSelectedItemId(R.id.navigation_home);
            backToHome();
        });
    }

    public void backToHome() {
        // Reverses setToolbar: unlocks the drawer, restores the main title, lets syncState redraw
        // the hamburger icon and rebinds the toolbar icon to open the drawer.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        toolbar.setTitle(R.string.title_activity_main);
        toggle.syncState();
        toolbar.setNavigationOnClickListener(view -> drawer.openDrawer(GravityCompat.START));
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frameLayout, new HomeFragment());
        fragmentTransaction.commit();
    }

    /**
     * Public entry for opening a page with the same locked-drawer, back-arrow header as the drawer
     * pages; the fragment replaces the frame and is not put on the back stack.
     */
    public void switchFragment(int titleResId, Fragment toFragment) {
        setToolbar(titleResId);
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frameLayout, toFragment);
        fragmentTransaction.commit();
    }

    public void loadPhoto() {
        // The header photo is read from the app-private file "photo.png" in 1024-byte chunks; a
        // 2500-byte file takes reads of 1024, 1024 and 452 bytes before read returns -1.
        try (FileInputStream fis = openFileInput("photo.png")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int len;
            byte[] buff = new byte[1024];
            while (-1 != (len = fis.read(buff))) {
                bos.write(buff, 0, len);
            }

            // 讀取檔案
            byte[] photoByte = bos.toByteArray();
            // 將讀取到的檔案解密
            byte[] photoByteDecrypted = KeyStoreHelper.getInstance(this).decryptAES(photoByte, "photo_IV");
            // Any failure, such as a missing file or a decrypt error, is caught and logged, and
            // the header image is left as it was.
            Bitmap bitmap = BitmapFactory.decodeByteArray(photoByteDecrypted, 0, photoByteDecrypted.length);
            ivLaborPhoto.setImageBitmap(bitmap);

            bos.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
}
