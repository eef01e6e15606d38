/*
 * Hands custom external-scheme URLs to the system: it stops the WebView load, rewrites the scheme
 * to https or http and starts an ACTION_VIEW intent, returning CONSUMED; any other URL returns
 * CONTINUE.
 */
package com.teltalix.core.trigger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

public class MBExecuteExternalTriggerHandler implements IMBTriggerHandler {

    private String EXTERNAL_URL_SCHEME = "mobengaexternal://";
    private String EXTERNAL_URL_SCHEME_S = "mobengaexternals://";

    @Override
    public TriggerStatus handle(String url, Context context, WebView view) {
        if (url.startsWith(EXTERNAL_URL_SCHEME_S)) {
            view.stopLoading();
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace(EXTERNAL_URL_SCHEME_S, "https://")));
            context.startActivity(i);
            return TriggerStatus.CONSUMED;
        } else if (url.startsWith(EXTERNAL_URL_SCHEME)) {
            view.stopLoading();
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace(EXTERNAL_URL_SCHEME, "http://")));
            context.startActivity(i);
            return TriggerStatus.CONSUMED;
        }

        return TriggerStatus.CONTINUE;
    }

}
