/*
 * Splits a chapter text file into display pages and keeps the pages in memory per book. paginate
 * memory-maps the file and then calls layoutPage repeatedly. Each call reads newline-terminated
 * lines through readLine, starting at the shared readOffset, and breaks them to the page width
 * with the ReaderSettings paints. It stops once the running height reaches the page height. The
 * finished page list is stored under a key built from style and book id, and the getters read it
 * back using style "1". paginate and layoutPage are synchronized because they share readOffset,
 * fileLength and the mapped buffer.
 */
package com.tordetia.ebook.app.ui.book;

import android.text.TextUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookPageCache {

    /**
     * Keys come from buildKey, so style "1" and book "42" give "1=42"; each value is the ordered
     * page list, and each page is a Vector of line strings.
     */
    private Map<String, List<Vector>> pageMap;

    public BookPageCache() {
        pageMap = new HashMap();
    }

    /**
     * Lookups always use style "1", the style paginate saves under; the result is null when the
     * book has not been paginated or was removed.
     */
    public List<Vector> getPages(String bookId) {
        String key = buildKey("1", bookId);
        return pageMap.get(key);
    }

    public void savePages(String style, String bookId, List<Vector> pages) {
        String key = buildKey(style, bookId);
        pageMap.put(key, pages);
    }

    public void removePages(String bookId) {
        String key = buildKey("1", bookId);
        pageMap.remove(key);
    }

    /**
     * Also resets the shared ReaderSettings singleton before dropping every cached page.
     */
    public void clear() {
        ReaderSettings.getInstance().reset();
        this.pageMap.clear();
    }

    /**
     * page is 1-based. An out-of-range page makes get throw, which is caught, so the result is "";
     * a page whose first line is "LOAD_FAILED" also yields "".
     */
    public String getPageText(String bookId, int page) {
        String text = "";
        List<Vector> pages = this.pageMap.get(buildKey("1", bookId));
        if (pages != null && pages.size() > 0) {

            try {
                if (!"LOAD_FAILED".equals(pages.get(page - 1).get(0).toString())) {
                    int i = 0;
                    // The number of lines joined is min(line count of the page, 8).
                    int len = pages.get(page - 1).size() < 8 ? pages.get(page - 1).size() : 8;
                    for (i = 0; i < len; i++) {
                        text += pages.get(page - 1).get(i).toString();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return text;
    }

    /**
     * Works like getPageText but joins every line of the page and skips the non-empty check; an
     * empty list throws on get, which is caught, so the result is "".
     */
    public String getPageTextLenient(String bookId, int page) {
        String text = "";
        List<Vector> pages = this.pageMap.get(buildKey("1", bookId));
        if (pages != null) {

            try {
                if ((pages.get(page - 1).get(0).toString()).equals("LOAD_FAILED")) {

                } else {
                    int i = 0;
                    int len = pages.get(page - 1).size();
                    for (i = 0; i < len; i++) {
                        text += pages.get(page - 1).get(i).toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return text;
    }

    /**
     * readOffset and fileLength are byte positions in the mapped file, shared by paginate,
     * layoutPage and readLine; charset decodes each line and is used again to count bytes when
     * rewinding.
     */
    private int readOffset = 0;
    private String charset = "UTF-8";
    private MappedByteBuffer mappedBuffer = null;
    private int fileLength = 0;

    // Maps the chapter file and splits it into pages, caching them once the whole file is read
    public synchronized void paginate(String bookDir, String bookId, String content, float pageW, float pageH) {
        try {
            // Both counters are reset so that every call starts from the first byte of the file.
            readOffset = 0;
            fileLength = 0;

            try {
                File file = new File(BookFilePath.getBookFilePath(bookDir, "1", bookId));
                // If the file is missing or mapping fails, fileLength stays 0, so no file lines
                // are read and the do-while below still produces and caches a single page.
                if (file != null && file.exists()) {
                    fileLength = (int) file.length();
                    // The mapping stays valid after the file is closed.
                    RandomAccessFile raf = new RandomAccessFile(file, "r");
                    mappedBuffer = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fileLength);
                    raf.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                fileLength = 0;
            }

            List<Vector> pages = new ArrayList<Vector>();
            boolean nextPage = false;
            // The do-while yields at least one page even for an empty file; only the first call
            // passes nextPage false, so only the first page reserves heading space.
            do {
                Vector<String> page = layoutPage(pageW, pageH, bookId, content, nextPage);
                pages.add(page);
                nextPage = true;
            } while (readOffset < fileLength);

            if (readOffset >= fileLength) {
                this.savePages("1", bookId, pages);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mappedBuffer != null) {
                ((Buffer) mappedBuffer).clear();
            }
        }
    }

    protected synchronized Vector<String> layoutPage(float pageW, float pageH, String bookId, String content, boolean nextPage) {
        float textHeight = 0;

        String paragraph = "";

        Vector<String> page = new Vector<String>();
        if (!nextPage) {
            // First page only: the start height is three line heights, so text size 40 and line
            // spacing 10 give 150, and each heading line that the title paint fits in pageW adds
            // another 50.
            textHeight = textHeight + ReaderSettings.getInstance().getContentPaint().getTextSize() + ReaderSettings.getInstance().getLineSpacing();

            textHeight = 3 * textHeight + 0;
            // the first page also reserves the height of the heading text
            while (content.length() > 0) {
                // Math.max(1, …) forces progress even when breakText fits no character, so the
                // heading loop always ends.
                int nextCharCount = Math.max(1, ReaderSettings.getInstance().getTitlePaint().breakText(content, true, pageW, null));
                content = content.substring(nextCharCount);

                textHeight = textHeight + ReaderSettings.getInstance().getContentPaint().getTextSize() + ReaderSettings.getInstance().getLineSpacing();
            }

        }

        try {
            while (readOffset < fileLength) {
                try {
                    // readLine returns the bytes through the next '\n'; readOffset advances by
                    // their length before layout and is moved back below for any part that does
                    // not fit.
                    byte[] buff = readLine(readOffset);
                    if (buff != null) {
                        paragraph = new String(buff, charset);
                        readOffset += buff.length;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                while (paragraph.length() > 0) {
                    // breakText counts how many leading characters fit in pageW with the content
                    // paint; each such piece becomes one line once \r and \n are stripped.
                    int nextCharCount = Math.max(1, ReaderSettings.getInstance().getContentPaint().breakText(paragraph, true, pageW, null));
                    String chars = paragraph.substring(0, nextCharCount);
                    chars = chars.replaceAll("\r|\n", "");

                    // skip pieces that contained only line breaks
                    if (TextUtils.isEmpty(chars)) {
                        paragraph = paragraph.substring(nextCharCount);
                        continue;
                    }
                    page.add(chars);
                    paragraph = paragraph.substring(nextCharCount);

                    textHeight = textHeight + ReaderSettings.getInstance().getContentPaint().getTextSize();
                    textHeight = textHeight + ReaderSettings.getInstance().getLineSpacing();

                    // When the page is full, the overflow is spread over its lines: 20 lines
                    // reaching 1030 against pageH 1000 store 30 / 20 = 1.5 under key "20".
                    if (textHeight >= pageH) {
                        try {
                            int lines = page.size();
                            String key = String.valueOf(lines);
                            ReaderSettings.getInstance().putLineOffset(key, (textHeight - pageH) / (lines));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // 超出页尾的字符丢弃掉，但读取指针要回退到起始处
                        break;
                    }
                }

                // The unused rest of the paragraph is re-encoded with charset to get its byte
                // length, so 12 leftover bytes move readOffset back by 12 and the next layoutPage
                // call starts with the text that did not fit.
                if (paragraph.length() != 0) {
                    try {
                        readOffset -= paragraph.getBytes(charset).length;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                if (textHeight >= pageH) {
                    try {
                        int lines = page.size();
                        String key = String.valueOf(lines);
                        ReaderSettings.getInstance().putLineOffset(key, (textHeight - pageH) / (lines));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                // Paragraph spacing is added only after a whole file line fits and the page still
                // has room.
                textHeight = textHeight + ReaderSettings.getInstance().getParagraphSpacing();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return page;
    }

    // Reads the bytes from offset up to and including the next '\n'
    private byte[] readLine(int offset) {
        byte[] buffer = null;
        try {
            int ix = offset;
            // Scans with absolute get, so the buffer position plays no part; if no '\n' comes
            // before fileLength, the rest of the file is returned, and an offset equal to
            // fileLength gives an empty array.
            for (; ix < fileLength; ix++) {
                if (mappedBuffer.get(ix) == (byte) '\n') {
                    ix++;
                    break;
                }
            }
            int count = ix - offset;
            buffer = new byte[count];
            for (int j = 0; j < count; j++) {
                buffer[j] = mappedBuffer.get(offset + j);
            }

        } catch (Exception e) {
            e.printStackTrace();
            buffer = null;
        }
        return buffer;
    }

    /**
     * True when any character lies in U+4E00 to U+9FA5, so "abc中" gives true and "abc" false; the
     * pattern is compiled on each call.
     */
    public static boolean containsChinese(String str) {
        Pattern pattern = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }

    /**
     * Returns 0 when the book has no cached pages under style "1".
     */
    public int getPageCount(String bookId) {
        try {
            List<Vector> pages = pageMap.get(buildKey("1", bookId));
            if (pages != null) {
                return pages.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    private String buildKey(String style, String bookId) {
        return style + "=" + bookId;
    }

}
