/*
 * Splits a second count into hours, minutes and seconds and appends each with the given
 * separators.
 */
package fi.selbenix.audiobooks

/**
 * Formats a duration as a clock, "1:02:03" or "2:03", or with the separators given as words, such
 * as "1 h 02 min 03 s".
 */
object DurationFormatter {
    /**
     * @param shortHours Zero hours are left out
     * @param showSeconds Without seconds, the text ends with the minutes and minutesSeparator
     * @param paddHours Hours get two digits
     */
    fun formatSeconds(
        totalSeconds: Int,
        hoursSeparator: String = ":",
        minutesSeparator: String = ":",
        shortHours: Boolean = true,
        secondsSuffix: String = "",
        showSeconds: Boolean = true,
        paddHours: Boolean = false
    ): String {
        // Negative input counts as 0. Hours are not capped, so 90000 s gives 25 hours.
        val seconds = totalSeconds.coerceAtLeast(0)
        val hours = seconds / 3600
        // Minutes wrap at 60, so 3723 s gives 1 hour, 2 minutes and 3 seconds.
        val minutes = seconds / 60 % 60
        val text = StringBuilder()
        // Minutes get two digits only after hours: 123 s gives "2:03", but 3723 s gives "1:02:03".
        val withHours = hours > 0 || !shortHours
        if (withHours) {
            text.append(if (paddHours) "%02d".format(hours) else hours.toString()).append(hoursSeparator)
        }
        text.append(if (withHours) "%02d".format(minutes) else minutes.toString()).append(minutesSeparator)
        if (showSeconds) {
            text.append("%02d".format(seconds % 60)).append(secondsSuffix)
        }
        // trimEnd drops trailing spaces, such as the one left by a word separator like " min "
        // when seconds are hidden.
        return text.toString().trimEnd()
    }
}
