/*
 * newInstance puts the type into the arguments, and onActivityCreated reads it and builds the
 * adapter. It then calls refreshList, which reads the rows from the LitePal database on the
 * calling thread. The host can call refreshList again; before the adapter exists the call returns
 * at once.
 */
package com.tordetia.ebook.app.ui.shelf;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.ElementAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.bean.BookElement;
import com.tordetia.ebook.app.ui.activity.BookListDetailActivity;
import com.tordetia.ebook.app.ui.activity.CreateBookListActivity;
import com.tordetia.ebook.app.widget.LoadingView;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

import org.litepal.crud.DataSupport;

import java.util.Collections;
import java.util.List;

/**
 * One tab of MyBookListActivity: the stored BookElement rows of one type ("my_release",
 * "my_draftBox" or "my_collect"), newest first. A released or collected list opens
 * BookListDetailActivity; a draft opens CreateBookListActivity to go on editing it, under the
 * host's request code 11000 so that the host refreshes its tabs afterwards.
 */
public class MyBookFragment extends Fragment implements RecyclerArrayAdapter.ArrayItemClickListener {

    private String type;
    private ElementAdapter adapter;
    private View emptyView;

    public static MyBookFragment newInstance(String type) {
        // Reuses PagedListFragment's helper to put the type into the arguments.
        return PagedListFragment.withArgs(new MyBookFragment(), "type", type);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_element, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        type = getArguments().getString("type");
        ((LoadingView) getView().findViewById(R.id.view_loadingview)).setType(LoadingView.LoadingState.success);
        emptyView = getView().findViewById(R.id.element_empty_txt);
        EasyRecyclerView recyclerView = (EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview);
        recyclerView.getLayoutManager(getActivity());
        adapter = new ElementAdapter(getActivity(), type);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        refreshList();
    }

    /** Reads this tab's rows again; before the view exists it does nothing (onActivityCreated reads them). */
    public void refreshList() {
        // adapter is set in onActivityCreated, which is also where emptyView is found.
        if (adapter == null) return;
        // Synchronous LitePal query on the calling thread, filtered by this tab's type.
        List<BookElement> elements = DataSupport.where("type = ?", type).find(BookElement.class);
        // Orders by BookElement's own compareTo.
        Collections.sort(elements);
        adapter.clear();
        adapter.addAll(elements);
        // The empty text follows the rows just read; zero rows shows it.
        emptyView.setVisibility(elements.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(int position) {
        BookElement element = adapter.getItem(position);
        // Only the draft tab opens the editor; released and collected lists open the detail page.
        if ("my_draftBox".equals(type)) {
            Intent intent = new Intent(getActivity(), CreateBookListActivity.class);
            intent.putExtra("bookElement", element);
            // Started through the activity, so the 11000 result goes to the host activity's
            // onActivityResult.
            getActivity().startActivityForResult(intent, 11000);
        } else {
            Intent intent = new Intent(getActivity(), BookListDetailActivity.class);
            intent.putExtra("bookElement", element);
            // No result is needed from the detail page.
            startActivity(intent);
        }
    }
}
