/*
 * Turns an exact constant name such as PAUSE into its action, returning null for null or any
 * unmatched string instead of throwing.
 */
package fi.selbenix.audiobooks

enum class NotificationAction {
    PLAY, PAUSE, REWIND, FORWARD;

    companion object {
        fun fromString(string: String?): NotificationAction? {
            if (string == null) {
                return null
            }
            return try {
                valueOf(string)
            } catch (e: Exception) {
                null
            }
        }
    }
}
