package fi.selbenix.audiobooks

// -2 marks a time that has not been set
internal data class State(var startTime: Int = -2, var timePlayed: Int = -2) {
    /**
     * Follows startTime, so setting it to -1 ends the span.
     */
    val hasStartTime: Boolean get() = startTime >= 0
}
