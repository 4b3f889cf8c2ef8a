/*
 * Each method returns a URLDownload for the URL, which the caller then hands to
 * IUrlDownloadQueue.queueDownload.
 */
package fi.selbenix.common.interfaces;

import java.io.File;
import java.net.URL;

import fi.selbenix.common.urldownload.URLDownload;

/**
 * Makes downloads that are not yet queued.
 */
public interface UrlDownloadFactory {
    URLDownload downloadToMemory(URL url);

    URLDownload downloadToFile(URL url, File file);
}
