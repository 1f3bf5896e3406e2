/*
 * Drives a book-store home list in which each item is a Book, and the Book's category type chooses
 * the row. Types 1, 2, 4, 5 and 6 keep their own row, and any other value falls back to a list row
 * of type 3. createHolder inflates each row. For types 4 (category tabs) and 6 (ad banner) it also
 * fills the row there, and bindHolder never touches those types. bindHolder fills the title, grid,
 * list and featured-card rows on every bind. The featured book and category list are supplied from
 * outside through setters. The ad loader is kept in a field so releaseAds can destroy it when the
 * screen is done.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdBannerView;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.adapter.base.BaseViewHolder;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.BookElement;
import com.tordetia.ebook.app.bean.Classify;
import com.tordetia.ebook.app.ui.activity.BookClassifyActivity;
import com.tordetia.ebook.app.ui.activity.BookElementActivity;
import com.tordetia.ebook.app.ui.activity.BookListCategoryActivity;
import com.tordetia.ebook.app.ui.activity.BookListDetailActivity;
import com.tordetia.ebook.app.utils.DensityUtils;
import com.tordetia.ebook.app.widget.BookImageView;
import com.tordetia.ebook.app.widget.fancybuttons.FancyButton;

import java.util.List;

import org.json.JSONObject;

/**
 * 书城适配器
 */

public class BookCityMainAdapter extends BaseRecyclerAdapter {
    /**
     * Read on every bind of a type 5 row and again when that card is clicked; while null, the card
     * keeps its inflated state and gets no click handlers.
     */
    private Book featuredBook;
    /**
     * Read while the view type 4 row is created, so setCategories must be called before that row
     * is first laid out, or it shows no tabs.
     */
    private List<Book> categories;
    /**
     * Created lazily by the first type 6 row and then reused by any later ad row, so one loader
     * backs all of them.
     */
    private AdBannerView adLoader;


    public BookCityMainAdapter(Context context) {
        super(context);
    }

    /**
     * Types 4, 5 and 6 reuse TitleHolder only as a plain holder. Rows 4 and 6 are filled here
     * once, so rebinding a recycled row of those types does not refresh its tabs or ad. Type 3 and
     * unknown types both get a ListHolder on the same list layout.
     */
    @Override
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        if (viewType == 1) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_store_title_layout, parent, false);
            holder = new TitleHolder(parent.getContext(), view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city_main_book_grid_view, parent, false);
            holder = new GridHolder(parent.getContext(), view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_category_navigation_layou, parent, false);
            // Tabs are bound from whatever categories holds right now; a list set later does not
            // reach a row that already exists.
            bindCategoryTabs(view);
            holder = new TitleHolder(parent.getContext(), view);
        } else if (viewType == 5) {
            //书单
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_book_city_blist_layou, parent, false);
            holder = new TitleHolder(parent.getContext(), view);
        } else if (viewType == 6) {
            //广告
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_shelf_ad_layout, parent, false);
            // The ad is requested while the row is being created, not when it is bound.
            bindAdView(view);
            holder = new TitleHolder(parent.getContext(), view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_store_list_layout, parent, false);
            holder = new ListHolder(parent.getContext(), view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_store_list_layout, parent, false);
            holder = new ListHolder(parent.getContext(), view);
        }
        return holder;
    }

    /**
     * Casts every item to Book, so a non-Book item throws ClassCastException here.
     */
    @Override
    public void bindItemObject(BaseViewHolder holder, int position, Object item) {
        bindItem(holder, position, (Book) item);
    }


    /**
     * Runs the base binding first, then fills the row by view type. Types 4 and 6 have no case, so
     * their creation-time content stays. In the list row each field sits in its own try, so a
     * failure in one field is printed and the remaining fields are still set.
     */
    @Override
    public void bindHolder(BaseViewHolder holder, int position) {
        super.bindHolder(holder, position);
        final Book book = (Book) getItem(position);
        switch (getItemViewType(position)) {
            case 3:
                //item_simple_book_image,item_simple_book_name_txt
                //item_simple_book_type_txt,item_simple_book_simple_info_txt
                try {
                    BookImageView icon = (BookImageView) holder.getView(R.id.item_simple_book_image);
                    CoverLoader.loadCover(book.getImg(), icon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    holder.setText(R.id.item_simple_book_name_txt, book.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // A category X and author Y give "X  |  Y"; a null from either getter is
                    // printed as "null" by string concatenation.
                    holder.setText(R.id.item_simple_book_type_txt, book.getCName() +
                            "  |  " + book.getAuthor());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    holder.setText(R.id.item_simple_book_simple_info_txt, book.getDesc());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                //书单
                bindFeaturedBook(holder.itemView);
                break;
            case 1:
                try {
                    // Only Resources.NotFoundException is caught here, so any other exception from
                    // these two calls propagates out of bindHolder.
                    holder.getView(R.id.item_simple_book_title_color_view).setBackgroundColor(context.getResources().getColor(R.color.app_normal_color));
                    holder.setText(R.id.item_simple_book_title_title_txt, book.getName());
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    BookImageView icon = (BookImageView) holder.getView(R.id.item_simple_book_image);
                    CoverLoader.loadCover(book.getImg(), icon);
                    holder.setText(R.id.item_simple_book_name_txt, book.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Each of name, description and cover is made visible only when its value is non-empty and is
     * never hidden again, so on rebind a view shown for an earlier value stays visible. Both click
     * listeners are set again on every bind.
     */
    private void bindFeaturedBook(View view) {
        if (featuredBook == null) return;
        try {
            TextView name = view.findViewById(R.id.item_book_city_blist_name);
            TextView info = view.findViewById(R.id.item_book_city_blist_info);
            ImageView icon = view.findViewById(R.id.item_book_city_blist_image);
            if (!TextUtils.isEmpty(featuredBook.getName())) {
                name.setVisibility(View.VISIBLE);
                name.setText(featuredBook.getName());
            }
            if (!TextUtils.isEmpty(featuredBook.getDesc())) {
                info.setVisibility(View.VISIBLE);
                info.setText(featuredBook.getDesc());
            }
            if (!TextUtils.isEmpty(featuredBook.getImg())) {
                icon.setVisibility(View.VISIBLE);
                CoverLoader.loadCover(featuredBook.getImg(), icon);
            }
            // The listener reads the featuredBook field when clicked, not when bound, so a later
            // setFeaturedBook changes the target. The BookElement carries only the list id and
            // title under the extra "bookElement".
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        //书单详情信息
                        Intent intent = new Intent(context, BookListDetailActivity.class);
                        BookElement element = new BookElement();
                        element.setListId(featuredBook.getId());
                        element.setTitle(featuredBook.getName());
                        intent.putExtra("bookElement", element);
                        //打开详情页
                        ActivityNavigator.getInstance().navigate(context, intent);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            });
            // The card also leads to all the book lists.
            view.findViewById(R.id.item_book_city_blist_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.getInstance().navigate(context, new Intent(context, BookElementActivity.class));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定分类数据
     *
     * @param view
     */
    private void bindCategoryTabs(View view) {
        // Beside the tabs, one entry leads to every category.
        view.findViewById(R.id.item_view_category_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.getInstance().navigate(context, new Intent(context, BookClassifyActivity.class));
            }
        });
        // The "more" entry is wired before this check, so it works even when no categories are
        // set.
        if (categories == null) return;
        // At most four tabs are filled: with 6 categories only the first 4 show. With 2
        // categories, tabs one and two are filled and tabs three and four keep their inflated
        // visibility.
        int size = categories.size() > 4 ? 4 : categories.size();
        FancyButton btn;
        for (int i = 0; i < size; i++) {
            try {
                if (i == 0) {
                    btn = view.findViewById(R.id.item_view_category_tab_one);
                } else if (i == 1) {
                    btn = view.findViewById(R.id.item_view_category_tab_two);
                } else if (i == 2) {
                    btn = view.findViewById(R.id.item_view_category_tab_three);
                } else if (i == 3) {
                    btn = view.findViewById(R.id.item_view_category_tab_four);
                }else{
                    // size is at most 4, so i never reaches this branch.
                    btn=null;
                }
                // Captured as final so each tab's listener keeps its own category.
                final Book category = categories.get(i);
                btn.setVisibility(View.VISIBLE);
                btn.setText(category.getName());
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The Classify only carries the id and name into the "title" and
                            // "categoryId" extras.
                            Classify classify = new Classify();
                            classify.setId(category.getId());
                            classify.setName(category.getName());
                            Intent intent = new Intent(context, BookListCategoryActivity.class);
                            intent.putExtra("title", classify.getName());
                            intent.putExtra("categoryId", classify.getId());
                            ActivityNavigator.getInstance().navigate(context, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void setCategories(List<Book> categories) {
        this.categories = categories;
    }

    /**
     * Takes effect on the next bind of the type 5 row, or on the next click of a card already
     * bound.
     */
    public void setFeaturedBook(Book featuredBook) {
        this.featuredBook = featuredBook;
    }

    /**
     * Always 0, so item positions are not offset by a header here.
     */
    @Override
    public int getHeaderCount(int position) {
        return 0;
    }

    /**
     * Types 1, 2, 4, 5 and 6 map to themselves and every other value maps to 3; for example, types
     * 0 and 7 both give 3. getItem is called again for each comparison.
     */
    @Override
    public int getItemViewType(int position) {
        return ((Book) getItem(position)).getCategoryType() == 1 ? 1 :
                ((Book) getItem(position)).getCategoryType() == 2 ? 2 :
                        ((Book) getItem(position)).getCategoryType() == 4 ? 4 :
                                (((Book) getItem(position)).getCategoryType() == 5 ? 5:((Book) getItem(position)).getCategoryType()==6?6:3);
    }

    /**
     * Routes RecyclerView's callbacks straight to this adapter's bindHolder and createHolder. The
     * cast holds because createHolder only returns BaseViewHolder subclasses.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * 标题
     */
    public class TitleHolder extends BaseViewHolder {

        public TitleHolder(Context context, View itemView) {
            super(context, itemView);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * List列表
     */
    public class ListHolder extends BaseViewHolder {

        /**
         * ListHolder and GridHolder call registerHolder on construction; TitleHolder does not.
         */
        public ListHolder(Context context, View itemView) {
            super(context, itemView);
            registerHolder(this);
        }
    }

    /**
     * 网格模式
     */
    public class GridHolder extends BaseViewHolder {

        public GridHolder(Context context, View itemView) {
            super(context, itemView);
            registerHolder(this);
        }
    }

    /**
     * 绑定数据
     *
     * @param holder
     * @param position
     * @param item
     */

    public void bindItem(BaseViewHolder holder, int position, Book item) {
    }

    /**
     * If no banner config exists, or show returns false, the row keeps its inflated layout and
     * visibility. When show succeeds, the row gets full width, the configured ad height and a 10dp
     * right margin converted to pixels, and is made visible.
     */
    private void bindAdView(View view) {
        if (null == view) return;
        JSONObject config;
        try {
            config = AdConfigManager.getInstance().getBannerBsHome2();
            if (null == config) return;
            if (adLoader == null) adLoader = new AdBannerView();
            // The cast to AppCompatActivity throws if the adapter's context is not one; the catch
            // below then prints the error and the row stays as inflated.
            if (adLoader.show(view, (AppCompatActivity) context, config, null)) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AdConfigManager.getInstance().getAdHeight());
                params.rightMargin = DensityUtils.dpToPx(10.0F);
                view.setLayoutParams(params);
                view.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if no ad row was ever created.
     */
    public void releaseAds() {
        if (adLoader != null) {
            adLoader.destroy();
        }
    }
}
