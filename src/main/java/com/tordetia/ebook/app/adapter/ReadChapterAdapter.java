/*
 * Draws each BookChapter page in the reader pager: page counter, chapter title, content,
 * load-error panel and an optional ad box. Those views get string tags built from the chapter
 * name, ID, total pages and read page. Later callbacks find them with pager.findViewWithTag
 * instead of keeping references. convert asks hasAdForChapter whether the page may carry an ad. If
 * so, it hands BookContentTextView an AdPlacementListener that receives the leftover content
 * height and chooses a rectangle ad, a text link or nothing. The ad managers are singletons
 * fetched in the constructor and released by release.
 */
package com.tordetia.ebook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.ad.ChapterAdManager;
import com.tordetia.ebook.app.ad.ChapterTextAdManager;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.adapter.base.BaseViewHolder;
import com.tordetia.ebook.app.bean.BookChapter;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.ui.book.BookReadActivity;
import com.tordetia.ebook.app.utils.DensityUtils;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.BookContentTextView;
import com.tordetia.ebook.app.widget.BookPageTextView;
import com.tordetia.ebook.app.widget.BookTitleTextView;
import com.tordetia.ebook.app.widget.viewpager.RecyclerViewPager;

import org.json.JSONObject;

/**
 * 小说阅读者
 *
 */
public class ReadChapterAdapter extends BaseRecyclerAdapter<BookChapter> {
    private String loadFailedTip;// 加载错误时的提示内容
    private String reloadTip;// 重新加载按钮上的提示内容
    /**
     * The context must be a BookReadActivity. The cast below is outside the try, so any other
     * context throws from the constructor.
     */
    private Activity activity;
    /**
     * Read once from ad config. convert uses it both as extra page-view height and as bottom
     * padding when showAd is set.
     */
    private int adHeight;

    /**
     * Used only to look up tagged views, for ad placement and page refresh.
     */
    private RecyclerViewPager pager;
    private ChapterAdManager pageAdManager;
    private ChapterTextAdManager textAdManager;
    /**
     * Pixel thresholds compared with the content height reported by the placement callback.
     */
    private static final int adHeightMax = DensityUtils.dp2px(160);// 广告的最大高度
    private static final int adHeightMin = DensityUtils.dp2px(60);// 广告的最小高度

    private int verticalPadding;// 上下间距
    private int horizontalPadding;// 左右间距

    private RelativeLayout.LayoutParams adLayoutParams;
    /**
     * Re-read on every convert, so a read-mode change shows on the next bind.
     */
    private int readMode;// 解析模式
    /**
     * Read by getItemLayoutId, so only holders created after a change get the other layout.
     */
    private boolean showAd;// 是否显示广告

    public ReadChapterAdapter(Context context, RecyclerViewPager pager) {
        super(context);
        // runOnUiThread runs the block at once on the UI thread and posts it from any other
        // thread. The managers may therefore still be null when the constructor returns, which
        // release allows for.
        try {
            ((BookReadActivity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    pageAdManager = ChapterAdManager.getInstance();
                    textAdManager = ChapterTextAdManager.getInstance();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity = (BookReadActivity) context;
        this.pager = pager;

        if (adLayoutParams == null) {
            adLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }

        loadFailedTip = ResourceUtils.getString(context, R.string.tips_load_faild_txt);
        reloadTip = ResourceUtils.getString(context, R.string.tips_reload_txt);

        horizontalPadding = DensityUtils.dp2px(15);
        verticalPadding = DensityUtils.dp2px(30);

        adHeight = AdConfigManager.getInstance().getAdHeight();
    }


    /**
     * 修改显示广告的标志位
     *
     * @param show 是否显示标识
     */
    public void setShowAd(boolean show) {
        this.showAd = show;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        // With showAd the layout includes the ad container and close button. Without it, the
        // lookups in convert may find no ad container.
        return showAd ? R.layout.item_read_list_content_adview_layout : R.layout.item_read_list_content_layout;
    }

    @Override
    public void convert(BaseViewHolder holder, int position, BookChapter item) {
        String chapterName = item.getChapterName();
        // Chapters without a name fall back to the name BookManager holds for that novel and
        // chapter ID.
        if (TextUtils.isEmpty(chapterName)) {
            chapterName = BookManager.getInstance().getChapterName(item.getNovelid(), item.getChapterId());
        }

        // 滑动的页的控制器
        BookPageTextView pageTextView = (BookPageTextView) holder.getView(R.id.book_read_slide_page_txt);
        // Tagged so refreshPage can find this exact page view later in the pager.
        pageTextView.setTag(pageViewTag(item));
        pageTextView.setPage(item.getReadPage(), item.getAllPage());

        if (showAd) //如果要显示广告,则往pageview底部加上留白
        {
            //设置下边距,上边距,左右的保持不变
            pageTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adHeight + verticalPadding));
            pageTextView.setPadding(horizontalPadding, 0, horizontalPadding, adHeight);
        }

        // 章节名
        BookTitleTextView bookTitleTextView = (BookTitleTextView) holder.getView(R.id.book_read_chapter_name_txt);
        bookTitleTextView.setText(chapterName);

        // Computed once and used both for the container's visibility and for whether the content
        // view gets a placement callback.
        boolean canAd = hasAdForChapter(item); //检查是否有广告的条件

        // 广告容器
        LinearLayout adviewLayout = (LinearLayout) holder.getView(R.id.item_read_adview_layout);
        // May be null when the layout without the ad container was inflated.
        if (adviewLayout != null) {
            adviewLayout.setTag(adViewTag(item));
            if (canAd) {
                adviewLayout.setVisibility(View.VISIBLE);
            } else {
                adviewLayout.setVisibility(View.GONE);
            }
        }

        //广告关闭按钮
        final ImageView adCloseButton = (ImageView) holder.getView(R.id.adview_close_bt);
        // Reset on every bind. It is shown again only when a rectangle ad with the close flag is
        // placed.
        adCloseButton.setVisibility(View.GONE);


        //广告占位回调
        AdPlacementListener adPlacementListener = new AdPlacementListener() {

            @Override
            public void onPlaceAd(final float yOffset, final float contentHeight, final BookChapter chapter) {
                try {
                    // 显示插图广告,判断一下是否显示
                    final LinearLayout adviewLayout = (LinearLayout) pager.findViewWithTag(adViewTag(chapter));
                    if (adviewLayout != null) {
                        // Clears any ad left from an earlier placement in this container before
                        // adding a new one.
                        adviewLayout.removeAllViews();

                        // Content taller than the largest ad gets a rectangle ad, or a text-link
                        // ad if rectangles are off. Content above the smallest ad up to the
                        // largest gets a text link only. Anything else hides the container.
                        if (contentHeight > adHeightMax) { // 如果内容超过广告的最大高度，则往下拉插图广告
                            if (AdConfigManager.getInstance().isInsertRectShown()) // 检查是否开启矩形广告
                            {
                                JSONObject adObject = AdConfigManager.getInstance().getInsertRect();
                                // If rectangles are enabled but no config object exists, no ad is
                                // added and the container stays visible but empty.
                                if (adObject != null) {
                                    pageAdManager.show(adviewLayout, activity, adObject, chapter, yOffset, contentHeight);


                                    //如果广告开启了关闭标志,则显示关闭按钮
                                    if (AdConfigManager.getInstance().isCloseFlagSet(adObject)) //show close button
                                    {
                                        adCloseButton.setVisibility(View.VISIBLE);
                                    }

                                }
                            } else if (AdConfigManager.getInstance().isTextLinkShown()) // 文本链接广告
                            {
                                JSONObject adObject = AdConfigManager.getInstance().getTextLink();
                                if (adObject != null) {
                                    // Centering is set only in this tall-content text-link branch;
                                    // the mid-height text link below keeps the layout's gravity.
                                    adviewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                                    textAdManager.show(adviewLayout, activity, adObject, chapter, contentHeight);
                                }
                            }
                        } else // 如果内容的高度大于广告的最小高度,则显示文本链接广告
                        {
                            // Example: with 60 dp and 160 dp as the bounds, a height of 100 dp
                            // gives a text link. A height of exactly 60 dp, or anything below it,
                            // hides the box.
                            if (contentHeight > adHeightMin && contentHeight <= adHeightMax) {
                                if (AdConfigManager.getInstance().isTextLinkShown()) // 如果已配置文本链接广告就显示
                                {
                                    JSONObject adObject = AdConfigManager.getInstance().getTextLink();
                                    if (adObject != null) {
                                        textAdManager.show(adviewLayout, activity, adObject, chapter, contentHeight);
                                    }
                                }

                            } else {
                                adviewLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        // 内容的控制
        BookContentTextView bookContentTextView = (BookContentTextView) holder.getView(R.id.item_read_content_view);
        bookContentTextView.setVisibility(View.VISIBLE);
        // Passing null when canAd is false means the content view gets no callback and no ad is
        // placed.
        bookContentTextView.setContent(item, chapterName, canAd ? adPlacementListener : null); // 有广告需要加上广告的回调

        // 加载错误的视图,默认隐藏
        LinearLayout loadingLayout = (LinearLayout) holder.getView(R.id.item_read_error_layout);
        // Hidden first so a recycled holder drops the error panel, then shown again below only
        // when this chapter failed.
        loadingLayout.setVisibility(View.GONE);

        readMode = BookManager.getInstance().getReadMode();// 读取当前的解析模式
        // Read mode 1 hides both title and page counter. Every other mode shows them, and mode 2
        // also rules out ads.
        if (readMode == 1) // 模式1下隐藏页码和章节名
        {
            bookTitleTextView.setVisibility(View.GONE); // 设置章节名为隐藏
            pageTextView.setVisibility(View.GONE); // 设置分页文本为隐藏
        } else {
            bookTitleTextView.setVisibility(View.VISIBLE); // 章节名也需要恢复显示
            pageTextView.setVisibility(View.VISIBLE); // 设置分页文本为显示
        }

        // 加载错误的处理
        try {
            // A failed load is flagged by the first value's string being "LOAD_FAILED". Null or
            // empty values leave the panel hidden.
            if (item.getValues() != null && item.getValues().size() > 0 && "LOAD_FAILED".equals(item.getValues().get(0).toString())) {
                loadingLayout.setVisibility(View.VISIBLE);
                holder.setText(R.id.item_read_error_tips_txt, loadFailedTip);
                holder.setText(R.id.item_read_error_reload_bt, reloadTip);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //刷新页码
    public void refreshPage(BookChapter bookChapter) {
        // Only invalidates a view currently in the pager with a matching tag, so an off-screen
        // chapter is skipped.
        BookPageTextView pageTextView = (BookPageTextView) pager.findViewWithTag(pageViewTag(bookChapter));
        if (pageTextView != null) {
            pageTextView.invalidate();
        }
    }


    //检查是否具有广告的条件
    private boolean hasAdForChapter(BookChapter bookChapter) {

        // Read mode 2 never carries ads. Otherwise only the last page of a chapter with more than
        // one page does. Example: 5 pages, reading page 5 gives true; a 1-page chapter gives
        // false.
        int readMode = BookManager.getInstance().getReadMode();

        if (readMode == 2)
        {
            return false;
        } else {
            return bookChapter.getAllPage() > 1 && bookChapter.getReadPage() == bookChapter.getAllPage();
        }
    }

    //广告tag
    private String adViewTag(BookChapter chapter) {
        // Example: name "Ch1", ID 7, 5 pages, page 5 gives "Ch1==7=5=5=adViewLayout". The
        // page-view tag differs only in its suffix, so the two lookups never collide.
        return chapter.getChapterName() + "==" + chapter.getChapterId() + "=" + chapter.getAllPage() + "=" + chapter.getReadPage() + "=adViewLayout";
    }

    //底部页码tag
    private String pageViewTag(BookChapter chapter) {
        return chapter.getChapterName() + "==" + chapter.getChapterId() + "=" + chapter.getAllPage() + "=" + chapter.getReadPage() + "=BookPageTextView";
    }

    //广告占位回调接口
    public interface AdPlacementListener {
        /**
         * yOffset and contentHeight come from the content view. contentHeight is compared with the
         * pixel bounds above to pick the ad kind.
         */
        void onPlaceAd(float yOffset, float contentHeight, BookChapter chapter);
    }

    //活动销毁处理
    public void release() {
        // Null checks cover a release that runs before the posted constructor block assigned the
        // managers.
        if (pageAdManager != null) {
            pageAdManager.destroy();
        }

        if (textAdManager != null) {
            textAdManager.release();
        }
    }
}
