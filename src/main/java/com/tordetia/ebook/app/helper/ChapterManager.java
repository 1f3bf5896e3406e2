/*
 * Turns a local text file into a linked chapter list with one text file per chapter, and imports
 * books bundled in the app's assets. loadChapters reads the file, detects its charset and tries
 * parseChapters with a heading regex; when that finds one chapter or none it falls back to
 * splitIntoChapters, which cuts the text into 5000-character pieces. Each builder stores the
 * chapter texts in textPieces under the novel id, and saveChapters reads them from there to
 * replace the database rows and write the files. Finished lists stay in chapterCache, and
 * loadingNovels marks builds in progress so a second caller for the same novel waits instead of
 * building again. copyCacheAssets copies and unzips bundled archives and hands each unpacked book
 * folder to processCacheDir on the task executor.
 */
package com.tordetia.ebook.app.helper;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.app.AppService;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.CacheBean;
import com.tordetia.ebook.app.bean.ChapterBean;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.mvp.model.BookShelfManager;
import com.tordetia.ebook.app.net.manager.PathManager;
import com.tordetia.ebook.app.net.utils.GsonDataHelper;
import com.tordetia.ebook.app.ui.book.BookFilePath;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.ui.book.BookReadActivity;
import com.tordetia.ebook.app.ui.book.TaskExecutor;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.utils.CharsetUtils;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.FileDownloader;
import com.tordetia.ebook.app.utils.FileUtils;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.ZipUtils;
import com.tordetia.ebook.app.utils.date.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * One shared instance from getInstance holds all the per-novel maps below, so callers on different
 * threads read and write the same cache and loading marks.
 */
public class ChapterManager {

    private final String encoding;
    private BookShelfManager bookStore;
    /**
     * Reset at the start of each parseChapters run and then set to the trimmed text of the first
     * heading matched.
     */
    private String firstTitle;
    /**
     * Used both as the asset name and as the saved file name. loadChapters treats a syncRule
     * contained in this name as a heading regex rather than as a chunk name prefix.
     */
    private static String introFileName = "功能介绍和免责声明.txt";
    /**
     * End offset of the first heading match in the latest parseChapters run; 0 until a heading is
     * found.
     */
    private int firstMatchEnd;
    /**
     * Book that openReader opens; openReader does nothing while this is null, so setCollectBook
     * must be called first.
     */
    private CollectBook collectBook;
    private boolean hasPreface;
    /**
     * Chapter texts per novel id, index-aligned with the chapter list built in the same run:
     * saveChapters reads entry i as the text of chapter i.
     */
    private Map<String, LinkedList<String>> textPieces;
    /**
     * Finished chapter lists per novel id. Filled only when a build succeeds, and emptied by
     * clearCache.
     */
    private Map<String, LinkedList<ChapterBean>> chapterCache;
    /**
     * Book folders of the current archive still to be processed. It is set from the unpacked
     * folder count, and each processCacheDir run counts it down; the run that reaches zero records
     * the archive and deletes its files.
     */
    private int pendingFileCount;
    /**
     * Used as a set of novel ids (key and value are the same id) whose chapter list is being
     * built; loadChapters waits while an id is here.
     */
    private Map<String, String> loadingNovels;

    private static ChapterManager instance;

    private ChapterManager() {
        textPieces = new HashMap<>();
        chapterCache = new HashMap<>();
        loadingNovels = new HashMap<>();
        encoding = "UTF-8";
        bookStore = new BookShelfManager();
    }

    /**
     * Creates the instance on the first call. The inner check stops two threads that both saw null
     * from each building one.
     */
    public static ChapterManager getInstance() {
        if (instance == null) {
            synchronized (ChapterManager.class) {
                if (instance == null) {
                    instance = new ChapterManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null or empty id drops every novel's list and loading mark; otherwise only that novel's,
     * so the next loadChapters call rebuilds its list from the file.
     */
    public void clearCache(String novelId) {
        if (TextUtils.isEmpty(novelId)) {
            chapterCache.clear();
            loadingNovels.clear();
        } else {
            chapterCache.remove(novelId);
            loadingNovels.remove(novelId);
        }
    }

    /**
     * Returns the chapters for a novel, building them from the file on first use. syncRule is the
     * regex for the intro book and the name prefix for fixed-size chunks otherwise. Returns null
     * when building fails.
     */
    public LinkedList<ChapterBean> loadChapters(String novelId, String filePath, String syncRule, String syncThreshold) {
        LinkedList<ChapterBean> chapterList = null;
        if (chapterCache.containsKey(novelId)) {
            // 已缓存章节列表
            chapterList = chapterCache.get(novelId);
        } else if (loadingNovels.containsKey(novelId)) {
            // 当前正在加载章节列表……
            postStatus("2");
            // Polls every 200 ms until the other loader fills the cache, or gives up when that load
            // failed and dropped its loading mark.
            while (loadingNovels.containsKey(novelId)) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (chapterCache.containsKey(novelId)) {
                    break;
                }
            }
            // Status 3 is posted however the wait ended; the result is null when the other build
            // failed and so never filled the cache.
            postStatus("3");
            chapterList = chapterCache.get(novelId);
        } else {
            // 创建章节列表
            loadingNovels.put(novelId, novelId);
            try {
                postStatus("1");
                // The whole file is read into memory once; the charset is detected from these
                // bytes, and the same bytes are then decoded.
                byte[] detectBytes = FileDownloader.readBytes(filePath);
                String encode = CharsetUtils.detectCharset(detectBytes);
                postStatus("2");
                String content = new String(detectBytes, encode);

                // A syncRule contained in the intro file name becomes the heading pattern. Any
                // other book is matched against headings made of 第, one or more Chinese numerals
                // or digits, one of 章, 节 or 回, optional spaces, and 1 to 12 title characters up to
                // an optional newline, e.g. "第12章 出发".
                String titleRegexp = introFileName.contains(syncRule) ? syncRule : "第(零|一|两|二|三|四|五|六|七|八|九|十|百|千|[0-9])+[章节回][\\s]*.{1,12}[\\n]?";
                chapterList = parseChapters(novelId, content, titleRegexp);
                // Heading parsing is kept when it found at least two chapters, and always for the
                // intro book. Otherwise the text is re-cut into fixed-size pieces named after
                // syncRule. Either way, saveChapters reads the texts that the chosen builder has
                // just stored in textPieces.
                if (chapterList.size() > 1 || introFileName.contains(syncRule)) {
                    saveChapters(novelId, chapterList, textPieces.get(novelId), syncThreshold);
                } else {
                    chapterList = splitIntoChapters(content, novelId, syncRule);
                    saveChapters(novelId, chapterList, textPieces.get(novelId), syncThreshold);
                }

                // The list is cached only after saving, so waiting callers are released only once
                // the chapters up to the threshold have been written or handed to the service.
                chapterCache.put(novelId, chapterList);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // After a failure the mark is dropped, so waiters stop polling and a later call can
            // retry. After success the mark stays, but the cache check at the top answers first.
            if (!chapterCache.containsKey(novelId)) {
                loadingNovels.remove(novelId);
            }
            postStatus("3");
        }

        return chapterList;
    }

    /**
     * Broadcasts progress as a CHAPTER_LOAD_STATUS message on the default EventBus: "1" before the
     * file is read, "2" while decoding and building or while waiting on another build, and "3"
     * when done.
     */
    private void postStatus(String status) {
        EventMessage message = new EventMessage();
        message.setData(status);
        message.setType(AppConstants.CHAPTER_LOAD_STATUS);
        EventBus.getDefault().post(message);
    }

    /**
     * Cuts the whole text into pieces and returns chapters named title_1, title_2 and so on,
     * linked through pid/oid/nid, with the texts stored in textPieces. A text under 5000
     * characters becomes one chapter with pid and nid -1. Example: 12,000 characters give pieces
     * of 5000, 5000 and 2000 characters with oids 0, 1 and 2.
     */
    private LinkedList<ChapterBean> splitIntoChapters(String content, String novelId, String title) {
        LinkedList<ChapterBean> chapterList = new LinkedList<>();
        LinkedList<String> textList = new LinkedList<>();
        boolean error = false;
        try {
            if (content.length() < 5 * 1000) {
                ChapterBean firstChapter = new ChapterBean();
                firstChapter.setNovelId(novelId);
                firstChapter.setName(title + "_1");
                firstChapter.setUrl("");
                firstChapter.setPid("-1");
                firstChapter.setOid("0");
                firstChapter.setNid("-1");
                firstChapter.setHasContent(true);
                chapterList.add(firstChapter);
                textList.add(content);
            } else {
                try {
                    addChunkChapters(novelId, chapterList, textList, content, 0, title);
                    // Each recursive step points nid at oid+1, so the last piece is reset to -1 to
                    // end the chain.
                    int lastIndex = chapterList.size();
                    if (lastIndex > 0) {
                        chapterList.get(lastIndex - 1).setNid("-1");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            error = true;
        }

        // What was built before a failure is kept, with its last chapter made the end of the
        // chain.
        if (error) {
            int lastIndex = chapterList.size();
            if (lastIndex > 0) {
                chapterList.get(lastIndex - 1).setNid("-1");
            }
        }
        // Stored even when empty or partial, so saveChapters always finds a text list for this
        // novel.
        textPieces.put(novelId, textList);
        return chapterList;
    }

    /**
     * Takes the first 5000 characters as chapter oid, with pid oid-1 (so the first chapter gets
     * -1) and nid oid+1, then recurses on the rest with oid+1. This is one call per piece, e.g.
     * 7000 characters give title_1 with oid 0 and 5000 characters, then title_2 with oid 1 and
     * 2000 characters.
     */
    private void addChunkChapters(String novelId, LinkedList<ChapterBean> chapterList, LinkedList<String> textList, String content, int oid, String title) {
        try {
            int charCount = content.length() > 5 * 1000 ? 5 * 1000 : content.length();
            String chunk = content.substring(0, charCount);
            if (!TextUtils.isEmpty(chunk)) {
                ChapterBean chapter = new ChapterBean();
                chapter.setNovelId(novelId);
                chapter.setName(title + "_" + String.valueOf(oid + 1));
                chapter.setUrl("");
                chapter.setPid(String.valueOf(oid - 1));
                chapter.setOid(String.valueOf(oid));
                chapter.setNid(String.valueOf(oid + 1));
                chapter.setHasContent(true);
                chapterList.add(chapter);

                oid = oid + 1;
                textList.add(chunk);
                String remaining = content.substring(charCount, content.length());
                if (!TextUtils.isEmpty(remaining)) {
                    addChunkChapters(novelId, chapterList, textList, remaining, oid, title);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same 5000-character cut as addChunkChapters, but fills parseChapters' plain title
     * and text lists. Each call adds one name and one text, so both lists grow by the same count
     * and stay index-aligned.
     */
    private void splitIntoChunks(LinkedList<String> chapterList, LinkedList<String> textList, String content, int index, String title) {
        try {
            int charCount = content.length() > 5 * 1000 ? 5 * 1000 : content.length();
            String chunk = content.substring(0, charCount);
            if (!TextUtils.isEmpty(chunk)) {
                chapterList.add(title + "_" + String.valueOf(index + 1));
                textList.add(chunk);
                int next = index + 1;
                String remaining = content.substring(charCount, content.length());
                if (!TextUtils.isEmpty(remaining)) {
                    splitIntoChunks(chapterList, textList, remaining, next, title);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces this novel's stored chapter rows with chapterList, then writes the text of each
     * chapter below syncThreshold to a file keyed by its oid. With more chapters than the
     * threshold, the whole lists go to AppService.syncChapters and the method returns without the
     * BookManager refresh. Example: threshold "3" and 5 chapters write oids 0 to 2, then hand off
     * at i = 3. syncThreshold must parse as an integer; a NumberFormatException is not caught here
     * and goes back to loadChapters.
     */
    private void saveChapters(String novelId, LinkedList<ChapterBean> chapterList, LinkedList<String> textList, String syncThreshold) {
        try {
            // Deleting first stops rows from an earlier build of the same novel from staying
            // beside the new ones.
            DataSupport.deleteAll(ChapterBean.class, "novelId = ?", novelId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            DataSupport.saveAll(chapterList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int count = chapterList.size();
        for (int i = 0; i < count; i++) {
            if (i >= Integer.parseInt(syncThreshold)) {
                // the remaining chapters are written by the service
                AppService.syncChapters(novelId, chapterList, textList);
                return;
            }
            try {
                ChapterBean chapter = chapterList.get(i);
                String content = textList.get(i);
                // Counts only characters that are not whitespace, so a blank or nearly blank piece
                // is stored as the app's chapter-error message instead.
                if (content.replaceAll("\\s*|\t|\r|\n", "").length() < 10) {
                    content = ResourceUtils.getString(null, R.string.tips_sorry_chapter_error_txt);
                }
                BookFilePath.writeChapter(novelId, chapter.getOid(), content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BookManager.getInstance().refreshBook(novelId);
    }

    /**
     * Finds each heading with titleRegexp and pairs it with the text up to the next heading, using
     * parallel title and text lists that then become linked ChapterBeans. Text before the first
     * heading becomes a chapter titled 序章, and any body over 10,000 characters is cut into
     * 5000-character pieces named after its heading. When nothing matches, both lists stay empty
     * and an empty list is returned, which sends loadChapters to its fallback.
     */
    private LinkedList<ChapterBean> parseChapters(String novelId, String content, String titleRegexp) {
        firstTitle = null;
        firstMatchEnd = 0;
        hasPreface = false;
        LinkedList<String> chapterList = new LinkedList<>();
        LinkedList<String> textList = new LinkedList<>();
        LinkedList<ChapterBean> chapters = new LinkedList<>();
        try {
            Pattern pattern = Pattern.compile(titleRegexp);
            Matcher matcher = pattern.matcher(content);
            int lastEnd = 0;
            // Each heading is added without text, and its body is appended when the next heading
            // or the end of the text is reached. Index i of both lists therefore still pairs a
            // title with its own body, e.g. [序章, 第一章, 第二章] with [preface, body 1, body 2].
            while (matcher.find()) { // 逐个匹配章节标题位置
                int matchStart = matcher.start();
                if (chapterList.size() == 0 && matchStart > 0) {
                    String prefaceTitle = "序章";
                    int intStart = 0;
                    if (!TextUtils.isEmpty(firstTitle) && firstMatchEnd > 0) {
                        prefaceTitle = firstTitle;
                        intStart = firstMatchEnd;
                        hasPreface = true;
                    }
                    String body = content.substring(intStart, matchStart);
                    if (body.length() > 10 * 1000) {
                        splitIntoChunks(chapterList, textList, body, 0, prefaceTitle);
                    } else {
                        chapterList.add(prefaceTitle);
                        textList.add(body);
                    }
                }

                String title = matcher.group().trim();
                if (TextUtils.isEmpty(firstTitle)) {
                    firstTitle = title;
                }
                if (lastEnd != 0) {
                    String body = content.substring(lastEnd, matchStart);
                    if (body.length() > 10 * 1000) {
                        // The chunks take the name of the heading they belong to, which is the
                        // last title added; the new heading follows them.
                        splitIntoChunks(chapterList, textList, body, 0, chapterList.removeLast());
                        chapterList.add(title);
                    } else {
                        chapterList.add(title);
                        textList.add(body);
                    }
                } else {
                    chapterList.add(title);
                }
                lastEnd = matcher.end();
                if (firstMatchEnd == 0) {
                    firstMatchEnd = lastEnd;
                }
            }
            // 添加最后一个章节到章节列表
            if (lastEnd != 0) {
                int start = lastEnd;
                int end = content.length();
                if (end > start) {
                    String body = content.substring(start, end);
                    if (!TextUtils.isEmpty(body)) {
                        if (body.length() > 10 * 1000) {
                            splitIntoChunks(chapterList, textList, body, 0, chapterList.removeLast());
                        } else {
                            textList.add(body);
                        }
                    }
                }
            }
            if (hasPreface && (chapterList.size() != textList.size())) {
                textList.remove(0);
            }
            // 移除异常匹配的章节标题元素
            if (chapterList.size() > textList.size()) {
                int subCount = chapterList.size() - textList.size();
                for (int i = 0; i < subCount; i++) {
                    chapterList.remove(chapterList.size() - 1);
                }
            }
            // 生成章节元素列表
            int chapterSize = chapterList.size();
            // nid carries the previous index, so pid is -1 for the first chapter and i-1 after it,
            // while nid is i+1, or -1 for the last chapter.
            int nid = -1;
            for (int i = 0; i < chapterSize; i++) {
                String title = chapterList.get(i);
                ChapterBean chapter = new ChapterBean();
                chapter.setNovelId(novelId);
                chapter.setName(title);
                chapter.setUrl("");
                chapter.setPid(String.valueOf(nid));
                nid = i;
                chapter.setOid(String.valueOf(i));
                int next = i + 1;
                if (next == chapterSize) {
                    next = -1;
                }
                chapter.setNid(String.valueOf(next));
                chapter.setHasContent(true);
                chapters.add(chapter);
            }
            textPieces.put(novelId, textList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapters;
    }

    public void setCollectBook(CollectBook collectBook) {
        this.collectBook = collectBook;
    }

    /**
     * Starts BookReadActivity in a new task with the stored book and turns off the transition
     * animation. If context is not an AppCompatActivity, the cast throws after the activity has
     * already started, and the exception is caught and logged.
     */
    public void openReader(Context context) {
        try {
            if (collectBook != null) {
                Intent intent = new Intent(context, BookReadActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("collectBook", collectBook);
                context.startActivity(intent);
                ((AppCompatActivity) context).overridePendingTransition(0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Until a preference flag is set, copies the bundled intro text from assets into the download
     * directory on a background task, adds it to the shelf as a locally imported book and posts
     * refresh_shelf_book. The flag is set only after the book is added, so a copy that fails or
     * comes out empty is tried again on the next call.
     */
    public void importIntroFile(final Context context) {
        final boolean flag = PreferenceHelper.getInstance().getBoolean("SP_IMPORT_USER_NOTEBOOK_KEY", false);
        if (flag) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream inputStream = context.getAssets().open(introFileName);
                    if (inputStream != null) {
                        File saveFile = new File(PathManager.getInstance().getDownloadDir(), introFileName);
                        byte[] contents = FileDownloader.readBytes(inputStream);
                        FileOutputStream fos = new FileOutputStream(saveFile);
                        fos.write(contents);
                        // Checked right after the write and before the stream is closed; the book
                        // is added only when the saved file is non-empty.
                        if (saveFile.exists() && saveFile.length() > 0) {
                            CollectBook novel = new CollectBook();
                            // File.hashCode is based on the path, so the same saved path always
                            // gives the same collect id.
                            novel.setCollectId(String.valueOf(saveFile.hashCode()));
                            novel.setName(introFileName.substring(0, introFileName.lastIndexOf(".")));
                            novel.setReadChapterId("");
                            novel.setReadChapterName("");
                            novel.setReadPage(1);
                            novel.setIcon(saveFile.getAbsolutePath());
                            novel.setLastCapterName("");
                            novel.setLastCapterId("");
                            novel.setFirstChapterId("0");
                            novel.setLastUpdateTime(DateUtils.now());
                            novel.setSaveTime(String.valueOf(System.currentTimeMillis()));
                            novel.setStickTime("");
                            novel.setNew(false);
                            novel.setAuthor("");
                            novel.setDesc("");
                            novel.setBookType("本地导入");
                            novel.setLoginName("");
                            novel.setFileType(1);
                            bookStore.addBook(context, novel);

                            EventMessage msg = new EventMessage();
                            msg.setType("refresh_shelf_book");
                            EventBus.getDefault().post(msg);

                            PreferenceHelper.getInstance().putBoolean("SP_IMPORT_USER_NOTEBOOK_KEY", true);
                        }
                        if (fos != null) {
                            fos.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Imports each archive in the assets cache folder that has not been recorded yet: it is copied
     * to the download directory, unzipped under the extract directory into a folder named after it
     * without the extension, and each unpacked subfolder goes to processCacheDir as its own task.
     * Example: books.zip is looked up as "cachebooks.zip" and unpacked into extractDir/books.
     */
    public void copyCacheAssets(Context context) {
        try {
            final String[] assetsList = context.getAssets().list("cache");
            if (assetsList != null && assetsList.length > 0) {
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        for (String name : assetsList) {
                            // The key "cache" + name, with no slash, matches the one
                            // processCacheDir saves after an archive's last folder.
                            CacheBean cache = DataSupport.where("url = ?", "cache" + name).findFirst(CacheBean.class);
                            if (cache != null) {
                                // An archive already imported is skipped; the later ones are
                                // still imported.
                                continue;
                            }
                            String destPath = PathManager.getInstance().getDownloadDir() + "/" + name;
                            boolean success = copyAssetsRecursive(context, "cache/" + name, destPath);
                            if (success) {
                                String unzipPath = PathManager.getInstance().getExtractDir() + File.separator + stripExtension(name);
                                try {
                                    boolean result = ZipUtils.unzip(destPath, unzipPath);
                                    if (result) {
                                        File unzipDir = new File(unzipPath);
                                        if (unzipDir != null && unzipDir.isDirectory()) {
                                            // Set before any folder task starts, so the countdown
                                            // begins from the full folder count.
                                            pendingFileCount = unzipDir.listFiles().length;
                                            File[] files = unzipDir.listFiles();
                                            for (final File bookDir : files) {
                                                TaskExecutor.getInstance().execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The folder tasks run in parallel; each one
                                                        // decrements pendingFileCount when it ends.
                                                        processCacheDir(context, bookDir, "cache", name, destPath, unzipDir);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Imports one unpacked book folder. If info.html holds JSON for a book, that JSON is cached
     * under the book's info page URL, and the book is added to the shelf when it is not there yet.
     * Every other file except index.html is written as chapter content for the book, with the file
     * name minus its extension as the chapter key.
     */
    private void processCacheDir(Context context, File dir, String urlPrefix, String fileName, String zipPath, File zipDir) {
        if (dir == null) {
            return;
        }
        Book book = null;
        File bookInfoFile = new File(dir.getAbsolutePath(), "info.html");
        if (bookInfoFile != null && bookInfoFile.exists()) {
            String content = FileDownloader.readString(bookInfoFile.getAbsolutePath(), "UTF-8");
            if (!TextUtils.isEmpty(content)) {
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    book = GsonDataHelper.formBook(jsonObject);
                    if (book != null) {
                        CacheBean cache = new CacheBean();
                        cache.setUrl(ApiUrls.getInfoPageUrl(book.getId()));
                        cache.setData(content);
                        cache.setTime(System.currentTimeMillis());
                        cache.setLastModified(DateUtils.now());
                        cache.save();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The folder name is the book id when info.html is missing or cannot be read as a book.
        String bookId = dir.getName();
        if (book != null) {
            try {
                bookId = book.getId();
                if (book != null && bookStore.findBook(bookId) == null) {
                    bookStore.addBook(context, book, false);

                    EventMessage msg = new EventMessage();
                    msg.setType("refresh_shelf_book");
                    EventBus.getDefault().post(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            try {
                for (File file : files) {
                    if (!"index.html".equals(file.getName()) && !"info.html".equals(file.getName())) {
                        String content = FileDownloader.readString(file.getAbsolutePath(), "UTF-8");
                        BookFilePath.writeChapterContent(bookId, content, stripExtension(file.getName()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BookManager.getInstance().refreshBook(bookId);

        EventMessage msg = new EventMessage();
        msg.setType("refresh_shelf_book");
        EventBus.getDefault().post(msg);

        // Decremented from several pool threads, under the lock so that exactly one run reads zero.
        boolean last;
        synchronized (this) {
            pendingFileCount = pendingFileCount - 1;
            last = pendingFileCount == 0;
        }
        // Only the run that brings the count to zero records the archive and deletes the zip and
        // the unpacked folder, so other runs' folders are not removed while they are still being
        // read.
        try {
            if (last) {
                CacheBean cache = new CacheBean();
                cache.setUrl(urlPrefix + fileName);
                cache.save();
                try {
                    File file = new File(zipPath);
                    file.delete();
                    FileUtils.deleteFile(zipDir.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies an asset file or folder tree to the path to. A non-empty list means a folder, which
     * is created before each child is copied; otherwise from is opened as a file and copied in
     * 1024-byte blocks. Returns true unless this level threw; a child copy that fails does not
     * change the parent's result.
     */
    public boolean copyAssetsRecursive(Context context, String from, String to) {
        boolean result = false;
        try {
            String[] assetList = context.getAssets().list(from);
            if (assetList.length > 0) {
                // 若为目录
                File dir = new File(to);
                dir.mkdirs();
                for (String s : assetList) {
                    copyAssetsRecursive(context, from + "/" + s, to + "/" + s);
                }
            } else {
                // 若为文件
                InputStream is = context.getAssets().open(from);
                FileOutputStream fos = new FileOutputStream(new File(to));
                byte[] buffer = new byte[1024];
                int byteCount;
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();
                is.close();
                fos.close();
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the part of the name before its last dot, e.g. "book.zip" gives "book". A name with
     * no dot makes lastIndexOf return -1, the substring throws, and the empty string is returned.
     */
    private String stripExtension(String fileName) {
        String result = "";
        try{
            result = fileName.substring(0, fileName.lastIndexOf("."));
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
}
