/*
 * Contract for inspecting a URL loaded in a WebView and reporting a TriggerStatus.
 */
package com.teltalix.core.trigger;

import android.content.Context;
import android.webkit.WebView;

public interface IMBTriggerHandler {
    TriggerStatus handle(String url, Context context, final WebView view);
}
