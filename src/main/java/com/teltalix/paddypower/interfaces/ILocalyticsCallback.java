/*
 * Declares calls for tagging screen views and events, with or without string attributes.
 */
package com.teltalix.paddypower.interfaces;

import java.util.HashMap;

public interface ILocalyticsCallback {
    public void tagScreen(String screenName);
    public void tagEvent(String eventName);
    public void tagEvent(String eventName, HashMap<String,String> attributes);
}
