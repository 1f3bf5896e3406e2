package com.tordetia.ebook.app.ui.shelf;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.adapter.BookCityMainAdapter;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.helper.ImmersiveHelper;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.manager.JsonCallback;
import com.tordetia.ebook.app.net.utils.GsonDataHelper;
import com.tordetia.ebook.app.ui.activity.BookDetailActivity;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.widget.LoadingView;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The book city tab: the store home for the reader's gender (ApiUrls.getPortalPageUrl, data[] of
 * Book rows whose categoryType picks the row of BookCityMainAdapter: 1 a section title, 2 a grid
 * book, 3 a list book, 4 a category, 5 the featured book list, 6 the banner ad, kept only while
 * that ad is on). The category rows become the tabs of one row and the first book list the card. A book tap opens
 * BookDetailActivity; the toolbar opens the search. A pull or refresh() loads the page again.
 */
public class BookCityFragment extends Fragment implements Toolbar.OnMenuItemClickListener {

    private static final int GRID_SPAN = 3;

    private EasyRecyclerView recyclerView;
    private LoadingView loadingView;
    private BookCityMainAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_city, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.fragment_book_city_toolbar);
        toolbar.inflateMenu(R.menu.toolbar_menu_public);
        toolbar.setOnMenuItemClickListener(this);

        adapter = new BookCityMainAdapter(getActivity());
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                intent.putExtra("book", (Book) adapter.getItem(position));
                ActivityNavigator.getInstance().open(getActivity(), intent);
            }
        });
        // Grid books share a line three by three; every other row takes the whole line.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), GRID_SPAN);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position) == 2 ? 1 : GRID_SPAN;
            }
        });
        recyclerView = (EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPortal();
            }
        });
        loadingView = (LoadingView) getView().findViewById(R.id.view_loadingview);
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                refresh();
            }
        });
        loadPortal();
    }

    /** Loads the store home again; before the tab was first shown it is loaded then anyway. */
    public void refresh() {
        if (adapter == null) return;
        if (adapter.getItemCount() == 0) {
            loadingView.setType(LoadingView.LoadingState.loading);
        }
        loadPortal();
    }

    private void loadPortal() {
        HttpRequests.newRequest(getActivity(), HttpRequests.HttpMethod.get).url(ApiUrls.getPortalPageUrl())
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        if (getView() == null) return;
                        recyclerView.setRefreshing(false);
                        List<Book> rows = GsonDataHelper.formListToBook(json);
                        showPortal(rows == null ? new ArrayList<Book>() : rows);
                    }

                    @Override
                    public void onFailure(String message) {
                        if (getView() == null) return;
                        recyclerView.setRefreshing(false);
                        if (adapter.getItemCount() == 0) {
                            loadingView.setType(LoadingView.LoadingState.failed);
                        } else {
                            ToastUtils.show(getActivity(), R.string.tips_loadfaild_txt);
                        }
                    }
                });
    }

    private void showPortal(List<Book> rows) {
        List<Book> items = new ArrayList<>();
        List<Book> categories = new ArrayList<>();
        Book featured = null;
        for (Book row : rows) {
            if (row.getCategoryType() == 4) {
                // One row holds the tabs of all categories.
                if (categories.isEmpty()) items.add(row);
                categories.add(row);
            } else if (row.getCategoryType() == 5) {
                if (featured == null) {
                    featured = row;
                    items.add(row);
                }
            } else if (row.getCategoryType() != 6 || AdConfigManager.getInstance().isBannerBsHome2Shown()) {
                // The banner row stays out while its ad is off or closed.
                items.add(row);
            }
        }
        adapter.setCategories(categories);
        adapter.setFeaturedBook(featured);
        adapter.clear();
        adapter.addAll(items);
        // The tabs and the banner are bound when their rows are made, so every row is made anew.
        recyclerView.setAdapter(adapter);
        loadingView.setType(LoadingView.LoadingState.success);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.activity_public_toolbar_search) {
            ImmersiveHelper.openSearch(getActivity());
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.releaseAds();
        }
    }
}
