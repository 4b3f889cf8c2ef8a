package fi.selbenix.editions

/**
 * Settings of the e-paper reader, applied in [Editions.initialize].
 */
class EditionsConfiguration(val maxZoomFactor: Float)
