/*
 * Sends requests described by HttpRequest and turns each outcome into an HttpResponse, either on
 * the calling thread or on a fixed thread pool. execute opens a secure or plain connection,
 * applies method, headers, timeouts and body, and connects with platform redirects off. It follows
 * 301, 302 and 303 itself by resolving Location, rewriting the request URL and recursing. Bodies
 * are read fully into memory, unzipping gzip. Failures in opening, writing or reading come back as
 * client-failure responses rather than exceptions. executeAsync runs execute on the pool and hands
 * the result to a listener on the main thread or the worker.
 */
package com.eldatec.libs.secnet.client;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class HttpClient {
    /**
     * Cap on chained redirects; once reached, the 3xx response itself becomes the result.
     */
    static final int MAX_REDIRECTS = 20;
    private ExecutorService executorService;
    private Handler mainThreadHandler;

    /**
     * The pool size bounds how many executeAsync calls run at once, and the handler is bound to
     * the main looper so listeners can be posted to the UI thread from any worker.
     */
    public HttpClient(int poolSize) {
        executorService = Executors.newFixedThreadPool(poolSize);
        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    HttpResponse execute(Context context, HttpRequest request) {
        return execute(context, request, 0);
    }

    /**
     * timesRedirected counts hops already taken and starts at 0 from the package-level overload.
     */
    private HttpResponse execute(Context context, HttpRequest request, int timesRedirected) {
        String urlStr = request.buildUrl();
        Logger.log(this, "Invoking: " + urlStr);
        HttpResponse retval;

        HttpURLConnection conn;
        try {
            if (request.secureNetworkingEnabled) {
                conn = (HttpURLConnection) TFGSecureUrlConnection.getSecureURLConnection(context, urlStr);
            } else {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
            }

            // Kept inside the try because setRequestMethod throws for an unknown method, which
            // then yields a client-failure response before anything is sent.
            conn.setRequestMethod(request.method.toString());
        } catch (Exception e) {
            Logger.warn(this, "Unable to open connection", e);
            return HttpResponse.forClientFailure(e);
        }

        Map<String, String> requestHeaders = request.headers;
        if (requestHeaders != null) {
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        conn.setDoInput(true);
        conn.setConnectTimeout(request.connectTimeout);
        conn.setReadTimeout(request.readTimeout);

        // Raw bytes win over the string body, and the string is encoded with request.encoding;
        // opening the output stream starts the request, so headers and timeouts must already be
        // set above.
        if (request.body != null) {
            conn.setDoOutput(true);
            OutputStreamWriter writer = null;

            try {
                if (request.body.getRawBody() != null) {
                    OutputStream os = conn.getOutputStream();
                    os.write(request.body.getRawBody());
                    os.flush();
                } else {
                    writer = new OutputStreamWriter(conn.getOutputStream(), request.encoding);
                    writer.write(request.body.getStringBody());
                    writer.flush();
                }
            } catch (Exception e) {
                Logger.warn(this, "Unable to output data", e);
                // Releases the connection on a failed write so the half-sent request is not
                // reused.
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
                return HttpResponse.forClientFailure(e);
            } finally {
                try {
                    if (writer != null)
                        writer.close();
                } catch (Exception ignored) {
                }
            }
        }

        try {
            // With automatic following off, every hop passes back through this method and counts
            // against MAX_REDIRECTS; otherwise the redirect codes below would never be seen.
            conn.setInstanceFollowRedirects(false);
            conn.connect();
            int responseCode = conn.getResponseCode();

            // Only 303, 301 and 302 are followed; other 3xx codes are returned as they are.
            boolean isRedirected = responseCode == HttpURLConnection.HTTP_SEE_OTHER
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP;

            if (isRedirected) {
                String redirectUrl = conn.getHeaderField("Location");
                // A missing Location or a reached cap falls through, so the redirect response is
                // read and returned like any other.
                if (!TextUtils.isEmpty(redirectUrl) && timesRedirected < MAX_REDIRECTS) {
                    // A relative Location such as /z against a URL whose path is /x/y keeps the
                    // scheme and host and gives path /z; an absolute Location replaces the URL
                    // entirely.
                    redirectUrl = getFinalUrl(request.url, redirectUrl);
                    // The request is changed in place, so the caller's request ends up holding the
                    // final URL, and the same method, headers and body are sent to it.
                    request.withUrl(redirectUrl);
                    return execute(context, request, timesRedirected + 1);
                }
            }

            retval = new HttpResponse();
            retval.statusCode = conn.getResponseCode();
            retval.statusMessage = conn.getResponseMessage();
            InputStream stream;
            // Only an exact "gzip" Content-Encoding is unzipped; any other encoding is read as raw
            // bytes.
            if ("gzip".equals(conn.getContentEncoding())) {
                stream = new GZIPInputStream(conn.getInputStream());
            } else {
                stream = conn.getInputStream();
            }

            retval.body = readStream(stream);
            retval.headers = conn.getHeaderFields();

            Logger.log(this, "Response: %d %s", retval.getStatusCode(), retval.getStatusMessage());
        } catch (Exception e) {
            retval = HttpResponse.forClientFailure(e);
            retval.headers = conn.getHeaderFields();
            try {
                retval.statusCode = conn.getResponseCode();
            } catch (Exception ignored) {
            }
            try {
                retval.body = conn.getErrorStream() != null ? readStream(conn.getErrorStream()) : null;
            } catch (Exception ignored) {
            }

            Logger.warn(this, "Response error: "
                    + retval.getStatusCode() + " "
                    + retval.getStatusMessage(), e);
        }

        return retval;
    }

    /**
     * Fire-and-forget: the response is built and then dropped.
     */
    void executeAsync(final Context context, final HttpRequest request) {
        executeAsync(context, request, null);
    }

    void executeAsync(final Context context, final HttpRequest request, final ResponseListener listener) {
        executorService.submit(new Runnable() {
            public void run() {
                final HttpResponse response = execute(context, request);
                // Without a listener the response is simply discarded after the request completes.
                if (listener == null) return;

                // Background delivery calls the listener on the pool thread; otherwise it is
                // queued to the main thread, after execute has already finished.
                if (request.handleResponseInBackground) {
                    listener.onResult(response);
                } else {
                    mainThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onResult(response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads to end of stream in 1 KB chunks and closes the stream even on failure; the string copy
     * uses the platform default charset, not the charset named in response headers.
     */
    private HttpBody readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            int read;
            while ((read = stream.read(buf, 0, buf.length)) != -1) {
                baos.write(buf, 0, read);
            }

            baos.flush();
        } finally {
            try {
                baos.close();
            } catch (Exception ignored) {
            }
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }

        byte[] rawBody = baos.toByteArray();
        return new HttpBody(rawBody, new String(rawBody));
    }

    /**
     * Builds a new URL from the redirect location, resolved against the original URL
     */
    private String getFinalUrl(String originalUrl, String redirectUrl) throws java.net.MalformedURLException {
        return new URL(new URL(originalUrl), redirectUrl).toString();
    }
}
