/*
 * Shows a book's chapter catalogue with one BookDirFragment in a ViewPager, with the tab bar
 * hidden. The fragment gets the book and the id of the last-read chapter from the intent. The
 * action-bar image switches the fragment's sort order and stores the current direction in its tag.
 * A "refresh_bookmark_tablayout" event makes the catalogue refresh.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.BookListPagerAdapter;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.ui.BaseActivity;
import com.tordetia.ebook.app.ui.shelf.BookDirFragment;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class BookNovelDirActivity extends BaseActivity {
    private BookDirFragment catalogFragment;
    private Book book;
    /**
     * May be null when the intent has no such extra; it is passed to the fragment unchanged.
     */
    private String readChapterId;
    private ViewPager viewPager;
    private BookListPagerAdapter pagerAdapter;
    private ImageView actionImage;
    protected Handler handler = new Handler();
    /**
     * Holds only the catalogue fragment, which the sort toggle reaches as index 0.
     */
    private List<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_novel_dirs);

        Intent it = getIntent();
        book = (Book) it.getSerializableExtra("book");
        readChapterId = it.getStringExtra("readChapterId");

        // initViews must run first because it looks up the viewPager that setupPager fills.
        initViews();
        setupPager();
    }

    @Override
    protected void onEventCallback(EventMessage updateMessage) {
        if ("refresh_bookmark_tablayout".equals(updateMessage.getAction())) {
            if (catalogFragment != null) {
                catalogFragment.refresh();
            }
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    private void setupPager() {
        catalogFragment = new BookDirFragment();
        // The fragment is initialised before being handed to the adapter.
        catalogFragment.init(true, book, readChapterId);
        fragments.add(catalogFragment);

        pagerAdapter = new BookListPagerAdapter(getSupportFragmentManager(), null, null, fragments);
        viewPager.setAdapter(pagerAdapter);
    }

    private void initViews() {
        View tabLayout = findViewById(R.id.novel_dirs_tab_layout);
        tabLayout.setVisibility(View.GONE);

        TextView title = (TextView) findViewById(R.id.novel_dirs_title_txt);
        // An empty title is shown when no book was passed.
        title.setText((book != null ? book.getName() : ""));

        actionImage = (ImageView) findViewById(R.id.novel_dirs_actionbar_collection);
        viewPager = (ViewPager) findViewById(R.id.novel_dirs_view_pager);

        actionImage.setImageResource(R.drawable.reader_category);
        // The starting tag "bottom" matches the default icon, the same state that setSortOrder(0)
        // restores.
        actionImage.setTag("bottom");
        actionImage.setOnClickListener(clickListener);
        findViewById(R.id.novel_dirs_back_image).setOnClickListener(clickListener);
    }

    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        protected void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.novel_dirs_back_image:
                    scrollToFinishActivity();
                    break;
                case R.id.novel_dirs_actionbar_collection:
                    try {
                        // The tag flips on each tap: from "bottom" it sets order 1, the ascending
                        // icon and "top"; from "top" it sets order 0, the default icon and
                        // "bottom".
                        if (actionImage.getTag().equals("top")) {
                            ((BookDirFragment)fragments.get(0)).setSortOrder(0);
                            actionImage.setImageResource(R.drawable.reader_category);
                            actionImage.setTag("bottom");
                        } else if (actionImage.getTag().equals("bottom")) {
                            ((BookDirFragment)fragments.get(0)).setSortOrder(1);
                            actionImage.setImageResource(R.drawable.reader_category_asc);
                            actionImage.setTag("top");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case R.id.novel_dirs_tab_cate_layout:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.novel_dirs_tab_bookmark_layout:
                    viewPager.setCurrentItem(1);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops any pending handler callbacks so none run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
