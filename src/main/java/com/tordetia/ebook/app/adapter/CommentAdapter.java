/*
 * Binds comment entries into a single-type recycler list, showing avatar, nickname, time, body
 * text and support count. The body is either clamped to a line limit given at construction or,
 * when that limit is 0, folded to 6 lines with a "more" view that appears only when the laid-out
 * text overflows. Ids passed to markCommentShown are read on each bind to keep those bodies
 * expanded, so the row must be rebound before a change shows. Bodies starting with "[reply]" are
 * parsed as JSON and rendered as HTML that quotes the replied-to user.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerItemHolder;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.CommentItem;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.CircleImageView;
import com.sohu.cyan.android.sdk.entity.Comment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CommentAdapter extends RecyclerArrayAdapter<CommentItem> {

    /**
     * 评论内容的最大行数，为 0 时先折叠到 6 行，可展开
     **/

    private int maxContentLines;
    /**
     * Comment ids the user has expanded, kept as strings. Key and value are the same id, so only
     * containsKey matters.
     */
    private Map<String, String> shownCommentIds;
    /**
     * Label shown in place of the number when a comment has zero supports.
     */
    private String starText;

    /**
     * A nonzero maxContentLines clamps every body to that many lines with an end ellipsis, and
     * binding then leaves the more view untouched.
     */
    public CommentAdapter(Context context, int maxContentLines) {
        super(context);
        shownCommentIds = new HashMap<>();
        this.maxContentLines = maxContentLines;
        starText = ResourceUtils.getString(context, R.string.book_comment_star_txt);
    }

    /**
     * maxContentLines keeps its default of 0, so bodies use the foldable 6-line mode.
     */
    public CommentAdapter(Context context) {
        super(context);
        shownCommentIds = new HashMap<>();
        starText = ResourceUtils.getString(context, R.string.book_comment_star_txt);
    }

    @Override
    public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerItemHolder<CommentItem>(parent, R.layout.item_comment_layout) {
            @Override
            public void bind(final CommentItem data) {
                super.bind(data);
                // Any exception while binding is printed and the row is left partly filled, for
                // example a null passport failing on the avatar line.
                try {
                    final Comment comment = data.getComment();
                    CoverLoader.load(comment.passport.img_url, (CircleImageView) helper.getView(R.id.item_comment_image), R.drawable.user_top_left);
                    helper.setText(R.id.item_comment_username_txt, comment.passport.nickname);
                    helper.setText(R.id.item_comment_time_txt, data.getCreateTime());
                    final TextView moreView = (TextView) helper.getView(R.id.visible_more_view);
                    final TextView contentView = (TextView) helper.getView(R.id.item_comment_content_txt);
                    if (maxContentLines != 0) {
                        contentView.setMaxLines(maxContentLines);
                        contentView.setEllipsize(TextUtils.TruncateAt.END);
                    } else {
                        // The key must be in String.valueOf(comment_id) form, as markCommentShown
                        // receives it. An expanded body gets a 100-line cap and the more view is
                        // hidden.
                        if (shownCommentIds.containsKey(String.valueOf(comment.comment_id))) {
                            moreView.setVisibility(View.GONE);
                            contentView.setMaxLines(100);
                        } else {
                            contentView.setMaxLines(6);
                            // Line count is only valid after layout, so the check is posted to run
                            // after the view is laid out. It shows the more view only when the
                            // text has more than 6 lines.
                            contentView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (contentView.getLineCount() > 6) {
                                        moreView.setVisibility(View.VISIBLE);
                                    } else {
                                        moreView.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }

                    String content = comment.content;
                    // For example,
                    // "[reply]{"comment":"ok","by_reply_name":"u1","by_reply_content":"hi"}"
                    // renders as "ok//  @u1：hi", with "@u1" in app_normal_color.
                    if (content.startsWith("[reply]")) {
                        try {
                            // 回复内容是 "[reply]" 之后的 JSON
                            content = content.substring("[reply]".length(), content.length());
                            JSONObject contentObj = new JSONObject(content);
                            String byReplyName = contentObj.optString("by_reply_name");
                            String byReplyContent = contentObj.optString("by_reply_content");
                            String commentText = contentObj.optString("comment");
                            content = commentText + "//  <font color='" + ResourceUtils.getColorHex(R.color.app_normal_color) + "'>@" + byReplyName + "</font>：" + byReplyContent;
                            contentView.setText(Html.fromHtml(content));
                        } catch (Exception e) {
                            e.printStackTrace();
                            contentView.setText(content);
                        }
                    } else {
                        contentView.setText(content);
                    }


                    TextView starTxt = (TextView) helper.getView(R.id.item_comment_praise_count_txt);
                    // A zero count shows starText in grey (color_949494). Any other count shows
                    // the number in blue (color_3498DB).
                    starTxt.setText(comment.support_count == 0 ? starText : String.valueOf(comment.support_count));
                    if (comment.support_count == 0) {
                        starTxt.setTextColor(getContext().getResources().getColor(R.color.color_949494));
                    } else {
                        starTxt.setTextColor(getContext().getResources().getColor(R.color.color_3498DB));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected int itemViewType(int position) {
        return 0;
    }

    /**
     * Callers pass the id as a string. The row must be rebound afterwards for its body to expand.
     */
    public void markCommentShown(String commentId) {
        shownCommentIds.put(commentId, commentId);
    }


}
