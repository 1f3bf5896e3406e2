/*
 * Receives callbacks from the push service library. A bind with errorCode 0 is reported to
 * BookManager, and an unbind is only logged. A click on a notification reads its custom JSON and
 * opens a URL, a book detail screen or a book list detail screen. The message, arrival and tag
 * callbacks have empty bodies and do nothing.
 */
package com.tordetia.ebook.app.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.BookElement;
import com.tordetia.ebook.app.ui.activity.BookDetailActivity;
import com.tordetia.ebook.app.ui.activity.BookListDetailActivity;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.utils.ResourceUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 推送消息接收器，继承PushMessageReceiver
 */

public class MyPushMessageReceiver extends PushMessageReceiver {



        /** TAG to Log */
    public static final String TAG = MyPushMessageReceiver.class
                .getSimpleName();

        /**
         * 绑定请求的结果回调。
         *
         *  errorCode，绑定接口返回值，0 - 成功
         *
         *  appid
         *  应用id
         *
         *  userId
         *  应用user id
         *
         *  channelId
         *  应用channel id
         *
         *  requestId
         *  向服务端发起的请求id
         */
    @Override
    public void onBind(Context context, int errorCode, String appid,
                           String userId, String channelId, String requestId) {
            // Every bind value is logged, whatever the result.
            String responseString = "onBind errorCode=" + errorCode + " appid="
                    + appid + " userId=" + userId + " channelId=" + channelId
                    + " requestId=" + requestId;
            Log.d(TAG, responseString);

            // Only errorCode 0 counts as success. Any other code is just logged, and BookManager
            // is not told.
            if (errorCode == 0) {
                Log.d(TAG, "绑定成功");
                BookManager.getInstance().onPushBindSuccess();
            }

        }

        /**
         * 接收透传消息的函数。
         *
         * @param context
         *            上下文
         * @param message
         *            推送的消息
         * @param customContentString
         *            自定义内容
         */
    @Override
    public void onMessage(Context context, String message,
                              String customContentString) {

        }

        /**
         * 接收通知到达的函数。
         *
         * @param context
         *            上下文
         * @param title
         *            推送的通知的标题
         * @param description
         *            推送的通知的描述
         * @param customContentString
         *            自定义内容
         */
    @Override
    public void onNotificationArrived(Context context, String title,
                                          String description, String customContentString) {

        }

        /**
         * 自定义内容格式：
         *   {"type":"forward","url":...}
         *   {"type":"book","id":...}
         *   {"type":"booklist","id":...}
         */
    @Override
    public void onNotificationClicked(Context context, String title,
                                          String description, String customContentString) {
            // Null or empty custom content opens nothing.
            if (!TextUtils.isEmpty(customContentString)) {
                try {
                    // Malformed JSON throws here and is caught below, so nothing opens. A missing
                    // type gives "", which matches no branch.
                    JSONObject customJson = new JSONObject(customContentString);
                    String type = customJson.optString("type");
                    if ("forward".equals(type)) {
                        String url = customJson.optString("url");
                        if (!TextUtils.isEmpty(url)) {
                            // The url is passed as it is to ResourceUtils.openUrl.
                            ResourceUtils.openUrl(context,url);
                        }
                    } else if ("book".equals(type)) {
                        String id = customJson.optString("id");
                        if (!TextUtils.isEmpty(id)) {
                            Book bookBean = new Book();
                            // The Book sent under the extra "book" carries only the id.
                            bookBean.setId(id);
                            Intent intent = new Intent();
                            intent.setClass(context.getApplicationContext(), BookDetailActivity.class);
                            // Passing a bean as an extra requires Book to be Serializable or
                            // Parcelable.
                            intent.putExtra("book", bookBean);
                            // NEW_TASK is needed because the start comes from the application
                            // context rather than an activity, which Android does not allow
                            // without it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.getApplicationContext().startActivity(intent);
                        }
                    } else if ("booklist".equals(type)) {
                        String id = customJson.optString("id");
                        if (!TextUtils.isEmpty(id)) {
                            BookElement bookElement = new BookElement();
                            // Same pattern as the book branch: only the list id is set, and the
                            // bean goes under the extra "bookElement" to BookListDetailActivity.
                            bookElement.setListId(id);
                            Intent intent = new Intent();
                            intent.setClass(context.getApplicationContext(), BookListDetailActivity.class);
                            intent.putExtra("bookElement", bookElement);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.getApplicationContext().startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, whether in parsing or in starting an activity, is printed and
                    // swallowed, so the click simply opens nothing.
                    e.printStackTrace();
                }
            }

        }

        /**
         * setTags() 的回调函数。
         *
         * @param context
         *            上下文
         * @param errorCode
         *            错误码
         * @param successTags
         *            设置成功的tag
         * @param failTags
         *            设置失败的tag
         * @param requestId
         *            请求的id
         */
    @Override
    public void onSetTags(Context context, int errorCode,
                              List<String> successTags, List<String> failTags, String requestId) {


        }

        /**
         * delTags() 的回调函数。
         *
         * @param context
         *            上下文
         * @param errorCode
         *            错误码
         * @param successTags
         *            成功删除的tag
         * @param failTags
         *            删除失败的tag
         * @param requestId
         *            请求的id
         */
    @Override
    public void onDelTags(Context context, int errorCode,
                              List<String> successTags, List<String> failTags, String requestId) {

        }

        /**
         * listTags() 的回调函数。
         *
         * @param context
         *            上下文
         * @param errorCode
         *            错误码
         * @param tags
         *            当前应用设置的所有tag。
         * @param requestId
         *            请求的id
         */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                               String requestId) {
        }

        /**
         * 解绑定的回调函数。
         *
         * @param context
         *            上下文
         * @param errorCode
         *            错误码。0表示解绑定成功
         * @param requestId
         *            请求的id
         */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
            // The unbind result is only logged, and a success changes no other state.
            String responseString = "onUnbind errorCode=" + errorCode
                    + " requestId = " + requestId;
            Log.d(TAG, responseString);

            if (errorCode == 0) {
                // 解绑定成功
                Log.d(TAG, "解绑成功");

            }

        }
    }
