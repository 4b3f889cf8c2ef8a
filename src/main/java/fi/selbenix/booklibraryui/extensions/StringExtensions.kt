/*
 * Parses a hex color string into an ARGB int, so "#336699" becomes opaque 0xff336699.
 */
package fi.selbenix.booklibraryui.extensions

val String.hexToArgbInt: Int get ()
{
    val i = replace("#", "").toLong(16)
    return (if (i < 0x1000000) i + 0xff000000L else i).toInt()
}
