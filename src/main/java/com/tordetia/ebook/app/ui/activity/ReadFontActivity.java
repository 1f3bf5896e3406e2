/*
 * Lets the reader pick a reading typeface and preview it on a sample text view. FontPresenter
 * loads the font list into refreshFontsView, which moves fonts flagged as more behind a single
 * expandable item and previews the font whose URL is saved in preferences. Tapping an available
 * font saves its URL, previews it and records its position. The download button either selects an
 * available font or starts or cancels its download through FontCache, whose start events refresh
 * the adapter. On destroy the last chosen font is posted on the EventBus.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.FontAdapter;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.bean.ReadFont;
import com.tordetia.ebook.app.helper.FontCache;
import com.tordetia.ebook.app.presenter.FontPresenter;
import com.tordetia.ebook.app.contract.FontView;
import com.tordetia.ebook.app.ui.BaseRVActivity;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.widget.ExampleFontTextView;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ReadFontActivity extends BaseRVActivity<ReadFont> implements FontView {

    private EasyRecyclerView mRecyclerView;
    private ExampleFontTextView mTextView;
    private FontPresenter mPresenter;
    private FontAdapter mAdapter;
    /**
     * Adapter position of the font last chosen here; -1 means none was chosen, so onDestroy posts
     * nothing.
     */
    private int mChosenPosition = -1;

    /**
     * Synthetic entry marked by MORE_ITEM_ID as its fid; its finish flag records whether the more
     * fonts were already appended.
     */
    private ReadFont mMoreItem;
    private List<ReadFont> mMoreFonts = new ArrayList<>();

    public static final String MORE_ITEM_ID = "mItemMoreId";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Night mode is forced off for this screen, set before super.onCreate so it holds while
        // the activity is created.
        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_font);
        initView();
        initData();
    }

    private void initView() {
        initTopBarOnlyTitle(R.id.read_font_actionbar, R.string.read_font_title_txt);
        mRecyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);
        mTextView = (ExampleFontTextView) findViewById(R.id.read_font_textview);
    }

    private void initData() {
        mAdapter = new FontAdapter(this, mRecyclerView.getRecyclerView());
        initAdapter(mRecyclerView, mAdapter, false, false);

        mPresenter = new FontPresenter(this);
        mPresenter.loadFonts();

        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnInViewClickListener(R.id.item_font_download_txt,
                new BaseRecyclerAdapter.OnInViewClickListener() {
                    @Override
                    public void onInViewClick(View v, View clickedView, Integer position) {
                        try {
                            ReadFont font = mAdapter.getItem(position);
                            // A font counts as available when its file exists and is marked
                            // finished, or when it is the built-in default; any exception here, a
                            // null font included, just leaves it unavailable.
                            boolean fontExists = false;
                            try {
                                File file = new File(font.getLocalPath());
                                if ((file.exists() && font.isFinish()) || font.getUrl().equals("default_font_url")) {
                                    fontExists = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // An available font is selected, otherwise its download is toggled
                            if (fontExists) {
                                ReadFontActivity.this.onItemClick(position);
                                return;
                            }
                            if (font != null) {
                                // FontCache may hold its own copy of the font with download state,
                                // which is then used instead of the adapter's item.
                                ReadFont cachedFont = FontCache.getInstance().getFont(font.getUrl());
                                if (cachedFont != null) {
                                    font = cachedFont;
                                }
                                // The same button toggles: a font FontCache already has is
                                // cancelled, otherwise its download starts.
                                if (FontCache.getInstance().hasFont(font.getUrl())) {
                                    FontCache.getInstance().cancelDownload(font);
                                } else {
                                    FontCache.getInstance().startDownload(ReadFontActivity.this, font);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void setFontType(ReadFont font) {
        // The default URL maps to the system typeface; a null font or a missing or unreadable file
        // makes getLocalPath or createFromFile throw, which also falls back to the default.
        if (font != null && "default_font_url".equals(font.getUrl())) {
            mTextView.setTypeface(Typeface.DEFAULT);
        } else {
            try {
                String path = font.getLocalPath();
                mTextView.setTypeface(Typeface.createFromFile(path));
            } catch (Exception e) {
                e.printStackTrace();
                mTextView.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    @Override
    protected synchronized void onEventCallback(EventMessage msg) {
        String tag = msg.getTag();
        if ("cache_download_font_start".equals(tag)) {
            try {
                ReadFont font = (ReadFont) msg.getData();
                mAdapter.refreshTxt(font);
            } catch (Exception e) {
                e.printStackTrace();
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

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void refreshFontsView(List<ReadFont> tempList) {
        try {
            // Fonts marked as "more" are held back behind a "more" item
            List<ReadFont> normalList = new ArrayList<>();
            mMoreFonts.clear();
            for (ReadFont font : tempList) {
                // Both groups are sorted by ReadFont's natural order and the more item goes after
                // the normal ones, so only normal fonts show until it is tapped.
                if (font.isMore()) {
                    mMoreFonts.add(font);
                } else {
                    normalList.add(font);
                }
            }

            Collections.sort(normalList);
            Collections.sort(mMoreFonts);
            mAdapter.clear();
            mAdapter.addAll(normalList);
            if (mMoreFonts.size() > 0) {
                mMoreItem = new ReadFont();
                mMoreItem.setFid(MORE_ITEM_ID);
                mAdapter.add(mMoreItem);
            }

            mAdapter.notifyDataSetChanged();
            // The saved URL is matched against the unsplit list, so a held-back font can still be
            // previewed; the first match wins, and with no match the preview is left as it was.
            String fontUrl = PreferenceHelper.getInstance().getString("refresh_read_font_url",
                    "default_font_url");
            for (int i = 0; i < tempList.size(); i++) {
                ReadFont font = tempList.get(i);
                if (font.getUrl().equals(fontUrl)) {
                    setFontType(font);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Announce the font chosen on this screen
            if (mChosenPosition != -1) {
                // The position is read against the adapter as it is now; expanding the more fonts
                // only appends, so earlier positions stay valid.
                ReadFont font = mAdapter.getItem(mChosenPosition);
                EventMessage<ReadFont> msg = new EventMessage<ReadFont>();
                msg.setTag("refresh_read_font");
                msg.setData(font);
                EventBus.getDefault().post(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(int position) {
        try {
            ReadFont font = mAdapter.getItem(position);
            if (null != font) {
                final String fontDefaultUrl = "default_font_url";
                if (MORE_ITEM_ID.equals(font.getFid())) {
                    // Expand the held-back fonts once
                    try {
                        // Appends the held-back fonts once. With 5 normal fonts plus the more
                        // item, count is 6, the more fonts start at position 6 and the list
                        // scrolls to position 7.
                        if (!mMoreItem.isFinish()) {
                            int count = mAdapter.getCount();
                            mMoreItem.setFinish(true);
                            mAdapter.addAll(mMoreFonts);
                            mAdapter.notifyDataSetChanged();
                            mRecyclerView.getRecyclerView().smoothScrollToPosition(count + 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    boolean fontExists = false;

                    ReadFont cachedFont = FontCache.getInstance().getFont(font.getUrl());
                    if (cachedFont != null) {
                        font = cachedFont;
                    }

                    // Same availability rule as the download button, but checked on the FontCache
                    // copy when there is one.
                    if (fontDefaultUrl.equals(font.getUrl())) {
                        fontExists = true;
                    } else {
                        File file = new File(font.getLocalPath());
                        if (file.exists() && font.isFinish()) {
                            fontExists = true;
                        }
                    }
                    if (fontExists) {
                        // The chosen URL is saved so the next refreshFontsView previews this font
                        // again.
                        PreferenceHelper.getInstance().putString("refresh_read_font_url",
                                font.getUrl());
                        mAdapter.notifyDataSetChanged();
                        setFontType(font);
                        mChosenPosition = position;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
