/*
 * Uploads batches of tracker events to a collector endpoint and keeps a remote configuration
 * current, both through one Apache HttpClient. The public send(List, StatusUpdate, Context)
 * refreshes configuration through updateConfiguration when the configuration reports it is due.
 * After a successful refresh it may fetch a fingerprint through SynoviaAdtruthIdGenerator. It then
 * serializes the events with SynoviaRequestUtils, encrypts them with the cipher and posts them.
 * Both requests go through the private send(HttpUriRequest, StatusUpdate), which turns the HTTP
 * outcome into an HttpReturn and stores a retry delay on the feedback object on each of its
 * failure paths. The three request URIs are built once, from the configured server URI and the
 * application id.
 */
package com.synovia.apptracker;

import android.content.Context;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for Handling all interactions with the network and network errors
 */
class SynoviaNetworkAgent {

    private static final SynoviaLogger log = SynoviaLogger.getLogger();

    /**
     * Cap on a response body, 512 * 1024 = 524,288 characters. getResponseBody enforces it against
     * both the declared content length and the running count of characters read.
     */
    private static final int MAX_RESPONSE_SIZE = 512 * 1024;
    /**
     * Index into the Cache-Control header array, so only the first such header is ever parsed.
     */
    private static final int CONFIGURATION_UPDATE_OFFSET_HEADER = 0;
    private static final String CONFIG_CACHE_HEADER = "Cache-Control";
    /**
     * Prefix for error logs; one of the codes below is appended, giving for example "Cannot upload
     * events: error code: 349" for an unknown host.
     */
    private static final String ERROR_TEXT = "Cannot upload events: error code: ";
    private static final int BAD_RESPONSE_ERROR = 345;
    private static final int HEADERS_INVALID_ERROR = 346;
    private static final int ERROR_STATUS_ERROR = 347;
    private static final int NO_VALID_RESPONSE_ERROR = 348;
    private static final int UNKNOWN_HOST_ERROR = 349;
    private static final int UNKNOWN_ERROR = 350;

    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in the int arithmetic used to
     * compute it. It is set as the retry delay when the OS level is too low for the fingerprint
     * fetch.
     */
    private static final long DELAY_FOR_UPGRADE_OS = 7 * 24 * 60 * 60 * 1000; //7 days
    /**
     * Zero means no configuration update has been recorded. It is also written as the cache time
     * to force a refresh on the next check.
     */
    private static final long CONFIGURATION_NOT_SET = 0;
    
    private static final String REQUEST_ID_HEADER = "REQUEST_ID";
    private static final String ERROR_DELAY_HEADER = "Retry-After";
    private static final String ENCODING_KEY_HEADER = "ENC_KEY";
    private static final String ENCODING_TIME_STAMP_HEADER = "auth";

    /**
     * Default retry delay of 3,600,000 ms, set on most failures.
     */
    private static final long ERROR_DELAY_PERIOD = 60 * 60 * 1000; // 1 hour
    /**
     * Longer delay of 21,600,000 ms, used only when the host cannot be resolved.
     */
    private static final long UNKNOWN_HOST_DELAY_PERIOD = 6 * 60 * 60 * 1000; //6 hours

    static final class JsonFields {
        public static final String APPLICATION_KEY = "application_key";
        public static final String APPLICATION_ID = "application_id";
        public static final String EVENTS = "events";
    }

    static final class ConfigJsonFields {
        public static final String COLLECTION_VALUES = "collect";
        public static final String COLLECT_DEVICE_ID = "DEVICE_ID";
        public static final String COLLECT_ANDROID_ID = "ANDROID_ID";
        public static final String COLLECT_ADVERTISING_ID = "ADVERTISER_ID";
        public static final String COLLECT_FINGERPRINT = "FINGERPRINT";
        public static final String COLLECT_LOCATION = "LOCATION";

        public static final String THRESHOLD_VALUES = "thresholds";
        public static final String JAVASCRIPT = "javaScript";
    }

    private final HttpClient mHttpClient;
    private final String mUploadUri;
    private final String mConfigUri;
    private final String mAdtruthUri;
    private final SynoviaEncryption mCipher;
    private long mLastConfigUpdateTime = 0;

    private final SynoviaConfiguration mConfig;

    /**
     * A single static client, so every agent built with the production constructor shares one
     * connection pool and one cookie store.
     */
    private static final DefaultHttpClient HTTP_CLIENT = getDefaultHttpClient();
    /**
     * Builds a client on a thread-safe connection manager, with 15 s connect and read timeouts,
     * HTTP/1.1 and no Expect: 100-continue.
     */
    private static DefaultHttpClient getDefaultHttpClient() {
        //Setup http client to handle too many open connections
        HttpParams params = new BasicHttpParams();
        params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30); //just incase 30 max connections
        params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(8));
        params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        // The User-Agent becomes "<TAG>/build_123 (Linux; Android)". Locale.US keeps the
        // formatting independent of the device locale.
        HttpProtocolParams.setUserAgent(params, String.format(Locale.US, "%1$s/%2$s (Linux; Android)",SynoviaAppTracker.TAG, "build_123"));
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 15000);
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        // With redirects off, a 3xx reply reaches the generic non-200 error branch in send rather
        // than being followed.
        HttpClientParams.setRedirecting(params, false);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }

    // Test Constructor Package access
    SynoviaNetworkAgent(SynoviaConfiguration configProvider, HttpClient client, CookieStore store, int applicationId, SynoviaEncryption cipher) {
        // The application id ends each path; for example, id 42 gives "bulk/v4_1/42".
        String collectorUrlExtension = "bulk/v4_1/" + applicationId;
        String configUrlExtension = "config/sdk/" + applicationId;
        String adtruthUrlExtension = "fingerprint/v2/sdk/" + applicationId;

        // Any of the three required collaborators being null aborts construction, so later code
        // never null-checks them.
        if (configProvider == null || cipher == null || client == null) {
            throw new IllegalArgumentException("Incorrect instantiation");
        }

        mConfig = configProvider;
        final Uri baseUri = mConfig.getServerUri();
        // withAppendedPath adds the extension after the base path; a base path of /api yields
        // /api/bulk/v4_1/42.
        mUploadUri = Uri.withAppendedPath(baseUri, collectorUrlExtension).toString();
        mConfigUri = Uri.withAppendedPath(baseUri, configUrlExtension).toString();
        mAdtruthUri = Uri.withAppendedPath(baseUri, adtruthUrlExtension).toString();

        // HTTP-Client Section
        mHttpClient = client;

        mCipher = cipher;

        // Cached at construction and again after each successful config update, for the "no
        // previous config" test in send().
        mLastConfigUpdateTime = mConfig.getConfigUpdateTime();

    }

    // Constructor
    SynoviaNetworkAgent(SynoviaConfiguration configProvider,
                         int applicationId, SynoviaEncryption cipher) {
        // Delegates with the shared static client and that client's cookie store.
        this(configProvider, HTTP_CLIENT, HTTP_CLIENT.getCookieStore(), applicationId, cipher);
    }

    /**
     * Ensures this request releases any limited resources.
     */
    private void finish(HttpResponse response) throws IOException {
        // Consuming the entity hands the pooled connection back to ThreadSafeClientConnManager.
        // Skipping it would hold one of the 8 per-route slots.
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            entity.consumeContent();
        }
    }

    /**
     * Returns true only when the generator returns a non-empty map; it then stores that map's
     * fingerprint and TDL values in the configuration. On SDK levels below 8 it makes no request,
     * sets the 7-day delay and returns false.
     */
    private boolean getAdtruthFingerprintId(Context ctx, SynoviaDispatch.StatusUpdate feedback) {
        boolean returnValue = false;

        // Adtruth is not a valid service below Build.VERSION_CODES.FROYO
        if (Build.VERSION.SDK_INT >= 8) {
            SynoviaAdtruthIdGenerator adtruthLogger = new SynoviaAdtruthIdGenerator();
            Map<String, String> fingerprint =
                    adtruthLogger.getAdtruthFingerprintId(ctx,
                            mAdtruthUri,
                            mConfig.getJavaScript());

            if (fingerprint != null) {
                if (!fingerprint.isEmpty()) {
                    // A key absent from the map yields null, which is stored as is.
                    mConfig.setAdtruthSetFingerprintId(fingerprint.get(SynoviaEvent.EventFields.FINGERPRINT.field()));
                    mConfig.setAdtruthSetTdl(fingerprint.get(SynoviaEvent.EventFields.TDL.field()));
                    returnValue = true;
                }
            }
        } else {
            feedback.setDelayTime(DELAY_FOR_UPGRADE_OS);
        }
        return returnValue;
    }

    /**
     * Fetches configuration with a GET, applies the JSON body and then reads a cache lifetime from
     * Cache-Control. Returns true only for a 200 reply that has a body and parses as JSON.
     */
    private boolean updateConfiguration(SynoviaDispatch.StatusUpdate feedback) {
        boolean returnValue;
        try {
            returnValue = false;
            HttpGet request = new HttpGet(mConfigUri);

            //Add auth key

            String encryptedTimeStamp = mCipher.getSessionTimeStampAsBase64();
            // The "auth" header carries the cipher's session timestamp, Base64-encoded.
            request.addHeader(ENCODING_TIME_STAMP_HEADER, encryptedTimeStamp);

            log.d("Retreiving congfiguration from [%s]", mConfigUri);

            // The private send has already set a retry delay for HTTP-level failures, so this
            // method sets one only for its own parse and exception cases.
            HttpReturn result = send(request, feedback);
            String retSrc = result.getData();

            boolean success = result.isSuccess();

            try {

                // A 200 reply with no entity leaves retSrc null, so the method returns false
                // without setting a delay here.
                if (success && retSrc != null) {
                    // Parse data for config
                    Header[] configCacheHeaders = result.getResponseHeaders();

                    JSONObject jo = new JSONObject(retSrc);
                    // update Configuration with JSONObject result
                    mConfig.configUpdate(jo);

                    if (configCacheHeaders != null &&
                            configCacheHeaders.length > 0) {

                        String cacheReturn = configCacheHeaders[CONFIGURATION_UPDATE_OFFSET_HEADER].getValue();

                        long cacheTime = -1;

                        // Takes everything after the first '='. "max-age=3600" gives "3600", which
                        // becomes 3,600,000 ms. "no-cache" has no '=' and leaves the cache time
                        // unchanged. "max-age=3600, private" fails to parse, is logged and also
                        // leaves it unchanged.
                        int pos = cacheReturn.indexOf('=');

                        if (pos != -1) {
                            try {
                                cacheTime = Long.valueOf(cacheReturn.substring(pos + 1)) * 1000; //Covert seconds to ms
                            } catch (NumberFormatException e) {
                                log.w("Parsing failure");
                            }
                        }

                        // Valid cache time set it in configuration
                        if (cacheTime != -1) {
                            log.d("Cache value = " + cacheTime);
                            mConfig.setConfigCacheTime(cacheTime);
                        }

                    }

                    returnValue = true;
                }
            } catch (JSONException e) {
                log.e("Config parsing failed");
                returnValue = false;
                // Malformed JSON counts as a failed update with a 1-hour retry.
                feedback.setDelayTime(ERROR_DELAY_PERIOD);
            }

        } catch (Exception e) {
            // Catches any other failure in the method, for example from the cipher or request
            // building.
            log.e("Config update failed");
            returnValue = false;
            feedback.setDelayTime(ERROR_DELAY_PERIOD);
        }

        return returnValue;
    }

    /**
     * Returns true only when the upload POST came back with status 200. The configuration refresh
     * and fingerprint steps run first and can end the call early with false.
     */
    public boolean send(List<SynoviaEvent> sendingEvents,
                        SynoviaDispatch.StatusUpdate feedback,
                        Context ctx) {
        boolean returnValue = false;

        // Invalid arguments log and return false without setting any delay.
        if (sendingEvents == null ||
                sendingEvents.size() == 0 ||
                feedback == null) {
            log.e("Invalid params");
        } else {
            if (mConfig.configUpdateCheck()) {
                // We update config
                //if config update failed and no previous update
                if (!updateConfiguration(feedback)) {
                    // A failed refresh blocks the upload only when no configuration has ever been
                    // loaded. Otherwise the events go out under the stored configuration.
                    if (mLastConfigUpdateTime == CONFIGURATION_NOT_SET) {
                        return returnValue;
                    }
                } else {
                    mLastConfigUpdateTime = mConfig.getConfigUpdateTime();

                    // Fetch Adtruth fingerprint if missing
                    if (!TextUtils.isEmpty(mConfig.getJavaScript()) && mConfig.getCollectFingerprint()) {
                        if (TextUtils.isEmpty(mConfig.getAdtruthFingerprintId())) {
                            boolean fingerprintUpdated = getAdtruthFingerprintId(ctx, feedback);
                            if (!fingerprintUpdated) {
                                // If new fingerprint not set, force config update
                                // Try again later
                                mConfig.setConfigCacheTime(CONFIGURATION_NOT_SET);
                                feedback.setDelayTime(ERROR_DELAY_PERIOD);
                                return returnValue;
                            }
                        }
                    }
                }

            }
            // The installation id comes from the first event alone and is sent as the REQUEST_ID
            // header.
            String installationId = SynoviaRequestUtils.parseEventForString(
                    sendingEvents.get(0),
                    SynoviaEvent.EventFields.INSTALLATION_ID.field());

            // A missing installation id logs and returns false with no delay set.
            if (installationId == null) {
                log.e("Invalid InstallationID");
            } else {
                try {
                    // Passes the collection flags and the stored fingerprint and TDL values from
                    // the configuration into the serializer.
                    String sendObject = SynoviaRequestUtils.toJsonString(sendingEvents,
                            mConfig.getCollectDeviceId(),
                            mConfig.getCollectAndroidId(),
                            mConfig.getCollectAdvertisingId(),
                            mConfig.getCollectLocation(),
                            mConfig.getAdtruthFingerprintId(),
                            mConfig.getAdtruthTdl()); //json string for jsonObject

                    if (sendObject != null) {

                        HttpPost request = new HttpPost(mUploadUri);

                        try {
                            // Encrypt the event stream
                            StringEntity returnEntity = new StringEntity(mCipher.getEncrypted(sendObject));

                            // The body is the cipher's output text, sent as octet-stream and
                            // labelled with a base64 Content-Transfer-Encoding header.
                            returnEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/octet-stream"));
                            returnEntity.setContentEncoding(new BasicHeader("Content-Transfer-Encoding", "base64"));

                            // Additional Header tags
                            request.addHeader(REQUEST_ID_HEADER, installationId);
                            // The Base64 session key travels in the ENC_KEY header alongside the
                            // encrypted body.
                            request.addHeader(ENCODING_KEY_HEADER, mCipher.getSessionKeyAsBase64());
                            request.setEntity(returnEntity);
                            log.d("Sending events to %s", mUploadUri);

                            HttpReturn sendResponse = send(request, feedback);
                            if (sendResponse != null) {

                                returnValue = sendResponse.isSuccess();

                            }

                        } catch (UnsupportedEncodingException e) {
                            log.e("Upload events failed");
                            feedback.setDelayTime(ERROR_DELAY_PERIOD);
                        }
                    }
                } catch (JSONException e) {
                    log.e("Upload events failed");
                    feedback.setDelayTime(ERROR_DELAY_PERIOD);
                }
            }
        }
        return returnValue;
    }

    // Sends the request to the server

    private HttpReturn send(HttpUriRequest request, SynoviaDispatch.StatusUpdate feedback) {

        HttpResponse response = null;
        // The result starts with success false and no data; only the 200 branch sets success.
        HttpReturn returnValue = new HttpReturn();
        // Handle HTTP errors
        try {
            response = mHttpClient.execute(request);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine != null) { // lets see if we have status
                log.d("Response %d %s", statusLine.getStatusCode(), statusLine.getReasonPhrase());

                // Any 200 counts as success, even with no entity.
                if (HttpURLConnection.HTTP_OK == statusLine.getStatusCode()) {
                    // 200 valid response and response code
                    HttpEntity ent = response.getEntity();

                    if (ent != null) { // something came back from the server
                        // Retrieve config data
                        String result = getResponseBody(ent);
                        returnValue.setData(result);

                        // Cache-Control headers are kept only for a 200 reply with an entity;
                        // updateConfiguration reads them.
                        Header[] configCacheHeaders = response.getHeaders(CONFIG_CACHE_HEADER);

                        if (configCacheHeaders != null) {
                            if (configCacheHeaders.length > 0) {
                                returnValue.setResponseHeaders(configCacheHeaders);
                            }
                        }
                    }

                    // Success
                    returnValue.setSuccess(true);

                } else if (HttpURLConnection.HTTP_UNAVAILABLE == statusLine.getStatusCode()) {
                    // 503
                    Header[] errorDelayHeaders = response.getHeaders(ERROR_DELAY_HEADER);
                    if (errorDelayHeaders != null) {
                        if (errorDelayHeaders.length > 0) {

                            // Retry-After is read as whole seconds, so "120" becomes a 120,000 ms
                            // delay. A non-numeric value throws NumberFormatException, which the
                            // generic catch turns into the 1-hour delay.
                            long delay = Long.parseLong(errorDelayHeaders[0].getValue());
                            delay *= 1000; // convert to ms
                            feedback.setDelayTime(delay);
                        } else {
                            log.e(ERROR_TEXT + HEADERS_INVALID_ERROR);
                            feedback.setDelayTime(ERROR_DELAY_PERIOD);
                        }

                    } else {
                        log.e(ERROR_TEXT + HEADERS_INVALID_ERROR);
                        feedback.setDelayTime(ERROR_DELAY_PERIOD);
                    }

                } else {
                    // All other statuses, including 3xx because redirects are off, get the 1-hour
                    // retry.
                    log.e(ERROR_TEXT + ERROR_STATUS_ERROR);
                    feedback.setDelayTime(ERROR_DELAY_PERIOD);
                }
            } else {
                log.e(ERROR_TEXT + NO_VALID_RESPONSE_ERROR);
                feedback.setDelayTime(ERROR_DELAY_PERIOD);
            }

        } catch (IllegalArgumentException e) {
            // Also reached when getResponseBody rejects an oversized body, since it signals that
            // with IllegalArgumentException.
            log.e(ERROR_TEXT + BAD_RESPONSE_ERROR);
            feedback.setDelayTime(ERROR_DELAY_PERIOD);
        } catch (UnknownHostException e) {
            log.e(ERROR_TEXT + UNKNOWN_HOST_ERROR);
            feedback.setDelayTime(UNKNOWN_HOST_DELAY_PERIOD);
        } catch (Exception e) {
            e.printStackTrace();
            log.e(ERROR_TEXT + UNKNOWN_ERROR + " " + e.getLocalizedMessage());
            feedback.setDelayTime(ERROR_DELAY_PERIOD);
        } finally {
            // Releasing the response runs on every path once a response exists. Its errors are
            // ignored so they cannot replace the result already built.
            try {
                if (response != null) {
                    finish(response);
                }
            } catch (Exception e) {
            }
        }

        return returnValue;

    }

    /**
     * Carries one request's outcome from the private send to its callers. The data and success
     * setters return this so calls can be chained.
     */
    private class HttpReturn {
        private String mData;
        private boolean mSuccess;
        /**
         * Holds only the Cache-Control headers of a 200 reply; it stays null otherwise.
         */
        private Header[] mResponseHeaders;

        public Header[] getResponseHeaders() {
            return mResponseHeaders;
        }

        public void setResponseHeaders(Header[] responseHeaders) {
            this.mResponseHeaders = responseHeaders;
        }


        public boolean isSuccess() {
            return mSuccess;
        }

        public HttpReturn setSuccess(boolean success) {
            this.mSuccess = success;
            return this;
        }


        public String getData() {
            return mData;
        }

        public HttpReturn setData(String data) {
            this.mData = data;
            return this;
        }
    }

    /**
     * Reads the entity as text, throwing for a null entity and returning "" when the content
     * stream is null. A declared length above 524,288 is rejected before reading, while an unknown
     * length (-1) passes that check.
     */
    public static String getResponseBody(final HttpEntity entity) throws IOException, ParseException {

        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        InputStream instream = entity.getContent();
        if (instream == null) {
            return "";
        }

        if (entity.getContentLength() > MAX_RESPONSE_SIZE) {
            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }

        // Decoded as ISO-8859-1 whatever charset the server declares. That charset maps each byte
        // to one char, so the character count equals the byte count.
        String charset = HTTP.ISO_8859_1;

        // set buffer size
        Reader reader = new BufferedReader(
                new InputStreamReader(instream, charset),
                32768);
        StringBuilder buffer = new StringBuilder();
        try {
            //  Now we have the Entity Content and can start chopping
            int l;
            int totalBytesRead = 0;
            char[] tmp = new char[32768];

            while ((l = reader.read(tmp)) != -1) {

                // The limit is checked before appending each chunk. A body of exactly 524,288
                // characters reaches that total and then fails the check after the loop, so the
                // largest accepted body is 524,287.
                if (totalBytesRead >= MAX_RESPONSE_SIZE) {
                    break;
                }
                totalBytesRead += l;
                buffer.append(tmp, 0, l);
            }
            if (totalBytesRead >= MAX_RESPONSE_SIZE) {
                throw new IllegalArgumentException(
                        "HTTP entity larger than expected! Aborting read.");
            }
        } finally {
            // Closing the reader also closes the entity's content stream, even when the size check
            // throws.
            reader.close();
        }
        return buffer.toString();
    }

}
