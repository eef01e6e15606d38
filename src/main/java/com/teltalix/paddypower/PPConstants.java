package com.teltalix.paddypower;

/**
 * The external schemes here must match those in MBExecuteExternalTriggerHandler.
 */
public class PPConstants {
    public static final String UPDATE_URL_SCHEME = "mobengaupgrade://";
    public static final String EXTERNAL_URL_SCHEME = "mobengaexternal://";
    public static final String EXTERNAL_URL_SCHEME_S = "mobengaexternals://";

    //keys
    public static final String STORED_PP_OVERRIDE_URL = "STORED_PP_OVERRIDE_URL";
    /**
     * The launch intent's extra with a URL that replaces the web app's; the keys around it name
     * preferences in the PP_PREFS file.
     */
    public static final String OVERRIDE_WEB_APP_URL = "OVERRIDE_WEB_APP_URL";
    public static final String STORED_UPDATE_APK = "update_data";

    public static final String PP_PREFS = "PP_PREFS";
}
