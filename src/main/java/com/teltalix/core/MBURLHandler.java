/*
 * Loads a JSON table of URL patterns on a background thread and classifies URLs against it. The
 * constructor downloads the document, parse turns each known key into pattern-to-type entries in
 * mMap, and onDone then reports success or failure; register adds entries directly. check scans
 * mMap and returns the first pattern whose type's match rule fits the URL, or the shared NORMAL
 * result.
 */
package com.teltalix.core;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MBURLHandler {

    private static final String LOG_TAG = "MBURLHandler";

    /**
     * How a pattern is compared to a URL: as a substring, as a prefix, or not at all.
     */
    private enum CheckType {
        CONTAINS,
        STARTS_WITH,
        NO_CHECK
    }

    /**
     * Each type's key names the JSON field holding its patterns, and its check type decides how
     * those patterns are matched.
     */
    public enum UrlType {
        NORMAL_URL("", CheckType.NO_CHECK),
        FULLSCREEN_URL("fullscreen_urls", CheckType.CONTAINS),

        BLACKLIST_URL("blacklist", CheckType.CONTAINS),

        REMOVE_SPLASH("remove_splash_callback", CheckType.STARTS_WITH),
        MAIL_TO("mail_to", CheckType.STARTS_WITH),
        UPGRADE_APPLICATION("upgrade_application", CheckType.STARTS_WITH),

        LOCALYTICS("localytics", CheckType.STARTS_WITH),


        EXTERNAL_URL_HTTP("external_url_http", CheckType.STARTS_WITH),
        EXTERNAL_URL_HTTPS("external_url_https", CheckType.STARTS_WITH);

        private String key;
        private CheckType checkType;


        UrlType(String key, CheckType checkType) {
            this.key = key;
            this.checkType = checkType;
        }

        public CheckType getCheckType() {
            return checkType;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Result of check: the pattern that matched and the type it was stored under.
     */
    public class CheckResult {
        public UrlType type;
        public String key;

        public CheckResult(String key, UrlType type){
            this.type = type;
            this.key = key;
        }
    }

    public static final int CONNECTION_TIMEOUT_MS = 10000;
    public static final int BUFFER_SIZE = 5 * 1024;
    public static final int READ_TIMEOUT_MS = 5000;

    private HashMap<String, UrlType> mMap = new HashMap<String, UrlType>();

    /**
     * Returned for every URL no pattern matches, with an empty key.
     */
    private final CheckResult NORMAL = new CheckResult("", UrlType.NORMAL_URL);

    /**
     * With a null url nothing is downloaded and onDone still gets true. Any exception from
     * download or parsing goes to errorHandler if one is given, then onDone gets false. Checks
     * made before onDone fires may not see the downloaded patterns.
     */
    public MBURLHandler(final String url, final GCallback<Boolean> onDone, final GCallback<Exception> errorHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (url != null) {
                        long time = System.currentTimeMillis();

                        String data = downloadFile(url);

                        parse(data);

                        MBLog.d(LOG_TAG, "Took " + (System.currentTimeMillis() - time) + "ms to init.");
                    }

                    onDone.callback(true);

                } catch(Exception ex) {
                    ex.printStackTrace();
                    if (errorHandler != null) {
                        errorHandler.callback(ex);
                    }
                    onDone.callback(false);
                }

            }
        }).start();
    }

    public void register(String url, UrlType type) {
        mMap.put(url, type);
    }

    /**
     * Iteration follows HashMap order, which is unspecified, so when several patterns match, which
     * one is returned is not defined. NORMAL_URL entries use NO_CHECK and never match.
     */
    public CheckResult check(String url) {
        for(String key : mMap.keySet()) {
            UrlType urlType = mMap.get(key);

            switch (urlType.checkType) {
                case CONTAINS:
                    if (url.contains(key)) {
                        return new CheckResult(key, urlType);
                    }
                    break;
                case STARTS_WITH:
                    if (url.startsWith(key)) {
                        return new CheckResult(key, urlType);
                    }
                    break;
            }
        }
        return NORMAL;
    }

    /**
     * Example: {"blacklist":"ads.;tracker"} maps both "ads." and "tracker" to BLACKLIST_URL. Types
     * are visited in declaration order, so a pattern listed under two keys ends up with the later
     * type.
     */
    private void parse(String data) throws IOException, JSONException {
        JSONObject obj = new JSONObject(data);

        for(UrlType type : UrlType.values()) {
            if (obj.has(type.getKey())) {
                String[] urls = obj.getString(type.getKey()).split(";");
                for(String url : urls) {
                    mMap.put(url, type);
                }
            }
        }
    }


    /**
     * Waits up to 10 s to connect and 5 s on each read. readLine drops line breaks, so lines are
     * joined without them; the finally block closes the streams even when reading fails.
     */
    private String downloadFile(String url) throws IOException {
        URL u = new URL(url);

        URLConnection ucon = u.openConnection();
        ucon.setReadTimeout(READ_TIMEOUT_MS);
        ucon.setConnectTimeout(CONNECTION_TIMEOUT_MS);

        InputStream is = ucon.getInputStream();
        BufferedInputStream inStream = new BufferedInputStream(is, BUFFER_SIZE);

        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

        StringBuilder sb = new StringBuilder();
        String read;

        try {
            while ((read = br.readLine()) != null) {
                sb.append(read);
            }

            inStream.close();
            br.close();

            return sb.toString();
        } finally {
            inStream.close();
            br.close();
        }
    }


}
