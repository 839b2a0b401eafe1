package com.duapps.ad.video2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Request definition
 */
public final class HttpRequest {

    /**
     * Request method, enumeration of possible
     * http request method
     */
    public enum Method {
        /**
         * Only POST changes behaviour in downloadTo; any other method name sends no request body.
         */
        POST, GET, HEAD
    }

    /**
     * request target URL
     */
    private URL url;

    /**
     * Request attributes
     */
    private String method = Method.GET.name();
    private byte[] body;
    private Map<String, List<String>> requestHeaders;

    /**
     * Response attributes
     */
    public int responseCode = -1;
    public Map<String, List<String>> responseHeaders;
    private long contentLength = -1;

    /**
     * Download state
     */
    private boolean aborted = false;

    /**
     * Request preferences
     */
    private boolean followRedirects = true;
    private int connectTimeout;
    private int readTimeout;
    private ProgressListener progressListener;
    private StreamSource streamSource;

    /**
     * Construct http request
     *
     * @param url
     */
    public HttpRequest(String url, String method, Map<String, List<String>> requestHeaders)
            throws MalformedURLException {
        this.url = new URL(url);
        // The method is kept as a plain string, so it must match Method.POST.name() exactly for a
        // body to be written.
        this.method = method;
        this.requestHeaders = requestHeaders;
        // Make sure default connect timeout
        this.connectTimeout = 30000;
        this.readTimeout = 30000;
    }

    /**
     * Download data to a specified output stream
     *
     * @param output
     * @return total download length
     * @throws IOException
     */
    public final long downloadTo(OutputStream output) throws IOException {
        HttpURLConnection connection = null;
        // Get connection
        if (url.toString().startsWith("https://")) {
            // The cast only narrows the type; both branches open the connection the same way.
            connection = (HttpsURLConnection) url.openConnection();
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }

        connection.setInstanceFollowRedirects(this.followRedirects);
        connection.setConnectTimeout(this.connectTimeout);
        connection.setReadTimeout(this.readTimeout);

        // Setup request headers
        connection.setRequestMethod(method);
        if (requestHeaders != null && requestHeaders.size() > 0) {
            for (String key : requestHeaders.keySet()) {
                List<String> values = requestHeaders.get(key);
                // setRequestProperty replaces any earlier value for the key, so for a key with
                // several values only the last one is sent.
                for (String value : values) {
                    connection.setRequestProperty(key, value);
                }
            }
        }

        connection.setDoInput(true);

        // if it is a POST request , we should write post data
        if (method.equals(Method.POST.name())) {
            // Output must be enabled before getOutputStream is called.
            connection.setDoOutput(true);
            PrintWriter writer = null;
            try {
                OutputStream out = connection.getOutputStream();
                if (this.body == null) {// send the URL query as the body
                    String bodyStr = this.url!=null?this.url.getQuery():null;
                    writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"), true);
                    writer.print(bodyStr);
                    writer.flush();
                } else {// send the raw body
                    out.write(this.body);
                    out.flush();
                }

            } finally {
                // Closing the writer also closes the connection's output stream; the raw-body
                // branch leaves it to the connection.
                if (writer != null)
                    writer.close();
            }
        }

        // Get response also content length
        this.responseCode = connection.getResponseCode();
        // HttpURLConnection reports -1 when the length is unknown.
        this.contentLength = connection.getContentLength();
        if (connection.getHeaderFields() != null) {
            this.responseHeaders = connection.getHeaderFields();
        }

        InputStream input;
        try {
            // we need to deal with the http level encoding if is gzip
            String cEncoding = connection.getContentEncoding();
            // contains() also matches values such as "x-gzip". Bytes written to output are
            // decompressed, so a 1000-byte gzip body can produce a larger total than
            // contentLength.
            if (cEncoding != null && cEncoding.contains("gzip")) {
                InputStream in = connection.getInputStream();
                if (streamSource != null) {
                    connection.getInputStream();
                    in = streamSource.openStream();
                }

                input = new GZIPInputStream(in);
            } else {
                input = connection.getInputStream();
            }
        } catch (IOException e) {
            // An HTTP error status makes getInputStream throw; the error body is then copied to
            // output instead.
            input = connection.getErrorStream();
            if (input == null) {
                // Thrown as unchecked, so callers catching only IOException will not see it.
                throw new RuntimeException("Can't open error stream: " + e.getMessage());
            }
        }

        BufferedInputStream bufIn = new BufferedInputStream(input);

        // fetch
        long total = 0;
        int read = 0;
        // Data is copied in 4096-byte blocks.
        final byte[] block = new byte[4096];
        try {
            // Keep fetching until stop signal received
            while (!aborted && read != -1) {
                read = bufIn.read(block);
                if (read > 0) {
                    output.write(block, 0, read);
                    total += read;
                    if (progressListener != null) {
                        // the listener defines no callbacks
                    }
                }
            }
        } finally {
            // Runs even if writing to output fails. The caller's stream is flushed only on success
            // and is never closed here.
            bufIn.close();
            // disconnect
            connection.disconnect();
        }
        // Flush output stream
        output.flush();
        // complete
        return total;
    }

}
