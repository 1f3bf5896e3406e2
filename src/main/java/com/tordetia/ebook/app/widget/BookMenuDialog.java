/*
 * Builds the action sheet for one bookshelf book. The header shows the cover, name, author and a
 * status line. Below it, a grid of actions depends on whether the book has file type 1, treated
 * here as a local file, and on the ad config's publish flag. Tapping a grid item passes the view
 * and its position in the list built here to the caller's listener, then closes the dialog. The
 * caller must map positions to actions in this same order. The cancel view only closes the dialog.
 */
package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.adapter.base.BaseViewHolder;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.BookMenuItem;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.utils.DensityUtils;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.decoration.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架书籍的操作菜单Dialog
 */
public class BookMenuDialog extends AppCompatDialog implements View.OnClickListener {
    /**
     * The collBook argument supplies both the header data and the menu composition. The listener
     * may be null, in which case an item tap only closes the dialog.
     */
    public BookMenuDialog(Context context, CollectBook collBook, BaseRecyclerAdapter.OnItemClickListener listener) {
        super(context, R.style.signin_dialog_style);

        setContentView(R.layout.view_main_select_menu_layout);
        Window window = getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        //设置宽度
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        // Full display width, with the height wrapped to the header and grid content, anchored at
        // the bottom.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.anim_popup_dir_icon);

        BookImageView imageView = (BookImageView) findViewById(R.id.dialog_menu_book_image);
        TextView nameTextView = (TextView) findViewById(R.id.dialog_menu_book_name_txt);
        TextView authorTextView = (TextView) findViewById(R.id.dialog_menu_book_author_txt);
        TextView newChapterView = (TextView) findViewById(R.id.dialog_menu_book_new_chapter_txt);

        // A local book fills exactly one row: 3 items with publishEnabled true, 4 with it false.
        // An online book's 8 items wrap into rows of 3 or 4 columns.
        int columnCount = AdConfigManager.getInstance().publishEnabled ? 3 : 4;

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.dialog_menu_book_recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columnCount));
        // Draws a 0.5dp line in the division color on all four sides of every cell with no side
        // padding, so adjacent cells form a grid of separators.
        recyclerView.addItemDecoration(
                new RecyclerViewItemDecoration.Builder(getContext())
                        .setColor(getContext().getResources().getColor(R.color.app_division_line_color))
                        .setHeight(DensityUtils.dp2px(0.5f))
                        .setPaddingLeft(0)
                        .setPaddingRight(0)
                        .setDrawTop(true)
                        .setDrawBottom(true)
                        .setDrawLeft(true)
                        .setDrawRight(true)
                        .build()
        );

        if (collBook != null) {
            nameTextView.setText(collBook.getName());
            authorTextView.setText(collBook.getAuthor());
            // File type 1 shows a fixed local-book text and uses the import default drawable as
            // its cover placeholder. Any other type shows the newest-chapter hint followed by the
            // last chapter name.
            if (collBook.getFileType() == 1) {
                newChapterView.setText(ResourceUtils.getString(getContext(), R.string.main_edit_local_book_txt));
                CoverLoader.loadCover(collBook.getIcon(), imageView, R.drawable.import_book_deafault);
            } else {
                newChapterView.setText(ResourceUtils.getString(getContext(), R.string.newest_hint_txt) + collBook.getLastCapterName());
                CoverLoader.loadCover(collBook.getIcon(), imageView);
            }
        }

        // The new-flag marker follows isNew: VISIBLE when true, GONE when false so it takes no
        // space.
        ImageView newFlagView = (ImageView) findViewById(R.id.item_book_shelf_new_flag_view);
        if (collBook.isNew()) {
            newFlagView.setVisibility(View.VISIBLE);
        } else {
            newFlagView.setVisibility(View.GONE);
        }

        MenuItemAdapter adapter = new MenuItemAdapter(getContext());
        List<BookMenuItem> menuItems = new ArrayList<>();
        // The order here sets the positions the listener receives. A local book with
        // publishEnabled gives stick or unstick, catalogue and delete at 0 to 2. Without
        // publishEnabled, share is added at 3. Other books give info, catalogue, comment,
        // download, stick or unstick, delete, clear cache and share at 0 to 7.
        if (collBook.getFileType() == 1) {
            // In publish mode the three labels are literal strings rather than string resources,
            // and share is left out.
            if (AdConfigManager.getInstance().publishEnabled) {
                // A non-empty stick time means the book is pinned, so the entry offers unstick. A
                // null or empty value offers stick. Either label keeps the same position.
                if (!TextUtils.isEmpty(collBook.getStickTime())) {
                    menuItems.add(new BookMenuItem(R.drawable.bs_lmenu_topall, "取消置顶"));
                } else {
                    menuItems.add(new BookMenuItem(R.drawable.bs_lmenu_topall, "置顶"));
                }
                menuItems.add(new BookMenuItem(R.drawable.bs_lmenu_dir, "目录"));
                menuItems.add(new BookMenuItem(R.drawable.bs_lmenu_del, "删除"));
            } else {
                if (!TextUtils.isEmpty(collBook.getStickTime())) {
                    menuItems.add(createMenuItem(R.drawable.bs_lmenu_topall, R.string.main_menu_pop_unstick));
                } else {
                    menuItems.add(createMenuItem(R.drawable.bs_lmenu_topall, R.string.main_menu_pop_stick_book));
                }
                menuItems.add(createMenuItem(R.drawable.bs_lmenu_dir, R.string.main_menu_pop_book_catalogue));
                menuItems.add(createMenuItem(R.drawable.bs_lmenu_del, R.string.main_menu_pop_book_delete));
                menuItems.add(createMenuItem(R.drawable.bs_lmenu_share, R.string.main_menu_pop_book_share));
            }
        } else {
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_detail, R.string.main_menu_pop_book_info));
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_dir, R.string.main_menu_pop_book_catalogue));
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_recommend, R.string.main_menu_pop_book_comment));
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_download, R.string.main_menu_pop_book_download));
            // Same pinned test as for local books, placed at position 4 of the online menu.
            if (!TextUtils.isEmpty(collBook.getStickTime())) {
                menuItems.add(createMenuItem(R.drawable.bs_lmenu_topall, R.string.main_menu_pop_unstick));
            } else {
                menuItems.add(createMenuItem(R.drawable.bs_lmenu_topall, R.string.main_menu_pop_stick_book));
            }
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_del, R.string.main_menu_pop_book_delete));
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_clear, R.string.main_menu_pop_book_clear_cache));
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_share, R.string.main_menu_pop_book_share));
        }
        adapter.addAll(menuItems);
        recyclerView.setAdapter(adapter);
        // Wraps the caller's listener so every item tap also dismisses, whether or not a listener
        // was given.
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                if (listener != null) {
                    listener.onItemClick(view, pos);
                }
                dismiss();
            }
        });
        findViewById(R.id.pop_cancel_txt).setOnClickListener(this);
    }

    /**
     * Resolves the title resource to text through ResourceUtils with the dialog's context, and
     * pairs it with the icon resource.
     */
    private BookMenuItem createMenuItem(int resId, int titleResId) {
        return new BookMenuItem(resId, ResourceUtils.getString(getContext(), titleResId));
    }

    @Override
    public void onClick(View v) {
        // Only cancel is routed here. Grid items reach the adapter's item listener instead.
        if (v.getId() == R.id.pop_cancel_txt) {
            dismiss();
        }
    }

    /**
     * Binds each BookMenuItem to one grid cell, setting the icon from getResId and the label from
     * getTitle in a single item layout.
     */
    private class MenuItemAdapter extends BaseRecyclerAdapter<BookMenuItem> {

        public MenuItemAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.item_menu_simplen_layout;
        }

        @Override
        public void convert(BaseViewHolder holder, int position, BookMenuItem item) {
            holder.setImageResource(R.id.item_sinple_menu_image, item.getResId());
            holder.setText(R.id.item_sinple_menu_txt, item.getTitle());
        }
    }
}
