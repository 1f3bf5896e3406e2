/*
 * Fixed ids for advertisement rows mixed into book lists, plus fixed event names and event values.
 * Several constants are aliases of another constant, so a writer and a reader that use different
 * names still compare equal. Changing a base string changes every alias that points to it.
 */
package com.tordetia.ebook.app.utils;

/**
 * 常量：列表中广告占位行的 id（不会与真实书籍 id 相同），以及事件的名称和值。
 * 写入方和读取方用不同名字的占位 id 取同一个值。
 */
public class AppConstants {

    // 书架：列表模式的原生广告位
    public static final String TOP_BOOK_ID = "AD_SHELF_NATIVE_ID";
    // 书架：宫格模式的封面广告位
    public static final String SECOND_BOOK_ID = "AD_SHELF_COVER_ID";

    // 书籍详情和读完页的原生广告（NativeAdListAdapter 读 BINFO_LAST*）
    public static final String BINFO_LAST1_AD_ID = "AD_BINFO_LAST1_ID";
    public static final String BINFO_LAST2_AD_ID = "AD_BINFO_LAST2_ID";
    public static final String BINFO_LAST3_AD_ID = "AD_BINFO_LAST3_ID";
    /**
     * The NATIVE_AD_ID_* and NATIVE_AD_BOOK_ID_* names are aliases of the BINFO_LAST* values, so
     * NATIVE_AD_ID_1, NATIVE_AD_BOOK_ID_1 and BINFO_LAST1_AD_ID are the same string.
     */
    public static final String NATIVE_AD_ID_1 = BINFO_LAST1_AD_ID;
    public static final String NATIVE_AD_ID_2 = BINFO_LAST2_AD_ID;
    public static final String NATIVE_AD_ID_3 = BINFO_LAST3_AD_ID;
    public static final String NATIVE_AD_BOOK_ID_1 = BINFO_LAST1_AD_ID;
    public static final String NATIVE_AD_BOOK_ID_2 = BINFO_LAST2_AD_ID;
    public static final String NATIVE_AD_BOOK_ID_3 = BINFO_LAST3_AD_ID;

    // 阅读足迹的广告行（写 PLACEHOLDER_NOVEL_ID，读 MY_FOOTPRINT_AD_ID）
    public static final String MY_FOOTPRINT_AD_ID = "AD_MY_FOOTPRINT_ID";
    /**
     * This is an alias, so a row written with PLACEHOLDER_NOVEL_ID matches a check against
     * MY_FOOTPRINT_AD_ID.
     */
    public static final String PLACEHOLDER_NOVEL_ID = MY_FOOTPRINT_AD_ID;

    // 宫格中的广告书（读完页写 READ_END_AD_BOOK_ID，BookGridAdapter 等读 AD_BOOK_ID）
    public static final String AD_BOOK_ID = "AD_BOOK_ID";
    public static final String READ_END_AD_BOOK_ID = AD_BOOK_ID;
    public static final String AD_COLLECT_ID = "AD_COLLECT_ID";

    // 书单详情列表中的广告位
    public static final String placeholderBookId = "AD_SHUDAN_LIST_ID";
    public static final String placeholderBookId2 = "AD_SHUDAN_LIST_ID2";

    // 事件名：编辑模式下点击书架广告位（ShelfAdController 发 SHELF_EDIT_EVENT，书架读 SHELF_CLICK_KEY）
    public static final String SHELF_CLICK_KEY = "SHELF_CLICK_KEY";
    /**
     * This is an alias of SHELF_CLICK_KEY, so the event name that is sent and the one that is
     * listened for are the same string.
     */
    public static final String SHELF_EDIT_EVENT = SHELF_CLICK_KEY;
    // 事件名：书架编辑栏显示时锁住侧滑菜单（书架发 EDIT_BAR_VISIBLE_KEY，主界面读 KEY_DRAWER_LOCK）
    public static final String KEY_DRAWER_LOCK = "KEY_DRAWER_LOCK";
    /**
     * The same aliasing applies here: EDIT_BAR_VISIBLE_KEY equals KEY_DRAWER_LOCK.
     */
    public static final String EDIT_BAR_VISIBLE_KEY = KEY_DRAWER_LOCK;
    public static final String KEY_RESOURCE_REFRESH = "KEY_RESOURCE_REFRESH";
    // 事件名：章节加载状态，数据 "1" 读文件、"2" 解析或等待、"3" 完成
    public static final String CHAPTER_LOAD_STATUS = "CHAPTER_LOAD_STATUS";
    // "BOOKREAD_IMMERSION_READ" 事件的数据：沉浸式或全屏设置改变
    public static final String EVENT_IMMERSION_READ = "EVENT_IMMERSION_READ";
    public static final String EVENT_FULLSCREEN = "EVENT_FULLSCREEN";
}
