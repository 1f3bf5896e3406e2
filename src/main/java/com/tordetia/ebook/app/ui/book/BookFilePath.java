package com.tordetia.ebook.app.ui.book;

import com.tordetia.ebook.app.utils.PathUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The on-disk chapter files: {@code <cache>/<book id>/<chapter id>.txt}, holding the chapter text
 * in UTF-8 that BookPageCache cuts into pages.
 */
public class BookFilePath {

    /**
     * @param bookDir the book's folder, its id
     * @param style   the text style of the file; "1", plain text, is the only one
     * @param bookId  the chapter id, the file's name
     */
    public static String getBookFilePath(String bookDir, String style, String bookId) {
        return PathUtil.getCachePath() + File.separator + bookDir + File.separator + bookId + ".txt";
    }

    public static void writeChapter(String novelId, String oid, String content) {
        File file = new File(getBookFilePath(novelId, "1", oid));
        file.getParentFile().mkdirs();
        // Written beside the final file and renamed, so a reader never maps a half-written chapter.
        File temp = new File(file.getPath() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write((content == null ? "" : content).getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (file.exists()) {
                file.delete();
            }
            temp.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            temp.delete();
        }
    }

    public static void writeChapterContent(String bookId, String content, String chapterName) {
        writeChapter(bookId, chapterName, content);
    }

    public static boolean hasChapter(String novelId, String chapterId) {
        return new File(getBookFilePath(novelId, "1", chapterId)).exists();
    }
}
