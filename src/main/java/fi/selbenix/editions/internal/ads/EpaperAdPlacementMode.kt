/*
 * Names the two ad placement modes and parses the appconfig string into one; for example,
 * "Dynamic" gives DYNAMIC and "random" gives STATIC.
 */
package fi.selbenix.editions.internal.ads

/**
 * How ads are placed in the e-paper reader; DYNAMIC turns the reader's preplaced ads mode on.
 */
enum class EpaperAdPlacementMode {
    STATIC,
    DYNAMIC,
}

/**
 * The appconfig's epaper_ad_placement_mode, case-insensitive; a missing or unknown value is STATIC.
 */
fun getEpaperAdPlacementMode(value: String?): EpaperAdPlacementMode =
    EpaperAdPlacementMode.values().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: EpaperAdPlacementMode.STATIC
