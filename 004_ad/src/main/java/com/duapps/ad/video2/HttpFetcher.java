/*
 * Performs one blocking GET with conditional and gzip headers, buffers the whole body in memory,
 * and reports the outcome to the callback on the calling thread. HTTP 304 goes straight to
 * onSuccess with an empty Response. HTTP 200 is parsed as JSON: the "status" inside
 * "responseHeader" replaces the HTTP code, and on status 200 the "response" object and the parsed
 * Last-Modified time are filled in. Any other code goes to onError, and any exception becomes
 * onError(-1).
 */
package com.duapps.ad.video2;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Performs an HTTP request and processes the response.
 */
public final class HttpFetcher {
    /**
     * Callback for the result from {@link HttpFetcher#fetch(URL, BaseCallback, long)}.
     */
    public static abstract class BaseCallback implements Callback<Response> {}

    /**
     * Wrapper object for the API result.
     */
    public static final class Response {
        //response content
        public JSONObject response;
        //response header
        public JSONObject responseHeader;
        //last modified date
        public long lastModified;
    }

    /**
     * Generic callback for network operation.
     */
    interface Callback<T> {
        /**
         * Called on any error during the fetch operation.
         *
         * @param code HTTP or API status code, or -1 on an exception
         */
        void onError(int code);

        /**
         * Called on success and returns the parsed API result.
         */
        void onSuccess(int code, T result);
    }

    static final String TAG = HttpFetcher.class.getSimpleName();


    private static HttpFetcher INSTANCE = new HttpFetcher();

    private HttpFetcher() {
    }

    /**
     * Performs the network operation and reports the outcome to the callback.
     *
     * @param uri          target uri
     * @param callback     receives the result or the error code
     * @param lastModified last modified date
     */
    public static void fetch(final URL uri, final BaseCallback callback, final long lastModified) {
        try {
            // Fields keep their defaults (null, 0) unless the HTTP-200, API-200 path fills them,
            // so a 304 result carries no data.
            final Response fetchResult = new Response();
            // Each header maps to a list of values; every header here gets a single-element list.
            Map ifModifiedSinceMap = new HashMap();
            Date date = new Date(lastModified);
            // Formats the caller's millis as a GMT HTTP date; Locale.US keeps English day and
            // month names whatever the device locale, e.g. 0 becomes "Thu, 01 Jan 1970 00:00:00
            // GMT".
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dateString = formatter.format(date);
            ifModifiedSinceMap.put("If-Modified-Since", Collections.singletonList(dateString));

            String url = uri.toString();
            ifModifiedSinceMap.put("Accept-Encoding", Collections.singletonList("gzip"));
            ifModifiedSinceMap.put("User-Agent", Collections.singletonList("Mozilla/5.0 (X11; U; Linux x86_64; en-US; rv:1.9.2.18) Gecko/20110628 Ubuntu/10.04 (lucid) Firefox/3.6.18"));
            HttpRequest httpRequest = new HttpRequest(url, HttpRequest.Method.GET.name(), ifModifiedSinceMap);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            httpRequest.downloadTo(outputStream);
            // The body bytes come from the in-memory buffer filled by downloadTo, so the whole
            // response is held at once.
            HttpResponse httpResponse = new HttpResponse(httpRequest.responseCode, outputStream.toByteArray(), httpRequest.responseHeaders);
            int statusCode = httpResponse.statusCode;

            // Only HTTP 200 and 304 are examined further; any other HTTP status falls through
            // unchanged to onError.
            if (statusCode == 200 || statusCode == 304) {
                statusCode = httpResponse.statusCode;
                if (statusCode == 200) {
                    // getJSONObject and getInt throw when a key is missing, which ends in
                    // onError(-1) through the catch below.
                    final JSONObject jsonResponse = new JSONObject(new String(httpResponse.body, "UTF-8"));
                    JSONObject rHeader = jsonResponse.getJSONObject("responseHeader");
                    fetchResult.responseHeader = rHeader;
                    // From here statusCode is the API status, not the HTTP one, so an HTTP 200 can
                    // still be reported as an error.
                    statusCode = rHeader.getInt("status");
                    if (statusCode == 200) {
                        fetchResult.response = jsonResponse.getJSONObject("response");
                        // Stays 0 when the server sends no Last-Modified header.
                        long lastModifiedTime = 0;
                        List lastModifiedHeader = httpResponse.headers.get("Last-Modified");
                        if (lastModifiedHeader != null && lastModifiedHeader.size() > 0) {
                            SimpleDateFormat formatter2 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                            formatter2.setTimeZone(TimeZone.getTimeZone("GMT"));
                            // Uses the same pattern and zone as the request date, so a header such
                            // as "Thu, 01 Jan 1970 00:00:00 GMT" parses back to 0; an unparsable
                            // value throws ParseException and yields onError(-1).
                            lastModifiedTime = formatter2.parse((String) lastModifiedHeader.get(0)).getTime();
                        }
                        fetchResult.lastModified = lastModifiedTime;
                    }
                }
            }

            // 304 arrives here either as HTTP not-modified (empty result) or as an API status
            // (responseHeader set, response null).
            if (200 == statusCode || 304 == statusCode) {
                callback.onSuccess(statusCode, fetchResult);
                return;
            } else {
                // responseHeader is non-null here only when the HTTP 200 body parsed but its API
                // status was neither 200 nor 304.
                if (fetchResult.responseHeader != null) {
                    String msg = fetchResult.responseHeader.optString("msg");
                }

                callback.onError(statusCode);
                return;
            }
        } catch (Exception e) {
            formatStackTrace(e);
            // Network, JSON and date-parse failures all collapse into the single code -1.
            callback.onError(-1);
        }
    }

    /**
     * Builds the message, a newline, then for each frame its toString line followed by the class
     * name and line number written together.
     */
    private static String formatStackTrace(Throwable e) {
        StackTraceElement[] stackElements = e.getStackTrace();
        StringBuilder sb = new StringBuilder("");
        sb.append(e.getMessage());
        sb.append('\n');
        for (StackTraceElement s : stackElements) {
            sb.append(s.toString()).append('\n');
            sb.append(s.getClassName()).append(s.getLineNumber());
        }
        return sb.toString();
    }
}
