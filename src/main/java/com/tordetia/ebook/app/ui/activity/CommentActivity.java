/*
 * Shows the comment list for one article and lets the user vote on comments, expand hidden
 * content, post a new comment or reply to an existing one. The article id and title come from the
 * launching intent, and the presenter loads pages whose results return through showRepliesPage,
 * hideLoading and showReply. The page field is shared between the paging methods and the presenter
 * callbacks. Tapping a row stores a reply target and changes the input hint, and on submit that
 * hint decides whether the text is sent plain or wrapped as a reply.
 */
package com.tordetia.ebook.app.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.CommentAdapter;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.bean.CommentItem;
import com.tordetia.ebook.app.contract.CommentReplyView;
import com.tordetia.ebook.app.presenter.CommentPresenter;
import com.tordetia.ebook.app.ui.BaseRVActivity;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.KeyboardUtils;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.BackEditText;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;
import com.sohu.cyan.android.sdk.entity.Comment;

import java.util.List;

import org.json.JSONObject;

/**
 * 评论页面
 * 搜狐畅言
 */

public class CommentActivity extends BaseRVActivity<CommentItem> implements CommentReplyView {

    /**
     * One-based page counter: refresh resets it to 1, load-more raises it before fetching, and
     * hideLoading lowers it again when a request fails.
     */
    protected int page = 1;

    private CommentPresenter presenter;
    private EasyRecyclerView recyclerView;
    private CommentAdapter adapter;
    // 文章ID
    private String articleId;
    private BackEditText commentInput;
    /**
     * Kept in step with the input's focus by the listener in initViews; replyToComment reads it to
     * decide between dropping focus and starting a reply.
     */
    private boolean hasFocus;
    // 回复人
    private String replyName;
    // 被回复内容
    private String replyContent;
    private String title;

    /**
     * Registered in initData for both the praise layout and the expand-more view, so the switch
     * tells the two child views apart.
     */
    private BaseRecyclerAdapter.OnInViewClickListener praiseClickListener = new BaseRecyclerAdapter.OnInViewClickListener() {
        @Override
        public void onInViewClick(final View view, View clickedView, final Integer position) {
            switch (clickedView.getId()) {
                case R.id.item_comment_praise_layout:
                    try {
                        Comment comment = adapter.getItem(position).getComment();
                        // The current support count is passed along, and the callback finds the
                        // comment by comment_id rather than by the tapped position before writing
                        // the new count.
                        presenter.voteComment(comment.comment_id, comment.support_count, new CommentPresenter.VoteListener() {
                            @Override
                            public void onVoteChanged(long commentId, int supportCount) {
                                try {
                                    for (CommentItem item : adapter.getAllData()) {
                                        if (commentId == item.getComment().comment_id) {
                                            item.getComment().support_count = supportCount;
                                            adapter.notifyDataSetChanged();
                                            // Stops at the first matching id; the whole list is
                                            // redrawn because only the data object was changed.
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;


                // 隐藏内容展开更多
                case R.id.visible_more_view:
                    try {
                        String commentID = String.valueOf(adapter.getItem(position).getComment().comment_id);
                        // The adapter tracks expanded comments by their id as a string, so the
                        // comment stays expanded after the list is redrawn.
                        adapter.markCommentShown(commentID);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    private OnSingleClickListener submitClickListener = new OnSingleClickListener() {
        @Override
        protected void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.submit_comment:
                    try {
                        // Trimmed text that is empty falls through to the toast; longer text is
                        // cut to its first 400 characters, so a 450-character entry sends
                        // characters 0 to 399.
                        String commentText = commentInput.getText().toString().trim();
                        if (!TextUtils.isEmpty(commentText)) {
                            if (commentText.length() > 400) {
                                commentText = commentText.substring(0, 400);
                            }

                            // Reply mode is detected from the hint alone: setReplyHint puts the
                            // default "say something" hint back whenever no reply target is
                            // active, and any other hint means a reply.
                            if (!commentInput.getHint().equals(ResourceUtils.getString(CommentActivity.this, R.string.book_comment_me_say_txt))) {
                                if (!TextUtils.isEmpty(replyContent) && replyContent.length() > 400) {
                                    replyContent = replyContent.substring(0, 400);
                                }

                                JSONObject reply = new JSONObject();

                                try {
                                    reply.put("by_reply_name", replyName);
                                    reply.put("by_reply_content", replyContent);
                                    reply.put("comment", commentText);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // A reply is sent as the "[reply]" prefix followed by a JSON
                                // object with by_reply_name, by_reply_content and comment.
                                // replyToComment reverses this format. Only the two text parts are
                                // limited to 400 characters, not the whole wrapped string.
                                commentText = "[reply]" + reply.toString();
                            }

                            // The posted comment comes back through showReply.
                            presenter.postComment(articleId, commentText);
                        } else {
                            ToastUtils.show(CommentActivity.this, ResourceUtils.getString(CommentActivity.this, R.string.comment_please_input_content_txt));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        setWindowStatusBarColor(this, R.color.app_normal_color);
        initViews();
        initData();
    }

    @Override
    protected void onEventCallback(EventMessage event) {

    }

    private void initViews() {
        // The "id" extra identifies the article for fetching and posting, and "title" is used for
        // the top bar and also passed to fetchComments.
        articleId = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");

        initTopBarOnlyTitle(R.id.comment_actionbar, title);
        recyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);
        commentInput = (BackEditText) findViewById(R.id.search_input_et);

        commentInput.setBackListener(new BackEditText.BackListener() {
            @Override
            public void onBack(TextView view) {
                // Pressing back in the input clears focus and restores the default hint, which
                // hides the keyboard.
                updateInputFocus(true);
            }
        });

        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                CommentActivity.this.hasFocus = hasFocus;
            }
        });

        findViewById(R.id.submit_comment).setOnClickListener(submitClickListener);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list leaves reply mode. Returning false lets the list still
                // handle the touch for scrolling and item clicks.
                updateInputFocus(true);
                return false;
            }
        });
    }

    private void initData() {
        presenter = new CommentPresenter(this);
        adapter = new CommentAdapter(this);

        initAdapter(recyclerView, adapter, true, true);
        // 自动刷新
        recyclerView.setRefreshing(true);

        // The same listener is registered for both child view ids.
        adapter.setOnInViewClickListener(R.id.item_comment_praise_layout, praiseClickListener);
        adapter.setOnInViewClickListener(R.id.visible_more_view, praiseClickListener);

        adapter.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(int position) {
        replyToComment(position);
    }

    private void replyToComment(int position) {
        try {
            // If the input had focus, updateInputFocus(true) only clears it and returns true, so
            // the tap ends the reply. Otherwise focus is requested, the call returns false, and
            // the reply is set up when the position is within the adapter's items.
            if (!updateInputFocus(hasFocus) && position < adapter.getCount()) {
                Comment item = adapter.getItem(position).getComment();

                replyName = item.passport.nickname;
                replyContent = item.content;

                // Stripping the prefix and reading the "comment" field quotes only the reply's own
                // text: "[reply]{...,\"comment\":\"hi\"}" becomes "hi". If parsing fails,
                // replyContent keeps the text after the prefix.
                if (replyContent.startsWith("[reply]")) {
                    try {
                        replyContent = replyContent.substring("[reply]".length(), replyContent.length());
                        replyContent = new JSONObject(replyContent).optString("comment");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A non-empty nickname switches the hint to reply mode and shows the keyboard; an
                // empty one falls back to the default hint.
                setReplyHint(replyName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true clears focus and resets the hint, returning true; false requests focus and returns
     * false. The return value tells whether focus was cleared.
     */
    private boolean updateInputFocus(boolean refreshKeyboard) {
        boolean cleared;
        if (refreshKeyboard) {
            commentInput.clearFocus();
            setReplyHint("");
            cleared = true;
        } else {
            commentInput.requestFocus();
            cleared = false;
        }
        return cleared;
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onRefresh() {
        // Refresh always starts again from page 1, and showRepliesPage clears the old list when it
        // sees that value.
        super.onRefresh();
        try {
            page = 1;
            presenter.fetchComments(articleId, title, page);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        try {
            // The page is raised before the request. On failure hideLoading lowers it again, so if
            // page 3 fails the counter returns to 2 and the next load-more asks for 3 again.
            page++;
            presenter.fetchComments(articleId, title, page);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showRepliesPage(List<CommentItem> replyPage, int page) {
        recyclerView.setRefreshing(false);
        try {
            // Uses the field this.page, set before the request, to decide whether to replace the
            // list or append to it.
            if (this.page == 1) {
                adapter.clear();
            }
            adapter.addAll(replyPage);
            adapter.notifyDataSetChanged();

            // An empty page ends load-more, so no further page requests are triggered.
            if (replyPage.size() == 0) {
                adapter.stopMore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideLoading() {
        try {
            // A failed first page leaves the counter at 1; only later pages are rolled back.
            if (page > 1) page--;
            loaddingError();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showReply(CommentItem reply) {
        try {
            if (reply != null) {
                // A successful post is shown at the top at once and the input returns to its
                // default state; null is treated as a failed post.
                adapter.addTop(0, reply);
                adapter.notifyDataSetChanged();
                updateInputFocus(true);
            } else {
                ToastUtils.show(CommentActivity.this, R.string.comment_failure_txt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both branches empty the input text. An empty name restores the default hint and hides the
     * keyboard; a non-empty name formats the reply hint with it and shows the keyboard.
     */
    private void setReplyHint(String name) {
        try {
            if (TextUtils.isEmpty(name)) {
                commentInput.setText("");
                commentInput.setHint(ResourceUtils.getString(this, R.string.book_comment_me_say_txt));
                KeyboardUtils.hideKeyboard(this);
            } else {
                commentInput.setText("");
                commentInput.setHint(ResourceUtils.getFormatString(this, R.string.book_comment_reply_txt, name));
                KeyboardUtils.showKeyboard(commentInput, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
