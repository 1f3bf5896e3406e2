/*
 * Runs the app's main screen: a bottom row of up to four tab buttons mapped by index to fragments,
 * plus a start-side navigation drawer with login state, menu entries and a day/night toggle.
 * onCreate builds the views, then restoreFragments picks either one HomeFragment (when the ad
 * configuration's publishEnabled is set) or four tab fragments and calls switchTab. currentIndex
 * and targetIndex are the shared state for every tab change, whether it comes from a click, from
 * onNewIntent or from restored state. Events from the base class toggle the toolbar avatar, drawer
 * lock, login view and resource refresh. The night-mode toggle stores tempChangeMode and tempIndex
 * on the application object, so the recreated activity reopens the drawer on the same tab;
 * onWindowFocusChanged clears the flag afterwards.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.User;
import com.tordetia.ebook.app.helper.AppCleanupManager;
import com.tordetia.ebook.app.helper.AppHelper;
import com.tordetia.ebook.app.helper.ChapterManager;
import com.tordetia.ebook.app.helper.ShareManager;
import com.tordetia.ebook.app.helper.UserManager;
import com.tordetia.ebook.app.receiver.HomeWatcherReceiver;
import com.tordetia.ebook.app.tinker.SampleApplicationLike;
import com.tordetia.ebook.app.ui.NoBackBaseActivity;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.ui.shelf.BookCityFragment;
import com.tordetia.ebook.app.ui.shelf.BookShelfFragment;
import com.tordetia.ebook.app.ui.shelf.DiscoverFragment;
import com.tordetia.ebook.app.ui.shelf.HomeFragment;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.widget.DialogTips;

public class MainActivity extends NoBackBaseActivity  {

    /**
     * Always four buttons, in the order shelf, city, list, discover, while fragments holds either
     * four entries in the same order or only one in publish mode.
     */
    private Button[] tabButtons;
    private Fragment[] fragments;

    private BookShelfFragment bookShelfFragment;
    private BookCityFragment bookCityFragment;
    private HomeFragment homeFragment;
    private TopRankFragment topRankFragment;
    private DiscoverFragment discoverFragment;

    /**
     * A value of -1 means no tab has been requested yet, and restoreFragments then falls back to
     * the application's tempIndex.
     */
    private int targetIndex = -1;
    /**
     * A value of -1 means nothing is shown yet, so switchTab hides no fragment and deselects no
     * button on its first call.
     */
    private int currentIndex = -1;
    /**
     * Time of the back press that showed the exit toast; a second press within 2000 ms of it exits
     * the app.
     */
    private long lastBackPressTime;

    private LinearLayout toolbarHeadLayout;
    private ImageView toolbarHeadImage;

    private DrawerLayout drawerLayout;

    private ImageView modeImage;
    private TextView modeText;
    private ImageView navHeadImage;
    private TextView navNameText;
    private LinearLayout navHeadLayout, navLoginLayout;

    private HomeWatcherReceiver homeWatcher;
    /**
     * Static, so it is shared by every instance; it carries the delayed patch check and is handed
     * to BookManager.startPush.
     */
    private static Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBase();
        setContentView(R.layout.activity_main);

        // If the ad configuration has not been requested yet, the welcome screen is started
        // without animation and this activity finishes without running the rest of onCreate.
        if (!AdConfigManager.getInstance().requested) {
            startActivity(new Intent(this, WelComeActivity.class));
            overridePendingTransition(0, 0);
            finish();
            return;
        }

        // initViews must come first: switchTab inside restoreFragments selects tabButtons, and
        // updateModeIcon uses modeImage, which initDrawerViews looks up.
        initViews();
        restoreFragments(savedInstanceState);

        startPushAndAds();

        updateModeIcon();

        // The receiver is unregistered in onDestroy.
        registerHomeWatcher();
    }

    private void registerHomeWatcher() {
        // Listens for screen on, screen off and close-system-dialogs broadcasts.
        homeWatcher = new HomeWatcherReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_SCREEN_ON);
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeWatcher, iFilter);
    }

    private void startPushAndAds() {
        // Skipped when the activity is recreated by the day/night toggle, so the update check,
        // patch check and push start do not repeat on every theme switch.
        if (!SampleApplicationLike.getAppClient().tempChangeMode) {
            AppHelper.checkUpdate(MainActivity.this, false);

            // The bundled intro book and the archives under assets/cache go on the shelf once.
            ChapterManager.getInstance().importIntroFile(getApplicationContext());
            ChapterManager.getInstance().copyCacheAssets(getApplicationContext());

            // The patch check is deferred by 60 * 1000 = 60000 ms, one minute after start.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppHelper.checkPatch(MainActivity.this);
                }
            }, 60 * 1000);

            // When push is already enabled the Baidu PushManager starts directly; otherwise
            // BookManager.startPush receives the shared handler.
            if (BookManager.getInstance().isPushEnabled()) {
                PushManager.startWork(getApplication(),
                        0,
                        "YOUR_BAIDU_PUSH_API_KEY");
            } else {
                BookManager.getInstance().startPush(MainActivity.this, handler);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A missing extra defaults to 1001, which selects tab 0; 1002 selects tab 1; 1003 also
        // selects tab 1 and refreshes the city fragment; any other value leaves targetIndex
        // unchanged, and switchTab then only reapplies the button selection.
        final int type = intent.getIntExtra("type", 1001);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (1001 == type) {
                    targetIndex = 0;

                } else if (1002 == type) {
                    targetIndex = 1;

                } else if (1003 == type) {
                    targetIndex = 1;
                    if (bookCityFragment != null) {
                        bookCityFragment.refresh();
                    }
                }

                switchTab();
            }
        });
    }

    @Override
    protected void onEventCallback(EventMessage event) {
        String key = event.getKey();
        if ("main_headview_is_visible".equals(key)) {
            // The event value is cast to boolean here and in the other boolean branches, so
            // senders of these keys must put a Boolean in it.
            boolean visible = (boolean) event.getValue();
            toolbarHeadLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else if ("login_action".equals(key)) {
            updateLoginState();
        } else if ("CONNECTION_CHANGE_KEY".equals(key)) {
            boolean connect = (boolean) event.getValue();
            if (connect) {
                // On reconnect, a login is retried only for a stored user who is not currently
                // logged in; on disconnect a toast is shown instead.
                if (UserManager.getInstance().getUser() != null &&
                        !UserManager.getInstance().isLoggedIn()) {
                    UserManager.getInstance().login(UserManager.getInstance().getUser());
                }
            } else {
                ToastUtils.show(MainActivity.this,
                        ResourceUtils.getString(MainActivity.this, R.string.app_network_change_txt));
            }
        } else if (AppConstants.KEY_DRAWER_LOCK.equals(key)) {
            // In publish mode the drawer stays locked closed whatever the event asks.
            if (AdConfigManager.getInstance().publishEnabled) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                boolean lock = (boolean) event.getValue();
                if (lock) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        } else if (AppConstants.KEY_RESOURCE_REFRESH.equals(key)) {
            // Resources are reloaded before the shelf list is redrawn, so the list picks up the
            // new resources.
            SampleApplicationLike.getAppClient().refreshResources(this);
            if (bookShelfFragment != null) {
                bookShelfFragment.refreshList();
            }
        }
    }

    @Override
    protected int getToolBarMenuView() {
        // No toolbar menu resource is used on this screen; the drawer takes the menu's place.
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    private void initViews() {
        tabButtons = new Button[4];
        tabButtons[0] = (Button) findViewById(R.id.main_book_shelf_bt);
        tabButtons[1] = (Button) findViewById(R.id.main_book_city_bt);
        tabButtons[2] = (Button) findViewById(R.id.main_book_list_bt);
        tabButtons[3] = (Button) findViewById(R.id.main_book_discover_bt);

        // Publish mode hides the whole bottom bar. Otherwise the fourth tab appears only when
        // ShareManager is enabled, titled from ShareManager, with icon "1" selecting the discover
        // selector and any other icon value selecting the game selector.
        if (AdConfigManager.getInstance().publishEnabled) {
            findViewById(R.id.botton_layout).setVisibility(View.GONE);
        } else if (ShareManager.getInstance().isEnabled()) {
            tabButtons[3].setText(ShareManager.getInstance().getTitle());
            if ("1".equals(ShareManager.getInstance().getIcon())) {
                Drawable top = getResources().getDrawable(R.drawable.selector_main_tab_discover);
                // setCompoundDrawables draws nothing useful without bounds, so each drawable is
                // sized to its minimum width and height first.
                top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
                tabButtons[3].setCompoundDrawables(null, top, null, null);
            } else {
                Drawable top = getResources().getDrawable(R.drawable.selector_main_tab_game);
                top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
                tabButtons[3].setCompoundDrawables(null, top, null, null);
            }
            tabButtons[3].setVisibility(View.VISIBLE);
        } else {
            tabButtons[3].setVisibility(View.GONE);
        }

        toolbarHeadImage = (ImageView) findViewById(R.id.main_toolbar_head_image);
        toolbarHeadLayout = (LinearLayout) findViewById(R.id.main_toolbar_head_layout);
        toolbarHeadLayout.setOnClickListener(menuClickListener);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A recreation triggered by the mode toggle reopens the drawer, where the toggle lives.
        if (SampleApplicationLike.getAppClient().tempChangeMode &&
                !drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
        // initDrawerViews must run before updateLoginState, which writes into the drawer views it
        // finds.
        initDrawerViews();
        updateLoginState();

        // Publish mode also hides the toolbar avatar and locks the drawer, so the drawer cannot be
        // opened at all.
        if (AdConfigManager.getInstance().publishEnabled) {
            toolbarHeadLayout.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private void restoreFragments(Bundle savedInstanceState) {
        // After recreation the FragmentManager still holds fragments under their class-name tags,
        // the tags switchTab adds them with, so they are looked up and reused instead of being
        // created twice.
        if (savedInstanceState != null) {
            FragmentManager manager = getSupportFragmentManager();
            homeFragment = (HomeFragment)
                    manager.findFragmentByTag(HomeFragment.class.getName());
            bookShelfFragment = (BookShelfFragment)
                    manager.findFragmentByTag(BookShelfFragment.class.getName());
            bookCityFragment = (BookCityFragment)
                    manager.findFragmentByTag(BookCityFragment.class.getName());
            topRankFragment = (TopRankFragment)
                    manager.findFragmentByTag(TopRankFragment.class.getName());
            discoverFragment = (DiscoverFragment)
                    manager.findFragmentByTag(DiscoverFragment.class.getName());

            // The tab index saved in onSaveInstanceState.
            targetIndex = savedInstanceState.getInt("index");
        }

        // In publish mode fragments has length 1, so only index 0 is a valid target.
        if (AdConfigManager.getInstance().publishEnabled) {
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
            }
            fragments = new Fragment[]{homeFragment};
        } else {
            if (bookShelfFragment == null) {
                bookShelfFragment = new BookShelfFragment();
            }
            if (bookCityFragment == null) {
                bookCityFragment = new BookCityFragment();
            }
            if (topRankFragment == null) {
                topRankFragment = new TopRankFragment();
            }
            if (discoverFragment == null) {
                discoverFragment = new DiscoverFragment();
            }
            fragments = new Fragment[]{bookShelfFragment, bookCityFragment,
                    topRankFragment, discoverFragment};
        }

        // A fresh start uses tempIndex, which the mode toggle sets to the tab that was on screen.
        if (targetIndex == -1) {
            targetIndex = SampleApplicationLike.getAppClient().tempIndex;
        }
        switchTab();
    }

    /**
     * Finds the index of the clicked button by view id; a view that is not one of tabButtons
     * changes nothing.
     */
    public void onTabClicked(View view) {
        for (int i = 0; i < tabButtons.length; i++) {
            if (view.getId() == tabButtons[i].getId()) {
                this.targetIndex = i;
                switchTab();
                break;
            }
        }
    }

    private void switchTab() {
        // Example with currentIndex 0 and targetIndex 1: fragments[0] is hidden, the city fragment
        // is added under its class name if needed, then shown and committed; button 0 is
        // deselected, button 1 selected, and currentIndex becomes 1. Equal indices skip the
        // transaction but still reapply the selection. In publish mode only index 0 exists.
        if (targetIndex >= fragments.length) targetIndex = 0;
        if (currentIndex != targetIndex) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (currentIndex >= 0) {
                transaction.hide(fragments[currentIndex]);
            }

            if (!fragments[targetIndex].isAdded()) {
                transaction.add(R.id.fragment_container, fragments[targetIndex],
                        fragments[targetIndex].getClass().getName());
            }

            // commitAllowingStateLoss lets the switch go through even after state has been saved,
            // for example when onNewIntent arrives.
            transaction.show(fragments[targetIndex]).commitAllowingStateLoss();
        }

        if (currentIndex >= 0) {
            tabButtons[currentIndex].setSelected(false);
        }
        tabButtons[targetIndex].setSelected(true);
        currentIndex = targetIndex;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The tab index is stored next to the fragments' own state; the fragments themselves are
        // found again by tag in restoreFragments.
        super.onSaveInstanceState(outState);
        outState.putInt("index", targetIndex);
    }

    /**
     * Back presses are used up in a fixed order: close the open drawer, then leave edit mode, and
     * only then count toward exit.
     */
    private void handleBackPress() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        // The home fragment is checked only when no shelf fragment exists, which is the
        // publish-mode layout.
        if (bookShelfFragment != null) {
            if (bookShelfFragment.isEditMode()) {
                bookShelfFragment.setEditMode(false, -1);
                return;
            }
        } else if (homeFragment != null) {
            if (homeFragment.isEditMode()) {
                homeFragment.setEditMode(false, -1);
                return;
            }
        }

        // lastBackPressTime starts at 0, so the first press always shows the toast. Presses at t=0
        // and t=1500 ms exit; presses at t=0 and t=2500 ms only show the toast twice.
        if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
            ToastUtils.show(MainActivity.this,
                    ResourceUtils.getString(this, R.string.main_logout_txt));
            lastBackPressTime = System.currentTimeMillis();
        } else {
            // Exit runs the default back handling, the analytics call, cache clearing and exitApp,
            // then kills this app's own process.
            super.onBackPressed();
            com.umeng.analytics.MobclickAgent.onKillProcess(MainActivity.this);
            AppCleanupManager.getInstance().clearCache();

            ActivityNavigator.getInstance().exitApp(this);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    private void updateLoginState() {
        if (UserManager.getInstance().isLoggedIn()) {
            navHeadLayout.setVisibility(View.VISIBLE);
            navLoginLayout.setVisibility(View.GONE);

            User user = UserManager.getInstance().getUser();
            // Name and avatar are applied only when non-empty; otherwise the views keep whatever
            // they showed before.
            if (!TextUtils.isEmpty(user.getName())) {
                navNameText.setText(user.getName());
            }
            if (!TextUtils.isEmpty(user.getAvatar())) {
                CoverLoader.load(user.getAvatar(), navHeadImage);
                CoverLoader.load(user.getAvatar(), toolbarHeadImage);
            }
            // When logged in, the toolbar avatar is stretched to fill its parent layout.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            toolbarHeadImage.setLayoutParams(params);

            // After a login the drawer closes, except during the recreation started by the mode
            // toggle, where it was opened on purpose.
            if (!SampleApplicationLike.getAppClient().tempChangeMode &&
                    drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        } else {
            navHeadLayout.setVisibility(View.GONE);
            navLoginLayout.setVisibility(View.VISIBLE);

            toolbarHeadImage.setImageResource(R.drawable.user_top_left);
        }
    }

    private void initDrawerViews() {
        navHeadLayout = (LinearLayout) findViewById(R.id.function_navigation_head_layout);
        navLoginLayout = (LinearLayout) findViewById(R.id.function_navigation_login_layout);
        navHeadImage = (ImageView) findViewById(R.id.function_navigation_head_image);
        navNameText = (TextView) findViewById(R.id.function_navigation_name_txt);

        modeImage = (ImageView) findViewById(R.id.function_navigation_mode_image);
        modeText = (TextView) findViewById(R.id.function_navigation_mode_txt);

        TextView navLoginButton = (TextView) findViewById(R.id.function_navigation_login);
        navLoginButton.setSelected(true);
        // Every drawer entry and the toolbar avatar share menuClickListener, which tells them
        // apart by view id.
        navLoginButton.setOnClickListener(menuClickListener);

        findViewById(R.id.function_navigation_logout).setOnClickListener(menuClickListener);
        findViewById(R.id.function_navigation_myfootprint).setOnClickListener(menuClickListener);
        findViewById(R.id.function_navigation_mybooklist).setOnClickListener(menuClickListener);
        findViewById(R.id.function_navigation_cache_manager).setOnClickListener(menuClickListener);
        findViewById(R.id.function_navigation_share_friend).setOnClickListener(menuClickListener);
        findViewById(R.id.function_navigation_feedback).setOnClickListener(menuClickListener);
        findViewById(R.id.function_navigation_evaluate).setOnClickListener(menuClickListener);
        findViewById(R.id.function_navigation_set).setOnClickListener(menuClickListener);
        findViewById(R.id.function_navigation_mode_layout).setOnClickListener(menuClickListener);
    }

    private void updateModeIcon() {
        // Shows the mode the toggle will switch to: in night mode the icon and text offer day, and
        // in day mode they offer night.
        if (SampleApplicationLike.getAppClient().isNight()) {
            modeImage.setImageResource(R.drawable.turnday);
            modeText.setText(ResourceUtils.getString(this, R.string.app_model_day_txt));
        } else {
            modeImage.setImageResource(R.drawable.turnnight);
            modeText.setText(ResourceUtils.getString(this, R.string.app_model_night_txt));
        }
    }

    private OnSingleClickListener menuClickListener = new OnSingleClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.function_navigation_login: {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    ActivityNavigator.getInstance().open(MainActivity.this, intent);
                }
                break;

                case R.id.main_toolbar_head_layout: {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                break;

                case R.id.function_navigation_logout: {
                    showConfirmDialog(MainActivity.this,
                            ResourceUtils.getString(MainActivity.this, R.string.main_is_logout_txt),
                            new DialogTips.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    UserManager.getInstance().logout(MainActivity.this);
                                }
                            });
                }
                break;

                case R.id.function_navigation_myfootprint: {
                    Intent intent = new Intent(MainActivity.this, MyFootprintActivity.class);
                    ActivityNavigator.getInstance().open(MainActivity.this, intent);
                    afterMenuItemClick();
                }
                break;

                case R.id.function_navigation_mybooklist: {
                    // My booklists needs a login; without one the login screen opens instead.
                    if (UserManager.getInstance().isLoggedIn()) {
                        Intent intent = new Intent(MainActivity.this, MyBookListActivity.class);
                        ActivityNavigator.getInstance().open(MainActivity.this, intent);
                        afterMenuItemClick();
                    } else {
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        ActivityNavigator.getInstance().open(MainActivity.this, intent);
                    }
                }
                break;

                case R.id.function_navigation_cache_manager: {
                    Intent intent = new Intent(MainActivity.this, DownloadManagerActivity.class);
                    startActivity(intent);
                    afterMenuItemClick();
                }
                break;

                case R.id.function_navigation_share_friend: {
                    AppHelper.shareBook(MainActivity.this, null, 1);
                }
                break;

                case R.id.function_navigation_feedback: {
                    AppHelper.sendFeedback(MainActivity.this, ResourceUtils.getString(
                            MainActivity.this, R.string.main_send_message_app_txt), "");
                    afterMenuItemClick();
                }
                break;

                case R.id.function_navigation_evaluate: {
                    ShareManager.getInstance().appraiseApp(MainActivity.this);
                    afterMenuItemClick();
                }
                break;

                case R.id.function_navigation_set: {
                    Intent intent = new Intent(MainActivity.this, SetActivity.class);
                    ActivityNavigator.getInstance().open(MainActivity.this, intent);
                    afterMenuItemClick();
                }
                break;

                case R.id.function_navigation_mode_layout: {
                    // These flags tell the recreated activity to skip startup work, reopen the
                    // drawer and return to this tab. The shelf scroll position is saved before
                    // this activity is torn down.
                    SampleApplicationLike.getAppClient().tempChangeMode = true;
                    SampleApplicationLike.getAppClient().tempIndex = currentIndex;
                    bookShelfFragment.saveScrollPosition();

                    // Flips AppCompat's default night mode and stores the new choice under
                    // SP_THEME_MODE_KEY as a boolean, true for night.
                    if (SampleApplicationLike.getAppClient().isNight()) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        PreferenceHelper.getInstance().putBoolean(
                                "SP_THEME_MODE_KEY", false);
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        PreferenceHelper.getInstance().putBoolean(
                                "SP_THEME_MODE_KEY", true);
                    }

                    // This instance finishes without animation. A new MainActivity fades in, and
                    // ChangeNightModeActivity is started on top of it without animation.
                    finish();
                    overridePendingTransition(0, 0);

                    startActivity(new Intent(MainActivity.this, MainActivity.class));
                    overridePendingTransition(R.anim.activity_enteralpha, R.anim.activity_exitalpha);

                    startActivity(new Intent(MainActivity.this, ChangeNightModeActivity.class));
                    overridePendingTransition(0, 0);
                }
                break;
            }
        }
    };

    private void afterMenuItemClick() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // The flag is cleared once a window has focus, so later onCreate calls run the startup
            // work and keep the drawer closed again.
            SampleApplicationLike.getAppClient().tempChangeMode = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Push is stopped only when it is enabled, the same condition under which it was started;
        // the receiver registered in onCreate is removed here.
        if (BookManager.getInstance().isPushEnabled()) {
            PushManager.stopWork(this);
        }

        if (homeWatcher != null) unregisterReceiver(homeWatcher);
        // The pending patch check is dropped with this instance, so no task keeps it alive.
        handler.removeCallbacksAndMessages(null);
    }
}
