/*
 * Lets the user pick books from the local shelf and returns them to the caller as a list of Book
 * objects. Books received in the "books" extra are indexed by id into selectedBooks and handed to
 * the adapter. Rows whose collect id matches one of those books ignore taps, both on the row and
 * on its checkbox. Each toggle updates the count on the finish button, and cancel clears the
 * adapter's selection. Finish turns the adapter's selected CollectBook entries into Book objects
 * and returns them as an OK result.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.AddBookFormShelfAdapter;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.mvp.model.BookShelfManager;
import com.tordetia.ebook.app.ui.BaseRVActivity;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddBookFromShelfActivity extends BaseRVActivity<CollectBook> {

    private Button finishButton;
    private BookShelfManager shelfManager;
    /**
     * Books the caller already had, keyed by Book id; it is filled only in initData and read here
     * to lock those rows.
     */
    private Map<String, Book> selectedBooks = new HashMap<>();
    private EasyRecyclerView recyclerView;
    private AddBookFormShelfAdapter adapter;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book_shelf);
        // initViews must run first because it assigns recyclerView and finishButton, which
        // initData and updateSelectCount use.
        initViews();
        initData();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.add_book_shelf_actionbar, R.string.create_element_add_for_shelf_txt);
        recyclerView = (EasyRecyclerView)findViewById(R.id.easy_recyclerview);
        findViewById(R.id.select_cancel_bt).setOnClickListener(clickListener);
        finishButton = (Button)findViewById(R.id.select_finish_bt);
        finishButton.setOnClickListener(clickListener);
        // Shows a count of zero before any shelf data is loaded.
        updateSelectCount(0);
    }

    private void initData() {
        shelfManager = new BookShelfManager();
        // A missing or empty extra leaves selectedBooks empty, so every shelf row can be toggled.
        List<Book> books = (List<Book>) getIntent().getSerializableExtra("books");
        if(null != books && books.size() > 0) {
            for(Book book : books) {
                // Keyed by Book id, which the finish handler fills from getCollectId, so a
                // returned book and its shelf row share one key; duplicate ids keep the last book.
                selectedBooks.put(book.getId(), book);
            }
        }
        adapter = new AddBookFormShelfAdapter(this);
        adapter.addAll(shelfManager.getBooks());
        adapter.setBookMap(selectedBooks);
        initAdapter(recyclerView, adapter, false, false);
        adapter.setOnItemClickListener(this);
        // The checkbox applies the same rule as onItemClick: if the caller passed a book with id
        // "7", tapping the checkbox of the shelf row whose collect id is "7" leaves the selection
        // and count unchanged.
        adapter.setOnInViewClickListener(R.id.cb_choose, new BaseRecyclerAdapter.OnInViewClickListener() {
            @Override
            public void onInViewClick(View v, View clickedView, Integer position) {
                try {
                    CollectBook book = adapter.getItem(position);
                    if (!selectedBooks.containsKey(book.getCollectId())) {
                        // The value returned by toggleSelection is shown as the new selection
                        // count.
                        updateSelectCount(adapter.toggleSelection(position));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.select_cancel_bt:
                    try {
                        // Every row's checkbox may change, so all rows are redrawn rather than
                        // one.
                        adapter.clearSelection();
                        adapter.notifyDataSetChanged();
                        updateSelectCount(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.select_finish_bt:
                    List<Book> books = new ArrayList<>();
                    try {
                        Map<String, CollectBook> selected = adapter.getSelectedBooks();
                        // If nothing is selected, the result is an empty list that is still sent
                        // with RESULT_OK.
                        if(selected.size() > 0) {
                            for (Map.Entry<String, CollectBook> entry : selected.entrySet()) {
                                CollectBook collect = entry.getValue();
                                Book book = new Book();
                                // Each CollectBook field is copied into the matching Book field;
                                // the id comes from the collect id so it matches the keys used for
                                // selectedBooks.
                                book.setId(collect.getCollectId());
                                book.setName(collect.getName());
                                book.setImg(collect.getIcon());
                                book.setCName(collect.getBookType());
                                book.setAuthor(collect.getAuthor());
                                book.setDesc(collect.getDesc());
                                book.setLastChapter(collect.getLastCapterName());
                                book.setLastChapterId(collect.getLastCapterId());
                                book.setFirstChapterId(collect.getFirstChapterId());
                                books.add(book);
                            }
                        }
                    } catch (Exception e) {
                        // After an exception, books keeps the entries built so far and is still
                        // returned.
                        e.printStackTrace();
                    }
                    Intent intent = new Intent();
                    // The cast relies on ArrayList being Serializable.
                    intent.putExtra("books", (Serializable) books);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onEventCallback(EventMessage message) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    private void updateSelectCount(int count) {
        try {
            // The count is formatted into the main_select_count_batch string; on an error the
            // exception is printed and the label stays as it was.
            finishButton.setText(getString(R.string.main_select_count_batch, String.valueOf(count)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(int position) {
        try {
            CollectBook book = adapter.getItem(position);
            // Books already passed in cannot be toggled
            if (!selectedBooks.containsKey(book.getCollectId())) {
                updateSelectCount(adapter.toggleSelection(position));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
