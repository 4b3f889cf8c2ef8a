package fi.selbenix.audiobooks

// -2 marks a time that has not been set
private data class State(var startTime: Int = -2, var timePlayed: Int = -2) {
    /**
     * Computed once at construction, so later changes to startTime do not update it.
     */
    val hasStartTime: Boolean = startTime >= 0
}
