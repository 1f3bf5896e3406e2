/*
 * Feeds CollectBook entries into a bookshelf RecyclerView, where a few special entries become ad
 * slots and the rest are drawn as books. itemViewType picks the row kind from localMode and the
 * item's collect ID, and OnCreateViewHolder builds the matching holder. Every ad holder registers
 * a ShelfAdController, which releaseAds, pauseAds and resumeAds then drive in bulk. The holders
 * share editMode and the selectedBooks map when drawing check marks. setEditMode, selectAll and
 * toggleSelection change that state and then refresh the list, so marks always follow the map.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.ad.ShelfAdController;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerItemHolder;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.BookImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 收藏的图文的适配器
 *
 */

public class CollectBookAdapter extends RecyclerArrayAdapter<CollectBook> {
    /**
     * Decides three things: how itemViewType maps IDs to types, which special ID selectAll may
     * skip, and whether type 5 rows fill in the chapter and time text.
     */
    private boolean localMode;// 是否是本地模式显示列表
    /**
     * Only types 3 and 5 inflate this layout; the ad slot types choose their own layout from the
     * shelf style.
     */
    private int layoutId;// item的布局
    /**
     * Prefixed to the last chapter name, so a chapter called "Chapter 12" is shown as this hint
     * followed by "Chapter 12".
     */
    private String newestHint;// 最新章节提示
    /**
     * Read inside bind, so a new value shows only after rows are rebound; setEditMode refreshes
     * the whole list for that reason.
     */
    private boolean editMode;// 编辑模式,长按进入
    /**
     * Keyed by collect ID, so selecting the same ID twice keeps one entry. Insertion order is what
     * getSelectedBooks returns.
     */
    private LinkedHashMap<String, CollectBook> selectedBooks;// 选择的书籍,使用链表是防止被轻易打乱了顺序
    /**
     * Holds the map size right after selectAll last filled it. It starts at -1, which no size can
     * equal, so the first selectAll always fills.
     */
    private int lastSelectedCount = -1;// 上次选择了多少本小说

    /**
     * Grows by one for each ad holder created; no method here removes entries.
     */
    private List<ShelfAdController> shelfAdManagers = new ArrayList<>();// 书架广告位管理
    /**
     * Read once in the constructor, so ad config changes made later are not seen by selectAll.
     */
    private boolean shelfNativeClosable, coverClosable;// 广告位是否带关闭标志,决定全选时能否选中该位

    /**
     * localMode and layoutId set the initial row mapping. The hint text and the two close flags
     * are fetched here once.
     */
    public CollectBookAdapter(Context context, int layoutId, boolean localMode) {
        super(context);
        this.layoutId = layoutId;
        this.localMode = localMode;
        this.selectedBooks = new LinkedHashMap<String, CollectBook>();
        this.newestHint = ResourceUtils.getString(context, R.string.newest_hint_txt);
        shelfNativeClosable = AdConfigManager.getInstance().isCloseFlagSet(AdConfigManager.getInstance().getShelfNative());
        coverClosable = AdConfigManager.getInstance().isCloseFlagSet(AdConfigManager.getInstance().getCover());

    }

    /**
     * 修改显示模式
     */
    public void setDisplayMode(int layoutId, boolean localMode) {
        this.layoutId = layoutId;
        this.localMode = localMode;

    }

    /**
     * 书架列表
     */
    @Override
    public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerItemHolder holder = null;
        if (viewType == 1) // 广告位
        {
            // Shelf style 0 selects the first layout and any other value selects the second.
            int listTemplate = BookManager.getInstance().getShelfStyle();
            int listLayoutId = listTemplate == 0 ? R.layout.include_book_shelf_list : R.layout.include_book_shelf_list_small;// 默认是1:1的模板、如果是2:1的模板
            View view = LayoutInflater.from(parent.getContext()).inflate(listLayoutId, parent, false);
            // Each ad holder created adds its controller, so pause, resume and destroy reach all.
            shelfAdManagers.add(new ShelfAdController(getContext(), AdConfigManager.getInstance().getShelfNative(), view));
            holder = new RecyclerItemHolder<CollectBook>(view) {
                @Override
                public void bind(CollectBook item) {
                    super.bind(item);
                    // 广告位显示标记
                    ImageView flagView = (ImageView) helper.getView(R.id.item_book_shelf_new_flag_view);
                    flagView.setVisibility(View.VISIBLE);
                }
            };
        } else if (viewType == 2) // 本地广告位
        {
            int listTemplate = BookManager.getInstance().getShelfStyle();
            int listLayoutId = listTemplate == 0 ? R.layout.item_book_shlef_list : R.layout.item_book_shlef_list_small;// 默认是1:1的模板、如果是2:1的模板
            View view = LayoutInflater.from(parent.getContext()).inflate(listLayoutId, parent, false);
            // Kept final so the bind closure below can switch this controller's edit mode in step
            // with the check box.
            final ShelfAdController slotAd = new ShelfAdController(getContext(), AdConfigManager.getInstance().getShelfNative(), view);
            shelfAdManagers.add(slotAd);
            holder = new RecyclerItemHolder<CollectBook>(view) {
                @Override
                public void bind(CollectBook item) {
                    super.bind(item);
                    // 广告位显示标记
                    ImageView flagView = (ImageView) helper.getView(R.id.item_book_shelf_new_flag_view);
                    flagView.setVisibility(View.VISIBLE);

                    ImageView editStatusView = (ImageView) helper.getView(R.id.item_book_shelf_edit_image);
                    // The layout may lack the edit image, and in that case neither the check box
                    // nor the controller's edit mode is touched.
                    if (editStatusView != null) {
                        if (editMode) // 如果是编辑模式,则显示勾选框,默认全部未勾选
                        {
                            editStatusView.setVisibility(View.VISIBLE);// 是否是选择状态
                            // Uses the same collect-ID lookup as book rows, so an ad slot that
                            // selectAll or toggleSelection put in the map shows as ticked.
                            if (selectedBooks.containsKey(item.getCollectId())) {
                                editStatusView.setImageResource(R.drawable.sj_hook_select);
                            } else {
                                editStatusView.setImageResource(R.drawable.sj_hook);
                            }
                            slotAd.setEditMode(true);
                        } else {
                            editStatusView.setVisibility(View.GONE); // 不是编辑模式,则隐藏
                            slotAd.setEditMode(false);
                        }
                    }

                }
            };
        } else if (viewType == 4) // 导入书籍位
        {
            int listTemplate = BookManager.getInstance().getShelfStyle();
            // Unlike the other branches, this one tests style 2: only 2 gives the first grid
            // layout, and 0 or any other value gives the second.
            int listLayoutId = listTemplate == 2 ? R.layout.include_book_shelf_grid : R.layout.include_book_shelf_grid_small;// 默认是1:1的模板、如果是2:1的模板
            View view = LayoutInflater.from(parent.getContext()).inflate(listLayoutId, parent, false);
            // Built from the cover ad config rather than the shelf native one, which matches the
            // coverClosable flag used in selectAll.
            final ShelfAdController slotAd = new ShelfAdController(getContext(), AdConfigManager.getInstance().getCover(), view);
            shelfAdManagers.add(slotAd);
            holder = new RecyclerItemHolder<CollectBook>(view) {
                @Override
                public void bind(CollectBook item) {
                    super.bind(item);
                    // 广告位显示标记
                    ImageView flagView = (ImageView) helper.getView(R.id.item_book_shelf_new_flag_view);
                    flagView.setVisibility(View.VISIBLE);

                    ImageView editStatusView = (ImageView) helper.getView(R.id.item_book_shelf_edit_image);
                    if (editStatusView != null) {
                        if (editMode) // 如果是编辑模式,则显示勾选框,默认全部未勾选
                        {
                            editStatusView.setVisibility(View.VISIBLE);// 是否是选择状态
                            if (selectedBooks.containsKey(item.getCollectId())) {
                                editStatusView.setImageResource(R.drawable.sj_hook_select);
                            } else {
                                editStatusView.setImageResource(R.drawable.sj_hook);
                            }
                            slotAd.setEditMode(true);
                        } else {
                            editStatusView.setVisibility(View.GONE); // 不是编辑模式,则隐藏
                            slotAd.setEditMode(false);
                        }
                    }

                }
            };
        } else if (viewType == 3) // 本地模式下的书籍
        {
            // Uses the layoutId current at creation time, so holders already made keep their
            // layout after setDisplayMode.
            holder = new RecyclerItemHolder<CollectBook>(parent, layoutId) {

                @Override
                public void bind(CollectBook item) {
                    super.bind(item);

                    // One try covers the whole bind. An exception stops at the failing line, and
                    // later views keep whatever an earlier bind of this recycled holder set.
                    try {
                        // --------------这一部分是书名----------------------------
                        TextView bookName = (TextView) helper.getView(R.id.item_book_shlef_grid_name);
                        bookName.setText(item.getName());
                        // ------------------------这一部分是控制编辑状态---------------------------------
                        ImageView editStatusView = (ImageView) helper.getView(R.id.item_book_shelf_edit_image);
                        if (editMode) // 如果是编辑模式,则显示勾选框,默认全部未勾选
                        {
                            editStatusView.setVisibility(View.VISIBLE);// 是否是选择状态
                            if (selectedBooks.containsKey(item.getCollectId())) {
                                editStatusView.setImageResource(R.drawable.sj_hook_select);
                            } else {
                                editStatusView.setImageResource(R.drawable.sj_hook);
                            }
                        } else {
                            editStatusView.setVisibility(View.GONE); // 不是编辑模式,则隐藏
                        }
                        // ------------------------这一部分是控制图片------------------------------------
                        TextView localBookText = (TextView) helper.getView(R.id.item_book_name_txt);// 本地书籍的名字显示在上面
                        // Hidden first, then shown again only for file type 1, so a recycled row
                        // never keeps another book's local title.
                        localBookText.setVisibility(View.GONE);
                        BookImageView imageView = (BookImageView) helper.getView(R.id.item_book_shlef_grid_head);
                        // File type 1 gets the import placeholder cover and a fixed import caption
                        // in place of the newest-chapter hint.
                        if (item.getFileType() == 1) // 本地书籍使用不同的默认图
                        {
                            CoverLoader.load(item.getIcon(), imageView, R.drawable.import_book_deafault);
                            localBookText.setText(item.getName());
                            localBookText.setVisibility(View.VISIBLE);

                            helper.setText(R.id.item_book_shelf_new_capter_txt, ResourceUtils.getString(context, R.string.import_book_title_txt));
                        } else {
                            CoverLoader.load(item.getIcon(), imageView);
                            localBookText.setVisibility(View.GONE);

                            helper.setText(R.id.item_book_shelf_new_capter_txt, newestHint + item.getLastCapterName());
                        }
                        // Set in both branches, unlike type 5 rows, where the time is written only
                        // in localMode.
                        helper.setText(R.id.item_book_shelf_new_capter_time_txt, item.getLastUpdateTime());

                        ImageView flagView = (ImageView) helper.getView(R.id.item_book_shelf_new_flag_view);
                        flagView.setVisibility(item.isNew() ? View.VISIBLE : View.GONE);// 是否显示NEW的标志

                        // -----------------------这一部分是判断是否置顶显示-----------------------------------
                        TextView topHintView = (TextView) helper.getView(R.id.item_book_shelf_stick_view);
                        // Any non-empty stick time shows the pinned marker. Null or empty hides
                        // it.
                        topHintView.setVisibility(TextUtils.isEmpty(item.getStickTime()) ? View.GONE : View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
        } else // 如果是普通的数据
        {
            holder = new RecyclerItemHolder<CollectBook>(parent, layoutId) {

                @Override
                public void bind(CollectBook item) {
                    super.bind(item);

                    try {
                        // -----------------------这一部分是书名-----------------------------------
                        TextView bookName = (TextView) helper.getView(R.id.item_book_shlef_grid_name);
                        bookName.setText(item.getName());
                        // ------------------------这一部分是控制编辑状态---------------------------------
                        ImageView editStatusView = (ImageView) helper.getView(R.id.item_book_shelf_edit_image);
                        if (editMode) // 如果是编辑模式,则显示勾选框,默认全部未勾选
                        {
                            editStatusView.setVisibility(View.VISIBLE);// 是否是选择状态
                            if (selectedBooks.containsKey(item.getCollectId())) {
                                editStatusView.setImageResource(R.drawable.sj_hook_select);
                            } else {
                                editStatusView.setImageResource(R.drawable.sj_hook);
                            }
                        } else {
                            editStatusView.setVisibility(View.GONE); // 不是编辑模式,则隐藏
                        }
                        // ------------------------这一部分是控制图片------------------------------------
                        TextView localBookText = (TextView) helper.getView(R.id.item_book_name_txt);
                        BookImageView imageView = (BookImageView) helper.getView(R.id.item_book_shlef_grid_head);
                        // Same cover rule as type 3 rows, but the local title view is not reset
                        // before the branch, so each branch sets its own visibility.
                        if (item.getFileType() == 1) // 本地书籍使用不同的默认图
                        {
                            CoverLoader.load(item.getIcon(), imageView, R.drawable.import_book_deafault);
                            localBookText.setText(item.getName());
                            localBookText.setVisibility(View.VISIBLE);
                        } else {
                            CoverLoader.load(item.getIcon(), imageView);
                            localBookText.setVisibility(View.GONE);
                        }

                        // --------------这一部分是最新的章节显示,并提醒用户更新----------------------------
                        if (localMode) {
                            if (item.getFileType() == 1) {
                                helper.setText(R.id.item_book_shelf_new_capter_txt, ResourceUtils.getString(getContext(), R.string.main_edit_local_book_txt));
                            } else {
                                helper.setText(R.id.item_book_shelf_new_capter_txt, newestHint + item.getLastCapterName());
                            }
                            helper.setText(R.id.item_book_shelf_new_capter_time_txt, item.getLastUpdateTime());
                        }

                        ImageView flagView = (ImageView) helper.getView(R.id.item_book_shelf_new_flag_view);
                        // Example: an item whose isNew is false hides the flag, so a recycled row
                        // that last showed a new book does not keep it.
                        if (item.isNew()) {
                            flagView.setVisibility(View.VISIBLE);// 是否显示NEW的标志
                        } else {
                            flagView.setVisibility(View.GONE);// 是否显示NEW的标志
                        }

                        TextView topHintView = (TextView) helper.getView(R.id.item_book_shelf_stick_view);
                        topHintView.setVisibility(TextUtils.isEmpty(item.getStickTime()) ? View.GONE : View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
        }

        return holder;
    }

    /**
     * 根据不同的书籍类型标记不同的位置
     */
    @Override
    protected int itemViewType(int pos) {
        int type = 1;
        CollectBook item = getItem(pos);
        if (localMode) // 本地模式
        {
            if (AppConstants.TOP_BOOK_ID.equals(item.getCollectId()))// 填充位的原生广告
            {
                // Returns at once, so the type 1 ad slot, which has no edit box, is used when
                // isNew is false.
                return item.isNew() ? 2 : 1;
            } else {
                type = 3;// 书籍
            }
        } else // 云端模式
        {
            if (AppConstants.SECOND_BOOK_ID.equals(item.getCollectId())) // 导入书籍位
            {
                type = 4;
            } else {
                type = 5;
            }
        }
        return type;
    }

    /**
     * 释放广告
     */
    public void releaseAds() {
        // The controllers stay in the list after destroy, so a later pause or resume still reaches
        // them.
        for (ShelfAdController shelfAdManager : shelfAdManagers) {
            shelfAdManager.destroy();
        }
    }

    /**
     * 停止广告
     */
    public void pauseAds() {
        // Pauses every controller registered so far, including those of holders no longer on
        // screen.
        for (ShelfAdController shelfAdManager : shelfAdManagers) {
            shelfAdManager.pause();
        }
    }

    /**
     * 恢复广告
     */
    public void resumeAds() {
        // Resumes the same controllers that pauseAds paused.
        for (ShelfAdController shelfAdManager : shelfAdManagers) {
            shelfAdManager.resume();
        }
    }

    /************************* * 选择删除书籍的操作封装区域 **************************************/

    public List<CollectBook> getSelectedBooks() {
        // Builds a new list on each call, in the order the IDs were first put in the map.
        List<CollectBook> books = new ArrayList<>();
        for (Map.Entry<String, CollectBook> entry : selectedBooks.entrySet()) {
            books.add(entry.getValue());
        }
        return books;
    }

    public void clearSelection() {
        // Does not refresh, so check marks already drawn stay until the rows are rebound.
        selectedBooks.clear();
    }

    /**
     * 设置是否是编辑模式
     *
     * @param editMode 编辑模式标志
     */
    public void setEditMode(boolean editMode) {
        // Clears the selection both when entering and when leaving edit mode, then rebinds every
        // row so the boxes appear or vanish.
        this.editMode = editMode;
        selectedBooks.clear();
        notifyDataSetChanged();
    }

    /**
     * 是否是编辑模式
     *
     * @return 是否是编辑模式的标志
     */
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * 全部选择
     *
     * @return 书籍数量
     */
    public int selectAll() {
        try {
            // Acts as a toggle. Example: 8 cloud rows including SECOND_BOOK_ID with coverClosable
            // false gives 7 entries and lastSelectedCount 7, and the next call sees 7 and clears,
            // returning 0. Reaching 7 through single toggles also clears.
            if (selectedBooks.size() == lastSelectedCount) {
                selectedBooks.clear();
            } else {
                for (CollectBook collectBook : getAllData()) {
                    String collectId = collectBook.getCollectId();
                    // A special slot is selectable only when its ad carries the close flag:
                    // TOP_BOOK_ID in localMode and SECOND_BOOK_ID otherwise.
                    if ((localMode && AppConstants.TOP_BOOK_ID.equals(collectId) && !shelfNativeClosable) || (!localMode && AppConstants.SECOND_BOOK_ID.equals(collectId) && !coverClosable)) {
                        continue;
                    }
                    // put overwrites entries already present, so a partial selection is simply
                    // extended and never duplicated.
                    selectedBooks.put(collectId, collectBook);
                }
                lastSelectedCount = selectedBooks.size();
            }

            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return selectedBooks.size();
    }

    /**
     * 选中指定的项刷新
     *
     * @param position 选中指定的项
     * @return 书籍数量
     */
    public int toggleSelection(int position) {
        try {
            // position indexes the data list. If it is out of range, the catch leaves the map as
            // it was and returns its size.
            String id = getCollectIdAt(position);
            if (selectedBooks.containsKey(id)) {
                selectedBooks.remove(id);
            } else {
                selectedBooks.put(id, getItem(position));
            }

            // Adds the header count because the RecyclerView position is shifted by the headers
            // above the data rows.
            notifyItemChanged(getHeaderCount() + position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return selectedBooks.size();
    }

    /**
     * 获取指定项的ID号
     *
     * @param position 指定位置
     * @return 收藏书籍主键
     */
    private String getCollectIdAt(int position) {
        // Each selection key comes from here, so two items with the same collect ID share one
        // selection entry.
        return getItem(position).getCollectId();
    }


}
