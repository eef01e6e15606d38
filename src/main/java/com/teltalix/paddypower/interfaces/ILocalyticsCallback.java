package com.teltalix.paddypower.interfaces;

import java.util.HashMap;

public interface ILocalyticsCallback {
    public void tagScreen(String location);
    public void tagEvent(String event);
    public void tagEvent(String event, HashMap<String,String> attributes);
}
