/*
 * Stores each cookie as a JSON string in a private SharedPreferences file, under a key built from
 * its identity. addCookie writes or removes one key and commits at once. getCookies decodes every
 * stored string and skips the ones that fail to decode. clearExpired removes expired and
 * unreadable entries in one commit. The public methods are synchronized on the instance, but
 * separate instances share the same preferences file.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A CookieStore kept in SharedPreferences, so cookies survive new instances and app restarts.
 * A cookie is identified by name, domain and path; adding one with the same identity replaces
 * it, and adding an expired one removes it.
 */
public class PreferencesCookieStore implements CookieStore {

    private static final String PREFERENCES_NAME = "cookie_store";

    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";
    private static final String KEY_DOMAIN = "domain";
    private static final String KEY_PATH = "path";
    private static final String KEY_COMMENT = "comment";
    private static final String KEY_EXPIRY = "expiry";
    private static final String KEY_VERSION = "version";
    private static final String KEY_SECURE = "secure";

    private final SharedPreferences preferences;

    public PreferencesCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        if (cookie == null) {
            return;
        }
        // Example: name "sid", domain "a.com" and path "/" give the key "sid|a.com|/". A null
        // domain or path is written into the key as "null".
        String key = keyOf(cookie);
        SharedPreferences.Editor editor = preferences.edit();
        // Expiry is checked against the current time, so a cookie that arrives already expired
        // removes the stored copy instead of being saved.
        if (cookie.isExpired(new Date())) {
            editor.remove(key);
        } else {
            editor.putString(key, encode(cookie));
        }
        // commit writes synchronously, so the change is stored before addCookie returns.
        editor.commit();
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        // A new list is built on each call, and stored cookies are not checked for expiry here.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!(entry.getValue() instanceof String)) {
                continue;
            }
            Cookie cookie = decode((String) entry.getValue());
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean removed = false;
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Entries that are not strings or cannot be decoded also count as removable, so this
            // call also clears out bad data.
            Cookie cookie = entry.getValue() instanceof String ? decode((String) entry.getValue()) : null;
            if (cookie == null || cookie.isExpired(date)) {
                editor.remove(entry.getKey());
                removed = true;
            }
        }
        // The editor is committed only when something changed, so a call that finds nothing to
        // remove does no write.
        if (removed) {
            editor.commit();
        }
        return removed;
    }

    @Override
    public synchronized void clear() {
        preferences.edit().clear().commit();
    }

    private static String keyOf(Cookie cookie) {
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    private static String encode(Cookie cookie) {
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_NAME, cookie.getName());
            json.put(KEY_VALUE, cookie.getValue());
            json.put(KEY_DOMAIN, cookie.getDomain());
            json.put(KEY_PATH, cookie.getPath());
            json.put(KEY_COMMENT, cookie.getComment());
            // A session cookie has no expiry date, so the key is left out and decode leaves the
            // date unset.
            if (cookie.getExpiryDate() != null) {
                json.put(KEY_EXPIRY, cookie.getExpiryDate().getTime());
            }
            json.put(KEY_VERSION, cookie.getVersion());
            json.put(KEY_SECURE, cookie.isSecure());
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Cookie decode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // put with a null value leaves the key out, and isNull is true for a missing key, so
            // fields that were null come back as null.
            BasicClientCookie cookie = new BasicClientCookie(json.getString(KEY_NAME),
                    json.isNull(KEY_VALUE) ? null : json.getString(KEY_VALUE));
            if (!json.isNull(KEY_DOMAIN)) {
                cookie.setDomain(json.getString(KEY_DOMAIN));
            }
            if (!json.isNull(KEY_PATH)) {
                cookie.setPath(json.getString(KEY_PATH));
            }
            if (!json.isNull(KEY_COMMENT)) {
                cookie.setComment(json.getString(KEY_COMMENT));
            }
            if (json.has(KEY_EXPIRY)) {
                cookie.setExpiryDate(new Date(json.getLong(KEY_EXPIRY)));
            }
            // optInt and optBoolean fall back to 0 and false when the key is absent.
            cookie.setVersion(json.optInt(KEY_VERSION, 0));
            cookie.setSecure(json.optBoolean(KEY_SECURE, false));
            return cookie;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
