/*
 * Shows the user's booklists in three tabs (released, draft and collected), each a MyBookFragment
 * keyed by a type string. On first use a background task downloads the personal list, replaces the
 * stored non-draft BookElement rows and sets a preference flag, then builds the ViewPager on the UI thread.
 * Later visits skip the download and read the stored rows. The toolbar action, retitled as sync,
 * downloads again at most once every five minutes, using a timestamp kept on the application
 * object, and then refreshes the release and collect lists. A booklist created through request
 * 11000 refreshes the release and draft lists.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.BookListPagerAdapter;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.BookElement;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.utils.GsonDataHelper;
import com.tordetia.ebook.app.tinker.SampleApplicationLike;
import com.tordetia.ebook.app.ui.BaseActivity;
import com.tordetia.ebook.app.ui.book.TaskExecutor;
import com.tordetia.ebook.app.ui.shelf.MyBookFragment;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class MyBookListActivity extends BaseActivity implements View.OnClickListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private BookListPagerAdapter pagerAdapter;
    private String[] tabTitles;

    private MyBookFragment releaseFragment;
    private MyBookFragment draftFragment;
    private MyBookFragment collectFragment;

    private List<Fragment> fragments = new ArrayList<>();

    private LinearLayout loadingLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_booklist);

        initViews();
        initTabs();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.activity_my_booklist_toolbar, R.string.element_my_element_txt);
        tabLayout = (TabLayout) findViewById(R.id.activity_my_booklist_tablayout);
        viewPager = (ViewPager) findViewById(R.id.activity_my_booklist_viewpager);
        // A limit of 3 keeps all three pages alive at once, so switching tabs does not rebuild
        // their fragments.
        viewPager.setOffscreenPageLimit(3);
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);

        findViewById(R.id.my_booklist_create_bt).setOnClickListener(this);
    }

    private void initTabs() {
        tabTitles = new String[] {
                ResourceUtils.getString(this, R.string.element_my_booklist_release_txt),
                ResourceUtils.getString(this, R.string.element_my_booklist_draft_txt),
                ResourceUtils.getString(this, R.string.element_my_booklist_collect_txt)};

        // "my_release" and "my_collect" match the types loadBookListFromNetwork writes onto
        // downloaded rows.
        releaseFragment = MyBookFragment.newInstance("my_release");
        fragments.add(releaseFragment);
        draftFragment = MyBookFragment.newInstance("my_draftBox");
        fragments.add(draftFragment);
        collectFragment = MyBookFragment.newInstance("my_collect");
        fragments.add(collectFragment);

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The flag is set only after a response is parsed, so a failed first download is
                // tried again on the next visit.
                if (!PreferenceHelper.getInstance().getBoolean("SP_GET_MY_BOOKLIST_DATA_KEY", false)) {
                    setLoadingVisibility(View.VISIBLE);
                    loadBookListFromNetwork();
                    setLoadingVisibility(View.GONE);
                }

                // The pager is set up only after the download finishes, so the fragments first
                // read rows that are already stored.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupViewPager();
                    }
                });
            }
        });
    }

    private void setupViewPager() {
        pagerAdapter = new BookListPagerAdapter(getSupportFragmentManager(), tabLayout, tabTitles, fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
    }

    @Override
    protected void onEventCallback(EventMessage event) {
    }

    @Override
    protected int getToolBarMenuView() {
        return R.menu.toolbar_menu_search_activity;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        if (item.getItemId() == R.id.search_activity_toolbar_search_bt) {
            long diff = System.currentTimeMillis() -
                    SampleApplicationLike.getAppClient().bookListSyncTime;
            // 300000 ms is five minutes. For example, a last sync 240000 ms ago only shows a
            // toast, while one 360000 ms ago syncs again.
            if (diff > 300000L) {
                syncBookListFromServer();
            } else {
                ToastUtils.show(this, R.string.mybooklist_sync_timeout_txt);
            }
        }
    }

    private void syncBookListFromServer() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                setLoadingVisibility(View.VISIBLE);
                final boolean synced = loadBookListFromNetwork();
                setLoadingVisibility(View.GONE);

                // 更新UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the two types the download writes are refreshed.
                        if (releaseFragment != null) {
                            releaseFragment.refreshList();
                        }
                        if (collectFragment != null) {
                            collectFragment.refreshList();
                        }
                        ToastUtils.show(MyBookListActivity.this, synced
                                ? R.string.mybooklist_sync_finish_txt : R.string.tips_loadfaild_txt);
                    }
                });
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the search action and relabels the other toolbar item as the sync command that
        // onItemMenuSelected handles.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(false);
        menu.findItem(R.id.search_activity_toolbar_search_bt)
                .setTitle(ResourceUtils.getString(this, R.string.mybooklist_sync_txt));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 11000 is the request code used when CreateBookListActivity is started in onClick.
        if (requestCode == 11000 && resultCode == RESULT_OK) {
            if (releaseFragment != null) {
                releaseFragment.refreshList();
            }
            if (draftFragment != null) {
                draftFragment.refreshList();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_booklist_create_bt:
                startActivityForResult(new Intent(this, CreateBookListActivity.class),
                        11000);
                break;
        }
    }

    /**
     * Safe to call from the worker thread because the change is posted to the UI thread; the GONE
     * call is queued only after the network call has returned.
     */
    private void setLoadingVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(visibility);
            }
        });
    }

    /**
     * Blocking network and database work, so callers run it on TaskExecutor and never on the UI
     * thread. Returns whether the lists were downloaded and stored.
     */
    private boolean loadBookListFromNetwork() {
        JSONObject json = HttpRequests.getJson(ApiUrls.getPersonalShudanListUrl());
        // A null response, or one without data, leaves the stored rows and the preference flag
        // untouched.
        JSONObject data = json == null ? null : json.optJSONObject("data");
        if (data != null) {
            try {
                // Every downloaded BookElement row is removed before the fresh release and collect
                // lists are saved; the local drafts stay.
                DataSupport.deleteAll(BookElement.class, "type != ?", "my_draftBox");

                List<BookElement> bookElements = GsonDataHelper.formClassListToBookElement(
                        data.optJSONArray("pub"));
                if (bookElements != null) {
                    for (BookElement element : bookElements) {
                        element.setType("my_release");
                    }
                    // Each list is sorted by BookElement's natural ordering before it is saved.
                    Collections.sort(bookElements);
                    DataSupport.saveAll(bookElements);
                }

                bookElements = GsonDataHelper.formClassListToBookElement(
                        data.optJSONArray("col"));
                if (bookElements != null) {
                    for (BookElement element : bookElements) {
                        element.setType("my_collect");
                    }
                    Collections.sort(bookElements);
                    DataSupport.saveAll(bookElements);
                }

                PreferenceHelper.getInstance().putBoolean(
                        "SP_GET_MY_BOOKLIST_DATA_KEY", true);
                // Only a sync that succeeded starts the five-minute wait.
                SampleApplicationLike.getAppClient().bookListSyncTime = System.currentTimeMillis();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
