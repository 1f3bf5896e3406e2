package com.tordetia.ebook.app.adapter;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over a fixed list of fragments. titles, when given, names the pages by index for the
 * TabLayout that the host links to the pager; without titles the pages have none.
 */
public class BookListPagerAdapter extends FragmentPagerAdapter {

    private String[] titles;
    private List<Fragment> pages;

    public BookListPagerAdapter(FragmentManager fm, TabLayout tabs, String[] titles, List<Fragment> pages) {
        super(fm);
        this.titles = titles;
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles == null ? null : titles[position];
    }
}
