/*
 * An interface with no members of its own, used only to hold the nested listener type.
 */
package fi.selbenix.ads.interfaces

interface IAnalyticsUserTokenDownloader {
    /**
     * Receives the analytics user token of the ad SDK.
     */
    interface TokenListener
}
