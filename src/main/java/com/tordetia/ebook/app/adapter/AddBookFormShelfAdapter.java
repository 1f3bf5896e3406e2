/*
 * Shows collected books in a list from which the user picks books to add to the shelf. Each row
 * shows the cover, the newest chapter and its time, and flags for new and pinned books. It also
 * shows either an added label, when the collect id is already in the book map, or a checkbox that
 * mirrors the selection map. toggleSelection changes the selection and redraws that row. The
 * selection keeps pick order and is read through getSelectedBooks.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerItemHolder;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.BookImageView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AddBookFormShelfAdapter extends RecyclerArrayAdapter<CollectBook> {

    private String newestHint;

    /** 已经入库的书籍 */
    private Map<String, Book> bookMap = new HashMap<>();
    /**
     * Keyed by collect id in the order books were picked. getSelectedBooks hands out this same
     * map.
     */
    private LinkedHashMap<String, CollectBook> selectedBooks = new LinkedHashMap<>();

    public AddBookFormShelfAdapter(Context context) {
        super(context);
        newestHint = ResourceUtils.getString(context, R.string.newest_hint_txt);
    }

    @Override
    protected int itemViewType(int position) {
        // One row type for every item.
        return 0;
    }

    @Override
    public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerItemHolder<CollectBook>(parent, R.layout.include_book_shelf_list) {
            @Override
            public void bind(CollectBook data) {
                super.bind(data);
                // Any exception here skips the rest of the row, leaving views from its previous
                // binding in place.
                try {
                    ((TextView) helper.getView(R.id.item_book_shlef_grid_name)).setText(data.getName());
                    //收藏视图不需要编辑视图
                    helper.getView(R.id.item_book_shelf_edit_image).setVisibility(View.GONE);

                    TextView nameTV = (TextView) helper.getView(R.id.item_book_name_txt);
                    BookImageView headIV = (BookImageView) helper.getView(R.id.item_book_shlef_grid_head);
                    CoverLoader.load(data.getIcon(), headIV);
                    nameTV.setVisibility(View.GONE);

                    //最新章节
                    helper.setText(R.id.item_book_shelf_new_capter_txt, newestHint + data.getLastCapterName());
                    helper.setText(R.id.item_book_shelf_new_capter_time_txt, data.getLastUpdateTime());

                    //显示更新
                    ImageView newFlagView = (ImageView) helper.getView(R.id.item_book_shelf_new_flag_view);
                    // The flag also shows for the ad placeholder ids whether or not the book is
                    // new. A null collect id throws here and is caught by the outer block.
                    if (data.isNew() || data.getCollectId().equals(AppConstants.AD_BOOK_ID)) {
                        newFlagView.setVisibility(View.VISIBLE);
                    } else if (data.getCollectId().equals(AppConstants.AD_COLLECT_ID)) {
                        newFlagView.setVisibility(View.VISIBLE);
                    } else {
                        newFlagView.setVisibility(View.GONE);
                    }

                    //显示置顶
                    helper.getView(R.id.item_book_shelf_stick_view).setVisibility(TextUtils.isEmpty(data.getStickTime()) ? View.GONE : View.VISIBLE);

                    try {
                        ImageView chooseBox = (ImageView) helper.getView(R.id.cb_choose);
                        TextView addedLabel = (TextView) helper.getView(R.id.tv_choose);
                        String id = String.valueOf(data.getCollectId());
                        // Books already on the shelf cannot be picked, so the label replaces the
                        // checkbox.
                        if (bookMap.containsKey(id)) {
                            addedLabel.setVisibility(View.VISIBLE);
                            chooseBox.setVisibility(View.GONE);
                        } else {
                            addedLabel.setVisibility(View.GONE);
                            chooseBox.setVisibility(View.VISIBLE);
                            if (selectedBooks.containsKey(id)) {
                                chooseBox.setSelected(true);
                            } else {
                                chooseBox.setSelected(false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Replaces the map reference without refreshing rows; bound rows change only when they are
     * rebound.
     */
    public void setBookMap(Map<String, Book> bookMap) {
        this.bookMap = bookMap;
    }

    /**
     * pos is the data index, and the header count is added because adapter positions include
     * headers. With one header, data item 3 is adapter row 4. Returns the selection size after the
     * change, or the unchanged size if the toggle threw.
     */
    public int toggleSelection(int pos) {
        try {
            CollectBook book = getItem(pos);
            if (selectedBooks.containsKey(book.getCollectId())) {
                selectedBooks.remove(book.getCollectId());
            } else {
                selectedBooks.put(book.getCollectId(), book);
            }
            notifyItemChanged(getHeaderCount() + pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedBooks.size();
    }

    /**
     * Sends no change notification, so bound checkboxes keep their look until they are rebound.
     */
    public void clearSelection() {
        selectedBooks.clear();
    }

    public Map<String, CollectBook> getSelectedBooks() {
        return selectedBooks;
    }
}
