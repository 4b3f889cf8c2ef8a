/*
 * Declares the contract of a slot ad selector. State is set and read back as a string, ads are
 * looked up by slot, and each display or failed display is reported per ad and slot.
 */
package fi.selbenix.ads.interfaces

/**
 * Chooses the ads of slots. Lists, ads and state go in and out as JSON strings.
 */
interface ISlotAdSelector {
    fun release()
    fun setState(state: String)
    fun enableAd(identifier: String)
    fun getAdList(): String?
    fun getAd(slot: String): String?
    fun adDidDisplay(adIdentifier: String, slotName: String)
    fun adDidNotDisplay(adIdentifier: String, slotName: String)
    fun getState(): String?
}
