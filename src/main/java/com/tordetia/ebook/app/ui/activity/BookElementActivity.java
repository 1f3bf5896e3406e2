/*
 * Builds the three tabs in onCreate. The titles array and the fragments list are kept in the same
 * order and are handed together to BookListPagerAdapter, which joins the ViewPager and the
 * TabLayout. The toolbar action declared by getToolBarMenuView reaches onItemMenuSelected, which
 * opens the dialog. Both dialog buttons report to menuListener.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.BookListPagerAdapter;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.helper.UserManager;
import com.tordetia.ebook.app.ui.BaseActivity;
import com.tordetia.ebook.app.ui.shelf.BookElementFragment;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.ElementMenuDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The book lists (书单) for the reader's gender in three tabs: new, recommended and most
 * collected, each a BookElementFragment. The toolbar action opens ElementMenuDialog: create a book
 * list or open my book lists, both after a login (without one the login screen opens).
 */
public class BookElementActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_element);
        initTopBarOnlyTitle(R.id.book_element_toolbar, R.string.element_title_txt);

        String[] titles = new String[]{
                ResourceUtils.getString(this, R.string.element_tab_new_txt),
                ResourceUtils.getString(this, R.string.element_tab_commend_txt),
                ResourceUtils.getString(this, R.string.element_tab_collect_txt)};
        List<Fragment> fragments = new ArrayList<>();
        // These are kept in the same order as titles, because BookListPagerAdapter receives both
        // lists side by side.
        fragments.add(BookElementFragment.newInstance("new"));
        fragments.add(BookElementFragment.newInstance("commend"));
        fragments.add(BookElementFragment.newInstance("collect"));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.book_element_tablayout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.book_element_viewpager);
        // With only three pages, a limit of 3 keeps every created tab page held by the ViewPager
        // instead of destroying it when it goes off screen.
        viewPager.setOffscreenPageLimit(3);
        BookListPagerAdapter pagerAdapter = new BookListPagerAdapter(getSupportFragmentManager(), tabLayout, titles, fragments);
        viewPager.setAdapter(pagerAdapter);
        // This must come after setAdapter, because setupWithViewPager builds the tabs from the
        // pager's adapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onEventCallback(EventMessage event) {
    }

    @Override
    protected int getToolBarMenuView() {
        return R.menu.toolbar_menu_book_element;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        // Only the book-list action opens the dialog. Home never arrives here, since BaseActivity
        // handles it before calling super.
        if (item.getItemId() == R.id.book_element_menu_bt) {
            new ElementMenuDialog(this, menuListener).show();
        }
    }

    /**
     * This listener is shared by both buttons of ElementMenuDialog, which are told apart by view
     * id. The create button's id opens CreateBookListActivity, and any other id opens
     * MyBookListActivity.
     */
    private OnSingleClickListener menuListener = new OnSingleClickListener() {
        @Override
        protected void onSingleClick(View v) {
            Intent intent;
            // Login is checked first, so a logged-out reader who presses either button gets
            // LoginActivity.
            if (!UserManager.getInstance().isLoggedIn()) {
                intent = new Intent(BookElementActivity.this, LoginActivity.class);
            } else if (v.getId() == R.id.dialog_element_create_bt) {
                intent = new Intent(BookElementActivity.this, CreateBookListActivity.class);
            } else {
                intent = new Intent(BookElementActivity.this, MyBookListActivity.class);
            }
            ActivityNavigator.getInstance().open(BookElementActivity.this, intent);
        }
    };
}
