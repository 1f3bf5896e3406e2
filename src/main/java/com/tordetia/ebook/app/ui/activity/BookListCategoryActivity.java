/*
 * Shows one category's books in four tabbed pages, each a BookListFragment for the same category
 * id with a different list type. The toolbar title and the category id come from the launching
 * intent's "title" and "categoryId" extras. initViews must run before initData, because initData
 * uses the tab layout and pager that initViews finds.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.BookListPagerAdapter;
import com.tordetia.ebook.app.ui.BaseActivity;
import com.tordetia.ebook.app.ui.shelf.BookListFragment;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class BookListCategoryActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private BookListPagerAdapter pagerAdapter;
    private String[] titles;
    private List<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_list);
        initViews();
        initData();
    }

    private void initViews() {
        Intent intent = getIntent();
        initTopBarOnlyTitle(R.id.activity_rank_list_toolbar, intent.getStringExtra("title"));
        tabLayout = (TabLayout)findViewById(R.id.book_list_tablayout);
        viewPager = (ViewPager)findViewById(R.id.book_list_viewpager);
        // With four pages, a limit of 4 keeps every page alive when switching tabs instead of
        // recreating its fragment.
        viewPager.setOffscreenPageLimit(4);
    }

    private void initData() {
        // Tab titles are matched to fragments by index, so this order must follow the four add
        // calls below: hot, new, grade with vote, finish with over.
        titles = new String[] {ResourceUtils.getString(this, R.string.rank_hot_txt), ResourceUtils.getString(this, R.string.rank_new_txt),
                ResourceUtils.getString(this, R.string.rank_grade_txt), ResourceUtils.getString(this, R.string.rank_finish_txt)};
        Intent intent = getIntent();
        String categoryId = intent.getStringExtra("categoryId");
        // A missing categoryId extra passes null to every fragment.
        fragments.add(BookListFragment.newInstance(categoryId, "hot"));
        fragments.add(BookListFragment.newInstance(categoryId, "new"));
        fragments.add(BookListFragment.newInstance(categoryId, "vote"));
        fragments.add(BookListFragment.newInstance(categoryId, "over"));
        pagerAdapter = new BookListPagerAdapter(getSupportFragmentManager(), tabLayout, titles, fragments);
        viewPager.setAdapter(pagerAdapter);
        // Linking the tabs to the pager keeps tab selection and page swipes in step.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
    }

    @Override
    protected void onEventCallback(EventMessage message) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }
}
