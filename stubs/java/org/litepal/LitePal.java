// Stand-in for LitePal 1.x's org.litepal.LitePal (not served): reads assets/litepal.xml (dbname,
// version, mapped classes), opens the SQLite database and creates every mapped table and any
// missing column on open, so adding a model needs no version bump.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Tables;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LitePal {

    private static Context context;
    private static SQLiteOpenHelper helper;
    private static String dbName = "litepal";
    private static int version = 1;
    private static final List<String> mappings = new ArrayList<>();

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (helper != null) {
            helper.close();   // a new application (a new data folder) opens its own database
            helper = null;
            Tables.clear();
        }
        readConfig();
    }

    private static void readConfig() {
        mappings.clear();
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                String value = parser.getAttributeValue(null, "value");
                if ("dbname".equals(parser.getName()) && value != null) {
                    dbName = value;
                } else if ("version".equals(parser.getName()) && value != null) {
                    version = Integer.parseInt(value.trim());
                } else if ("mapping".equals(parser.getName())) {
                    String cls = parser.getAttributeValue(null, "class");
                    if (cls != null) mappings.add(cls.trim());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("LitePal: cannot read assets/litepal.xml", e);
        }
        if (!dbName.endsWith(".db")) dbName = dbName + ".db";
    }

    /** The open database; the first call opens it and brings every mapped table up to date. */
    public static synchronized SQLiteDatabase getDatabase() {
        if (context == null) {
            throw new IllegalStateException("LitePal is not initialised: call LitePal.initialize(context) first");
        }
        if (helper == null) {
            helper = new SQLiteOpenHelper(context, dbName, null, version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                // Left empty, so on a higher version this stub only adds what onOpen finds
                // missing, while LitePal also drops columns that a model no longer has.
                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }

                @Override
                public void onOpen(SQLiteDatabase db) {
                    for (String name : mappings) {
                        try {
                            Class<?> cls = Class.forName(name);
                            if (DataSupport.class.isAssignableFrom(cls)) {
                                Tables.ensureTable(db, cls);
                            }
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        }
        return helper.getWritableDatabase();
    }
}
