/*
 * Loads, posts and upvotes comments on a topic through the Cyan SDK, for either a comment-list
 * view or a reply view. The first fetch goes through loadTopic, which stores the topic id that
 * later page fetches, posts and votes rely on. Both load paths clean each comment's text and pair
 * it with a formatted time before handing the list to whichever view is set. Posting and voting
 * first check for an SDK access token and open a login dialog when there is none. They also
 * request user info, which is cached and used to show a newly posted comment locally.
 */
package com.tordetia.ebook.app.presenter;

import android.text.TextUtils;
import android.widget.Toast;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.bean.CommentItem;
import com.tordetia.ebook.app.contract.CommentReplyView;
import com.tordetia.ebook.app.contract.CommentView;
import com.tordetia.ebook.app.tinker.SampleApplicationLike;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.utils.date.DateUtils;
import com.tordetia.ebook.app.widget.LoginDialog;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.Comment;
import com.sohu.cyan.android.sdk.entity.Passport;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.CommentActionResp;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.TopicCommentsResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;
import com.sohu.cyan.android.sdk.http.response.UserInfoResp;

import java.util.ArrayList;
import java.util.List;

public class CommentPresenter {
    private CyanSdk cyanSdk;
    /**
     * Stays 0 until loadTopic succeeds; fetchComments uses it to choose between loading the topic
     * and fetching a page.
     */
    private long topicId;
    private CommentView commentView;

    /**
     * Each constructor sets only one of commentView and replyView and leaves the other null, so
     * every callback checks both before using them.
     */
    private CommentReplyView replyView;

    /**
     * Filled in by loadUserInfo on success and kept for the presenter's lifetime; while it is
     * null, a posted comment is not added to the view locally.
     */
    private UserInfoResp userInfo;

    /**
     * Set to 3 for the comment list and 10 for replies, and sent as the page size with every topic
     * and page request.
     */
    private int pageSize;

    public CommentPresenter(CommentView commentView){
        cyanSdk = SampleApplicationLike.getAppClient().getCyanSdk();
        this.commentView = commentView;
        this.pageSize = 3;
    }

    public CommentPresenter(CommentReplyView replyView){
        cyanSdk = SampleApplicationLike.getAppClient().getCyanSdk();
        this.replyView = replyView;
        this.pageSize = 10;
    }

    /**
     * Running the pair replacement twice shortens longer newline runs further: four newlines
     * become two after the first pass and one after the second, while eight become two. Empty or
     * null content is returned unchanged.
     */
    private String formatContent(String content){
        if(!TextUtils.isEmpty(content)){
            content = content.replace("\n\n","\n");
            content = content.replace("\n\n","\n");
            content = content.replace("&quot;","\"");
            content = content.trim();
        }
        return content;
    }

    public void loadComments(String product_id,String title){
        fetchComments(product_id,title,1);
    }

    public void fetchComments(String product_id,String title,int page){
        // topicId 0 means no topic has been loaded yet. loadTopic fills it in and delivers the
        // page itself.
        if(topicId == 0){
            loadTopic(product_id,title,page);
        }else{
            cyanSdk.getTopicComments(topicId, pageSize, page,"", "", 0, 0, new CyanRequestListener<TopicCommentsResp>() {

                @Override
                public void onRequestSucceeded(TopicCommentsResp result) {
                    onTopicComments(result);
                }

                public void onTopicComments(TopicCommentsResp result){
                    List<CommentItem> commentItems = new ArrayList<>();
                    try {
                        // If the loop fails partway, the items built so far are still delivered.
                        for (Comment comment : result.comments) {
                            comment.content = cyanSdk.unmaskEmoji(formatContent(comment.content));
                            CommentItem item = new CommentItem();
                            item.setComment(comment);
                            item.setCreateTime(DateUtils.formatTime(comment.create_time));
                            commentItems.add(item);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if(replyView != null){
                        // Only the reply view receives the page number; the comment view receives
                        // just the list.
                        replyView.showRepliesPage(commentItems,page);
                    }
                    if(commentView != null) {
                        commentView.showComments(commentItems);
                    }
                }

                @Override
                public void onRequestFailed(CyanException e) {
                    // A failure only hides the loading indicator; no error is shown.
                    if(commentView != null) {
                        commentView.hideLoading();
                    }
                    if(replyView != null){
                        replyView.hideLoading();
                    }
                }
            });
        }
    }

    // Loads the topic to obtain its id; the answer carries the requested page of comments too.
    private void loadTopic(final String product_id,final String title,final int page){
        cyanSdk.loadTopic(product_id, "", title, "", pageSize, page, "", "", 0, 0, new CyanRequestListener<TopicLoadResp>() {

            @Override
            public void onRequestSucceeded(TopicLoadResp result) {
                onTopicLoaded(result);
            }

            public void onTopicLoaded(TopicLoadResp result){
                try {
                    // The id is stored before the comments are processed, so the next fetch uses
                    // getTopicComments even if building this list fails.
                    topicId = result.topic_id;
                }catch (Exception e){
                    e.printStackTrace();
                }
                List<CommentItem> commentItems = new ArrayList<>();
                try {
                    for (Comment comment : result.comments) {
                        comment.content = cyanSdk.unmaskEmoji(formatContent(comment.content));
                        CommentItem item = new CommentItem();
                        item.setComment(comment);
                        item.setCreateTime(DateUtils.formatTime(comment.create_time));
                        commentItems.add(item);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(replyView != null){
                    replyView.showRepliesPage(commentItems,page);
                }
                if(commentView != null) {
                    commentView.showComments(commentItems);
                }
            }

            @Override
            public void onRequestFailed(CyanException e) {
                if(commentView != null) {
                    commentView.hideLoading();
                }
                if(replyView != null){
                    replyView.hideLoading();
                }
            }
        });
    }

    private void loadUserInfo(){
        // Requests user info only while none is cached. The answer arrives asynchronously, so a
        // submit started right after may still see null. Failures are ignored and leave the field
        // null, so the next post or vote tries again.
        if(userInfo == null){
            try {
                cyanSdk.getUserInfo(new CyanRequestListener<UserInfoResp>() {

                    @Override
                    public void onRequestSucceeded(UserInfoResp result) {
                        onUserInfo(result);
                    }

                    public void onUserInfo(UserInfoResp result){
                        userInfo = result;
                    }

                    @Override
                    public void onRequestFailed(CyanException cyanException) {

                    }
                });
            } catch (CyanException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Requires replyView, because every toast uses its activity; the comment is posted to the
     * stored topicId, which is set only after loadComments has succeeded.
     */
    public void postComment(String product_id,String content){
        if(isLoggedIn()) {
            loadUserInfo();
            Toast.makeText(replyView.getActivity(), ResourceUtils.getString(replyView.getActivity(), R.string.publish_comment_in_txt), Toast.LENGTH_SHORT).show();
            try {
                CyanRequestListener<SubmitResp> listener = new CyanRequestListener<SubmitResp>() {

                    @Override
                    public void onRequestSucceeded(SubmitResp result) {
                        onSubmitted(result);
                    }

                    public void onSubmitted(SubmitResp result){
                        Toast.makeText(replyView.getActivity(), ResourceUtils.getString(replyView.getActivity(), R.string.publish_success_txt), Toast.LENGTH_SHORT).show();
                        try {
                            if(userInfo != null){
                                // Builds a local copy of the new comment from the cached user info
                                // and the server-assigned id, labelled as just now, so the reply
                                // appears without a reload.
                                Comment tempComment = new Comment();
                                Passport passport = new Passport();
                                passport.nickname = userInfo.nickname;
                                passport.img_url = userInfo.img_url;
                                tempComment.comment_id = result.id;
                                tempComment.passport = passport;
                                tempComment.create_time = System.currentTimeMillis();
                                tempComment.content = content;
                                CommentItem comment = new CommentItem();
                                comment.setComment(tempComment);
                                comment.setCreateTime(ResourceUtils.getString(replyView.getActivity(), R.string.time_just_now_txt));
                                replyView.showReply(comment);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onRequestFailed(CyanException cyanException) {
                        Toast.makeText(replyView.getActivity(), cyanException.error_msg, Toast.LENGTH_SHORT).show();
                    }
                };
                cyanSdk.submitComment(topicId, content, 0, "", 42, (float) 1.0, "metadata", listener);
            } catch (CyanException e) {
                Toast.makeText(replyView.getActivity(), e.error_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The listener gets the count returned by the server. If it equals oldCount, the already-voted
     * toast is shown; for example, oldCount 5 with result 6 shows the success toast, and 5 with 5
     * shows the already-voted toast.
     */
    public void voteComment(final long cmt_id,final int oldCount,final VoteListener listener){
        if(isLoggedIn()) {
            loadUserInfo();
            try {
                cyanSdk.commentAction(topicId,cmt_id,CyanSdk.CommentActionType.DING,new CyanRequestListener<CommentActionResp>() {

                    @Override
                    public void onRequestSucceeded(CommentActionResp result) {
                        onVoted(result);
                    }

                    public void onVoted(CommentActionResp result){
                        if(listener != null) {
                            listener.onVoteChanged(cmt_id, result.count);
                        }
                        if(oldCount == result.count){
                            ToastUtils.show(replyView.getActivity(),"您已经赞过");
                        }else{
                            ToastUtils.show(replyView.getActivity(),"点赞成功");
                        }
                    }

                    @Override
                    public void onRequestFailed(CyanException cyanException) {
                        ToastUtils.show(replyView.getActivity(),cyanException.error_msg);
                    }
                });
            } catch (CyanException e) {

            }
        }
    }

    /**
     * Uses the presence of an SDK access token as the login test. When there is none, it shows a
     * LoginDialog on the reply view's activity and returns false, and the callers then do nothing
     * more.
     */
    private boolean isLoggedIn(){
        boolean isLoggedIn = cyanSdk.getAccessToken() != null;
        if(!isLoggedIn){
            new LoginDialog(replyView.getActivity(), replyView.getActivity()).show();
        }
        return isLoggedIn;
    }

    /**
     * Callback for voteComment that receives the comment id and the vote count returned by the
     * server.
     */
    public interface VoteListener{
        void onVoteChanged(long cmt_id,int newCount);
    }
}
