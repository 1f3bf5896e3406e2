package com.tordetia.ebook.app.presenter;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.ReadFont;
import com.tordetia.ebook.app.contract.FontView;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.utils.GsonUtil;
import com.tordetia.ebook.app.utils.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the reader font list: the built-in font first, then the fonts of the server's font list
 * (ApiUrls.getFontListUrl, {@code data: [ReadFont]}). Each server font is kept as a ReadFont row
 * by fid, so a finished download (FontCache sets isFinish) is still known next time; without the
 * network the stored rows are shown.
 */
public class FontPresenter {

    private FontView view;

    public FontPresenter(FontView view) {
        this.view = view;
    }

    public void loadFonts() {
        new AsyncTask<Void, Void, List<ReadFont>>() {
            @Override
            protected List<ReadFont> doInBackground(Void... params) {
                List<ReadFont> fonts = new ArrayList<>();
                fonts.add(defaultFont());
                List<ReadFont> remote = fetchFonts();
                if (remote == null) {
                    remote = DataSupport.findAll(ReadFont.class);
                } else {
                    for (ReadFont font : remote) {
                        ReadFont stored = DataSupport.where("fid = ?", font.getFid()).findFirst(ReadFont.class);
                        if (stored == null) {
                            font.save();
                        } else {
                            DataSupport.deleteAll(ReadFont.class, "fid = ?", font.getFid());
                            font.setFinish(stored.isFinish());
                            font.save();
                        }
                    }
                }
                for (ReadFont font : remote) {
                    // A font marked finished whose file was since deleted must be downloaded again.
                    if (font.isFinish() && !new File(font.getLocalPath()).exists()) {
                        font.setFinish(false);
                    }
                    fonts.add(font);
                }
                return fonts;
            }

            @Override
            protected void onPostExecute(List<ReadFont> fonts) {
                view.refreshFontsView(fonts);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The server's fonts, or null when the list cannot be had. */
    private List<ReadFont> fetchFonts() {
        try {
            JSONObject json = HttpRequests.getJsonCached(ApiUrls.getFontListUrl(), true);
            if (json == null) {
                return null;
            }
            JSONArray array = json.optJSONArray("data");
            if (array == null && json.optJSONObject("data") != null) {
                array = json.optJSONObject("data").optJSONArray("list");
            }
            if (array == null) {
                return null;
            }
            List<ReadFont> fonts = GsonUtil.getGson().fromJson(array.toString(), new TypeToken<List<ReadFont>>() {
            }.getType());
            return fonts == null ? new ArrayList<ReadFont>() : fonts;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The system font, always available, with url "default_font_url". */
    private ReadFont defaultFont() {
        JSONObject json = new JSONObject();
        try {
            json.put("fid", "0");
            json.put("fontname", ResourceUtils.getString(view.getContext(), R.string.read_font_default_txt));
            json.put("url", "default_font_url");
            json.put("isFinish", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return GsonUtil.getGson().fromJson(json.toString(), ReadFont.class);
    }
}
