/*
 * Performs one HTTP request on the thread that calls perform, normally a URLDownloadQueue worker;
 * the setters fill in the method, headers, upload, timeouts and retries before that. perform loops
 * over request, which opens a connection, sends the headers and any upload, and hands the body to
 * readBody. readBody streams the body into the destination file or into the shared in-memory
 * buffer. The volatile fields carry the status, ETag and byte counts to other threads, and the
 * memory buffer is guarded by its own lock. cancel may be called from any thread, and listener
 * calls are posted to the main looper, so they arrive after the worker has moved on.
 */
package fi.selbenix.common.urldownload;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fi.selbenix.common.interfaces.Cancelable;

/**
 * One HTTP request, run by a URLDownloadQueue. The body goes to memory, or to a file that is
 * written as the bytes arrive. The listener is called on the main thread.
 */
public class URLDownload implements Cancelable {

    /**
     * The name is passed as it stands to HttpURLConnection.setRequestMethod. GET and HEAD never
     * send an upload body, and HEAD never has its body read.
     */
    public enum RequestMethod {
        GET,
        POST,
        PUT,
        DELETE,
        HEAD
    }

    /**
     * All calls run on the main thread through postToListener. onStart and onCompletion come once
     * per perform. Progress comes at most every 100 ms while a body is read, plus once when a body
     * finishes.
     */
    public interface Listener {
        default void onStart(URLDownload download) {
        }

        default void onDownloadProgress(URLDownload download) {
        }

        /**
         * success is true only for a 2xx status that was not canceled; e holds the status failure,
         * the last IOException or the cancel error, and is null on success.
         */
        void onCompletion(URLDownload download, boolean success, Exception e);
    }

    /**
     * Decides from the status and headers whether the body is read. Without one, only 2xx bodies
     * are read.
     */
    public interface ResponseInterceptor {
        boolean shouldDownloadBody(int statusCode, RequestMethod method, Map<String, String> headers);
    }

    private static final long PROGRESS_INTERVAL_MS = 100;

    private final URL url;
    private final File destinationFile;
    /**
     * Holds the body of a download that has no destinationFile. It is guarded by its own monitor
     * because the getters may read it from other threads while the worker writes.
     */
    private final ByteArrayOutputStream memory = new ByteArrayOutputStream();
    /**
     * Headers are set on the connection in insertion order; Authorization, Range and Content-Type
     * from their own fields are set after these, so they replace entries of the same name.
     */
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();

    /**
     * Read on the main thread only when each posted call runs, so a listener that is changed or
     * cleared in between gets, or misses, calls that were already posted.
     */
    private volatile Listener listener;
    private RequestMethod requestMethod = RequestMethod.GET;
    private String contentType;
    private byte[] bytesToUpload;
    private String bearerToken;
    /**
     * Milliseconds. In request, this and readTimeout are each cut down to the time left before the
     * call timeout.
     */
    private int connectTimeout = 30_000;
    private int readTimeout = 30_000;
    /**
     * Milliseconds; zero or less leaves the whole call unbounded.
     */
    private long callTimeout;
    /**
     * Extra attempts after an IOException, so the default 2 allows up to three attempts; a
     * returned non-2xx status is never retried.
     */
    private int maxRetryCount = 2;
    private boolean canTryResume = true;
    private ResponseInterceptor responseInterceptor;

    /**
     * Checked by perform between attempts and by readBody after each chunk.
     */
    private volatile boolean canceled;
    /**
     * The connection of the attempt in progress, null between attempts, so that cancel can
     * disconnect it.
     */
    private volatile HttpURLConnection connection;
    /**
     * Status of the last response, 0 until a response has arrived.
     */
    private volatile int httpStatusCode;
    private volatile String etag;
    private volatile long receivedTotalLength;
    private volatile long expectedTotalContentLength = -1;
    private volatile long receivedResponseLength;

    public URLDownload(URL url) {
        this(url, null);
    }

    public URLDownload(URL url, File destinationFile) {
        this.url = url;
        this.destinationFile = destinationFile;
    }

    /**
     * Returns null instead of throwing for a malformed address.
     */
    public static URL getUrlFromString(String string) {
        try {
            return new URL(string);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public URL getUrl() {
        return url;
    }

    public File getDestinationFile() {
        return destinationFile;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public RequestMethod getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getBytesToUpload() {
        return bytesToUpload;
    }

    public void setBytesToUpload(byte[] bytesToUpload) {
        this.bytesToUpload = bytesToUpload;
    }

    public String getBearerToken() {
        return bearerToken;
    }

    public void setBearerToken(String bearerToken) {
        this.bearerToken = bearerToken;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Bounds the whole call, connecting and reading together.
     */
    public void setCallTimeout(long callTimeoutMs) {
        this.callTimeout = callTimeoutMs;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    /**
     * A file download that finds part of its file on disk asks only for the rest.
     */
    public void setCanTryResume(boolean canTryResume) {
        this.canTryResume = canTryResume;
    }

    /**
     * A null value removes the header.
     */
    public void setRequestHeader(String name, String value) {
        if (value == null) {
            requestHeaders.remove(name);
        } else {
            requestHeaders.put(name, value);
        }
    }

    public void setResponseInterceptor(ResponseInterceptor responseInterceptor) {
        this.responseInterceptor = responseInterceptor;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getEtag() {
        return etag;
    }

    /**
     * The body of a download to memory; empty for a file download.
     */
    public byte[] getDownloadedBytes() {
        // toByteArray returns a copy made under the lock, so this may be called while the body is
        // still arriving.
        synchronized (memory) {
            return memory.toByteArray();
        }
    }

    /**
     * Null when nothing was read into memory.
     */
    public String getResponseAsUTF8String() {
        synchronized (memory) {
            if (memory.size() == 0) {
                return null;
            }
            return new String(memory.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * Bytes of the body held so far, a resumed part included.
     */
    public long getReceivedTotalLength() {
        return receivedTotalLength;
    }

    /**
     * The whole body's length, -1 while it is not known.
     */
    public long getExpectedTotalContentLength() {
        return expectedTotalContentLength;
    }

    /**
     * Bytes read from the last response alone.
     */
    public long getReceivedResponseLength() {
        return receivedResponseLength;
    }

    @Override
    public void cancel() {
        // The flag is set first so the worker sees it at its next check; the live connection, if
        // any, is then disconnected. With no connection, the flag alone stops perform before or
        // between attempts.
        canceled = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Runs the request on the calling thread, retrying a failed connection up to maxRetryCount
     * times, and reports to the listener on the main thread.
     */
    void perform() {
        // Posted before any network work, even when the download is already canceled.
        postToListener(l -> l.onStart(this));
        Exception error = null;
        boolean success = false;
        // For example, a callTimeout of 5000 set at time T gives the deadline T+5000, shared by
        // all attempts together.
        long deadline = callTimeout > 0 ? System.currentTimeMillis() + callTimeout : Long.MAX_VALUE;
        // The loop ends on the first attempt that returns, whatever its status, or on cancel. It
        // also ends when retries are used up or the deadline has passed; only an attempt that
        // throws loops again.
        for (int attempt = 0; !canceled; attempt++) {
            try {
                success = request(deadline);
                // A returned non-2xx status counts as a failure but leaves the loop at once.
                error = success ? null : new IOException("HTTP status " + httpStatusCode + " for " + url);
                break;
            } catch (IOException e) {
                error = e;
                // attempt counts from 0, so with maxRetryCount 2 the failure of attempt 2, the
                // third one, stops the loop.
                if (attempt >= maxRetryCount || System.currentTimeMillis() >= deadline) {
                    break;
                }
            }
        }
        // A cancel overrides any result, even a success that finished just before the flag was
        // seen.
        if (canceled) {
            success = false;
            error = new IOException("Download canceled: " + url);
        }
        // Copied into final locals because the posted lambda can only capture effectively final
        // variables.
        final boolean finalSuccess = success;
        final Exception finalError = error;
        postToListener(l -> l.onCompletion(this, finalSuccess, finalError));
    }

    private boolean request(long deadline) throws IOException {
        // The resume offset is the length of an existing destination file; for example, 1000 bytes
        // on disk asks for bytes=1000- below. Memory downloads and non-resumable ones always start
        // at 0.
        long offset = destinationFile != null && canTryResume && destinationFile.isFile() ? destinationFile.length() : 0;
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Published before any blocking call, so that cancel can reach it.
        connection = c;
        try {
            // The time left before the deadline, kept at least 1 ms because HttpURLConnection
            // reads 0 as no timeout. It is also capped at Integer.MAX_VALUE, which covers the
            // unbounded Long.MAX_VALUE deadline. For example, with 1000 ms left both timeouts
            // become 1000.
            int remaining = (int) Math.min(Integer.MAX_VALUE, Math.max(1, deadline - System.currentTimeMillis()));
            c.setConnectTimeout(Math.min(connectTimeout, remaining));
            c.setReadTimeout(Math.min(readTimeout, remaining));
            c.setRequestMethod(requestMethod.name());
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                c.setRequestProperty(header.getKey(), header.getValue());
            }
            if (bearerToken != null) {
                // Set after the custom headers, so it replaces any Authorization header given
                // through setRequestHeader.
                c.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            if (offset > 0) {
                // The server may still answer 200 with the whole body; readBody's base then falls
                // back to 0.
                c.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            if (contentType != null) {
                c.setRequestProperty("Content-Type", contentType);
            }
            // A body is sent only for POST, PUT and DELETE; for GET and HEAD, bytesToUpload is
            // ignored.
            if (bytesToUpload != null && requestMethod != RequestMethod.GET && requestMethod != RequestMethod.HEAD) {
                c.setDoOutput(true);
                // Fixed-length mode sends a Content-Length and streams the body without buffering
                // it in the connection.
                c.setFixedLengthStreamingMode(bytesToUpload.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(bytesToUpload);
                }
            }
            // Blocks until the status line arrives, which sends the request if the upload has not
            // done so already.
            int status = c.getResponseCode();
            httpStatusCode = status;
            etag = c.getHeaderField("ETag");
            boolean ok = status >= 200 && status < 300;
            // The interceptor may ask for error bodies as well. Its answer never changes the
            // returned success, which stays the 2xx test.
            boolean readBody = responseInterceptor != null
                    ? responseInterceptor.shouldDownloadBody(status, requestMethod, headersOf(c))
                    : ok;
            // A HEAD response has no body, so it is never read, even when the interceptor asks for
            // it.
            if (readBody && requestMethod != RequestMethod.HEAD) {
                // Only a 206 continues the file from the offset; any other status rewrites the
                // file from the start.
                readBody(c, status, status == HttpURLConnection.HTTP_PARTIAL ? offset : 0, deadline);
            }
            return ok;
        } finally {
            // Runs after both success and exceptions, so the connection is released and cancel no
            // longer reaches it.
            c.disconnect();
            connection = null;
        }
    }

    private void readBody(HttpURLConnection c, int status, long base, long deadline) throws IOException {
        // Statuses from 400 up read the error stream, which can be null; the lengths are still set
        // before returning.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        long contentLength = c.getContentLengthLong();
        receivedResponseLength = 0;
        receivedTotalLength = base;
        // For example, a 206 resuming at 1000 with a Content-Length of 500 expects 1500 in all; an
        // unknown length stays -1.
        expectedTotalContentLength = contentLength >= 0 ? base + contentLength : -1;
        if (in == null) {
            return;
        }
        OutputStream out;
        if (destinationFile != null) {
            File parent = destinationFile.getParentFile();
            if (parent != null) {
                // If the directory still cannot be created, the FileOutputStream below throws
                // FileNotFoundException, an IOException, which perform treats as a retryable
                // failure.
                parent.mkdirs();
            }
            // Appends only when resuming from base; otherwise the file is truncated.
            out = new FileOutputStream(destinationFile, base > 0);
        } else {
            synchronized (memory) {
                // Emptied so that a retried attempt does not append to the bytes of an earlier
                // one.
                memory.reset();
            }
            out = memory;
        }
        // Starting at 0 makes the first chunk always post progress.
        long lastProgress = 0;
        try (InputStream input = in) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked after each read returns, so a cancel is seen at the next chunk. Because
                // canceled is set, perform's loop ends instead of retrying.
                if (canceled) {
                    throw new IOException("Download canceled: " + url);
                }
                // Also bounds transfers that are slow but steady and so never trip the read
                // timeout.
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("Call timed out: " + url);
                }
                if (out == memory) {
                    // Written under the lock, so getDownloadedBytes never sees half of a chunk.
                    synchronized (memory) {
                        memory.write(buffer, 0, read);
                    }
                } else {
                    out.write(buffer, 0, read);
                    // Flushed per chunk, so the counted bytes are in the file; a later attempt
                    // takes its resume offset from the file length.
                    out.flush();
                }
                receivedResponseLength += read;
                receivedTotalLength += read;
                long now = System.currentTimeMillis();
                if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = now;
                    postToListener(l -> l.onDownloadProgress(this));
                }
            }
        } finally {
            // The memory buffer is not closed, since it is reused by later attempts and read by
            // the getters.
            if (out != memory) {
                out.close();
            }
        }
        // A final progress post regardless of the throttle; it is not reached when reading throws.
        postToListener(l -> l.onDownloadProgress(this));
    }

    /**
     * Keeps the first value of each header. The status line, which has a null key, is skipped, as
     * are headers with no values.
     */
    private static Map<String, String> headersOf(HttpURLConnection c) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> field : c.getHeaderFields().entrySet()) {
            if (field.getKey() != null && !field.getValue().isEmpty()) {
                headers.put(field.getKey(), field.getValue().get(0));
            }
        }
        return headers;
    }

    private interface ListenerCall {
        void call(Listener listener);
    }

    private void postToListener(ListenerCall call) {
        // A new Handler on the main looper per call. The listener is read when the message runs,
        // and a null listener drops the call.
        new Handler(Looper.getMainLooper()).post(() -> {
            Listener current = listener;
            if (current != null) {
                call.call(current);
            }
        });
    }
}
