/*
 * Tests the book city, category, rank, search and discover screens against the ServerTest server,
 * asserting the book names, ids and counts its responses yield. The helpers host a fragment in a
 * bare AppCompatActivity, dig the RecyclerView out of an EasyRecyclerView, scroll a row into a
 * bound holder, and read adapter contents as names or as a string of view types. Navigation is
 * checked by reading the intents queued on the host's shadow. BookManager's gender selection is a
 * singleton shared between tests, and tests that change it select true again. Search history
 * persists between search screens.
 */
package com.tordetia.ebook.app;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.Classify;
import com.tordetia.ebook.app.ui.activity.BookClassifyActivity;
import com.tordetia.ebook.app.ui.activity.BookDetailActivity;
import com.tordetia.ebook.app.ui.activity.BookListCategoryActivity;
import com.tordetia.ebook.app.ui.activity.TopRankFragment;
import com.tordetia.ebook.app.ui.activity.BookRankListActivity;
import com.tordetia.ebook.app.ui.activity.BookSearchActivity;
import com.tordetia.ebook.app.ui.activity.RankListWeekActivity;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.ui.shelf.BookCityFragment;
import com.tordetia.ebook.app.ui.shelf.DiscoverFragment;
import com.tordetia.ebook.app.widget.browse.ProgressBarWebView;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Book city, category books, rank page and lists, search and discover, run against the stand-in server. */
public class CityTest extends ServerTest {

    /**
     * commitNow makes the fragment's view exist by the time this returns, so callers can read
     * fragment.getView() at once.
     */
    private static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    private static RecyclerView list(View root) {
        // The screens put their lists inside an EasyRecyclerView under R.id.easy_recyclerview; the
        // inner RecyclerView holds the adapter.
        return ((EasyRecyclerView) root.findViewById(R.id.easy_recyclerview)).getRecyclerView();
    }

    /** The laid-out view of a row, scrolled into sight. */
    private static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        return until(() -> {
            // The holder exists only after a layout pass has bound that position, so until keeps
            // getting null until then.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(RecyclerView list) {
        // The cast assumes the list's adapter is a RecyclerArrayAdapter of Book; names come from
        // getCount and getItem in adapter order.
        RecyclerArrayAdapter<Book> adapter = (RecyclerArrayAdapter<Book>) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).getName());
        return names;
    }

    /**
     * Each view type is appended as digits, so a character index equals an adapter position only
     * while every type is a single digit.
     */
    private static String rowTypes(RecyclerView.Adapter<?> adapter) {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) types.append(adapter.getItemViewType(i));
        return types.toString();
    }

    @Test
    public void bookCityShowsThePortalOfTheGenderAndOpensCategoryAndBook() throws Exception {
        BookManager.getInstance().selectGender(true);
        BookCityFragment fragment = new BookCityFragment();
        AppCompatActivity host = host(fragment);
        RecyclerView list = list(fragment.getView());
        until(() -> list.getAdapter().getItemCount() > 0);
        // Title, three grid books, one tab row, the book list card, (the banner while its ad is on), title, three list books.
        String banner = AdConfigManager.getInstance().isBannerBsHome2Shown() ? "6" : "";
        // Without the banner this expects "1222451333"; with it, "12224561333". Either way the
        // type-4 tab row sits at position 4.
        assertEquals("122245" + banner + "1333", rowTypes(list.getAdapter()));

        // Position 4 is the type-4 tab row and position 1 is the first grid book.
        View tabs = row(list, 4);
        assertEquals("玄幻", text(tabs, R.id.item_view_category_tab_one));
        assertEquals("武侠", text(tabs, R.id.item_view_category_tab_two));
        assertTrue(tabs.findViewById(R.id.item_view_category_tab_one).performClick());
        Intent category = shadowOf(host).getNextStartedActivity();
        assertEquals(BookListCategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("玄幻", category.getStringExtra("title"));
        // The tab's categoryId "1" pairs with 玄幻, the first category of this gender.
        assertEquals("1", category.getStringExtra("categoryId"));

        View grid = row(list, 1);
        assertEquals("星河剑歌", text(grid, R.id.item_simple_book_name_txt));
        grid.performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", ((Book) detail.getSerializableExtra("book")).getId());

        // A gender switch and refresh() bring the lady portal with its own categories.
        BookManager.getInstance().selectGender(false);
        fragment.refresh();
        // The lady portal's prefix "12245" has one grid-type row fewer, which moves its tab row to
        // position 3.
        assertTrue(until(() -> rowTypes(list.getAdapter()).startsWith("12245")));
        View ladyTabs = row(list, 3);
        assertEquals("言情", text(ladyTabs, R.id.item_view_category_tab_one));
        assertEquals("都市", text(ladyTabs, R.id.item_view_category_tab_two));
        // Selecting true again keeps the singleton's gender from leaking into later tests.
        BookManager.getInstance().selectGender(true);
    }

    @Test
    public void theCategoryRowLeadsToEveryCategoryOfTheGenderWithItsCount() throws Exception {
        BookManager.getInstance().selectGender(true);
        BookCityFragment fragment = new BookCityFragment();
        AppCompatActivity host = host(fragment);
        RecyclerView city = list(fragment.getView());
        // Waits for a type-4 row to exist, then finds its position with indexOf, so the banner
        // row's presence doesn't matter.
        assertTrue(until(() -> rowTypes(city.getAdapter()).contains("4")));
        row(city, rowTypes(city.getAdapter()).indexOf('4')).findViewById(R.id.item_view_category_more).performClick();
        Intent all = shadowOf(host).getNextStartedActivity();
        assertEquals(BookClassifyActivity.class.getName(), all.getComponent().getClassName());

        BookClassifyActivity screen = Robolectric.buildActivity(BookClassifyActivity.class, all).setup().get();
        RecyclerView classifies = list(screen.getWindow().getDecorView());
        // The count must be exactly 5, the number of categories for this gender, before rows are
        // read.
        assertTrue(until(() -> classifies.getAdapter().getItemCount() == 5));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            View row = row(classifies, i);
            // Name and count are joined with no separator, so 玄幻 with two books reads "玄幻2".
            shown.add(text(row, R.id.item_book_classify_name_txt) + text(row, R.id.item_book_classify_count_txt));
        }
        assertEquals("[玄幻2, 武侠0, 科幻0, 悬疑0, 历史1]", shown.toString());
        // Position 4 is 历史, the last of the five.
        row(classifies, 4).performClick();
        Intent category = shadowOf(screen).getNextStartedActivity();
        assertEquals("历史", category.getStringExtra("title"));
        BookListCategoryActivity books = Robolectric.buildActivity(BookListCategoryActivity.class, category).setup().get();
        ViewPager pager = books.findViewById(R.id.book_list_viewpager);
        // Waits until the first page's fragment has a view before reading its list.
        View hot = until(() -> ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView());
        // 历史 holds a single book, so the hot page lists exactly that one name.
        assertTrue(until(() -> names(list(hot)).equals(Arrays.asList("长安夜话"))));
    }

    @Test
    public void categoryBooksShowFourTabsPagingThatCategory() throws Exception {
        // These are the same extras the book city's category tab produced for 玄幻.
        Intent intent = new Intent().putExtra("title", "玄幻").putExtra("categoryId", "1");
        // setClassName gives the hand-made intent an explicit component in the app's package.
        BookListCategoryActivity activity = Robolectric.buildActivity(BookListCategoryActivity.class,
                intent.setClassName("com.tordetia.ebook.app", BookListCategoryActivity.class.getName())).setup().get();
        TabLayout tabs = activity.findViewById(R.id.book_list_tablayout);
        assertEquals(4, tabs.getTabCount());
        ViewPager pager = activity.findViewById(R.id.book_list_viewpager);

        // The page at index 0 is the hot list, where these two books lead in this order.
        View hot = until(() -> ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView());
        assertTrue(until(() -> names(list(hot)).size() >= 2));
        List<String> names = names(list(hot));
        assertEquals("星河剑歌", names.get(0));
        assertEquals("剑来长风", names.get(1));

        // No finished book in this category: the over tab says so.
        View over = until(() -> ((FragmentPagerAdapter) pager.getAdapter()).getItem(3).getView());
        assertTrue(until(() -> over.findViewById(R.id.book_list_empty_txt).getVisibility() == View.VISIBLE));
        assertEquals("暂无书籍", text(over, R.id.book_list_empty_txt));
        assertEquals(0, names(list(over)).size());
    }

    @Test
    public void rankPageOpensFixedRanksMoreRanksAndSearch() throws Exception {
        TopRankFragment fragment = new TopRankFragment();
        AppCompatActivity host = host(fragment);
        View root = fragment.getView();

        // The fixed new-book rank for men starts the weekly rank screen with category man and type
        // new.
        root.findViewById(R.id.fragment_top_man_new).performClick();
        Intent week = shadowOf(host).getNextStartedActivity();
        assertEquals(RankListWeekActivity.class.getName(), week.getComponent().getClassName());
        assertEquals("新书排行", week.getStringExtra("title"));
        assertEquals("man", week.getStringExtra("category"));
        assertEquals("new", week.getStringExtra("type"));

        settle(600);
        RecyclerView more = root.findViewById(R.id.fragment_top_woman_recyclerview);
        root.findViewById(R.id.fragment_top_woman_more).performClick();
        // The women's more-ranks list fills with two ranks only after the click.
        assertTrue(until(() -> more.getAdapter().getItemCount() == 2));
        row(more, 0).performClick();
        Intent rank = shadowOf(host).getNextStartedActivity();
        assertEquals(BookRankListActivity.class.getName(), rank.getComponent().getClassName());
        // The rank screen receives the whole Classify as a serializable extra under the key
        // "Classify".
        Classify classify = (Classify) rank.getSerializableExtra("Classify");
        assertEquals("言情榜", classify.getName());
        assertEquals("3", classify.getId());
        assertEquals(20, classify.getCategoryType());

        Toolbar toolbar = root.findViewById(R.id.fragment_rank_list_toolbar);
        // performIdentifierAction with flags 0 runs the search item's handler as a tap would.
        toolbar.getMenu().performIdentifierAction(R.id.activity_public_toolbar_search, 0);
        assertEquals(BookSearchActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreRanksAreFetchedOnceThenOnlyToggled() throws Exception {
        TopRankFragment fragment = new TopRankFragment();
        host(fragment);
        View root = fragment.getView();
        RecyclerView more = root.findViewById(R.id.fragment_top_man_recyclerview);
        root.findViewById(R.id.fragment_top_man_more).performClick();
        // The first expand fetches, so the test waits for the five ranks to arrive.
        assertTrue(until(() -> more.getAdapter().getItemCount() == 5));
        settle(600);
        root.findViewById(R.id.fragment_top_man_more).performClick();
        // Collapsing is synchronous: the count is asserted right after the click with no wait.
        assertEquals(0, more.getAdapter().getItemCount());
        settle(600);
        // Expanding again is immediate: the list kept from the first fetch is shown, nothing is asked.
        root.findViewById(R.id.fragment_top_man_more).performClick();
        assertEquals(5, more.getAdapter().getItemCount());
    }

    @Test
    public void rankListsShowTheBooksOfTheirRank() throws Exception {
        // Same extras the fixed rank entries put on their intents; hot is the rank type here.
        Intent intent = new Intent().putExtra("title", "热门排行").putExtra("category", "man").putExtra("type", "hot");
        RankListWeekActivity week = Robolectric.buildActivity(RankListWeekActivity.class,
                intent.setClassName("com.tordetia.ebook.app", RankListWeekActivity.class.getName())).setup().get();
        RecyclerView weekList = list(week.getWindow().getDecorView());
        assertTrue(until(() -> names(weekList).size() == 3));
        assertEquals("[星河剑歌, 剑来长风, 长安夜话]", names(weekList).toString());
        for (int i = 0; i < 3; i++) {
            // The rank badge shows the 1-based position, so the first row reads "1".
            assertEquals(String.valueOf(i + 1), text(row(weekList, i), R.id.item_book_rank_view));
        }

        // Built by hand with the same id, name and type that the rank page's intent carried.
        Classify classify = new Classify();
        classify.setId("3");
        classify.setName("言情榜");
        classify.setCategoryType(20);
        Intent rankIntent = new Intent().putExtra("Classify", classify)
                .setClassName("com.tordetia.ebook.app", BookRankListActivity.class.getName());
        BookRankListActivity rank = Robolectric.buildActivity(BookRankListActivity.class, rankIntent).setup().get();
        RecyclerView rankList = list(rank.getWindow().getDecorView());
        assertTrue(until(() -> names(rankList).size() == 1));
        assertEquals("花间小筑", names(rankList).get(0));
    }

    /**
     * Types the keyword and presses the search button; results arrive asynchronously, so callers
     * wait on the list.
     */
    private static void search(BookSearchActivity activity, String keyword) {
        ((TextView) activity.findViewById(R.id.search_input_et)).setText(keyword);
        activity.findViewById(R.id.search_bt).performClick();
    }

    @Test
    public void searchFindsBooksByAuthorOrNoneAndOpensAResult() throws Exception {
        BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
        RecyclerView results = list(activity.getWindow().getDecorView());
        // An author's name matches that author's two books.
        search(activity, "林远舟");
        assertTrue(until(() -> names(results).size() == 2));
        assertEquals("[星河剑歌, 长安夜话]", names(results).toString());
        assertEquals(View.GONE, activity.findViewById(R.id.search_result_empty_txt).getVisibility());
        // Position 1 is 长安夜话, whose id is 1002.
        row(results, 1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", ((Book) detail.getSerializableExtra("book")).getId());

        // A keyword that matches nothing empties the list and shows the empty text.
        search(activity, "无此书");
        assertTrue(until(() -> activity.findViewById(R.id.search_result_empty_txt).getVisibility() == View.VISIBLE));
        assertEquals(0, names(results).size());
    }

    @Test
    public void searchRefusesAnEmptyKeywordAndKeepsAndClearsTheHistory() throws Exception {
        BookSearchActivity first = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
        // A whitespace-only keyword is refused with a toast, and the result layout stays hidden.
        search(first, "  ");
        assertEquals("请输入书名或作者", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, first.findViewById(R.id.search_result_layout).getVisibility());
        search(first, "剑");
        search(first, "苏晚晴");

        // A new search screen shows the keywords kept, newest first, until cleared.
        BookSearchActivity second = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
        RecyclerView history = second.findViewById(R.id.search_history_recyclerview);
        @SuppressWarnings("unchecked")
        RecyclerArrayAdapter<String> kept = (RecyclerArrayAdapter<String>) history.getAdapter();
        // Only the two accepted searches were kept, newest first; the refused whitespace keyword
        // is not among them.
        assertEquals("[苏晚晴, 剑]", kept.getAllData().toString());
        second.findViewById(R.id.search_history_clear_bt).performClick();
        assertEquals(0, kept.getCount());
        assertEquals(View.VISIBLE, second.findViewById(R.id.search_history_empty_txt).getVisibility());
        // A third screen starts empty, so clearing removed the stored history and not just the
        // adapter's rows.
        BookSearchActivity third = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
        assertEquals(0, ((RecyclerArrayAdapter<?>) ((RecyclerView) third.findViewById(R.id.search_history_recyclerview)).getAdapter()).getCount());
    }

    @Test
    public void discoverShowsTheRemoteTitleIconAndPage() throws Exception {
        // The ad config is loaded through a bare activity before the fragment exists. The callback
        // flags completion, and await blocks until then.
        AppCompatActivity loader = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        AdConfigManager.getInstance().loadAds(loader, adSwitch -> loaded.set(true));
        await(loaded);

        DiscoverFragment fragment = new DiscoverFragment();
        host(fragment);
        View root = fragment.getView();
        assertEquals("发现", text(root, R.id.fragment_discover_title_txt));
        ImageView icon = root.findViewById(R.id.fragment_discover_icon_image);
        // getCreatedFromResId shows which drawable resource the icon was inflated from.
        assertEquals(R.drawable.main_tab_discover_selected, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ProgressBarWebView web = root.findViewById(R.id.fragment_discover_webview);
        // The web view's last loaded URL must sit under the server's base URL, at the discover
        // page path.
        assertEquals(server.baseUrl() + "/discover/index.html", shadowOf(web.getWebView()).getLastLoadedUrl());
    }
}
