/*
 * Keeps a host-keyed map of cookies both in memory and in SharedPreferences. The constructor
 * reloads every stored host, add merges a response's cookies and rewrites that host's entry, and
 * get returns the matching cookies while pruning expired ones. add and get are synchronized so
 * that calls from OkHttp's threads do not interleave on the shared map.
 */
package com.tordetia.ebook.app.net.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Keeps cookies across launches in SharedPreferences: one entry per host, holding the host's
 * cookies in Set-Cookie form. Expired cookies are dropped.
 */
public class PersistentCookieStore {
    private final SharedPreferences prefs;
    private final Map<String, Map<String, Cookie>> cookies = new HashMap<>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("cookie_store", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            HttpUrl url = HttpUrl.parse("http://" + entry.getKey() + "/");
            if (url == null || !(entry.getValue() instanceof Set)) {
                continue;
            }
            Map<String, Cookie> hostCookies = new HashMap<>();
            for (Object text : (Set<?>) entry.getValue()) {
                Cookie cookie = Cookie.parse(url, String.valueOf(text));
                if (cookie != null) {
                    hostCookies.put(key(cookie), cookie);
                }
            }
            cookies.put(entry.getKey(), hostCookies);
        }
    }

    public synchronized void add(HttpUrl url, List<Cookie> list) {
        Map<String, Cookie> hostCookies = cookies.get(url.host());
        if (hostCookies == null) {
            hostCookies = new HashMap<>();
            cookies.put(url.host(), hostCookies);
        }
        for (Cookie cookie : list) {
            // A cookie that has already expired when it arrives removes any stored cookie with the
            // same key instead of being kept.
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                hostCookies.remove(key(cookie));
            } else {
                hostCookies.put(key(cookie), cookie);
            }
        }
        save(url.host());
    }

    public synchronized List<Cookie> get(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Every host is scanned, not just url.host(), because Cookie.matches decides domain and
        // path matching. Any host that lost expired cookies is written back.
        for (Map.Entry<String, Map<String, Cookie>> entry : cookies.entrySet()) {
            boolean changed = false;
            Iterator<Cookie> iterator = entry.getValue().values().iterator();
            while (iterator.hasNext()) {
                Cookie cookie = iterator.next();
                if (cookie.expiresAt() < now) {
                    iterator.remove();
                    changed = true;
                } else if (cookie.matches(url)) {
                    result.add(cookie);
                }
            }
            if (changed) {
                save(entry.getKey());
            }
        }
        return result;
    }

    private void save(String host) {
        Set<String> texts = new HashSet<>();
        for (Cookie cookie : cookies.get(host).values()) {
            texts.add(cookie.toString());
        }
        // apply writes asynchronously and replaces the host's whole string set.
        prefs.edit().putStringSet(host, texts).apply();
    }

    private static String key(Cookie cookie) {
        return cookie.name() + "@" + cookie.domain() + cookie.path();
    }
}
