/*
 * Process-wide holder of the signed-in user, cached in currentUser and backed by the first User
 * row in LitePal. login sends credentials from a worker thread and, on status 1, rewrites the
 * stored User. logout asks the server to end the session, wipes the user's local tables, cache
 * files and cleanup queue, and clears currentUser. Both report results through an EventBus
 * login_action event.
 */
package com.tordetia.ebook.app.helper;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.app.AppContext;
import com.tordetia.ebook.app.bean.BookElement;
import com.tordetia.ebook.app.bean.BookMark;
import com.tordetia.ebook.app.bean.CacheFailedBean;
import com.tordetia.ebook.app.bean.ChapterBean;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.bean.CreateBookList;
import com.tordetia.ebook.app.bean.DownloadBean;
import com.tordetia.ebook.app.bean.User;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.utils.LoadingDialog;
import com.tordetia.ebook.app.tinker.SampleApplicationLike;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.ui.book.TaskExecutor;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.FileUtils;
import com.tordetia.ebook.app.utils.PathUtil;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.sohu.cyan.android.sdk.exception.CyanException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class UserManager {
    private User currentUser;
    private  static UserManager instance;
    private  static  LoadingDialog loadingDialog;
    /**
     * The stored user is loaded once here; a failed read leaves currentUser null, which reads as
     * logged out.
     */
    private UserManager(){
        loadUserFromDb();
    }
    /**
     * Lazy singleton with a second null check inside the lock, so concurrent first calls create
     * one instance.
     */
    public static UserManager getInstance(){
        if(instance==null){
            synchronized (UserManager.class){
                if(instance==null){
                    instance=new UserManager();
                }
            }
        }
        return  instance;
    }
    private  void loadUserFromDb(){
        try {

            currentUser= DataSupport.findFirst(User.class);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Checks only the cached value, unlike getUser, which retries the database when it is null.
     */
    public  boolean isLoggedIn(){
        return  currentUser != null;
    }
    public  User getUser(){
        if(currentUser == null){
            loadUserFromDb();
        }
        return  currentUser;
    }

    /**
     * Cancels pending bookshelf requests before anything else. A thread-pool AsyncTask then calls
     * the logout URL, ignores its response, and clears local data whether or not the server call
     * worked. The two cleanup blocks are caught separately, so a failure in the first still lets
     * downloads, failed-cache rows and cache files be cleared.
     */
    public void logout(final Activity activity){
        HttpRequests.cancelRequests(ApiUrls.getBookshelfUrl());
        AsyncTask<Void,Void,Void> asyncTask=new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog = LoadingDialog.create(activity, false);
                loadingDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                HttpRequests.getString(ApiUrls.getLogoutUrl());
                try{
                    PreferenceHelper.getInstance().remove("SP_GET_MY_BOOKLIST_DATA_KEY");
                    List<CollectBook> collectBooks=DataSupport.findAll(CollectBook.class);
                    // Each collected book goes through BookManager.removeCollectBook by its
                    // collect id before the table itself is wiped below.
                    for(CollectBook collectBook:collectBooks){
                        BookManager.getInstance().removeCollectBook(collectBook.getCollectId());
                    }
                    SessionStore.getInstance().setShelfNoCache(false);
                    DataSupport.deleteAll(BookMark.class);
                    DataSupport.deleteAll(User.class);
                    DataSupport.deleteAll(CollectBook.class);
                    DataSupport.deleteAll(ChapterBean.class);
                    DataSupport.deleteAll(CreateBookList.class);
                    DataSupport.deleteAll(BookElement.class);

                }catch(Exception e){
                    e.printStackTrace();
                }

                try {
                    DataSupport.deleteAll(DownloadBean.class);
                    DataSupport.deleteAll(CacheFailedBean.class);
                    AppCleanupManager.getInstance().setActive(false);
                    AppCleanupManager.getInstance().clearQueue();
                    AppCleanupManager.getInstance().clearCache();

                    FileUtils.deleteFile(new File(PathUtil.getCachePath()).getAbsolutePath());
                }catch(Exception e){
                    e.printStackTrace();
                }
                // Cleared on the worker thread; the login_action event then carries false and a
                // null message, followed by a refresh_shelf_book command.
                currentUser=null;
                notifyLoginResult(false,null);
                EventMessage eventMessage = new EventMessage<String>();
                eventMessage.setCommand("refresh_shelf_book");
                org.greenrobot.eventbus.EventBus.getDefault().post(eventMessage);
                try {
                    SampleApplicationLike.getAppClient().getCyanSdk().logOut();
                } catch (CyanException e) {
                    e.printStackTrace();
                }
                return  null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    ToastUtils.show(activity, ResourceUtils.getString(activity, R.string.main_logout_success_txt));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Both login overloads end in loginInternal; this one passes notifyResult true, and
     * login(User) passes false. The flag does not suppress the event, because notifyLoginResult
     * always posts it and only carries the flag.
     */
    public void login(String username,String password){
        User user=new User();
        user.setName(username);
        user.setPwd(password);
        loginInternal(user,true);

    }
    public void login(User user){
        loginInternal(user,false);
    }
    /**
     * A null user is ignored. HttpRequests.getJson returns its result on the calling thread, so
     * calls from the main thread are moved to TaskExecutor, while worker-thread callers run
     * inline.
     */
    public void loginInternal(final User user,final boolean notifyResult){
        if(user != null){
            if (Looper.myLooper() == Looper.getMainLooper()) {
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        requestLogin(user, notifyResult);
                    }
                });
            } else {
                requestLogin(user, notifyResult);
            }

        }
    }
    /**
     * The usecookie value is sent as a fixed string. A null response posts the login_failed_txt
     * message. Otherwise the server's data.Message is posted whatever the status, and only status
     * 1 updates currentUser. A missing data object throws, so nothing is posted at all.
     */
    private void requestLogin(User user,boolean notifyResult){
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("action", "login");
        postParam.put("username",user.getName());
        postParam.put("password", user.getPwd());
        postParam.put("usecookie", "43200");
        JSONObject loginJson= HttpRequests.getJson(ApiUrls.getLoginUrl(),postParam);
        if(loginJson!=null){
            try {
                JSONObject dataJson = loginJson.optJSONObject("data");
                String message = dataJson.optString("Message");
                int status = dataJson.optInt("Status");
                if (status == 1) {
                    try {

                        // Reuses the cached user or creates one, copies the submitted name and
                        // password plus a user id of "1", then deletes and re-saves the object.
                        if (currentUser==null){
                            currentUser=new User();

                        }
                        currentUser.setName(user.getName());
                        currentUser.setPwd(user.getPwd());
                        currentUser.setUserid("1");
                        currentUser.delete();
                        currentUser.save();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                notifyLoginResult(notifyResult,message);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            notifyLoginResult(notifyResult, ResourceUtils.getString(AppContext.getContext(),R.string.login_failed_txt));
        }
    }
    /**
     * Returns an empty string when logged out; it reads only the cache and does not reload from
     * the database.
     */
    public String getUserName(){
        if (isLoggedIn()){
            return currentUser.getName();
        }else{
            return "";
        }
    }
    /**
     * Posts a login_action event whose data is the flag and message pair; logout uses it with
     * false and null.
     */
    private  void notifyLoginResult(boolean notifyResult,String message) {
        final EventMessage eventMessage = new EventMessage<String>();
        eventMessage.setCommand("login_action");
        eventMessage.setData(notifyResult,message);
        org.greenrobot.eventbus.EventBus.getDefault().post(eventMessage);
    }
}
