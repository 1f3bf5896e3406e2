package com.tordetia.ebook.app.ui.book;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.tordetia.ebook.app.utils.DensityUtils;
import com.tordetia.ebook.app.utils.PreferenceHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The reader's typography and look: font size and typeface, the content and title paints and the
 * spacings BookPageCache paginates with, day/night/eye-shield colours, brightness and the page
 * mode. Settings are kept in the app preferences; night and eye-shield under the keys the
 * read-end screen reads ("nightMode", "SP_BOOK_EYESHIELD_KEY").
 */
public class ReaderSettings {

    public static final int MIN_FONT_SIZE = 12;
    public static final int MAX_FONT_SIZE = 32;
    /** Page mode: pages slide left and right. */
    public static final int PAGE_MODE_HORIZONTAL = 0;
    /** Page mode: pages scroll up and down. */
    public static final int PAGE_MODE_VERTICAL = 1;

    private static final String KEY_FONT_SIZE = "SP_READ_FONT_SIZE_KEY";
    private static final String KEY_FONT_PATH = "SP_READ_FONT_PATH_KEY";
    private static final String KEY_NIGHT = "nightMode";
    private static final String KEY_EYESHIELD = "SP_BOOK_EYESHIELD_KEY";
    private static final String KEY_BRIGHTNESS = "SP_READ_BRIGHTNESS_KEY";
    private static final String KEY_PAGE_MODE = "SP_READ_PAGE_MODE_KEY";

    private static ReaderSettings instance;

    private Paint contentPaint;
    private Paint titlePaint;
    private float lineSpacing;
    private float paragraphSpacing;
    /** Per-line overflow of full pages, by line count, recorded while paginating. */
    private Map<String, Float> lineOffsets = new HashMap<>();

    public static synchronized ReaderSettings getInstance() {
        if (instance == null) {
            instance = new ReaderSettings();
        }
        return instance;
    }

    private ReaderSettings() {
        reset();
    }

    /**
     * Rebuilds the paints and spacings from the stored settings and forgets the line offsets;
     * pages cut before must be cut again.
     */
    public synchronized void reset() {
        float size = DensityUtils.dp2px(getFontSize());
        Typeface typeface = getTypeface();
        contentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        contentPaint.setTextSize(size);
        contentPaint.setColor(getTextColor());
        contentPaint.setTypeface(typeface);
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTextSize(size * 1.3f);
        titlePaint.setColor(getTextColor());
        titlePaint.setTypeface(Typeface.create(typeface, Typeface.BOLD));
        lineSpacing = size * 0.5f;
        paragraphSpacing = size * 0.3f;
        lineOffsets.clear();
    }

    public Paint getContentPaint() {
        return contentPaint;
    }

    public Paint getTitlePaint() {
        return titlePaint;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public float getParagraphSpacing() {
        return paragraphSpacing;
    }

    public synchronized void putLineOffset(String lineCountKey, float perLineOverflow) {
        lineOffsets.put(lineCountKey, perLineOverflow);
    }

    /**
     * The overflow per line recorded for full pages of this many lines, 0 when none was.
     */
    public synchronized float getLineOffset(String lineCountKey) {
        Float offset = lineOffsets.get(lineCountKey);
        return offset == null ? 0 : offset;
    }

    /** The content font size in dp. */
    public int getFontSize() {
        return getInt(KEY_FONT_SIZE, 18);
    }

    public void setFontSize(int size) {
        size = Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, size));
        putInt(KEY_FONT_SIZE, size);
        reset();
    }

    /** The file of the chosen reading font, "" for the system font. */
    public String getFontPath() {
        return PreferenceHelper.getInstance().getString(KEY_FONT_PATH, "");
    }

    public void setFontPath(String path) {
        PreferenceHelper.getInstance().putString(KEY_FONT_PATH, path == null ? "" : path);
        reset();
    }

    private Typeface getTypeface() {
        String path = getFontPath();
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            try {
                return Typeface.createFromFile(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Typeface.DEFAULT;
    }

    public boolean isNight() {
        return PreferenceHelper.getInstance().getBoolean(KEY_NIGHT, false);
    }

    public void setNight(boolean night) {
        PreferenceHelper.getInstance().putBoolean(KEY_NIGHT, night);
        reset();
    }

    public boolean isEyeShield() {
        return PreferenceHelper.getInstance().getBoolean(KEY_EYESHIELD, false);
    }

    public void setEyeShield(boolean eyeShield) {
        PreferenceHelper.getInstance().putBoolean(KEY_EYESHIELD, eyeShield);
        reset();
    }

    /** Night wins over eye shield, which wins over the day colours. */
    public int getBackgroundColor() {
        if (isNight()) {
            return Color.rgb(0x1C, 0x1C, 0x1E);
        }
        return isEyeShield() ? Color.rgb(0xC7, 0xED, 0xCC) : Color.rgb(0xF6, 0xEF, 0xDC);
    }

    public int getTextColor() {
        if (isNight()) {
            return Color.rgb(0x80, 0x80, 0x80);
        }
        return isEyeShield() ? Color.rgb(0x2E, 0x3D, 0x30) : Color.rgb(0x33, 0x2B, 0x20);
    }

    /** Screen brightness 1..100, or -1 to follow the system. */
    public int getBrightness() {
        return getInt(KEY_BRIGHTNESS, -1);
    }

    public void setBrightness(int brightness) {
        putInt(KEY_BRIGHTNESS, brightness);
    }

    public int getPageMode() {
        return getInt(KEY_PAGE_MODE, PAGE_MODE_HORIZONTAL);
    }

    public void setPageMode(int mode) {
        putInt(KEY_PAGE_MODE, mode);
    }

    private int getInt(String key, int def) {
        try {
            return Integer.parseInt(PreferenceHelper.getInstance().getString(key, String.valueOf(def)));
        } catch (Exception e) {
            return def;
        }
    }

    private void putInt(String key, int value) {
        PreferenceHelper.getInstance().putString(key, String.valueOf(value));
    }
}
