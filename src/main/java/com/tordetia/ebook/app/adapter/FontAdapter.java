/*
 * Shows reading-font choices as title rows and font rows. Each font row tags its download text,
 * use mark and progress wheel with a prefix plus the fid. refreshTxt(ReadFont) can then find those
 * views through the RecyclerView and update a visible row without rebinding it. The font whose URL
 * matches the "refresh_read_font_url" preference shows the use mark. Other fonts show start,
 * cancel with a progress wheel, or download, judged from the FontCache entry when one exists and
 * from the list item otherwise.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerItemHolder;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.ReadFont;
import com.tordetia.ebook.app.helper.FontCache;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.ProgressWheel;

import java.io.File;

/**
 * Font rows. The row whose fid is "mItemMoreId" uses the title layout (TYPE_TITLE). All other rows
 * are font items (TYPE_FONT).
 */
public class FontAdapter extends RecyclerArrayAdapter<ReadFont> {
    private static final int TYPE_TITLE = 1;
    private static final int TYPE_FONT = 2;

    /**
     * Searched by tag in refreshTxt. Views of rows not currently attached aren't found there.
     */
    private RecyclerView mRecyclerView;

    public FontAdapter(Context context, RecyclerView recyclerView) {
        super(context);
        this.mRecyclerView = recyclerView;
    }

    @Override
    public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // The title row's more icon is INVISIBLE, keeping its space, once data.isFinish() is true.
        return TYPE_TITLE == viewType ? new RecyclerItemHolder<ReadFont>(parent, R.layout.view_font_item_title) {
            @Override
            public void bind(ReadFont data) {
                super.bind(data);
                ImageView moreView = (ImageView) helper.getView(R.id.item_font_more_view);
                moreView.setVisibility(data.isFinish() ? View.INVISIBLE : View.VISIBLE);
            }
        } : new RecyclerItemHolder<ReadFont>(parent, R.layout.item_read_font_layout) {
            @Override
            public void bind(ReadFont data) {
                super.bind(data);
                try {
                    TextView downloadTxtView = (TextView) helper.getView(R.id.item_font_download_txt);
                    // Tags are rewritten on every bind, so a recycled view answers only for its
                    // current font.
                    downloadTxtView.setTag("downloadTxt" + data.getFid());
                    TextView useImageView = (TextView) helper.getView(R.id.item_font_use_image);
                    useImageView.setTag("useImage" + data.getFid());
                    ProgressWheel progressWheel = (ProgressWheel) helper.getView(R.id.item_font_progress_view);
                    progressWheel.setTag("progressWheel" + data.getFid());
                    // With no stored choice, the default "default_font_url" makes the built-in
                    // font row the one marked as in use.
                    String usedFontUrl = PreferenceHelper.getInstance().getString("refresh_read_font_url", "default_font_url");
                    TextView titleTxt = (TextView) helper.getView(R.id.item_font_name_txt);
                    ImageView imageView = (ImageView) helper.getView(R.id.item_font_image);
                    TextView sizeTxt = (TextView) helper.getView(R.id.item_font_size_txt);
                    TextView moreSizeTxt = (TextView) helper.getView(R.id.item_more_font_size_txt);
                    moreSizeTxt.setVisibility(View.GONE);
                    // The built-in font and "more" rows show the font name instead of a preview
                    // image. "More" rows also show their size in the separate moreSizeTxt, which
                    // starts hidden on every bind.
                    if ("default_font_url".equals(data.getUrl()) || data.isMore()) {
                        titleTxt.setText(data.getFontname());
                        titleTxt.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);
                        sizeTxt.setVisibility(View.GONE);
                        if (data.isMore()) {
                            moreSizeTxt.setText(data.getSize());
                            moreSizeTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        CoverLoader.loadCover(data.getImg(), imageView, 0);
                        sizeTxt.setText(data.getSize());
                        titleTxt.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        sizeTxt.setVisibility(View.VISIBLE);
                    }
                    if (usedFontUrl.equals(data.getUrl())) {
                        useImageView.setVisibility(View.VISIBLE);
                        downloadTxtView.setVisibility(View.GONE);
                        progressWheel.setVisibility(View.GONE);
                    } else {
                        // The cached font object is used when present, falling back to the list
                        // item.
                        ReadFont currFont = FontCache.getInstance().getFont(data.getUrl());
                        refreshTxt(downloadTxtView, useImageView, progressWheel, currFont != null ? currFont : data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected int itemViewType(int position) {
        // Only an fid equal to "mItemMoreId" gives the title type; every other row is a font row.
        return "mItemMoreId".equals(getItem(position).getFid()) ? TYPE_TITLE : TYPE_FONT;
    }

    /**
     * Finds all three views by their fid tags, for updating a row outside a bind.
     */
    public void refreshTxt(ReadFont data) {
        refreshTxt(null, null, null, data);
    }

    /**
     * A null view argument is looked up by its tag. Errors, such as a null local path, are caught
     * and printed.
     */
    public void refreshTxt(TextView downloadTxtView, TextView useImageView, ProgressWheel progressWheel, ReadFont data) {
        try {
            if (downloadTxtView == null) {
                downloadTxtView = (TextView) mRecyclerView.findViewWithTag("downloadTxt" + data.getFid());
            }
            if (useImageView == null) {
                useImageView = (TextView) mRecyclerView.findViewWithTag("useImage" + data.getFid());
            }
            if (progressWheel == null) {
                progressWheel = (ProgressWheel) mRecyclerView.findViewWithTag("progressWheel" + data.getFid());
            }
            // If any of the three views is missing, for example when the row is off screen,
            // nothing changes.
            if (downloadTxtView != null && useImageView != null && progressWheel != null) {
                File file = new File(data.getLocalPath());
                // A finished file on disk, or the built-in font, shows the start text selected. A
                // started download shows cancel with the wheel and keeps the earlier selected
                // state. Anything else shows download, unselected.
                if ((file.exists() && data.isFinish()) ||
                        data.getUrl().equals("default_font_url")) {
                    useImageView.setVisibility(View.GONE);
                    downloadTxtView.setText(ResourceUtils.getString(getContext(), R.string.read_set_font_begin_start_txt));
                    downloadTxtView.setSelected(true);
                    downloadTxtView.setVisibility(View.VISIBLE);
                    progressWheel.setVisibility(View.GONE);
                } else if (data.isStartDownload()) {
                    useImageView.setVisibility(View.GONE);
                    downloadTxtView.setText(ResourceUtils.getString(getContext(), R.string.main_cancel));
                    downloadTxtView.setVisibility(View.VISIBLE);
                    progressWheel.setVisibility(View.VISIBLE);
                } else {
                    useImageView.setVisibility(View.GONE);
                    downloadTxtView.setText(ResourceUtils.getString(getContext(), R.string.download_txt));
                    downloadTxtView.setSelected(false);
                    downloadTxtView.setVisibility(View.VISIBLE);
                    progressWheel.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
