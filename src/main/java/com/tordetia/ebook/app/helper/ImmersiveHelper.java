/*
 * Window helpers for immersive reading: a debounced search launcher, a stored immersion
 * preference, and applyImmersive, which sets the decor view's system UI flags. applyImmersive
 * first runs checkNavigationBar once per process and caches the answer in static fields. It then
 * combines the stored preference, the caller's enable flag and BookManager's full-screen state.
 */
package com.tordetia.ebook.app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.ui.activity.BookSearchActivity;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.utils.PreferenceHelper;

import java.lang.reflect.Method;
import java.util.Calendar;

public class ImmersiveHelper {
    public static boolean immersiveEnabled=false;

   /**
    * Guard and cached result for the one-time navigation bar check in applyImmersive.
    */
   private  static   boolean  navCheckDone=false;
    private  static  boolean hasNavigationBar=false;
    private static long lastSearchTime = 0;
    /**
     * Ignores calls within 1000 ms of the last launch, so a double tap opens one search screen.
     */
    public static void openSearch(Context context) {
        long curTime = Calendar.getInstance().getTimeInMillis();
        long diff = curTime - lastSearchTime;
        if (diff > 1000) {
            lastSearchTime = curTime;
            Intent futureIntent = new Intent(context,
                    BookSearchActivity.class);
            ActivityNavigator.getInstance().startActivity(context, futureIntent);

        }

    }

    public static boolean isImmersive(){
        return PreferenceHelper.getInstance().getBoolean("SP_READ_IMMERSION_KEY", false);
    }
    public static void setImmersive(boolean isimmersive){
        PreferenceHelper.getInstance().putBoolean("SP_READ_IMMERSION_KEY",isimmersive);
    }
    /**
     * Returns without touching the window on devices judged to have no navigation bar. With the
     * preference off, enable decides; with it on, immersive mode needs both enable and reading
     * full screen. readBook keeps the navigation bar out of the layout flags, while the other case
     * lays content behind it. When immersive is not chosen, the decor gets a set that also
     * includes SYSTEM_UI_FLAG_HIDE_NAVIGATION.
     */
    public static void applyImmersive(Activity activity,boolean enable,boolean readBook){
        if(!navCheckDone){
            navCheckDone=true;
            hasNavigationBar=checkNavigationBar(activity);
        }
        if(!hasNavigationBar){
            return;
        }
        boolean  isImmersive=false;
        if(!isImmersive()){
            isImmersive=enable;
        }else{
            BookManager bookManager = BookManager.getInstance();
            if(enable && bookManager.isReadingFullScreen()){
                isImmersive=true;
            }
        }
        try{
        if (isImmersive) {
            int baseSystemUiVisibility = 0;
            if (readBook) {
                baseSystemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            } else {
                baseSystemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }

            int systemUiVisibility = baseSystemUiVisibility
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Starts from the framework's config_showNavigationBar resource; a failed lookup is treated as
     * no bar.
     */
    public static boolean checkNavigationBar(Activity activity){
        boolean hasMenu=false;
        try{
        Resources res=activity.getResources();
        int id=res.getIdentifier("config_showNavigationBar", "bool", "android");
        if(id > 0){
            hasMenu=res.getBoolean(id);
        }
        }catch (Exception e){
            return  false;
        }

            // the emulator property overrides the resource value
            try {
                // A property value of 1 means no bar and 0 means a bar; any other value, or a
                // failed reflective read, keeps the resource answer.
                Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method m = systemPropertiesClass.getMethod("get", String.class);
                String navBarOverride = (String)m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
                if ("1".equals(navBarOverride)) {
                    hasMenu=   false;
                } else if ("0".equals(navBarOverride)) {
                    hasMenu= true;
                }
            } catch (Exception e) {
             }

        return  hasMenu;

    }
}
