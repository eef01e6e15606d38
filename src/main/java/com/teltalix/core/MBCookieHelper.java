/*
 * Collects key/value pairs in a map and writes them as a single cookie for the given host in the
 * WebView cookie store. The cookie's value is the JSON form of the whole map. Values can be set or
 * read at any time, but only writeCookie pushes them out.
 */
package com.teltalix.core;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class MBCookieHelper {
    public static final String DEVICE = "Device";
    public static final String OS = "OS";
    public static final String VERSION = "Version";
    public static final String VERSIONCODE = "Versioncode";
    public static final String SKIP_UPDATE_CHECK = "SkipUpdateCheck";
    public static final String ADVERTISING_ID = "AdID";

    private String host;
    private String name;
    private HashMap<String, Object> values;

    public MBCookieHelper(String name, String host) {
        this.name = name;
        this.host = host;
        values = new HashMap<String, Object>();
    }

    public Object valueForKey(String key) {
        return values.get(key);
    }

    /**
     * Setting a key again replaces the earlier value.
     */
    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public void writeCookie(Context context, boolean urlEncode) {
        // The sync manager instance is created before the cookie manager is used.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        JSONObject jo = new JSONObject(values);
        String deviceString = jo.toString();
        try {
            // Encoding turns JSON characters into percent escapes; for example, {"a":1} becomes
            // %7B%22a%22%3A1%7D.
            if (urlEncode) {
                deviceString = URLEncoder.encode(jo.toString(), "UTF-8");
            }
            String cookieString = name + "=" + deviceString;
            cookieManager.setCookie(host, cookieString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
