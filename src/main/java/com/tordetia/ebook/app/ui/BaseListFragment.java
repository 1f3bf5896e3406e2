package com.tordetia.ebook.app.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.widget.DialogTips;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

/**
 * Base of a list fragment. It receives EventBus events as a BaseFragment and hands each
 * EventMessage to handleEvent on the main thread. initRecyclerView puts the adapter on the
 * EasyRecyclerView; with the flags set, a pull (or setRefreshing(true)) calls onRefresh and
 * reaching the list end calls onLoadMore. Item long clicks come to onItemLongClick once the
 * subclass registers itself with the adapter.
 */
public abstract class BaseListFragment<T> extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        RecyclerArrayAdapter.OnItemLongClickListener, RecyclerArrayAdapter.OnLoadMoreListener {

    protected abstract void handleEvent(EventMessage event);

    @Override
    protected void onEventCallback(EventMessage msg) {
        handleEvent(msg);
    }

    protected void initRecyclerView(EasyRecyclerView view, RecyclerArrayAdapter<T> adapter, boolean refreshEnabled, boolean loadMoreEnabled) {
        view.getLayoutManager(getContext());
        view.setAdapter(adapter);
        if (refreshEnabled) view.setRefreshListener(this);
        if (loadMoreEnabled) {
            adapter.setMore(R.layout.view_easyrv_more, R.layout.view_easyrv_nomore, R.layout.view_easyrv_error, this);
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    }

    /** Asks with a DialogTips; cancelable false keeps it open until a button is pressed. */
    protected void showTipsDialog(Context context, String message, DialogTips.ConfirmListener onOk,
                                  DialogTips.CancelListener onCancel, boolean cancelable) {
        DialogTips dialog = new DialogTips(context);
        dialog.setMessage(message);
        dialog.setConfirmListener(onOk);
        dialog.setCancelListener(onCancel);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }
}
