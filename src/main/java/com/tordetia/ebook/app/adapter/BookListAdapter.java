package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdNativeItemView;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerItemHolder;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.BookImageView;

import org.json.JSONObject;

/**
 * The books of one book list (书单). The row whose id is AppConstants.placeholderBookId shows a
 * native ad of the slot config given to the constructor; every other row is a book (cover, name,
 * category | author, intro, score). resume, pause and destroy reach the ad row.
 */
public class BookListAdapter extends RecyclerArrayAdapter<Book> {

    private JSONObject adConfig;
    private AdNativeItemView adView;
    private String scoreSuffix;

    public BookListAdapter(Context context, JSONObject adConfig) {
        super(context);
        this.adConfig = adConfig;
        scoreSuffix = ResourceUtils.getString(context, R.string.book_detail_score_txt);
    }

    @Override
    protected int itemViewType(int position) {
        try {
            // 广告占位条目
            if (AppConstants.placeholderBookId.equals(getItem(position).getId())) {
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    @Override
    public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        if (2 == viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_book_list_view, parent, false);
            adView = new AdNativeItemView(getContext(), adConfig, convertView);
            adView.setShowScore(false);
            return new RecyclerItemHolder<Book>(adView) {
            };
        }
        return new RecyclerItemHolder<Book>(parent, R.layout.item_simple_book_list_view) {
            @Override
            public void setData(Book data) {
                super.setData(data);
                try {
                    CoverLoader.load(data.getImg(), (BookImageView) viewHelper.getView(R.id.item_simple_book_image));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    viewHelper.setText(R.id.item_simple_book_name_txt, data.getName());
                    viewHelper.setText(R.id.item_simple_book_type_txt, data.getCName() + "  |  " + data.getAuthor());
                    viewHelper.setText(R.id.item_simple_book_simple_info_txt, data.getDesc());
                    TextView scoreTV = (TextView) viewHelper.getView(R.id.item_simple_book_score_txt);
                    if (data.getScore() != 0) {
                        scoreTV.setText(String.valueOf(data.getScore()) + scoreSuffix);
                        scoreTV.setVisibility(View.VISIBLE);
                    } else {
                        scoreTV.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }
}
