/*
 * onCreate restores a draft's books into the books list and its notes into the adapter. After
 * that, showBooks redraws the list after every change to books or cover. The add button sends the
 * current books to the picker, and onActivityResult appends the ones it returns. saveDraft and
 * publish both build their BookElement with fill from the screen's fields, books and cover.
 * publish posts "create" and, on success, hands the returned list id to publishList, which posts
 * "publish" and only then writes the local rows. Notes live in the adapter keyed by book id and
 * are read back from it when saving or publishing.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.CreateBookListAdapter;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.BookElement;
import com.tordetia.ebook.app.bean.CreateBookList;
import com.tordetia.ebook.app.helper.UserManager;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.manager.JsonCallback;
import com.tordetia.ebook.app.ui.BaseActivity;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.utils.TimeUtils;
import com.tordetia.ebook.app.utils.ToastUtils;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a book list, or goes on with a draft passed as the "bookElement" extra: a title, a
 * description, books picked from the shelf through AddBookFromShelfActivity (the books already in
 * the list come locked there), a note per book and a cover taken from one of the books (a tap on
 * a book offers "cover" and "remove"). A draft is kept locally as a "my_draftBox" BookElement plus
 * one CreateBookList row per book; a draft may lack a title, which ElementAdapter then shows under
 * a default one. Publishing needs a title and at least one book, and posts UserListAction.aspx
 * "create" (title, description, forman, books, cover, note_ plus the book id) and then "publish"; the
 * list is then kept as "my_release" and the draft dropped. Either way the result is RESULT_OK.
 */
public class CreateBookListActivity extends BaseActivity {

    /**
     * Request code that onActivityResult matches to tell the book picker's result apart.
     */
    private static final int REQUEST_ADD_BOOKS = 1;

    private EditText titleEdit;
    private EditText descriptionEdit;
    private TextView countText;
    private CreateBookListAdapter adapter;
    /**
     * Order here is the list's order. It decides the default cover (first book), the order of
     * draft rows and the order of ids sent on publish.
     */
    private List<Book> books = new ArrayList<>();
    /** The chosen cover image; empty means the first book's cover. */
    private String cover = "";
    /** The draft being edited; null for a new list. */
    private BookElement draft;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_booklist);
        initTopBarOnlyTitle(R.id.create_booklist_toolbar, R.string.create_element_title_txt);

        titleEdit = (EditText) findViewById(R.id.create_booklist_title_edit);
        descriptionEdit = (EditText) findViewById(R.id.create_booklist_desc_edit);
        countText = (TextView) findViewById(R.id.create_booklist_count_txt);
        findViewById(R.id.create_booklist_add_bt).setOnClickListener(clickListener);
        findViewById(R.id.create_booklist_draft_bt).setOnClickListener(clickListener);
        findViewById(R.id.create_booklist_publish_bt).setOnClickListener(clickListener);

        adapter = new CreateBookListAdapter(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.create_booklist_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position indexes books directly, because showBooks fills the adapter from books
                // in the same order.
                showBookMenu(books.get(position));
            }
        });

        draft = (BookElement) getIntent().getSerializableExtra("bookElement");
        if (draft != null) {
            titleEdit.setText(draft.getTitle());
            descriptionEdit.setText(draft.getDescription());
            // A draft without a cover becomes "", so getCover falls back to the first book.
            cover = draft.getCover() == null ? "" : draft.getCover();
            // Each stored row of this draft gives back one book and its note, keyed by the book
            // id.
            for (CreateBookList row : DataSupport.where("listId = ?", draft.getListId()).find(CreateBookList.class)) {
                books.add(row.toBook());
                adapter.putInputText(row.getBookId(), row.getNote());
            }
        }
        showBooks();
    }

    private void showBooks() {
        // The whole adapter is rebuilt from books on each call, so the adapter never keeps an
        // order of its own.
        adapter.setFilterKeyword(getCover());
        adapter.clear();
        adapter.addAll(books);
        adapter.notifyDataSetChanged();
        // The count follows books, so with 3 books the string is formatted with "3".
        countText.setText(getString(R.string.create_element_count_txt, String.valueOf(books.size())));
    }

    private String getCover() {
        // With cover "" and books [A, B], A's image is returned. With no books, "" is returned.
        if (TextUtils.isEmpty(cover) && !books.isEmpty()) {
            return books.get(0).getImg();
        }
        return cover;
    }

    private void showBookMenu(final Book book) {
        String[] items = {getString(R.string.create_element_set_cover_txt), getString(R.string.create_element_remove_txt)};
        new AlertDialog.Builder(this).setTitle(book.getName()).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // The cover is kept as the image string, not as the book, so it stays even if
                    // the book moves in the list.
                    cover = book.getImg();
                } else {
                    // Removing a book drops its note too. If its image was the cover, cover is
                    // reset so the new first book supplies it.
                    books.remove(book);
                    adapter.removeInputText(book.getId());
                    if (TextUtils.equals(cover, book.getImg())) {
                        cover = "";
                    }
                }
                showBooks();
            }
        }).show();
    }

    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.create_booklist_add_bt:
                    Intent intent = new Intent(CreateBookListActivity.this, AddBookFromShelfActivity.class);
                    // A copy of the current books goes to the picker as "books"; ArrayList is
                    // Serializable, so it fits in the extra.
                    intent.putExtra("books", (Serializable) new ArrayList<>(books));
                    startActivityForResult(intent, REQUEST_ADD_BOOKS);
                    break;
                case R.id.create_booklist_draft_bt:
                    saveDraft();
                    break;
                case R.id.create_booklist_publish_bt:
                    publish();
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_BOOKS && resultCode == RESULT_OK && data != null) {
            // Returned books are appended after the existing ones; no duplicate check is made
            // here.
            List<Book> added = (List<Book>) data.getSerializableExtra("books");
            if (added != null) {
                books.addAll(added);
                showBooks();
            }
        }
    }

    /** Fills a BookElement with what the screen holds. */
    private BookElement fill(BookElement element, String listId, String type) {
        // Both addTime and updateTime are set to now, so saving a draft again also renews its add
        // time.
        element.setListId(listId);
        element.setUserName(UserManager.getInstance().getUserName());
        element.setForMan(BookManager.getInstance().isMale());
        element.setTitle(titleEdit.getText().toString().trim());
        element.setDescription(descriptionEdit.getText().toString().trim());
        element.setCover(getCover());
        element.setBookCount(books.size());
        element.setAddTime(TimeUtils.DateUtils.now());
        element.setUpdateTime(TimeUtils.DateUtils.now());
        element.setType(type);
        return element;
    }

    private void saveDraft() {
        // An edited draft keeps its list id. A new one gets "draft" followed by the current
        // milliseconds, so two drafts saved at different moments get different ids.
        BookElement element = fill(draft != null ? draft : new BookElement(),
                draft != null ? draft.getListId() : "draft" + System.currentTimeMillis(), "my_draftBox");
        element.save();
        // Old book rows of this id are deleted and then all written again, so removed books
        // disappear and the stored order follows books.
        DataSupport.deleteAll(CreateBookList.class, "listId = ?", element.getListId());
        List<CreateBookList> rows = new ArrayList<>();
        for (Book book : books) {
            rows.add(new CreateBookList(element.getListId(), book, adapter.getInputText(book.getId())));
        }
        DataSupport.saveAll(rows);
        ToastUtils.show(this, R.string.create_element_draft_saved_txt);
        setResult(RESULT_OK);
        finish();
    }

    private void publish() {
        // Checks run in this order: title first, then at least one book. The first one that fails
        // shows its toast and stops.
        if (TextUtils.isEmpty(titleEdit.getText().toString().trim())) {
            ToastUtils.show(this, R.string.create_element_title_empty_txt);
            return;
        }
        if (books.isEmpty()) {
            ToastUtils.show(this, R.string.create_element_no_book_txt);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("action", "create");
        params.put("title", titleEdit.getText().toString().trim());
        params.put("description", descriptionEdit.getText().toString().trim());
        // The gender flag is sent as "1" for male and "0" otherwise.
        params.put("forman", BookManager.getInstance().isMale() ? "1" : "0");
        params.put("cover", getCover());
        StringBuilder ids = new StringBuilder();
        for (Book book : books) {
            // Ids are comma-joined with no leading comma, so books 5 and 9 give "5,9".
            ids.append(ids.length() > 0 ? "," : "").append(book.getId());
            // Each book's note goes under its own key, such as "note_5" for book 5.
            params.put("note_" + book.getId(), adapter.getInputText(book.getId()));
        }
        params.put("books", ids.toString());
        HttpRequests.newRequest(this, HttpRequests.HttpMethod.post).setUrl(ApiUrls.getUserListUrl()).setParams(params)
                .setLoading(true).execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject data = json.optJSONObject("data");
                        // If the answer has no "data" object, an empty list id is passed to the
                        // publish step.
                        publishList(data == null ? "" : data.optString("listid"));
                    }

                    @Override
                    public void onFailure(String message) {
                        ToastUtils.show(CreateBookListActivity.this, message);
                    }
                });
    }

    private void publishList(final String listId) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "publish");
        params.put("listid", listId);
        HttpRequests.newRequest(this, HttpRequests.HttpMethod.post).setUrl(ApiUrls.getUserListUrl()).setParams(params)
                .setLoading(true).execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        ToastUtils.show(CreateBookListActivity.this, json.optString("info"));
                        // Only a screen opened on a draft removes that draft and its book rows
                        // once the publish has succeeded.
                        if (draft != null) {
                            DataSupport.deleteAll(BookElement.class, "ListId = ? and type = ?", draft.getListId(), "my_draftBox");
                            DataSupport.deleteAll(CreateBookList.class, "listId = ?", draft.getListId());
                        }
                        // A new BookElement is saved under the server's list id as "my_release",
                        // filled from what the screen holds at this moment.
                        fill(new BookElement(), listId, "my_release").save();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(String message) {
                        // On failure the list has already been created by the first post. The
                        // screen stays open and nothing is written locally.
                        ToastUtils.show(CreateBookListActivity.this, message);
                    }
                });
    }

    @Override
    protected void onEventCallback(EventMessage event) {
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }
}
