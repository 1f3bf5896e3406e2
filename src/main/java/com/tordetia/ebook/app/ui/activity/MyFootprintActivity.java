/*
 * Shows the user's reading footprints in a list, loaded through FootprintPresenter, which calls
 * back showFootprints with the entries. When the ad config enables it, one placeholder Footprint
 * is inserted at position 1 and is ignored on click. Any other click copies the footprint into a
 * Book and opens BookDetailActivity. The toolbar's search button is retitled as a clear action
 * that, after confirmation, asks the presenter to clear footprints and empties the adapter.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.adapter.MyFootprintAdapter;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.Footprint;
import com.tordetia.ebook.app.presenter.FootprintPresenter;
import com.tordetia.ebook.app.contract.FootprintView;
import com.tordetia.ebook.app.ui.BaseRVActivity;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.DialogTips;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

public class MyFootprintActivity extends BaseRVActivity<Footprint> implements FootprintView {

    private EasyRecyclerView    recyclerView;
    private MyFootprintAdapter  adapter;
    private FootprintPresenter  presenter;
    // Placeholder entry inserted into the list when the ad config enables it
    private Footprint placeholderFootprint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_footprint);

        initView();
        initData();
    }

    private void initView() {
        initTopBarOnlyTitle(R.id.my_footprint_actionbar, R.string.my_footprint_title_txt);
        recyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);

        // The placeholder is built here, before initData starts loading, so showFootprints finds
        // it already set; when the flag is off it stays null and no entry is ever inserted.
        boolean adShown = AdConfigManager.getInstance().isMyFootprintShown();
        if (adShown) {
            placeholderFootprint = new Footprint();
            placeholderFootprint.setNovelId(AppConstants.PLACEHOLDER_NOVEL_ID);
        }
    }

    private void initData() {
        presenter = new FootprintPresenter(this);
        adapter = new MyFootprintAdapter(this);
        initAdapter(recyclerView, adapter, false, false);
        // Data is requested only after the adapter exists, because showFootprints writes straight
        // into it.
        presenter.loadData();

        adapter.setOnItemClickListener(this);
    }

    @Override
    protected void onEventCallback(EventMessage msg) {

    }


    @Override
    protected int getToolBarMenuView() {
        return R.menu.toolbar_menu_search_activity;
    }


    @Override
    protected void onItemMenuSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.search_activity_toolbar_search_bt:
                // Confirming clears both the stored footprints through the presenter and the
                // visible list at once, without waiting for a reload.
                showTipDialog(this, ResourceUtils.getString(this, R.string.my_footprint_clear_txt),
                        new DialogTips.ConfirmListener() {
                            @Override public void onConfirm() {
                                presenter.clearFootprints();
                                adapter.clear();
                                adapter.notifyDataSetChanged();
                            }
                        });
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The search menu is reused: the search action is hidden and the search button is
        // retitled, so onItemMenuSelected treats that button as clear.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.search_activity_toolbar_search_bt)
                .setTitle(ResourceUtils.getString(this, R.string.tips_clear_txt));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void showFootprints(List<Footprint> footprints) {
        // The insert needs at least one real entry; list [A, B] becomes [A, placeholder, B] and
        // [A] becomes [A, placeholder]. The list passed in is modified itself before it is handed
        // to the adapter.
        if (null != footprints && footprints.size() > 0 && null != placeholderFootprint) {
            // The placeholder goes at position 1
            footprints.add(1, placeholderFootprint);
        }

        adapter.clear();
        adapter.addAll(footprints);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(int position) {
        // The placeholder entry opens no book
        Footprint footprint = adapter.getItem(position);
        if (AppConstants.PLACEHOLDER_NOVEL_ID.equals(footprint.getNovelId())) {
            return;
        }

        // Only the fields a footprint carries are copied; the detail screen receives this partly
        // filled Book under the "book" extra.
        Book book = new Book();
        book.setName(footprint.getName());
        book.setAuthor(footprint.getAuthor());
        book.setCName(footprint.getCategory());
        book.setDesc(footprint.getContent());
        book.setImg(footprint.getIcon());
        book.setId(footprint.getNovelId());

        Intent intent = new Intent(this, BookDetailActivity.class);
        intent.putExtra("book", book);
        ActivityNavigator.getInstance().startActivity(MyFootprintActivity.this, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.resumeAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.pauseAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called after super so the adapter's ad resources are released as the screen goes away.
        adapter.destroyAd();
    }

}
