package fi.selbenix.editions

/**
 * Display information of the catalog's editions.
 */
interface EditionDisplayInfoProvider
