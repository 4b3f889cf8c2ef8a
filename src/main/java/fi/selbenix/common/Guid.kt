/*
 * Wraps an identifier string that is lowercased with Locale.US and NFKD-normalized, so equality
 * and hashing ignore case. For example, "AB" and "ab" compare equal. Instances come only from
 * newGuid, which returns null for empty strings or strings of 1000 or more characters. uuid is
 * re-parsed from the stored string on every access.
 */
package fi.selbenix.common

import java.text.Normalizer
import java.util.Locale
import java.util.UUID

class Guid private constructor(string: String) {

    private val string: String
    
    init {
        this.string = normalizedString(string)
    }
    
    private fun normalizedString(string: String): String {
        // Locale.US keeps lowercasing the same on devices with locale-specific case rules.
        return Normalizer.normalize(string.lowercase(Locale.US), Normalizer.Form.NFKD)
    }

    override fun toString(): String {
        return string
    }
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Guid) return false
        return string == other.string
    }

    override fun hashCode(): Int = string.hashCode()

    val uuid: UUID?
        get() = tryCatch { UUID.fromString(string) }
    
    companion object {
        @JvmStatic
        fun newGuid(string: String): Guid? {
            if (!isValidGuidString(string)) {
                return null
            }
            
            return Guid(string)
        }
        
        private fun isValidGuidString(string: String): Boolean {
            // The length is checked on the raw input before normalization, and NFKD can lengthen
            // the stored string.
            return string.isNotEmpty() && string.length < 1000
        }
    }
}
