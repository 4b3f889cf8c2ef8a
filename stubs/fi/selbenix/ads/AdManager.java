/*
 * Stand-in for the ad SDK's AdManager. It shows no ads and downloads nothing of its own; it hands
 * out a working appdata networking (the project's URLDownloadQueue and an OkHttpClient) and keeps
 * the analytics events it is given, so they can be read back.
 */
package fi.selbenix.ads;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.okhttp3.OkHttpClient;
import fi.selbenix.rxjava.Single;

public class AdManager {

    /** One call of addAnalyticsEvent. */
    public static final class AnalyticsEvent {
        public final String namespace;
        public final JSONArray namePath;
        public final JSONObject parameters;

        AnalyticsEvent(String namespace, JSONArray namePath, JSONObject parameters) {
            this.namespace = namespace;
            this.namePath = namePath;
            this.parameters = parameters;
        }
    }

    private final File dataDir;
    private final IAppdataNetworking appdataNetworking;
    private final List<AnalyticsEvent> analyticsEvents = Collections.synchronizedList(new ArrayList<>());
    private boolean usesSlotAds;

    private AdManager(File dataDir, IAppdataNetworking appdataNetworking) {
        this.dataDir = dataDir;
        this.appdataNetworking = appdataNetworking;
    }

    public static AdManager create(Application application, String appId, boolean adInventoryAnalyticsEnabled) {
        return create(application, appId, StorageOption.INTERNAL, new AppdataNetworking(application), adInventoryAnalyticsEnabled);
    }

    private static AdManager create(Application application, String appId, StorageOption storageOption,
                                    IAppdataNetworking appdataNetworking, boolean adInventoryAnalyticsEnabled) {
        File root = storageOption == StorageOption.EXTERNAL ? StorageOption.sdCardFilesDir(application) : null;
        File dataDir = new File(root != null ? root : application.getFilesDir(), "ads/" + appId);
        return new AdManager(dataDir, appdataNetworking);
    }

    public void setUsesSlotAds() {
        usesSlotAds = true;
    }

    public void addAnalyticsEvent(String namespace, JSONArray namePath, JSONObject parameters) {
        analyticsEvents.add(new AnalyticsEvent(namespace, namePath, parameters));
    }

    /** The events given to addAnalyticsEvent, oldest first. */
    public List<AnalyticsEvent> getAnalyticsEvents() {
        synchronized (analyticsEvents) {
            return new ArrayList<>(analyticsEvents);
        }
    }

    private IAppdataNetworking getAppdataNetworking() {
        return appdataNetworking;
    }

    /** Where the SDK keeps its MRAID script; the stand-in has none, so the file may not exist. */
    private File getMraidFile() {
        return new File(dataDir, "mraid.js");
    }

    /** The stand-in has no analytics user, so the listener is never called. */
    private void getUserToken(IAnalyticsUserTokenDownloader.TokenListener listener) {
    }

    private void invalidate() {
        analyticsEvents.clear();
    }

    private static final class AppdataNetworking implements IAppdataNetworking {
        private final URLDownloadQueue queue;
        private final Single<OkHttpClient> httpClient = Single.fromCallable(OkHttpClient::new).cache();

        AppdataNetworking(Application application) {
            queue = new URLDownloadQueue("Appdata networking", application);
        }

        @Override
        public URLDownload downloadToMemory(URL url) {
            return queue.getUrlDownloadFactory().downloadToMemory(url);
        }

        @Override
        public URLDownload downloadToFile(URL url, File file) {
            return queue.getUrlDownloadFactory().downloadToFile(url, file);
        }

        @Override
        public void queueDownload(URLDownload download) {
            queue.queueDownload(download);
        }

        @Override
        public UrlDownloadFactory getUrlDownloadFactory() {
            return this;
        }

        @Override
        public Single<OkHttpClient> getAppdataHttpClient() {
            return httpClient;
        }
    }
}
