/*
 * Keeps pending downloads in a FIFO deque and a count of running ones, both guarded by the queue's
 * monitor. queueDownload and setMaxConcurrentDownloads call startNext, which hands downloads to a
 * cached pool of daemon threads while slots are free. Each worker runs perform and then finished,
 * which frees its slot and starts the next download.
 */
package fi.selbenix.common.urldownload;

import android.content.Context;

import java.io.File;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;

/**
 * A named queue that runs its downloads in order on background threads, at most
 * maxConcurrentDownloads at a time.
 */
public class URLDownloadQueue implements IUrlDownloadQueue {

    /**
     * Used when no factory is given; it builds plain downloads to memory or to a file.
     */
    private static final UrlDownloadFactory DIRECT_FACTORY = new UrlDownloadFactory() {
        @Override
        public URLDownload downloadToMemory(URL url) {
            return new URLDownload(url);
        }

        @Override
        public URLDownload downloadToFile(URL url, File file) {
            return new URLDownload(url, file);
        }
    };

    private final ArrayDeque<URLDownload> pending = new ArrayDeque<>();
    private final UrlDownloadFactory urlDownloadFactory;
    private final ExecutorService executor;
    private int maxConcurrentDownloads = 4;
    /**
     * Downloads handed to the executor that have not yet finished.
     */
    private int running;

    public URLDownloadQueue(String name, Context context) {
        this(name, context, null);
    }

    /**
     * With a factory, such as the ads SDK's appdata networking, downloads are made by it.
     */
    public URLDownloadQueue(String name, Context context, UrlDownloadFactory downloadFactory) {
        this.urlDownloadFactory = downloadFactory != null ? downloadFactory : DIRECT_FACTORY;
        AtomicInteger count = new AtomicInteger();
        // Threads are daemons named after the queue with a counter; for example, the second thread
        // of queue q is named "q #2".
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, name + " #" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public UrlDownloadFactory getUrlDownloadFactory() {
        return urlDownloadFactory;
    }

    public synchronized int getMaxConcurrentDownloads() {
        return maxConcurrentDownloads;
    }

    /**
     * Raising the limit starts waiting downloads at once. Lowering it stops none; it only holds
     * new starts until running falls below the limit.
     */
    public synchronized void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
        this.maxConcurrentDownloads = maxConcurrentDownloads;
        startNext();
    }

    @Override
    public synchronized void queueDownload(URLDownload download) {
        pending.add(download);
        startNext();
    }

    private synchronized void startNext() {
        // For example, with a limit of 4 and five downloads queued, four start and the fifth waits
        // for a finished call.
        while (running < maxConcurrentDownloads && !pending.isEmpty()) {
            URLDownload download = pending.poll();
            running++;
            executor.execute(() -> {
                try {
                    download.perform();
                } finally {
                    // Called in finally, so a perform that throws still frees its slot.
                    finished();
                }
            });
        }
    }

    private synchronized void finished() {
        running--;
        startNext();
    }
}
