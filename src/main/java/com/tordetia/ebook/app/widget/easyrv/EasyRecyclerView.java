package com.tordetia.ebook.app.widget.easyrv;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;
import com.tordetia.ebook.app.R;

/**
 * The list view of the list screens: a RecyclerView inside a pull-to-refresh layout. A pull is
 * allowed only with a refresh listener set, the list at its top, and the OnPtrHandlerListener (if
 * any) agreeing; setRefreshing(true) starts a refresh as a pull would.
 */
public class EasyRecyclerView extends FrameLayout {
    private final PtrClassicFrameLayout ptrLayout;
    private final RecyclerView recyclerView;
    private SwipeRefreshLayout.OnRefreshListener refreshListener;
    private OnPtrHandlerListener ptrHandlerListener;

    public EasyRecyclerView(Context context) {
        this(context, null);
    }

    public EasyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_easy_recyclerview, this);
        ptrLayout = (PtrClassicFrameLayout) findViewById(R.id.easy_rv_ptr_layout);
        recyclerView = (RecyclerView) findViewById(R.id.easy_rv_recyclerview);
        ptrLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return refreshListener != null && (ptrHandlerListener == null || ptrHandlerListener.canRefresh())
                        && PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (refreshListener != null) refreshListener.onRefresh();
            }
        });
    }

    public PtrClassicFrameLayout getPtrClassicFrameLayout() {
        return ptrLayout;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            ptrLayout.autoRefresh();
        } else {
            ptrLayout.refreshComplete();
        }
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    /** The list's layout manager; a vertical LinearLayoutManager is set first if there is none. */
    public RecyclerView.LayoutManager getLayoutManager(Context context) {
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
        return recyclerView.getLayoutManager();
    }

    /** Whether added and removed rows are animated (off for grids, whose cells would jump). */
    public void setAutoAddItem(boolean auto) {
        recyclerView.setItemAnimator(auto ? new DefaultItemAnimator() : null);
    }

    public void addOnItemTouchListener(RecyclerView.OnItemTouchListener listener) {
        recyclerView.addOnItemTouchListener(listener);
    }

    public void removeOnItemTouchListener(RecyclerView.OnItemTouchListener listener) {
        recyclerView.removeOnItemTouchListener(listener);
    }

    public void setOnPtrHandlerListener(OnPtrHandlerListener listener) {
        this.ptrHandlerListener = listener;
    }

    /** Touches land on the list, so the listener goes there. */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        recyclerView.setOnTouchListener(listener);
    }

    public interface OnPtrHandlerListener {
        boolean canRefresh();
    }
}
