package com.tordetia.ebook.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tordetia.ebook.app.adapter.ReadChapterAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.BookChapter;
import com.tordetia.ebook.app.bean.BookMark;
import com.tordetia.ebook.app.bean.ChapterBean;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.bean.Footprint;
import com.tordetia.ebook.app.bean.ReadFont;
import com.tordetia.ebook.app.helper.ChapterManager;
import com.tordetia.ebook.app.net.manager.PathManager;
import com.tordetia.ebook.app.ui.activity.BookNovelDirActivity;
import com.tordetia.ebook.app.ui.activity.ReadFontActivity;
import com.tordetia.ebook.app.ui.book.BookFilePath;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.ui.book.BookMoreSetActivity;
import com.tordetia.ebook.app.ui.book.BookPageCache;
import com.tordetia.ebook.app.ui.book.BookReadActivity;
import com.tordetia.ebook.app.ui.book.BookReadEndActivity;
import com.tordetia.ebook.app.ui.book.ReaderSettings;
import com.tordetia.ebook.app.utils.PathUtil;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader: network and local books, reload, catalogue and bookmarks, settings, fonts, read aloud, end of book. */
@Config(shadows = ReaderTest.WrappingPaint.class)
public class ReaderTest extends ServerTest {

    /**
     * Robolectric's legacy Paint measures a character as one unit but never breaks a line; this one breaks
     * at the width, as a device does, so the page cutter wraps lines here too.
     */
    @Implements(Paint.class)
    public static class WrappingPaint extends ShadowPaint {
        @Implementation
        protected static int nBreakText(long paint, String text, boolean forwards, float maxWidth, int bidi, float[] measured) {
            int count = Math.min(text.length(), (int) maxWidth);
            if (measured != null) {
                measured[0] = count;
            }
            return count;
        }
    }

    /** Settings live in singletons across tests: each test starts from the defaults. */
    @Before
    public void defaults() {
        ReaderSettings.getInstance().setFontSize(18);
        ReaderSettings.getInstance().setFontPath("");
        BookManager.getInstance().setVolumeFlipPage(false);
        PreferenceHelper.getInstance().remove("refresh_read_font_url");
    }

    private static CollectBook shelfBook(String chapterId) {
        CollectBook book = new CollectBook();
        book.setCollectId("1001");
        book.setName("星河剑歌");
        book.setFirstChapterId("100101");
        book.setReadChapterId(chapterId);
        book.setReadPage(1);
        book.save();
        return book;
    }

    private static CollectBook shelfRow(String id) {
        return DataSupport.where("collectId = ?", id).findFirst(CollectBook.class);
    }

    /** Opens the reader with the extra and waits for its pages. */
    private static BookReadActivity open(String extra, Serializable value) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReadActivity.class);
        intent.putExtra(extra, value);
        BookReadActivity reader = Robolectric.buildActivity(BookReadActivity.class, intent).setup().get();
        until(() -> pager(reader).getAdapter().getItemCount() > 0);
        settle(200);
        return reader;
    }

    private static RecyclerView pager(Activity reader) {
        return (RecyclerView) reader.findViewById(R.id.book_read_pager);
    }

    private static ReadChapterAdapter pages(Activity reader) {
        return (ReadChapterAdapter) pager(reader).getAdapter();
    }

    /** The page in view: its chapter name and its page number as drawn ("1/2"). */
    private static String shown(Activity reader) throws Exception {
        RecyclerView pager = pager(reader);
        settle(100);
        int position = ((LinearLayoutManager) pager.getLayoutManager()).findFirstVisibleItemPosition();
        View page = pager.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) page.findViewById(R.id.book_read_chapter_name_txt)).getText().toString().replace("\n", "") + " "
                + ((BookPageTextView) page.findViewById(R.id.book_read_slide_page_txt)).getPageText();
    }

    /** A tap on the page at the given share of its width (the sides turn pages, the middle opens the menu). */
    private static void tap(Activity reader, float share) throws Exception {
        RecyclerView pager = pager(reader);
        float x = pager.getWidth() * share;
        float y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(200);
    }

    /** Click handlers ignore repeat clicks within 500 ms of real time. */
    private static void click(View view) throws Exception {
        Thread.sleep(550);
        view.performClick();
        settle(100);
    }

    private static RecyclerView list(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view instanceof EasyRecyclerView ? ((EasyRecyclerView) view).getRecyclerView() : (RecyclerView) view;
    }

    private static View row(RecyclerView list, int position) throws Exception {
        settle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void shelfBookTurnsPagesIntoTheNextChapterAndResumesThere() throws Exception {
        BookReadActivity reader = open("collectBook", shelfBook(""));
        assertEquals("第一章 断剑 1/1", shown(reader));
        assertTrue(new File(PathUtil.getCachePath(), "1001/100101.txt").length() > 0);

        // The last page of a chapter loads the next chapter behind it; a tap on the right third turns to it.
        assertTrue(until(() -> pages(reader).getItemCount() == 2));
        tap(reader, 0.9f);
        assertEquals("第二章 夜半剑鸣 1/1", shown(reader));
        assertTrue(until(() -> pages(reader).getItemCount() == 3));
        assertTrue(new File(PathUtil.getCachePath(), "1001/100102.txt").exists());
        CollectBook row = shelfRow("1001");
        assertEquals("100102", row.getReadChapterId());
        assertEquals(1, row.getReadPage());
        List<Footprint> footprints = DataSupport.findAll(Footprint.class);
        assertEquals(1, footprints.size());
        assertEquals("星河剑歌", footprints.get(0).getName());
        assertEquals("第二章 夜半剑鸣", footprints.get(0).getContent());

        // Opened again from the shelf, the reader starts where it was left; the footprint is replaced.
        reader.finish();
        BookReadActivity again = open("collectBook", shelfRow("1001"));
        assertTrue(shown(again), shown(again).startsWith("第二章 夜半剑鸣 1/"));
        assertEquals(1, DataSupport.findAll(Footprint.class).size());
    }

    @Test
    public void failedLoadShowsTheReloadViewAndReloadBringsThePages() throws Exception {
        System.setProperty("ebook.server", "http://127.0.0.1:1");
        Book book = new Book();
        book.setId("1002");
        book.setName("长安夜话");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReadActivity.class);
        intent.putExtra("book", book);
        BookReadActivity reader;
        try {
            reader = Robolectric.buildActivity(BookReadActivity.class, intent).setup().get();
            assertTrue(until(() -> reader.findViewById(R.id.book_read_reload_layout).getVisibility() == View.VISIBLE));
            assertEquals(0, pages(reader).getItemCount());
        } finally {
            System.setProperty("ebook.server", server.baseUrl());
        }
        click(reader.findViewById(R.id.book_read_reload_bt));
        assertTrue(until(() -> pages(reader).getItemCount() > 0));
        assertEquals(View.GONE, reader.findViewById(R.id.book_read_reload_layout).getVisibility());
        assertTrue(shown(reader).startsWith("第一章 更鼓 1/"));
        assertEquals(2, DataSupport.where("novelId = ?", "1002").find(ChapterBean.class).size());
    }

    /** Writes a text file in GBK, the charset Chinese text files most often come in. */
    private static File gbkFile(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("GBK"));
        }
        return file;
    }

    /** A local text file on the shelf, as the import screen puts it there (fileType 1, the path as icon). */
    private static CollectBook localBook(String id, String text) throws Exception {
        CollectBook book = new CollectBook();
        book.setCollectId(id);
        book.setName(id);
        book.setIcon(gbkFile(id + ".txt", text).getAbsolutePath());
        book.setFileType(1);
        book.setFirstChapterId("0");
        book.save();
        return book;
    }

    private static String paragraphs(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append("　　山门之下，少年背着断剑走过青石长阶，第").append(i).append("段。\n");
        }
        return text.toString();
    }

    private static List<String> chapterNames(String novelId) {
        List<String> names = new ArrayList<>();
        for (ChapterBean chapter : DataSupport.where("novelId = ?", novelId).find(ChapterBean.class)) {
            names.add(chapter.getName().replace("\n", ""));
        }
        return names;
    }

    @Test
    public void localGbkFileIsSplitAtItsHeadingsAndRead() throws Exception {
        StringBuilder text = new StringBuilder("前言：本书纯属虚构。\n");
        for (int i = 1; i <= 3; i++) {
            text.append("第").append(i).append("章 标题").append(i).append("\n").append(paragraphs(20));
        }
        CollectBook book = localBook("local-novel", text.toString());

        BookReadActivity reader = open("collectBook", book);
        List<String> names = chapterNames("local-novel");
        assertEquals("[序章, 第1章 标题1, 第2章 标题2, 第3章 标题3]", names.toString());
        String first = new String(Files.readAllBytes(new File(BookFilePath.getBookFilePath("local-novel", "1", "0")).toPath()), StandardCharsets.UTF_8);
        assertEquals("前言：本书纯属虚构。\n", first);
        assertEquals("序章 1/1", shown(reader));
        tap(reader, 0.9f);
        assertTrue(shown(reader).startsWith("第1章 标题1 1/"));
        assertEquals("1", shelfRow("local-novel").getReadChapterId());
    }

    @Test
    public void headingsOnTheirOwnLineLongChaptersAndHeadinglessText() throws Exception {
        ChapterManager chapters = ChapterManager.getInstance();
        // A heading alone on its line (white space right after 章) still starts a chapter.
        File bare = gbkFile("bare.txt", "引子\n第一章\n" + paragraphs(3) + "第二章\r\n" + paragraphs(3));
        chapters.loadChapters("bare", bare.getPath(), "bare", "5");
        List<String> names = chapterNames("bare");
        assertEquals(names.toString(), 3, names.size());
        assertTrue(names.get(1).startsWith("第一章") && names.get(2).startsWith("第二章"));

        // A chapter over 10000 characters is cut into 5000-character parts named after its own heading.
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 12000) {
            longText.append(paragraphs(10));
        }
        File big = gbkFile("big.txt", "第1章 长\n" + longText + "第2章 短\n" + paragraphs(3));
        chapters.loadChapters("big", big.getPath(), "big", "5");
        assertEquals("[第1章 长_1, 第1章 长_2, 第1章 长_3, 第2章 短]", chapterNames("big").toString());

        // Without headings the text is cut every 5000 characters.
        File plain = gbkFile("plain.txt", longText.toString());
        chapters.loadChapters("plain", plain.getPath(), "plain", "5");
        assertEquals("[plain_1, plain_2, plain_3]", chapterNames("plain").toString());
        assertEquals(5000, new String(Files.readAllBytes(new File(BookFilePath.getBookFilePath("plain", "1", "0")).toPath()),
                StandardCharsets.UTF_8).length());
    }

    @Test
    public void pageCutterKeepsEveryCharacterOnceAndFitsThePage() throws Exception {
        String text = paragraphs(40);
        BookFilePath.writeChapter("cut", "1", text);
        BookPageCache cache = new BookPageCache();
        ReaderSettings settings = ReaderSettings.getInstance();
        float lineHeight = settings.getContentPaint().getTextSize() + settings.getLineSpacing();
        float width = settings.getContentPaint().measureText("山") * 10 + 1;
        float height = lineHeight * 12;
        cache.paginate("cut", "1", "第一章", width, height);
        List<Vector> pages = cache.getPages("1");
        StringBuilder joined = new StringBuilder();
        for (Vector page : pages) {
            assertTrue(page.size() * lineHeight < height + lineHeight);
            for (Object line : page) {
                assertTrue(settings.getContentPaint().measureText(line.toString()) <= width);
                joined.append(line);
            }
        }
        assertEquals(text.replace("\n", ""), joined.toString());
        // The first page keeps room for the chapter heading.
        assertTrue(pages.get(0).size() < pages.get(1).size());

        settings.setFontSize(30);
        cache.clear2();
        cache.paginate("cut", "1", "第一章", width, height);
        assertTrue(cache.getPages("1").size() > pages.size());
    }

    @Test
    public void catalogueMarksTheReadChapterJumpsSortsAndKeepsBookmarks() throws Exception {
        BookReadActivity reader = open("collectBook", shelfBook("100102"));
        assertTrue(shown(reader).startsWith("第二章 夜半剑鸣 1/"));
        tap(reader, 0.5f);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.book_read_bottom_bar).getVisibility());
        click(reader.findViewById(R.id.book_read_mark_bt));
        BookMark mark = DataSupport.findFirst(BookMark.class);
        assertEquals("100102", mark.getChapterId());

        click(reader.findViewById(R.id.book_read_catalogue_bt));
        Intent dirIntent = shadowOf(reader).getNextStartedActivity();
        assertEquals(BookNovelDirActivity.class.getName(), dirIntent.getComponent().getClassName());
        assertEquals("100102", dirIntent.getStringExtra("readChapterId"));
        ActivityController<BookNovelDirActivity> controller = Robolectric.buildActivity(BookNovelDirActivity.class, dirIntent);
        shadowOf(controller.get()).setCallingActivity(reader.getComponentName());
        BookNovelDirActivity dir = controller.setup().get();
        RecyclerView list = list(dir, R.id.book_dir_recyclerview);
        // Volume rows and chapters: 第一卷, 第一章, 第二章, 第二卷, 第三章.
        assertTrue(until(() -> list.getAdapter().getItemCount() == 5));
        assertEquals("第二章 夜半剑鸣", text(row(list, 2), R.id.item_dir_chapter_name_txt));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.item_dir_chapter_reading_txt).getVisibility());
        assertEquals("在读", text(row(list, 2), R.id.item_dir_chapter_reading_txt));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.item_dir_chapter_reading_txt).getVisibility());

        click(dir.findViewById(R.id.novel_dirs_actionbar_collection));
        assertEquals("第三章 入城", text(row(list, 0), R.id.item_dir_chapter_name_txt));

        dir.findViewById(R.id.book_dir_tab_mark).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("第二章 夜半剑鸣", text(row(list, 0), R.id.item_dir_mark_chapter_txt));
        row(list, 0).performLongClick();
        assertEquals(0, DataSupport.findAll(BookMark.class).size());
        assertEquals(0, list.getAdapter().getItemCount());

        dir.findViewById(R.id.book_dir_tab_chapter).performClick();
        // Reversed: 第三章, 第二卷, 第二章, 第一章, 第一卷.
        row(list, 3).performClick();
        assertTrue(dir.isFinishing());
        Intent result = shadowOf(dir).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(dir).getResultCode());
        assertEquals("100101", result.getStringExtra("chapterId"));
        shadowOf(reader).receiveResult(dirIntent, Activity.RESULT_OK, result);
        assertTrue(until(() -> "100101".equals(shelfRow("1001").getReadChapterId())));
        assertTrue(shown(reader).startsWith("第一章 断剑 1/"));
    }

    @Test
    public void fontSizeRecutsThePagesAndVolumeKeysTurnThemWhenSet() throws Exception {
        BookReadActivity reader = open("collectBook", localBook("local-set", "第1章 开始\n" + paragraphs(60) + "第2章 继续\n" + paragraphs(3)));
        int lines = pages(reader).getItem(0).getValues().size();
        tap(reader, 0.5f);
        click(reader.findViewById(R.id.book_read_settings_bt));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.book_read_settings_panel).getVisibility());
        for (int i = 0; i < 3; i++) {
            click(reader.findViewById(R.id.book_read_font_big_bt));
        }
        assertEquals("21", text(reader.getWindow().getDecorView(), R.id.book_read_font_size_txt));
        assertTrue(until(() -> pages(reader).getItem(0).getValues().size() < lines));
        click(reader.findViewById(R.id.book_read_font_small_bt));
        assertEquals(20, ReaderSettings.getInstance().getFontSize());
        tap(reader, 0.5f);

        BookMoreSetActivity more = Robolectric.buildActivity(BookMoreSetActivity.class).setup().get();
        click(more.findViewById(R.id.cb_volume_flip_page));
        assertTrue(BookManager.getInstance().isVolumeFlipPage());
        assertTrue(more.findViewById(R.id.cb_volume_flip_page).isSelected());

        assertTrue(shown(reader), shown(reader).startsWith("第1章 开始 1/"));
        assertTrue(reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(shown(reader), shown(reader).startsWith("第1章 开始 2/"));
    }

    @Test
    public void fontListDownloadsCancelsStartsAgainAndIsUsedByTheReader() throws Exception {
        BookReadActivity reader = open("collectBook", shelfBook(""));
        ActivityController<ReadFontActivity> controller = Robolectric.buildActivity(ReadFontActivity.class).setup();
        ReadFontActivity fonts = controller.get();
        RecyclerView list = list(fonts, R.id.easy_recyclerview);
        assertTrue(until(() -> list.getAdapter().getItemCount() == 2));
        @SuppressWarnings("unchecked")
        RecyclerArrayAdapter<ReadFont> adapter = (RecyclerArrayAdapter<ReadFont>) list.getAdapter();
        assertEquals("方块体", adapter.getItem(1).getFontname());
        assertEquals("系统字体", text(row(list, 0), R.id.item_font_name_txt));

        TextView button = (TextView) row(list, 1).findViewById(R.id.item_font_download_txt);
        assertEquals("下载", button.getText().toString());
        button.performClick();
        assertEquals("取消", button.getText().toString());
        button.performClick();
        settle(1000);
        // The cancelled download stays cancelled, and can be started again.
        assertEquals("下载", button.getText().toString());
        button.performClick();
        assertTrue(until(() -> "启用".equals(button.getText().toString())));
        File fontFile = new File(adapter.getItem(1).getLocalPath());
        assertTrue(fontFile.length() > 0);

        button.performClick();
        assertEquals(adapter.getItem(1).getUrl(), PreferenceHelper.getInstance().getString("refresh_read_font_url", ""));
        controller.pause().stop().destroy();
        settle(300);
        assertEquals(fontFile.getPath(), ReaderSettings.getInstance().getFontPath());
    }

    @Test
    public void readAloudDownloadsThePluginAndSpeaksThePage() throws Exception {
        BookReadActivity reader = open("collectBook", shelfBook(""));
        tap(reader, 0.5f);
        click(reader.findViewById(R.id.book_read_tts_bt));
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = text(dialog.findViewById(R.id.dialog_tips_message).getRootView(), R.id.dialog_tips_message);
        assertTrue(message, message.matches(".*（[0-9.]+[KM]B）.*"));
        dialog.findViewById(R.id.dialog_tips_confirm).performClick();
        assertTrue(until(() -> reader.findViewById(R.id.book_read_tts_panel).getVisibility() == View.VISIBLE));
        assertTrue(new File(PathManager.getInstance().getBaseDir(), "BaiduPlugin").list().length > 0);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        assertFalse(spoken.isEmpty());
        assertTrue(spoken.get(0), spoken.get(0).contains("青石村外的小河"));
    }

    @Test
    public void endOfBookShowsTheBookListAndGridAndVolumeUpCloses() throws Exception {
        BookReadActivity reader = open("collectBook", shelfBook("100103"));
        for (int i = 0; i < 10 && shadowOf(reader).peekNextStartedActivity() == null; i++) {
            tap(reader, 0.9f);
        }
        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(BookReadEndActivity.class.getName(), next.getComponent().getClassName());
        BookReadEndActivity end = Robolectric.buildActivity(BookReadEndActivity.class, next).setup().get();
        assertTrue(until(() -> end.findViewById(R.id.booklist_layout).getVisibility() == View.VISIBLE));
        assertFalse(text(end.getWindow().getDecorView(), R.id.item_book_city_blist_name).isEmpty());
        assertTrue(list(end, R.id.easy_recyclerview).getAdapter().getItemCount() > 1);
        end.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(end.isFinishing());
    }
}
