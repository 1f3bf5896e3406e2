/*
 * Shows a ranking screen with two groups of fixed rank categories, tagged "man" and "lady", plus a
 * collapsible "more" list under each group. Each fixed row passes a localized title, a gender tag
 * and a rank tag through openRankCategory to AppHelper.openRankListWeek. Each "more" row fetches
 * its rank list through AppHelper the first time it is tapped and caches the result in manRanks or
 * womanRanks. Later taps toggle between filling and clearing the matching adapter, with no further
 * fetch. Tapping a rank inside an expanded list opens BookRankListActivity with a Classify built
 * from that rank.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.MoreRankAdapter;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.bean.Classify;
import com.tordetia.ebook.app.bean.Rank;
import com.tordetia.ebook.app.callback.ResultCallback;
import com.tordetia.ebook.app.helper.AppHelper;
import com.tordetia.ebook.app.helper.ImmersiveHelper;
import com.tordetia.ebook.app.ui.BaseFragment;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.widget.FullyLinearLayoutManager;
import com.tordetia.ebook.app.widget.ProgressWheel;

import java.util.List;

/**
 * 排行榜
 */
public class TopRankFragment extends BaseFragment
        implements Toolbar.OnMenuItemClickListener {


    private Toolbar toolbar;
    private ScrollView scrollView;

    private ImageView manMoreTag;
    private ImageView womanMoreTag;

    /**
     * Expansion state of each "more" list. It starts false, and every toggle call flips it. It
     * decides whether the next toggle fills or clears the adapter, and whether the up or down
     * arrow is shown.
     */
    private boolean manExpanded;
    private boolean womanExpanded;

    /**
     * Visible only while a fetch for the matching "more" list is in flight. Each fetch callback
     * hides it again, whatever the outcome.
     */
    private ProgressWheel manProgressWheel;
    private ProgressWheel womanProgressWheel;

    /**
     * Rank lists cached from a non-null fetch result. While one is null or empty, the next tap on
     * its "more" row fetches again; otherwise the cached list is reused.
     */
    private List<Rank> manRanks;
    private List<Rank> womanRanks;

    private RecyclerView manRecyclerView;
    private RecyclerView womanRecyclerView;

    private MoreRankAdapter manAdapter;
    private MoreRankAdapter womanAdapter;

    /**
     * One listener serves every clickable row and dispatches on the view id. A new row needs both
     * a case here and a setOnClickListener call in initViews, or its taps are ignored.
     */
    private OnSingleClickListener itemClickListener = new OnSingleClickListener() {
        @Override
        protected void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.fragment_top_man_hot:
                    openRankCategory(
                            ResourceUtils.getString(getActivity(), R.string.rank_category_hot),
                            "man",
                            "hot");
                    break;
                case R.id.fragment_top_man_finish:
                    openRankCategory(ResourceUtils
                                    .getString(getActivity(),
                                            R.string.rank_category_finish),
                            "man",
                            "over");
                    break;
                case R.id.fragment_top_man_collect:
                    openRankCategory(
                            ResourceUtils
                                    .getString(getActivity(),
                                            R.string.rank_category_collect),
                            "man",
                            "collect");
                    break;
                case R.id.fragment_top_man_recommend:
                    openRankCategory(
                            ResourceUtils
                                    .getString(getActivity(),
                                            R.string.rank_category_recommend),
                            "man",
                            "commend");
                    break;
                case R.id.fragment_top_man_new:
                    openRankCategory(
                            ResourceUtils.getString(getActivity(), R.string.rank_category_new),
                            "man",
                            "new");
                    break;
                case R.id.fragment_top_man_grade:
                    openRankCategory(
                            ResourceUtils.getString(getActivity(), R.string.rank_category_grade),
                            "man",
                            "vote");
                    break;
                case R.id.fragment_top_man_more:
                    // Fetches only when nothing usable is cached. An empty list also counts as
                    // nothing cached, so a tap after an empty load triggers a fresh fetch.
                    if (manRanks == null || manRanks.size() == 0) {
                        manProgressWheel.setVisibility(View.VISIBLE);
                        AppHelper.fetchManRankList(getActivity(), new ResultCallback() {
                            @Override
                            public void onResult(Object result) {
                                try {
                                    if (result != null) {
                                        // Unchecked cast that assumes the callback delivers a
                                        // List<Rank>. If it delivers another type, the catch below
                                        // swallows the exception, and the progress wheel is still
                                        // hidden afterwards.
                                        manRanks = (List<Rank>) result;
                                        // showManRanks fills the adapter, and the toggle then
                                        // flips the state. When manExpanded is false, as on a
                                        // first load, the toggle fills the adapter again, expands
                                        // the list and shows the up arrow.
                                        showManRanks(manRanks);
                                        toggleManRanks(manRanks);
                                    } else {
                                        // A null result is treated as a failed load. A toast is
                                        // shown and nothing is cached, so the next tap retries the
                                        // fetch.
                                        ToastUtils.show(getActivity(), ResourceUtils
                                                .getString(getActivity(),
                                                        R.string.tips_loadfaild_txt));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Runs after success, after a null result and after a swallowed
                                // exception alike.
                                manProgressWheel.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // With a cached list the tap only toggles, so repeated taps expand and
                        // collapse without any network call.
                        toggleManRanks(manRanks);
                    }
                    break;
                case R.id.fragment_top_woman_hot:
                    openRankCategory(
                            ResourceUtils.getString(getActivity(), R.string.rank_category_hot),
                            "lady",
                            "hot");
                    break;
                case R.id.fragment_top_woman_finish:
                    openRankCategory(
                            ResourceUtils.getString(getActivity(), R.string.rank_category_finish),
                            "lady",
                            "over");
                    break;
                case R.id.fragment_top_woman_collect:
                    openRankCategory(ResourceUtils
                                    .getString(getActivity(),
                                            R.string.rank_category_collect),
                            "lady",
                            "collect");
                    break;
                case R.id.fragment_top_woman_recommend:
                    openRankCategory(ResourceUtils
                                    .getString(getActivity(),
                                            R.string.rank_category_recommend),
                            "lady",
                            "commend");
                    break;
                case R.id.fragment_top_woman_new:
                    openRankCategory(
                            ResourceUtils.getString(getActivity(), R.string.rank_category_new),
                            "lady",
                            "new");
                    break;
                case R.id.fragment_top_woman_grade:
                    openRankCategory(
                            ResourceUtils.getString(getActivity(), R.string.rank_category_grade),
                            "lady",
                            "vote");
                    break;
                case R.id.fragment_top_woman_more:
                    if (womanRanks == null || womanRanks.size() == 0) {
                        womanProgressWheel.setVisibility(View.VISIBLE);
                        // Same flow as the man list, except that the data comes from
                        // fetchLadyRankList rather than fetchManRankList.
                        AppHelper.fetchLadyRankList(getActivity(), new ResultCallback() {
                            @Override
                            public void onResult(Object result) {
                                try {
                                    if (result != null) {
                                        womanRanks = (List<Rank>) result;
                                        // showWomanRanks also scrolls the page to its end after
                                        // filling the list.
                                        showWomanRanks(womanRanks);
                                        toggleWomanRanks(womanRanks);
                                    } else {
                                        ToastUtils.show(getActivity(), ResourceUtils
                                                .getString(getActivity(),
                                                        R.string.tips_loadfaild_txt));
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                womanProgressWheel.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        toggleWomanRanks(womanRanks);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Passes false for attachToRoot, so inflate returns the layout without adding it to
        // container.
        return inflater.inflate(R.layout.fragment_top_rank, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both init steps look views up through getView(), which works only once onCreateView has
        // returned the layout. initAdapters must run after initViews because it uses the
        // RecyclerViews that initViews finds.
        initViews();
        initAdapters();
    }

    private void initViews() {
        toolbar = (Toolbar) getView().findViewById(R.id.fragment_rank_list_toolbar);
        // Clears the title, so the toolbar shows only its inflated menu.
        toolbar.setTitle("");
        toolbar.inflateMenu(R.menu.toolbar_menu_public);
        toolbar.setOnMenuItemClickListener(this);

        scrollView = (ScrollView) getView().findViewById(R.id.fragment_top_rank_scrollview);

        manMoreTag = (ImageView) getView().findViewById(R.id.fragment_top_man_more_tag_view);
        manProgressWheel = (ProgressWheel) getView().findViewById(R.id.fragment_top_man_more_progress_view);
        manRecyclerView = (RecyclerView) getView().findViewById(R.id.fragment_top_man_recyclerview);
        manRecyclerView.setHasFixedSize(true);
        manRecyclerView
                .setLayoutManager(new FullyLinearLayoutManager(getActivity()));

        womanMoreTag = (ImageView) getView().findViewById(R.id.fragment_top_woman_more_tag_view);
        womanProgressWheel = (ProgressWheel) getView().findViewById(R.id.fragment_top_woman_more_progress_view);
        womanRecyclerView = (RecyclerView) getView().findViewById(R.id.fragment_top_woman_recyclerview);
        womanRecyclerView.setHasFixedSize(true);
        womanRecyclerView
                .setLayoutManager(new FullyLinearLayoutManager(getActivity()));

        // Wires every fixed category row and both "more" rows to the shared listener that
        // dispatches by id.
        getView().findViewById(R.id.fragment_top_man_hot)
                .setOnClickListener(itemClickListener);
        getView().findViewById(R.id.fragment_top_man_recommend)
                .setOnClickListener(itemClickListener);
        getView().findViewById(R.id.fragment_top_man_finish)
                .setOnClickListener(itemClickListener);
        getView().findViewById(R.id.fragment_top_man_collect)
                .setOnClickListener(itemClickListener);
        getView().findViewById(R.id.fragment_top_man_new)
                .setOnClickListener(itemClickListener);
        getView().findViewById(R.id.fragment_top_man_grade)
                .setOnClickListener(itemClickListener);
        getView().findViewById(R.id.fragment_top_man_more)
                .setOnClickListener(itemClickListener);

        getView().findViewById(R.id.fragment_top_woman_hot)
                .setOnClickListener(itemClickListener);
        getView().findViewById(R.id.fragment_top_woman_recommend)
                .setOnClickListener(itemClickListener);
        getView().findViewById(R.id.fragment_top_woman_finish)
                .setOnClickListener(itemClickListener);
        getView().findViewById(R.id.fragment_top_woman_collect)
                .setOnClickListener(itemClickListener);
        getView().findViewById(R.id.fragment_top_woman_new)
                .setOnClickListener(itemClickListener);
        getView().findViewById(R.id.fragment_top_woman_grade)
                .setOnClickListener(itemClickListener);
        getView().findViewById(R.id.fragment_top_woman_more)
                .setOnClickListener(itemClickListener);
    }


    private void initAdapters() {
        manAdapter = new MoreRankAdapter(getActivity());
        manRecyclerView.setAdapter(manAdapter);
        manAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // The position comes from the adapter, so it indexes whatever list is currently
                // shown. The item is cast to Rank.
                Rank rank = manAdapter.getItem(position);
                // Man-list ranks pass category type 19 and woman-list ranks pass 20. This value is
                // the only thing that separates the two when BookRankListActivity is opened.
                openBookRankList(19, rank);
            }
        });

        womanAdapter = new MoreRankAdapter(getActivity());
        womanRecyclerView.setAdapter(womanAdapter);
        womanAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                Rank rank = womanAdapter.getItem(position);
                openBookRankList(20, rank);
            }
        });
    }

    /**
     * 打开书籍排行榜列表
     *
     * @param categoryType 排行榜类型
     * @param rank         排行榜
     */
    private void openBookRankList(int categoryType, Rank rank) {
        // Copies the category type and the rank's name and id into a Classify. The Classify is
        // sent under the extra key "Classify", so putExtra needs it to be Serializable or
        // Parcelable.
        Classify classify = new Classify();
        classify.setCategoryType(categoryType);
        classify.setName(rank.getName());
        classify.setId(rank.getId());
        Intent intent = new Intent(getActivity(), BookRankListActivity.class);
        intent.putExtra("Classify", classify);
        // The activity is started through ActivityNavigator rather than by calling startActivity
        // directly.
        ActivityNavigator
                .getInstance()
                .startActivity(getActivity(),
                        intent);
    }

    /**
     * No event messages are handled by this fragment.
     */
    @Override
    protected void onEventCallback(EventMessage msg) {

    }


    private void showManRanks(List<Rank> ranks) {
        // Clears the adapter before adding the new ranks, so a repeated fill replaces the rows
        // instead of appending them.
        manAdapter.clear();
        manAdapter.addAll(ranks);
        manAdapter.notifyDataSetChanged();
    }


    private void showWomanRanks(List<Rank> ranks) {
        womanAdapter.clear();
        womanAdapter.addAll(ranks);
        womanAdapter.notifyDataSetChanged();
        // Each fill of the woman list also scrolls the page to its end.
        scrollToBottom();
    }

    private void scrollToBottom() {
        // post defers the scroll until after the pending layout pass. This lets fullScroll measure
        // the ScrollView's content after the adapter change.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * 打开排行榜分类页面
     *
     * @param title   标题
     * @param gender  性别
     * @param rankTag 排行榜类型标签
     */
    private void openRankCategory(String title, String gender, String rankTag) {
        // A thin wrapper, so every fixed-category case shares one call to
        // AppHelper.openRankListWeek.
        AppHelper.openRankListWeek(getActivity(), title, gender, rankTag);
    }

    /**
     * 切换排行榜展开状态
     */
    private void toggleManRanks(List<Rank> ranks) {
        // Expanding fills the adapter from ranks, and collapsing only clears the adapter. The
        // cached list is kept, so expanding again reuses it. The flag flips last, after the branch
        // it chose.
        if (manExpanded == false) {
            showManRanks(ranks);
            manMoreTag.setImageResource(R.drawable.sjxq_up_arrow);
        } else {
            manAdapter.clear();
            manAdapter.notifyDataSetChanged();
            manMoreTag.setImageResource(R.drawable.sjxq_down_arrow);
        }
        manExpanded = !manExpanded;
    }

    /**
     * 切换排行榜展开状态
     */
    private void toggleWomanRanks(List<Rank> ranks) {
        if (womanExpanded == false) {
            showWomanRanks(ranks);
            womanMoreTag.setImageResource(R.drawable.sjxq_up_arrow);
        } else {
            womanAdapter.clear();
            womanAdapter.notifyDataSetChanged();
            // Collapsing the woman list also scrolls to the end, just as expanding it does through
            // showWomanRanks.
            scrollToBottom();
            womanMoreTag.setImageResource(R.drawable.sjxq_down_arrow);
        }
        womanExpanded = !womanExpanded;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            // search
            case R.id.activity_public_toolbar_search:
                // The search menu item opens search through ImmersiveHelper; any other item does
                // nothing here.
                ImmersiveHelper.openSearch(getContext());
                break;
            default:
                break;
        }
        // The value returned is whatever super.onOptionsItemSelected reports for the item, after
        // the switch has run.
        return super.onOptionsItemSelected(item);
    }

}
