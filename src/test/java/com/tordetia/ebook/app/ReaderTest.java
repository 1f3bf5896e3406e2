/*
 * Tests drive the reader screens end to end under Robolectric, against the stub server that
 * ServerTest starts and whose address the app reads from the ebook.server property. Helpers save
 * shelf rows through LitePal or write GBK text files. They open BookReadActivity with a book extra
 * and then pump the main looper with until and settle until pages, dialogs or toasts appear. State
 * shared between tests lives in the ReaderSettings, BookManager and PreferenceHelper singletons,
 * so defaults resets them before each test. Tests that need a failed load point ebook.server at a
 * dead port and restore it in a finally block, so later steps and tests reach the server again.
 */
package com.tordetia.ebook.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordetia.ebook.app.adapter.ReadChapterAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.BookMark;
import com.tordetia.ebook.app.bean.ChapterBean;
import com.tordetia.ebook.app.bean.ChapterSource;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.bean.Footprint;
import com.tordetia.ebook.app.bean.ReadFont;
import com.tordetia.ebook.app.helper.ChapterManager;
import com.tordetia.ebook.app.net.manager.PathManager;
import com.tordetia.ebook.app.tts.SpeechPluginManager;
import com.tordetia.ebook.app.ui.activity.BookNovelDirActivity;
import com.tordetia.ebook.app.ui.activity.ReadFontActivity;
import com.tordetia.ebook.app.ui.book.BookFilePath;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.ui.book.BookMoreSetActivity;
import com.tordetia.ebook.app.ui.book.BookPageCache;
import com.tordetia.ebook.app.ui.book.BookReadActivity;
import com.tordetia.ebook.app.ui.book.BookReadEndActivity;
import com.tordetia.ebook.app.ui.book.ReaderSettings;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.widget.BookPageTextView;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader's jobs (issue 8) and the rules they rest on: chapter split, page cutter, progress. */
@Config(shadows = ReaderTest.WrappingPaint.class)
public class ReaderTest extends ServerTest {

    /** Robolectric's Paint measures a character as one unit but never breaks a line; this one breaks at the width. */
    @Implements(Paint.class)
    public static class WrappingPaint extends ShadowPaint {
        /**
         * The count that fits is the width truncated to an int, capped at the text length. For
         * example, a width of 10.5 over a 30-character string gives 10, and over a 4-character
         * string gives 4. The direction and bidi arguments are ignored, so breaking works the same
         * from either end.
         */
        @Implementation
        protected static int nBreakText(long paint, String text, boolean forwards, float maxWidth, int bidi, float[] measured) {
            int count = Math.min(text.length(), (int) maxWidth);
            // Callers may pass null when they want only the count. Otherwise the first slot gets
            // the width used, which equals the count under the one-unit measure.
            if (measured != null) {
                measured[0] = count;
            }
            return count;
        }
    }

    /** Settings live in singletons across tests. */
    @Before
    public void defaults() {
        // Font size 18 is the baseline that the font test counts from: three presses of the
        // bigger-font button give 21.
        ReaderSettings.getInstance().setFontSize(18);
        ReaderSettings.getInstance().setFontPath("");
        BookManager.getInstance().setVolumeFlipPage(false);
        // Removing the selected font URL keeps a font chosen in one test from reaching the reader
        // in the next.
        PreferenceHelper.getInstance().remove("refresh_read_font_url");
    }

    /**
     * Collect id 1001 is the book the stub server answers for. An empty readChapterId opens the
     * reader at 第一章, as the first test shows.
     */
    private static CollectBook shelfBook(String readChapterId) {
        CollectBook book = new CollectBook();
        book.setCollectId("1001");
        book.setName("星河剑歌");
        book.setReadChapterId(readChapterId);
        book.save();
        return book;
    }

    /** A local text file in GBK on the shelf, as the import puts it there (fileType 1, the path as icon). */
    private static CollectBook localBook(String id, String text) throws Exception {
        // The file is named after the id in the app's files directory. Its bytes are GBK, so the
        // reader must decode that charset to find the headings again.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), id + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("GBK"));
        }
        CollectBook book = new CollectBook();
        book.setCollectId(id);
        book.setName(id);
        book.setIcon(file.getAbsolutePath());
        book.setFileType(1);
        book.save();
        return book;
    }

    private static CollectBook shelfRow(String id) {
        // The row is read back from the database rather than taken from the saved object, so
        // assertions see what the app itself wrote.
        return DataSupport.where("collectId = ?", id).findFirst(CollectBook.class);
    }

    /**
     * Each paragraph carries its index, so every line differs and a lost or repeated line changes
     * the joined text. For 600 paragraphs the lengths are 20, 21 and 22 characters for one-, two-
     * and three-digit indexes: 10×20 + 90×21 + 500×22 = 13090 characters.
     */
    private static String paragraphs(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append("　　少年背着断剑走过青石长阶，第").append(i).append("段。\n");
        }
        return text.toString();
    }

    private static List<String> chapterNames(String novelId) {
        // Newlines are stripped, so a heading that keeps its line break still compares equal to
        // the expected name.
        return DataSupport.where("novelId = ?", novelId).find(ChapterBean.class).stream()
                .map(chapter -> chapter.getName().replace("\n", "")).collect(Collectors.toList());
    }

    /** The chapters ChapterManager makes of the text, called as the reader calls it. */
    private static List<String> split(String id, String text) throws Exception {
        // The id serves as both the novel id and the book name, so chapterNames finds the rows
        // under the same id afterwards.
        ChapterManager.getInstance().loadChapters(id, localBook(id, text).getIcon(), id, "5");
        return chapterNames(id);
    }

    private static String chapterText(String novelId, String chapterId) throws Exception {
        // Chapter files are decoded as UTF-8, whatever charset the source file had.
        return new String(Files.readAllBytes(new File(BookFilePath.getBookFilePath(novelId, "1", chapterId)).toPath()), "UTF-8");
    }

    private static BookReadActivity open(String extra, Serializable value) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReadActivity.class).putExtra(extra, value);
        // setup takes the activity through create, start and resume. The wait for the first page,
        // plus 200 ms, lets the asynchronous chapter load and layout finish before a test reads
        // the views.
        BookReadActivity reader = Robolectric.buildActivity(BookReadActivity.class, intent).setup().get();
        until(() -> pages(reader).getItemCount() > 0);
        settle(200);
        return reader;
    }

    private static RecyclerView list(Activity activity, int id) {
        View view = activity.findViewById(id);
        // EasyRecyclerView wraps its RecyclerView, so the inner one is returned. Any other view is
        // cast directly.
        return view instanceof EasyRecyclerView ? ((EasyRecyclerView) view).getRecyclerView() : (RecyclerView) view;
    }

    static ReadChapterAdapter pages(Activity reader) {
        // Each adapter item is a page, and getValues holds its lines. The tests use its size as
        // the line count and its first entry to spot the LOAD_FAILED marker.
        return (ReadChapterAdapter) list(reader, R.id.book_read_pager).getAdapter();
    }

    private static View row(RecyclerView list, int position) throws Exception {
        settle(100);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so the
        // short settle first lets layout place the row.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The page in view: its chapter name and page number as drawn ("第一章 断剑 1/2"). */
    static String shown(Activity reader) throws Exception {
        RecyclerView pager = list(reader, R.id.book_read_pager);
        settle(100);
        // The first visible item is the page in view. Newlines are dropped from the drawn name
        // before the page text such as "1/2" is added.
        View page = row(pager, ((LinearLayoutManager) pager.getLayoutManager()).findFirstVisibleItemPosition());
        return text(page, R.id.book_read_chapter_name_txt).replace("\n", "") + " "
                + ((BookPageTextView) page.findViewById(R.id.book_read_slide_page_txt)).getPageText();
    }

    /** A tap on the page at the share of its width: the sides turn pages, the middle opens the menu. */
    static void tap(Activity reader, float share) throws Exception {
        RecyclerView pager = list(reader, R.id.book_read_pager);
        // A share of 0.9 lands on the right side, which turns forward, and 0.5 lands in the
        // middle, which opens the menu. The height is halved so the tap hits the middle band.
        float x = pager.getWidth() * share, y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart read as a plain tap, not a long press or a
        // drag.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(200);
    }

    /** Click handlers ignore repeat clicks within 500 ms of real time. */
    private static void click(View view) throws Exception {
        // Sleeping past the 500 ms window keeps this click from being dropped as a repeat of the
        // one before.
        Thread.sleep(550);
        view.performClick();
        settle(100);
    }

    @Test
    public void shelfBookTurnsPagesChapterAfterChapterToTheEndScreen() throws Exception {
        // The book starts on the first chapter, and its file is cached under book 1001, chapter
        // 100101.
        BookReadActivity reader = open("collectBook", shelfBook(""));
        assertEquals("第一章 断剑 1/1", shown(reader));
        assertTrue(BookFilePath.hasChapter("1001", "100101"));

        // A chapter's last page loads the next chapter behind it; a tap on the right third turns to it.
        assertTrue(until(() -> pages(reader).getItemCount() == 2));
        tap(reader, 0.9f);
        assertEquals("第二章 夜半剑鸣 1/1", shown(reader));
        assertTrue(until(() -> pages(reader).getItemCount() == 3));
        // Turning into a chapter stores it as the read chapter on the shelf row at once.
        assertEquals("100102", shelfRow("1001").getReadChapterId());
        Footprint footprint = DataSupport.findFirst(Footprint.class);
        assertEquals("星河剑歌 第二章 夜半剑鸣", footprint.getName() + " " + footprint.getContent());
        // Only one footprint row exists although two chapters have been shown.
        assertEquals(1, DataSupport.findAll(Footprint.class).size());

        // Past the last page: the end screen with the book-list card and the grid; volume-up closes it.
        for (int i = 0; i < 5 && shadowOf(reader).peekNextStartedActivity() == null; i++) {
            tap(reader, 0.9f);
        }
        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(BookReadEndActivity.class.getName(), next.getComponent().getClassName());
        // Reaching the end screen leaves the third chapter as the read chapter.
        assertEquals("100103", shelfRow("1001").getReadChapterId());
        BookReadEndActivity end = Robolectric.buildActivity(BookReadEndActivity.class, next).setup().get();
        assertTrue(until(() -> end.findViewById(R.id.booklist_layout).isShown()));
        assertFalse(text(end.getWindow().getDecorView(), R.id.item_book_city_blist_name).isEmpty());
        assertTrue(list(end, R.id.easy_recyclerview).getAdapter().getItemCount() > 1);
        // The end screen handles volume-up itself and finishes.
        end.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(end.isFinishing());
    }

    @Test
    public void failedLoadShowsTheReloadViewAndReloadBringsThePages() throws Exception {
        Book book = new Book();
        book.setId("1002");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReadActivity.class).putExtra("book", book);
        // Nothing listens on port 1 of the loopback address, so the first load fails quickly. The
        // finally block restores the server for the reload and for later tests, even if the wait
        // fails.
        System.setProperty("ebook.server", "http://127.0.0.1:1");
        BookReadActivity reader = Robolectric.buildActivity(BookReadActivity.class, intent).setup().get();
        try {
            assertTrue(until(() -> reader.findViewById(R.id.book_read_reload_layout).isShown()));
        } finally {
            System.setProperty("ebook.server", server.baseUrl());
        }
        // The reload runs after the address is restored, so it reaches the server.
        click(reader.findViewById(R.id.book_read_reload_bt));
        assertTrue(until(() -> pages(reader).getItemCount() > 0));
        assertFalse(reader.findViewById(R.id.book_read_reload_layout).isShown());
        assertTrue(shown(reader).startsWith("第一章 更鼓 1/"));

        // A local book whose file is gone fails again on reload, instead of waiting on the first load.
        CollectBook gone = localBook("gone", "");
        // The row is saved first and the file deleted afterwards, so the shelf points at a path
        // that no longer exists.
        new File(gone.getIcon()).delete();
        intent = new Intent(RuntimeEnvironment.getApplication(), BookReadActivity.class).putExtra("collectBook", gone);
        BookReadActivity local = Robolectric.buildActivity(BookReadActivity.class, intent).setup().get();
        assertTrue(until(() -> local.findViewById(R.id.book_read_reload_layout).isShown()));
        click(local.findViewById(R.id.book_read_reload_bt));
        // The reload view must come back after the reload button hides it, proving the second
        // attempt fails too.
        assertTrue(until(() -> local.findViewById(R.id.book_read_reload_layout).isShown()));
    }

    /** 换源 from the menu: the list of sites the server names for the chapter. */
    private static RecyclerView sources(BookReadActivity reader) throws Exception {
        // The middle tap opens the menu, and the source button opens a dialog whose content holds
        // the site list as its first child. until retries while no dialog or content exists yet.
        tap(reader, 0.5f);
        click(reader.findViewById(R.id.book_read_source_bt));
        return until(() -> {
            View content = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
            return content == null ? null : (RecyclerView) ((ViewGroup) content).getChildAt(0);
        });
    }

    @Test
    public void changeSourceLoadsTheChapterFromThePickedSiteOrShowsItsReloadView() throws Exception {
        BookReadActivity reader = open("collectBook", shelfBook(""));
        RecyclerView sites = sources(reader);
        assertEquals(2, sites.getAdapter().getItemCount());
        assertEquals("书友镜像站", ((ChapterSource) ((RecyclerArrayAdapter<?>) sites.getAdapter()).getItem(1)).getWebName());
        assertEquals("1. 书城主站", ((TextView) row(sites, 0)).getText().toString()); // numbered by place in the list
        assertEquals("2. 书友镜像站", ((TextView) row(sites, 1)).getText().toString());
        row(sites, 1).performClick();
        // The stub server records each path it is asked for. A request under /mirror shows the
        // chapter came from the second site.
        assertTrue(until(() -> server.paths().contains("/mirror/book/1001/100101.html")));
        settle(500);
        assertTrue(shown(reader).startsWith("第一章 断剑 1/"));

        sites = sources(reader);
        // The site list was fetched before the switch, so only the chapter request made after the
        // click fails.
        System.setProperty("ebook.server", "http://127.0.0.1:1");   // the picked site does not answer
        try {
            row(sites, 0).performClick();
            // A failed chapter load puts the LOAD_FAILED marker in the first line of page 0, which
            // the pager draws as the error row with its reload button.
            assertTrue(until(() -> "LOAD_FAILED".equals(pages(reader).getItem(0).getValues().get(0))));
        } finally {
            System.setProperty("ebook.server", server.baseUrl());
        }
        RecyclerView pager = list(reader, R.id.book_read_pager);
        assertTrue(row(pager, 0).findViewById(R.id.item_read_error_reload_bt).isShown());
    }

    @Test
    public void headingsOnTheirOwnLineLongChaptersAndHeadinglessText() throws Exception {
        // A heading alone on its line (white space right after 章) still starts a chapter.
        List<String> names = split("bare", "引子\n第一章\n" + paragraphs(3) + "第二章\r\n" + paragraphs(3));
        // The text before 第一章 forms its own chapter, and a heading ending in \r\n still counts, so
        // three chapters result.
        assertTrue(names.toString(), names.size() == 3 && names.get(1).startsWith("第一章") && names.get(2).startsWith("第二章"));

        // A chapter over 10000 characters is cut into 5000-character parts named after its own heading.
        String longText = paragraphs(600);
        // The 13090 characters of the long chapter fill parts of 5000, 5000 and 3090, giving three
        // parts. The short chapter after it stays whole.
        assertEquals("[第1章 长_1, 第1章 长_2, 第1章 长_3, 第2章 短]", split("big", "第1章 长\n" + longText + "第2章 短\n" + paragraphs(3)).toString());
        // A long last chapter is split the same way as one followed by another heading.
        assertEquals("[第1章 短, 第2章 长_1, 第2章 长_2, 第2章 长_3]", split("last", "第1章 短\n" + paragraphs(3) + "第2章 长\n" + longText).toString());

        // Without headings the text is cut every 5000 characters.
        assertEquals("[plain_1, plain_2, plain_3]", split("plain", longText).toString());
        // Chapter ids here count from "0", and the first part holds exactly 5000 characters.
        assertEquals(5000, chapterText("plain", "0").length());
    }

    @Test
    public void pageCutterKeepsEveryCharacterOnceAndFitsThePage() throws Exception {
        String text = paragraphs(40);
        BookFilePath.writeChapter("cut", "1", text);
        BookPageCache cache = new BookPageCache();
        Paint paint = ReaderSettings.getInstance().getContentPaint();
        float lineHeight = paint.getTextSize() + ReaderSettings.getInstance().getLineSpacing();
        // About ten characters a line and twelve lines a page, so that pages end inside paragraphs.
        float width = paint.measureText("山") * 10 + 1, height = lineHeight * 12.7f;
        // With a height of 12.7 lines, twelve lines fit and the leftover 0.7 line cannot hold a
        // thirteenth.
        cache.paginate("cut", "1", "第一章", width, height);
        List<Vector> pages = cache.getPages("1");
        StringBuilder joined = new StringBuilder();
        for (Vector page : pages) {
            // This is a loose bound. Since size × line height < 13.7 line heights, a page may hold
            // at most 13 lines.
            assertTrue(page.size() * lineHeight < height + lineHeight);
            for (Object line : page) {
                assertTrue(paint.measureText(line.toString()) <= width);
                joined.append(line);
            }
        }
        // With the newlines removed, the joined lines equal the source, so no character is
        // dropped, repeated or reordered across lines and pages.
        assertEquals(text.replace("\n", ""), joined.toString());
        // The first page keeps room for the chapter heading; a bigger font needs more pages.
        assertTrue(pages.get(0).size() < pages.get(1).size());
        ReaderSettings.getInstance().setFontSize(30);
        // The cache is cleared so paginate measures again with the new size instead of returning
        // the stored pages.
        cache.clear();
        cache.paginate("cut", "1", "第一章", width, height);
        assertTrue(cache.getPages("1").size() > pages.size());
    }

    @Test
    public void catalogueMarksTheReadChapterJumpsSortsAndKeepsBookmarks() throws Exception {
        BookReadActivity reader = open("collectBook", shelfBook("100102"));
        assertTrue(shown(reader).startsWith("第二章 夜半剑鸣 1/"));
        tap(reader, 0.5f);
        click(reader.findViewById(R.id.book_read_mark_bt));
        assertEquals("100102", DataSupport.findFirst(BookMark.class).getChapterId());
        // The bookmark stores 40 characters from the page it was made on.
        assertEquals(40, DataSupport.findFirst(BookMark.class).getContent().length()); // the page's opening lines

        click(reader.findViewById(R.id.book_read_catalogue_bt));
        Intent dirIntent = shadowOf(reader).getNextStartedActivity();
        assertEquals("100102", dirIntent.getStringExtra("readChapterId"));
        ActivityController<BookNovelDirActivity> controller = Robolectric.buildActivity(BookNovelDirActivity.class, dirIntent);
        // The calling activity must be set before setup so the directory's result is addressed to
        // the reader.
        shadowOf(controller.get()).setCallingActivity(reader.getComponentName());
        BookNovelDirActivity dir = controller.setup().get();
        RecyclerView list = list(dir, R.id.book_dir_recyclerview);
        // 第一卷, 第一章, 第二章, 第二卷, 第三章: the chapter being read is marked.
        assertTrue(until(() -> list.getAdapter().getItemCount() == 5));
        assertEquals("第二章 夜半剑鸣", text(row(list, 2), R.id.item_dir_chapter_name_txt));
        assertTrue(row(list, 2).findViewById(R.id.item_dir_chapter_reading_txt).isShown());
        assertFalse(row(list, 1).findViewById(R.id.item_dir_chapter_reading_txt).isShown());

        // The collection action bar button reverses the list, putting 第三章 first.
        click(dir.findViewById(R.id.novel_dirs_actionbar_collection));
        assertEquals("第三章 入城", text(row(list, 0), R.id.item_dir_chapter_name_txt));

        dir.findViewById(R.id.book_dir_tab_mark).performClick();
        assertEquals("第二章 夜半剑鸣", text(row(list, 0), R.id.item_dir_mark_chapter_txt));
        // A long press on a bookmark row removes it from the database.
        row(list, 0).performLongClick();
        assertTrue(DataSupport.findAll(BookMark.class).isEmpty());

        // Reversed: 第三章, 第二卷, 第二章, 第一章, 第一卷; the tap hands the chapter back to the reader.
        dir.findViewById(R.id.book_dir_tab_chapter).performClick();
        // In reversed order row 3 is 第一章, id 100101.
        row(list, 3).performClick();
        assertTrue(dir.isFinishing());
        assertEquals("100101", shadowOf(dir).getResultIntent().getStringExtra("chapterId"));
        // The result is delivered to the reader by hand, since Robolectric does not pass results
        // between activities. The reader then stores the chapter on the shelf row.
        shadowOf(reader).receiveResult(dirIntent, Activity.RESULT_OK, shadowOf(dir).getResultIntent());
        assertTrue(until(() -> "100101".equals(shelfRow("1001").getReadChapterId())));
    }

    @Test
    public void localGbkFileIsSplitAtHeadingsAndReadAndFontSizeAndVolumeKeysWork() throws Exception {
        String text = "前言：本书纯属虚构。\n第1章 开始\n" + paragraphs(60) + "第2章 继续\n" + paragraphs(3);
        BookReadActivity reader = open("collectBook", localBook("local", text));
        // Text before the first heading becomes a chapter named 序章, with id "0".
        assertEquals("[序章, 第1章 开始, 第2章 继续]", chapterNames("local").toString());
        assertEquals("前言：本书纯属虚构。\n", chapterText("local", "0"));
        assertEquals("序章 1/1", shown(reader));
        tap(reader, 0.9f);
        assertTrue(shown(reader).startsWith("第1章 开始 1/"));
        // Chapters of a local book are identified by their index, so 第1章 is "1".
        assertEquals("1", shelfRow("local").getReadChapterId());

        // A bigger font cuts the chapter (then alone in the pager) into pages of fewer lines.
        int lines = pages(reader).getItem(1).getValues().size();
        tap(reader, 0.5f);
        click(reader.findViewById(R.id.book_read_settings_bt));
        // Each press raises the size by one: 18 becomes 21.
        for (int i = 0; i < 3; i++) {
            click(reader.findViewById(R.id.book_read_font_big_bt));
        }
        assertEquals("21", text(reader.getWindow().getDecorView(), R.id.book_read_font_size_txt));
        // After the font change the pager holds only this chapter, so its first page is item 0.
        assertTrue(until(() -> pages(reader).getItem(0).getValues().size() < lines));
        click(reader.findViewById(R.id.book_read_font_small_bt));
        assertEquals(20, ReaderSettings.getInstance().getFontSize());
        tap(reader, 0.5f);

        // The settings screen is a separate activity. Its check box sets the BookManager
        // singleton, which the reader consults on key presses.
        BookMoreSetActivity more = Robolectric.buildActivity(BookMoreSetActivity.class).setup().get();
        click(more.findViewById(R.id.cb_volume_flip_page));
        assertTrue(BookManager.getInstance().isVolumeFlipPage());
        assertTrue(shown(reader).startsWith("第1章 开始 1/"));
        // true means the key was consumed. Volume-down turns to the next page, and the page number
        // is saved on the shelf row.
        assertTrue(reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(shown(reader).startsWith("第1章 开始 2/"));
        assertEquals(2, shelfRow("local").getReadPage());
    }

    @Test
    public void fontListDownloadsCancelsStartsAgainAndIsUsedByTheReader() throws Exception {
        // A reader is open so it can take the font when the font screen closes.
        open("collectBook", shelfBook(""));
        ActivityController<ReadFontActivity> controller = Robolectric.buildActivity(ReadFontActivity.class).setup();
        RecyclerView list = list(controller.get(), R.id.easy_recyclerview);
        // The list holds the system font row and one downloadable font.
        assertTrue(until(() -> list.getAdapter().getItemCount() == 2));
        ReadFont font = (ReadFont) ((RecyclerArrayAdapter<?>) list.getAdapter()).getItem(1);
        assertEquals("方块体", font.getFontname());
        assertEquals("系统字体", text(row(list, 0), R.id.item_font_name_txt));

        TextView button = (TextView) row(list, 1).findViewById(R.id.item_font_download_txt);
        // The first click starts the download and relabels the button 取消. The second cancels it,
        // and the settle lets any transfer in flight stop.
        button.performClick();
        assertEquals("取消", button.getText().toString());
        button.performClick();
        settle(1000);
        // The cancelled download stays cancelled and can be started again.
        assertEquals("下载", button.getText().toString());
        button.performClick();
        // The button reads 启用 once the file is complete on disk.
        assertTrue(until(() -> "启用".equals(button.getText().toString())));
        assertTrue(new File(font.getLocalPath()).length() > 0);

        // 启用 selects the font; when the font screen closes the reader takes it.
        button.performClick();
        // Selecting the font stores its URL. Destroying the font screen then leads the reader to
        // set the local path as its font.
        assertEquals(font.getUrl(), PreferenceHelper.getInstance().getString("refresh_read_font_url", ""));
        controller.pause().stop().destroy();
        settle(300);
        assertEquals(font.getLocalPath(), ReaderSettings.getInstance().getFontPath());
    }

    @Test
    public void readAloudWithNoPluginLibraryForAnyAbiReportsTheFailure() throws Exception {
        // A plugin in place whose folders hold no library; the manager keeps what it loaded, so a new one.
        Field single = SpeechPluginManager.class.getDeclaredField("instance");
        single.setAccessible(true);
        // Nulling the static instance field makes getInstance build a fresh manager that has
        // loaded nothing.
        single.set(null, null);
        // The ABI folder exists but holds no library, and the model files exist but are empty.
        new File(RuntimeEnvironment.getApplication().getDir("jniLibs", Context.MODE_PRIVATE), "BaiduPlugin/armeabi-v7a").mkdirs();
        File data = new File(PathManager.getInstance().getBaseDir(), "BaiduPlugin");
        data.mkdirs();
        for (String model : new String[]{"bd_etts_text.dat", "bd_etts_speech_female.dat"}) new File(data, model).createNewFile();
        // Marking the plugin as downloaded skips the download dialog, so the button goes straight
        // to loading.
        PreferenceHelper.getInstance().putBoolean("is_download_plugin", true);
        BookReadActivity reader = open("collectBook", shelfBook(""));
        tap(reader, 0.5f);
        click(reader.findViewById(R.id.book_read_tts_bt));
        assertTrue(until(() -> "朗读失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast())));
        // After the failure the read-aloud panel stays hidden.
        assertFalse(reader.findViewById(R.id.book_read_tts_panel).isShown());
        SpeechPluginManager.getInstance().release();   // the engine stand-in is shared with the next test
    }

    @Test
    public void readAloudDownloadsThePluginAndSpeaksThePage() throws Exception {
        BookReadActivity reader = open("collectBook", shelfBook(""));
        tap(reader, 0.5f);
        click(reader.findViewById(R.id.book_read_tts_bt));
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null));
        View tips = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Without the downloaded mark, the reader asks first, and the message gives the download
        // size in KB or MB in full-width brackets.
        assertTrue(text(tips, R.id.dialog_tips_message).matches(".*（[0-9.]+[KM]B）.*"));
        tips.findViewById(R.id.dialog_tips_confirm).performClick();
        assertTrue(until(() -> reader.findViewById(R.id.book_read_tts_panel).isShown()));
        // Confirming downloads the plugin files into the base directory before the panel opens.
        assertTrue(new File(PathManager.getInstance().getBaseDir(), "BaiduPlugin").list().length > 0);
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        // The first text spoken is the opening text of the first chapter's page.
        assertTrue(spoken.get(0), spoken.get(0).contains("青石村外的小河"));
    }
}
