/*
 * Stand-in for the Sohu Cyan (Changyan) comment SDK's CyanSdk (the SDK is not served). The comment
 * part really works, kept on the device: topics (one per source id: a book id, or "**" + a book
 * list id) and their comments are stored in a JSON file in the app's files dir, paged newest
 * first and counted; a DING counts once per user. Characters outside the BMP (emoji) are stored
 * masked as "[e:HEX]" and unmaskEmoji turns them back. The sign-in part (user info, access token,
 * log out) is a plain stand-in that follows the app's own login (UserManager). Listeners are
 * called back on the main thread.
 */
package com.sohu.cyan.android.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sohu.cyan.android.sdk.entity.Comment;
import com.sohu.cyan.android.sdk.entity.Passport;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.CommentActionResp;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.TopicCommentsResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;
import com.sohu.cyan.android.sdk.http.response.UserInfoResp;
import com.tordetia.ebook.app.bean.User;
import com.tordetia.ebook.app.helper.UserManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CyanSdk {

    public enum CommentActionType {
        DING
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern MASKED_EMOJI = Pattern.compile("\\[e:([0-9a-f]{5,6})\\]");
    private static CyanSdk instance;

    private final File file;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CyanSdk(Context context) {
        file = new File(context.getFilesDir(), "cyan_comments.json");
    }

    /** One instance per app files dir (the store lives there). */
    public static synchronized CyanSdk getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || !instance.file.getParentFile().equals(app.getFilesDir())) {
            instance = new CyanSdk(app);
        }
        return instance;
    }

    // ---- comments

    /** Finds the topic of sourceId, or makes it, and answers with one page of its comments. */
    public void loadTopic(String sourceId, String topicUrl, String title, String categoryId, int pageSize, int page,
                          String orderBy, String style, int depth, int subSize, CyanRequestListener<TopicLoadResp> listener) {
        if (TextUtils.isEmpty(sourceId)) {
            fail(listener, new CyanException("话题不存在"));
            return;
        }
        try {
            TopicLoadResp resp = new TopicLoadResp();
            synchronized (this) {
                JSONObject store = read();
                JSONObject topic = findTopic(store, "source_id", sourceId);
                if (topic == null) {
                    long id = store.optLong("next_topic", 1);
                    store.put("next_topic", id + 1);
                    topic = new JSONObject().put("topic_id", id).put("source_id", sourceId)
                            .put("title", title == null ? "" : title).put("comments", new JSONArray());
                    store.getJSONArray("topics").put(topic);
                    write(store);
                }
                resp.topic_id = topic.getLong("topic_id");
                resp.comments = page(topic, pageSize, page);
                resp.cmt_sum = topic.getJSONArray("comments").length();
            }
            succeed(listener, resp);
        } catch (Exception e) {
            fail(listener, new CyanException("评论加载失败"));
        }
    }

    /** One page (from 1) of a topic's comments, newest first, with the topic's count. */
    public void getTopicComments(long topicId, int pageSize, int page, String orderBy, String style, int depth, int subSize,
                                 CyanRequestListener<TopicCommentsResp> listener) {
        try {
            TopicCommentsResp resp = new TopicCommentsResp();
            synchronized (this) {
                JSONObject topic = findTopic(read(), "topic_id", String.valueOf(topicId));
                if (topic == null) {
                    fail(listener, new CyanException("话题不存在"));
                    return;
                }
                resp.comments = page(topic, pageSize, page);
                resp.cmt_sum = topic.getJSONArray("comments").length();
            }
            succeed(listener, resp);
        } catch (Exception e) {
            fail(listener, new CyanException("评论加载失败"));
        }
    }

    /** Stores a comment of the signed-in user in the topic; replyId is kept with it. */
    public void submitComment(long topicId, String content, long replyId, String attachment, int appType, float score,
                              String metadata, CyanRequestListener<SubmitResp> listener) throws CyanException {
        String user = signedInName();
        if (user == null) {
            throw new CyanException("请先登录");
        }
        if (content == null || content.trim().length() == 0) {
            throw new CyanException("评论内容不能为空");
        }
        try {
            SubmitResp resp = new SubmitResp();
            synchronized (this) {
                JSONObject store = read();
                JSONObject topic = findTopic(store, "topic_id", String.valueOf(topicId));
                if (topic == null) {
                    throw new CyanException("话题不存在");
                }
                long id = store.optLong("next_comment", 1);
                store.put("next_comment", id + 1);
                topic.getJSONArray("comments").put(new JSONObject().put("comment_id", id).put("content", maskEmoji(content))
                        .put("create_time", System.currentTimeMillis()).put("nickname", user).put("img_url", avatar())
                        .put("reply_id", replyId).put("ding", new JSONArray()));
                write(store);
                resp.id = id;
            }
            succeed(listener, resp);
        } catch (CyanException e) {
            throw e;
        } catch (Exception e) {
            fail(listener, new CyanException("评论发表失败"));
        }
    }

    /** DING: the signed-in user supports the comment, once; answers with its support count. */
    public void commentAction(long topicId, long commentId, CommentActionType type,
                              CyanRequestListener<CommentActionResp> listener) throws CyanException {
        String user = signedInName();
        if (user == null) {
            throw new CyanException("请先登录");
        }
        try {
            CommentActionResp resp = new CommentActionResp();
            synchronized (this) {
                JSONObject store = read();
                JSONObject topic = findTopic(store, "topic_id", String.valueOf(topicId));
                JSONObject comment = null;
                JSONArray comments = topic == null ? new JSONArray() : topic.getJSONArray("comments");
                for (int i = 0; i < comments.length(); i++) {
                    if (comments.getJSONObject(i).getLong("comment_id") == commentId) {
                        comment = comments.getJSONObject(i);
                    }
                }
                if (comment == null) {
                    throw new CyanException("评论不存在");
                }
                JSONArray ding = comment.getJSONArray("ding");
                if (!contains(ding, user)) {
                    ding.put(user);
                    write(store);
                }
                resp.count = ding.length();
            }
            succeed(listener, resp);
        } catch (CyanException e) {
            throw e;
        } catch (Exception e) {
            fail(listener, new CyanException("操作失败"));
        }
    }

    /** Turns the "[e:HEX]" marks that stored comments carry back into their characters. */
    public String unmaskEmoji(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = MASKED_EMOJI.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(1), 16)))));
        }
        m.appendTail(out);
        return out.toString();
    }

    // ---- sign-in: follows the app's own login

    public void getUserInfo(CyanRequestListener<UserInfoResp> listener) throws CyanException {
        String user = signedInName();
        if (user == null) {
            fail(listener, new CyanException("请先登录"));
            return;
        }
        UserInfoResp resp = new UserInfoResp();
        resp.nickname = user;
        resp.img_url = avatar();
        succeed(listener, resp);
    }

    /** Non-null while the app's user is logged in. */
    public String getAccessToken() {
        String user = signedInName();
        return user == null ? null : "local:" + user;
    }

    /** The app's own logout ends the session; there is no separate Cyan session to end. */
    public void logOut() throws CyanException {
    }

    private static String signedInName() {
        UserManager users = UserManager.getInstance();
        return users.isLoggedIn() && !TextUtils.isEmpty(users.getUserName()) ? users.getUserName() : null;
    }

    private static String avatar() {
        User user = UserManager.getInstance().getUser();
        return user == null || user.getAvatar() == null ? "" : user.getAvatar();
    }

    // ---- the store

    private JSONObject read() throws Exception {
        if (!file.exists()) {
            return new JSONObject().put("next_topic", 1).put("next_comment", 1).put("topics", new JSONArray());
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return new JSONObject(new String(data, 0, n, UTF8));
        } finally {
            in.close();
        }
    }

    private void write(JSONObject store) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(store.toString().getBytes(UTF8));
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }

    private static JSONObject findTopic(JSONObject store, String key, String value) throws Exception {
        JSONArray topics = store.getJSONArray("topics");
        for (int i = 0; i < topics.length(); i++) {
            if (value.equals(topics.getJSONObject(i).optString(key))) {
                return topics.getJSONObject(i);
            }
        }
        return null;
    }

    /** Comments are stored oldest first; page 1 is the newest pageSize of them. */
    private static List<Comment> page(JSONObject topic, int pageSize, int page) throws Exception {
        JSONArray comments = topic.getJSONArray("comments");
        List<Comment> out = new ArrayList<>();
        int from = comments.length() - 1 - Math.max(0, page - 1) * pageSize;
        for (int i = from; i >= 0 && i > from - pageSize; i--) {
            JSONObject c = comments.getJSONObject(i);
            Comment comment = new Comment();
            comment.comment_id = c.getLong("comment_id");
            comment.content = c.getString("content");
            comment.create_time = c.getLong("create_time");
            comment.support_count = c.getJSONArray("ding").length();
            comment.passport = new Passport();
            comment.passport.nickname = c.optString("nickname");
            comment.passport.img_url = c.optString("img_url");
            out.add(comment);
        }
        return out;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static String maskEmoji(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (cp > 0xFFFF) {
                out.append(String.format(Locale.US, "[e:%x]", cp));
            } else {
                out.append((char) cp);
            }
            i += Character.charCount(cp);
        }
        return out.toString();
    }

    // ---- answers on the main thread

    private <T> void succeed(final CyanRequestListener<T> listener, final T result) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSucceeded(result);
            }
        });
    }

    private void fail(final CyanRequestListener<?> listener, final CyanException e) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFailed(e);
            }
        });
    }
}
