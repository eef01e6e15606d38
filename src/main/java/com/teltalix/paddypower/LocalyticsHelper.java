/*
 * Decodes analytics requests embedded in WebView URLs and forwards them to an ILocalyticsCallback.
 * handleRequest strips the scheme, parseData splits the rest into an event type, a name and
 * optional attributes, and then tagEvent or tagScreen is called; other event types are ignored.
 */
package com.teltalix.paddypower;

import com.teltalix.paddypower.interfaces.ILocalyticsCallback;

import java.util.HashMap;

public class LocalyticsHelper {

    public static final String LOCALYTICS_URL_SCHEME = "js-frame:localytics;";


    private static final String TAG_EVENT = "tagEvent";
    private static final String TAG_SCREEN = "tagScreen";
    private static final String EVENT_TYPE = "eventType";
    private static final String NAME = "name";
    private static final String ATTRIBUTES = "attributes";


    /**
     * replace removes every occurrence of the scheme text, not only the leading one. A tagEvent
     * request without attributes reaches the callback with null attributes.
     */
    public static void handleRequest(String url, ILocalyticsCallback callback) throws ArrayIndexOutOfBoundsException {
        url = url.replace(LOCALYTICS_URL_SCHEME, "");
        HashMap<String, Object> params = parseData(url);
        if (params.containsKey(EVENT_TYPE)) {
            String eventType = (String)params.get(EVENT_TYPE);
            String name = (String)params.get(NAME);
            if (TAG_EVENT.equals(eventType)) {
                if (params.containsKey(ATTRIBUTES)) {
                    HashMap<String, String> attributes = (HashMap<String, String>)params.get(ATTRIBUTES);
                    callback.tagEvent(name, attributes);
                } else {
                    callback.tagEvent(name, null);
                }
            } else if (TAG_SCREEN.equals(eventType)) {
                callback.tagScreen(name);
            }

        }
    }

    /**
     * Example: "tagEvent=Purchase#item#shoe#size#9" gives type "tagEvent", name "Purchase" and
     * attributes {item=shoe, size=9}. Text after a second '=' is dropped; input with no '=' or an
     * attribute name without a value throws ArrayIndexOutOfBoundsException to the caller.
     */
    private static HashMap<String, Object> parseData(String url) throws ArrayIndexOutOfBoundsException {
        HashMap<String, Object> result = new HashMap<String, Object>();
        String[] tmp = url.split("=");
        String eventType = tmp[0];
        result.put(EVENT_TYPE, eventType);
        String data = tmp[1];
        if (data.contains("#")) {
            tmp = data.split("#");
            String eventName = tmp[0];
            result.put(NAME, eventName);
            HashMap<String, String> attributes = new HashMap<String, String>();
            for (int i = 1; i < tmp.length; i+=2) {
                String name = tmp[i];
                String value = tmp[i+1];
                attributes.put(name, value);
            }
            result.put(ATTRIBUTES, attributes);
        } else {
            result.put(NAME, data);
        }

        return result;
    }

}
