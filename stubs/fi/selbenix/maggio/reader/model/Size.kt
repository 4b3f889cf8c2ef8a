/*
 * Stand-in for the reader engine's page size, in page points.
 */
package fi.selbenix.maggio.reader.model

class Size(val width: Float, val height: Float)
