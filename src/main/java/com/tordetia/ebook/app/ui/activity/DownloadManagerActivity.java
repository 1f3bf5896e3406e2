/*
 * Lists AppCleanupManager's download rows and lets the user resume or delete them. onCreate wires
 * the list and calls loadDownloads, which refills the downloads list in place from
 * AppCleanupManager.getDownloads(). That same list backs DownloadAdapter, so notifyDataSetChanged
 * redraws from it. onEventCallback repeats the reload for each PROGRESS_KEY event. A tap on a
 * failed or paused row calls AppCleanupManager.cacheBook, and the per-row delete button goes
 * through confirmDelete before AppCleanupManager.deleteDownload.
 */
package com.tordetia.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.bean.DownloadBean;
import com.tordetia.ebook.app.helper.AppCleanupManager;
import com.tordetia.ebook.app.ui.BaseActivity;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.DialogTips;

import java.util.ArrayList;
import java.util.List;

/**
 * The cache manager: every book being cached or cached (AppCleanupManager's DownloadBean rows),
 * with its state and chapter progress, refreshed on each progress event. Tapping a failed or
 * paused book caches it again (only the missing chapters are fetched); the delete button removes
 * the book's cache after a confirmation.
 */
public class DownloadManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Backing list shared with DownloadAdapter, which receives it in its constructor;
     * loadDownloads clears and refills it but never replaces it, so the adapter always sees the
     * current rows.
     */
    private final List<DownloadBean> downloads = new ArrayList<>();
    private DownloadAdapter adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);
        initTopBarOnlyTitle(R.id.download_manager_actionbar, R.string.download_manager_title_txt);

        emptyText = (TextView) findViewById(R.id.download_manager_empty_txt);
        ListView listView = (ListView) findViewById(R.id.download_manager_listview);
        adapter = new DownloadAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        loadDownloads();
    }

    /**
     * Rereads the whole download list instead of patching single rows, so each call is a full
     * rebuild; the empty text shows only when AppCleanupManager returns no rows.
     */
    private void loadDownloads() {
        downloads.clear();
        downloads.addAll(AppCleanupManager.getInstance().getDownloads());
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(downloads.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onEventCallback(EventMessage event) {
        if (AppCleanupManager.PROGRESS_KEY.equals(event.getKey())) {
            loadDownloads();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes downloads directly, which holds because the adapter is built on that
        // same list; rows in wait, loading or finished state do nothing on tap.
        DownloadBean bean = downloads.get(position);
        if (bean.getState() == AppCleanupManager.STATE_FAILED || bean.getState() == AppCleanupManager.STATE_PAUSE) {
            AppCleanupManager.getInstance().cacheBook(this, bean.getBookId(), bean.getBookName(), true, null);
        }
    }

    /**
     * bean is final so the anonymous listener can read it; the delete runs only from onConfirm, so
     * no other path through the dialog removes the cache.
     */
    private void confirmDelete(final DownloadBean bean) {
        DialogTips dialog = new DialogTips(this);
        dialog.setMessage(ResourceUtils.getString(this, R.string.download_is_delete_txt, bean.getBookName()));
        dialog.setConfirmListener(new DialogTips.ConfirmListener() {
            @Override
            public void onConfirm() {
                AppCleanupManager.getInstance().deleteDownload(DownloadManagerActivity.this, bean.getBookId(), bean.getBookName());
            }
        });
        dialog.setCancelListener(null);
        dialog.show();
    }

    /**
     * Builds the state line from progress and total: progress 12 and total 40 give "12/40" for the
     * loading and pause strings, while a finished book shows only the progress count, "12". The
     * default branch covers STATE_FAILED and any unlisted state, and shows getFailedCount for the
     * book instead of the progress.
     */
    private String stateText(DownloadBean bean) {
        String progress = bean.getProgress() + "/" + bean.getTotal();
        switch (bean.getState()) {
            case AppCleanupManager.STATE_WAIT:
                return ResourceUtils.getString(this, R.string.download_state_wait_txt);
            case AppCleanupManager.STATE_LOADING:
                return ResourceUtils.getString(this, R.string.download_state_loading_txt, progress);
            case AppCleanupManager.STATE_FINISH:
                return ResourceUtils.getString(this, R.string.download_state_finish_txt, String.valueOf(bean.getProgress()));
            case AppCleanupManager.STATE_PAUSE:
                return ResourceUtils.getString(this, R.string.download_state_pause_txt, progress);
            default:
                return ResourceUtils.getString(this, R.string.download_state_failed_txt,
                        String.valueOf(AppCleanupManager.getInstance().getFailedCount(bean.getBookId())));
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    private class DownloadAdapter extends ArrayAdapter<DownloadBean> {

        DownloadAdapter() {
            // Layout resource 0 is passed because getView inflates item_download_manager itself.
            super(DownloadManagerActivity.this, 0, downloads);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(DownloadManagerActivity.this, R.layout.item_download_manager, null);
            }
            final DownloadBean bean = downloads.get(position);
            ((TextView) convertView.findViewById(R.id.item_download_name_txt)).setText(bean.getBookName());
            ((TextView) convertView.findViewById(R.id.item_download_state_txt)).setText(stateText(bean));
            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.item_download_progress);
            // The max is at least 1, so a book with total 0 gets max 1 and progress 0, an empty
            // bar, rather than a zero maximum.
            progressBar.setMax(Math.max(bean.getTotal(), 1));
            progressBar.setProgress(bean.getProgress());
            // A new listener is set on each bind, so a recycled row deletes the book it now shows,
            // not the one it was first built for.
            convertView.findViewById(R.id.item_download_delete_bt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(bean);
                }
            });
            return convertView;
        }
    }
}
