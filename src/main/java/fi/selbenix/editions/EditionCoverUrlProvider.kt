package fi.selbenix.editions

/**
 * Cover image addresses of the catalog's editions.
 */
interface EditionCoverUrlProvider
