/*
 * Lists books being added to a user-built list, each row with a cover, name, author, latest
 * chapter (or category name) and an editable note. Notes are kept in inputTexts by book id rather
 * than in the views, so recycled rows show the right note. convert detaches the row's previous
 * watcher, loads the stored note, then attaches a new watcher bound to the current book id. The
 * clear icon is shown only while the note is non-empty.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.adapter.base.BaseViewHolder;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.BookImageView;

import java.util.HashMap;
import java.util.Map;

public class CreateBookListAdapter extends BaseRecyclerAdapter<Book> {

    /**
     * Note text per book id, written by InputTextWatcher on every change. getInputText returns ""
     * for ids with no entry.
     */
    private Map<String, String> inputTexts;

    public CreateBookListAdapter(Context context) {
        super(context);
        inputTexts = new HashMap<>();
        authorPrefix = ResourceUtils.getString(context, R.string.author_txt);
        lastChapterPrefix = ResourceUtils.getString(context, R.string.newest_hint_txt);
    }

    /**
     * When non-empty, each bind shows or hides the item_cover_image view. When empty, that view
     * keeps whatever visibility an earlier bind or the layout gave it.
     */
    private String filterKeyword;
    private String authorPrefix, lastChapterPrefix;

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_create_booklist_view;
    }

    @Override
    public void convert(BaseViewHolder holder, int position, Book item) {
        ImageView filterView = holder.getImageView(R.id.item_cover_image);
        if (!TextUtils.isEmpty(filterKeyword)) {
            // The view is shown when either string contains the other. For example, keyword "abc"
            // and image "x/abc.jpg" give true.
            boolean showFilter = filterKeyword.contains(item.getImg()) || item.getImg().contains(filterKeyword);
            filterView.setVisibility(showFilter ? View.VISIBLE : View.GONE);
        }

        // Cover loading and text setting are caught separately, so a failure in one doesn't skip
        // the other or the note setup below.
        try {
            BookImageView imageView = (BookImageView) holder.getView(R.id.item_simple_book_image);
            CoverLoader.load(item.getImg(), imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            holder.setText(R.id.item_simple_book_name_txt, item.getName());
            holder.setText(R.id.item_simple_book_type_txt, authorPrefix + item.getAuthor());
            // Without a latest chapter, the line falls back to the category name with no prefix.
            if (!TextUtils.isEmpty(item.getLastChapter())) {
                holder.setText(R.id.item_simple_book_simple_info_txt, lastChapterPrefix + item.getLastChapter());
            } else {
                holder.setText(R.id.item_simple_book_simple_info_txt, item.getCName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageView deleteInputView = (ImageView) holder.getView(R.id.item_create_cancel_input_image);
        final EditText inputText = (EditText) holder.getView(R.id.item_create_element_intro_txt);
        // The clear icon empties the note; the watcher then hides the icon again.
        deleteInputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputText.setText("");
            }
        });

        // 复用的输入框先去掉上一本书的监听，免得把内容记到别的书上
        Object oldWatcher = inputText.getTag(R.id.item_create_element_intro_txt);
        if (oldWatcher instanceof TextWatcher) {
            inputText.removeTextChangedListener((TextWatcher) oldWatcher);
        }
        // This runs after the old watcher is removed and before the new one is added. Otherwise
        // loading this book's note would be written into the previous book's entry.
        inputText.setText(getInputText(item.getId()));
        deleteInputView.setVisibility(inputText.length() > 0 ? View.VISIBLE : View.GONE);
        InputTextWatcher watcher = new InputTextWatcher(item.getId(), deleteInputView);
        inputText.addTextChangedListener(watcher);
        // The watcher is stored under the EditText's own id as tag key, so the next bind of this
        // view can find and remove it.
        inputText.setTag(R.id.item_create_element_intro_txt, watcher);
    }

    public void setFilterKeyword(String keyword) {
        this.filterKeyword = keyword;
    }

    public String getInputText(String id) {
        if (inputTexts.containsKey(id)) {
            return inputTexts.get(id);
        }
        return "";
    }

    public void putInputText(String id, String content) {
        inputTexts.put(id, content);
    }

    /**
     * Afterwards getInputText returns "" for this id until the note is typed again.
     */
    public void removeInputText(String id) {
        inputTexts.remove(id);
    }

    private class InputTextWatcher implements TextWatcher {
        private String bookId;
        private ImageView deleteInputView;

        public InputTextWatcher(String bookId, ImageView deleteInputView) {
            this.bookId = bookId;
            this.deleteInputView = deleteInputView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change overwrites the stored note with the whole current text.
            putInputText(bookId, s.toString());
            deleteInputView.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
