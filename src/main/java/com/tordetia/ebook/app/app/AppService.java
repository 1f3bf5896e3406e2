package com.tordetia.ebook.app.app;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.bean.ChapterBean;
import com.tordetia.ebook.app.ui.book.BookFilePath;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.ui.book.TaskExecutor;
import com.tordetia.ebook.app.utils.ResourceUtils;

import java.io.File;
import java.util.LinkedList;

/**
 * Background chapter work of a freshly split local book: ChapterManager writes the first chapter
 * files itself and hands the whole list here for the rest.
 */
public class AppService {

    /**
     * Writes, on a worker thread, every chapter file that is missing or differs in size from its
     * text, then refreshes the book. Blank chapters get the same error text ChapterManager writes.
     */
    public static void syncChapters(final String novelId, final LinkedList<ChapterBean> chapters, final LinkedList<String> texts) {
        if (chapters == null || texts == null) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int count = Math.min(chapters.size(), texts.size());
                for (int i = 0; i < count; i++) {
                    try {
                        String oid = chapters.get(i).getOid();
                        String content = texts.get(i);
                        if (content.replaceAll("\\s*|\t|\r|\n", "").length() < 10) {
                            content = ResourceUtils.getString(null, R.string.tips_sorry_chapter_error_txt);
                        }
                        File file = new File(BookFilePath.getBookFilePath(novelId, "1", oid));
                        if (!file.exists() || file.length() != content.getBytes("UTF-8").length) {
                            BookFilePath.writeChapter(novelId, oid, content);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                BookManager.getInstance().refreshBook(novelId);
            }
        });
    }
}
