/*
 * Pops up a vertical, divided list of search platforms, one text row per platform showing its
 * getSename value. The list is filled once at construction from the given platforms. Row clicks go
 * straight to the caller's ArrayItemClickListener, and nothing in this class dismisses the popup
 * on a click.
 */
package com.tordetia.ebook.app.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerItemHolder;
import com.tordetia.ebook.app.bean.SearchPlatform;
import com.tordetia.ebook.app.widget.decoration.DividerItemDecoration;

import java.util.List;

/**
 * 搜索平台选择弹窗
 */
public class SearchPlatformPopup extends PopupWindow {
    private SearchPlatformAdapter platformAdapter;

    public SearchPlatformPopup(Activity activity, List<SearchPlatform> platforms,
                               RecyclerArrayAdapter.ArrayItemClickListener listener) {
        View contentView = View.inflate(activity, R.layout.view_search_platform, null);
        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable with a background set, so an outside tap or back press
        // closes it.
        setFocusable(true);
        setOutsideTouchable(true);
        // 设置弹框背景
        setBackgroundDrawable(new ColorDrawable(50000000));

        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.search_platform_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));
        // Tells the RecyclerView its size does not change with adapter content, so item changes
        // skip a full relayout of the list itself.
        recyclerView.setHasFixedSize(true);

        platformAdapter = new SearchPlatformAdapter(activity);
        platformAdapter.addAll(platforms);
        recyclerView.setAdapter(platformAdapter);
        // The listener is attached after the adapter is set. Since the popup is not yet shown, no
        // click can arrive before it.
        platformAdapter.setOnItemClickListener(listener);
    }

    /**
     * Every position returns view type 0, so all rows share one holder type and one text layout.
     */
    private class SearchPlatformAdapter extends RecyclerArrayAdapter<SearchPlatform> {
        @Override
        protected int itemViewType(int position) {
            return 0;
        }

        @Override
        public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerItemHolder<SearchPlatform>(parent, R.layout.item_search_textview_view) {
                @Override
                public void bind(SearchPlatform searchPlatform) {
                    // Calls super.bind first, then writes the platform's getSename into the row's
                    // text view through helper.
                    super.bind(searchPlatform);
                    helper.setText(R.id.item_simple_txt, searchPlatform.getSename());
                }
            };
        }

        public SearchPlatformAdapter(Context context) {
            super(context);
        }
    }
}
