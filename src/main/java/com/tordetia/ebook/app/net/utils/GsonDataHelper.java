/*
 * Converts app beans to and from JSON with the shared Gson from GsonUtil. Bean2Json serializes a
 * Book list to a JSON array string. The JSONObject parsers read server replies as an RspBase
 * envelope and take its data, while the JSONArray parsers read the array as the list itself. Each
 * Gson parser catches any exception, prints it and returns null, and the list parsers also return
 * null for an empty list, so callers test for null rather than emptiness. formListToChapterBean
 * parses by hand, carries pid and nid over from chapters already stored through LitePal for the
 * same novel, and returns an empty list instead of null.
 */
package com.tordetia.ebook.app.net.utils;

import android.text.TextUtils;

import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.BookElement;
import com.tordetia.ebook.app.bean.ChapterBean;
import com.tordetia.ebook.app.bean.ChapterSource;
import com.tordetia.ebook.app.bean.Classify;
import com.tordetia.ebook.app.bean.KtPatch;
import com.tordetia.ebook.app.bean.SearchPlatform;
import com.tordetia.ebook.app.utils.RspBase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class GsonDataHelper {
    //将bean转换为json
    public static String Bean2Json(List<Book> dataInfo) {
        // Each Book goes to a Gson string and back into a JSONObject so it can be put into the
        // array. A Book that fails is skipped, and a null list gives "[]".
        JSONArray jsonArray = new JSONArray();
        Gson gson = GsonUtil.getGson();
        if (dataInfo != null) {
            for (Book book : dataInfo) {
                try {
                    jsonArray.put(new JSONObject(gson.toJson(book)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonArray.toString();
    }

    //解析书籍数据
    public static Book formBook(JSONObject jsonObject) {
        try {

            Gson gson = GsonUtil.getGson();
            // The anonymous TypeToken subclass keeps the full generic type, so Gson fills the data
            // field as a Book instead of a generic map.
            Type jsonType = new TypeToken<RspBase<Book>>() {
            }.getType();
            // The JSONObject is turned back into text because Gson parses strings here. A reply
            // without data gives a null Book and so a null result.
            RspBase<Book> dataInfo = gson.fromJson(jsonObject.toString(), jsonType);
            Book book = dataInfo.getData();
            if (book != null) {
                return book;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    //解析列表书籍数据
    public static List<Book> formListToBook(JSONObject jsonObject) {
        try {

            Gson gson = GsonUtil.getGson();
            Type jsonType = new TypeToken<RspBase<List<Book>>>() {
            }.getType();
            RspBase<List<Book>> dataInfo = gson.fromJson(jsonObject.toString(), jsonType);
            List<Book> list = dataInfo.getData();
            // A null list and an empty list both give null.
            if (list != null && list.size() > 0) {
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    //解析list原站点
    public static List<SearchPlatform> formListToSearchPlatform(JSONObject jsonObject) {
        try {

            Gson gson = GsonUtil.getGson();
            Type jsonType = new TypeToken<RspBase<List<SearchPlatform>>>() {
            }.getType();
            // Same envelope reading as formListToBook, with SearchPlatform elements.
            RspBase<List<SearchPlatform>> dataInfo = gson.fromJson(jsonObject.toString(), jsonType);
            List<SearchPlatform> list = dataInfo.getData();
            if (list != null && list.size() > 0) {
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    //解析List分类书籍
    public static List<Classify> formListToClassify(JSONObject jsonObject) {

        try {
            Gson gson = GsonUtil.getGson();
            Type jsonType = new TypeToken<RspBase<List<Classify>>>() {
            }.getType();
            // Same envelope reading, with Classify elements; null comes back for a missing or
            // empty list.
            RspBase<List<Classify>> dataInfo = gson.fromJson(jsonObject.toString(), jsonType);
            List<Classify> books = dataInfo.getData();
            if (books != null && books.size() > 0) {
                return books;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //解析List修复包
    public static List<KtPatch> formListToKtPatch(JSONObject jsonObject) {

        try {
            Gson gson = GsonUtil.getGson();
            Type jsonType = new TypeToken<RspBase<List<KtPatch>>>() {
            }.getType();
            // Same envelope reading, with KtPatch elements.
            RspBase<List<KtPatch>> dataInfo = gson.fromJson(jsonObject.toString(), jsonType);
            List<KtPatch> resTable = dataInfo.getData();
            if (resTable != null && resTable.size() > 0) {
                return resTable;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //解析书籍数组
    public static List<Book> formClassListToBook(JSONArray jsonArray) {
        try {

            Gson gson = GsonUtil.getGson();
            // Array input has no RspBase wrapper, so the whole array is read as the list.
            Type jsonType = new TypeToken<List<Book>>() {
            }.getType();
            List<Book> books = gson.fromJson(jsonArray.toString(), jsonType);
            if (books != null && books.size() > 0) {
                return books;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    //解析ChapterSource
    public static List<ChapterSource> forChapterSource(JSONArray jsonArray) {
        try {


            Gson gson = GsonUtil.getGson();
            Type jsonType = new TypeToken<List<ChapterSource>>() {
            }.getType();
            // Same direct array reading, with ChapterSource elements; null comes back for an empty
            // array or a parse failure.
            List<ChapterSource> resTable = gson.fromJson(jsonArray.toString(), jsonType);
            if (resTable != null && resTable.size() > 0) {
                return resTable;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    //解析BookElement数组
    public static List<BookElement> formClassListToBookElement(JSONArray jsonArray) {
        try {

            Gson gson = GsonUtil.getGson();
            Type jsonType = new TypeToken<List<BookElement>>() {
            }.getType();
            // Same direct array reading, with BookElement elements.
            List<BookElement> resTable = gson.fromJson(jsonArray.toString(), jsonType);
            if (resTable != null && resTable.size() > 0) {
                return resTable;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //解析List章节(带分卷样式解析)
    public static List<ChapterBean> formListToChapterBean(String novelId,JSONObject jsonObject) {
        // Loads the chapters already stored for this novel so that their pid and nid can be copied
        // onto the fresh rows built below.
        List<ChapterBean> chapterBeanList = DataSupport.where("novelId = ?",novelId).find(ChapterBean.class);
        Map<String,ChapterBean> chapterBeanMap = new HashMap<>();
        if (chapterBeanList != null) {
            for (ChapterBean chapterBean:chapterBeanList) {
                // Keyed by oid. If two stored rows share an oid, the later one in the query result
                // wins.
                chapterBeanMap.put(chapterBean.getOid(),chapterBean);
            }
        }
        List<ChapterBean> resTable = new ArrayList<ChapterBean>();
        // A missing "data" object, as in an error reply, gives an empty list.
        JSONObject data = jsonObject.optJSONObject("data");
        JSONArray rollArray = data != null ? data.optJSONArray("list") : null;
        if (rollArray != null) {
            int rollCount = rollArray.length();
            for(int rollIndex = 0; rollIndex < rollCount; rollIndex++) {
                // optJSONObject gives null for entries that are not objects, and those entries are
                // skipped.
                JSONObject rollListObj = rollArray.optJSONObject(rollIndex);
                if (rollListObj != null) {
                    String rollName = rollListObj.optString("name");
                    ChapterBean rollItem = new ChapterBean();
                    // optString gives "" for a missing name. That volume then gets no header row,
                    // but its chapters are still added with an empty rollName.
                    if (!TextUtils.isEmpty(rollName)) {
                        rollItem.setNovelId(novelId);
                        // Header rows use the current time plus the volume's index as their oid,
                        // so the headers of one reply never share an oid.
                        rollItem.setOid(String.valueOf(System.currentTimeMillis() + rollIndex));
                        // Header rows are marked by this url instead of a chapter url, and they
                        // have no content and empty pid and nid.
                        rollItem.setUrl("ROLLNAME_LAYOUT_KEY");
                        rollItem.setName(rollName);
                        rollItem.setRollName(rollName);
                        rollItem.setPid("");
                        rollItem.setNid("");
                        rollItem.setHasContent(false);
                        resTable.add(rollItem);
                    }
                    JSONArray chapterArray = rollListObj.optJSONArray("list");
                    if (chapterArray != null) {
                        int chapterCount = chapterArray.length();
                        for (int i = 0; i < chapterCount; i++) {
                            JSONObject item = chapterArray.optJSONObject(i);
                            if (item != null) {
                                String chapterId = item.optString("id");
                                ChapterBean chapterBeanLast = chapterBeanMap.get(chapterId);
                                ChapterBean chapterBean = new ChapterBean();
                                chapterBean.setNovelId(novelId);
                                chapterBean.setOid(chapterId);
                                chapterBean.setUrl(ApiUrls.getBookChapterUrl(novelId,chapterId));
                                chapterBean.setName(item.optString("name"));
                                chapterBean.setRollName(rollName);
                                // pid and nid are copied from the stored chapter with the same id,
                                // or left "" for a chapter not seen before.
                                chapterBean.setPid(chapterBeanLast != null ? chapterBeanLast.getPid() : "");
                                chapterBean.setNid(chapterBeanLast != null ? chapterBeanLast.getNid() : "");
                                // Only a hasContent value of exactly 1 gives true. A missing key
                                // gives optInt's default of 0, which gives false.
                                chapterBean.setHasContent(item.optInt("hasContent") == 1 ? true : false);
                                resTable.add(chapterBean);
                            }
                        }
                    }
                }
            }
        }
        // Rows keep the reply's order, each volume's header followed by its chapters. For example,
        // volume A with two chapters and volume B with one chapter give five rows: A, A1, A2, B,
        // B1.
        return resTable;
    }


}
