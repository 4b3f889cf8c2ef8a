/*
 * Downloads are made through getUrlDownloadFactory and then passed to queueDownload to run.
 */
package fi.selbenix.common.interfaces;

import fi.selbenix.common.urldownload.URLDownload;

/**
 * Runs queued downloads and hands out the factory that makes them.
 */
public interface IUrlDownloadQueue {
    void queueDownload(URLDownload download);

    UrlDownloadFactory getUrlDownloadFactory();
}
